/*
 * Stand-in for the maker's ID-card applet library (uz.yt.idcard), which can't be had here.
 */
package uz.yt.idcard.applet.exception;

public class InvalidUserPINException extends ISO7816Exception {

    private final int triesRemaining;

    public InvalidUserPINException(int triesRemaining) {
        super(triesRemaining == 0 ? "PIN blocked" : "Invalid PIN", triesRemaining == 0 ? 0x6983 : 0x63C0 | triesRemaining);
        this.triesRemaining = triesRemaining;
    }

    public int getTriesRemaining() {
        return triesRemaining;
    }
}
