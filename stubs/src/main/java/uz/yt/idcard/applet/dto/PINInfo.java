/*
 * Stand-in for the maker's ID-card applet library (uz.yt.idcard), which can't be had here.
 */
package uz.yt.idcard.applet.dto;

public class PINInfo {

    private final int triesRemaining;

    public PINInfo(int triesRemaining) {
        this.triesRemaining = triesRemaining;
    }

    public int getTriesRemaining() {
        return triesRemaining;
    }
}
