/*
 * Stand-in for the maker's ID-card applet library (uz.yt.idcard), which can't be had here.
 */
package uz.yt.idcard.applet.exception;

/**
 * A card refused a command; the status word says why.
 */
public class ISO7816Exception extends Exception {

    private final int statusWord;

    public ISO7816Exception(String message, int statusWord) {
        super(String.format("%s (SW %04X)", message, statusWord));
        this.statusWord = statusWord;
    }

    public int getStatusWord() {
        return statusWord;
    }
}
