/*
 * Stand-in for the maker's ID-card applet library (uz.yt.idcard), which can't be had here.
 */
package uz.yt.idcard.applet.exception;

public class DataParseException extends Exception {

    public DataParseException(String message) {
        super(message);
    }
}
