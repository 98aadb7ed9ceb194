/*
 * Checked exception for malformed envelope input, whose constructors each forward their arguments
 * unchanged to Exception.
 */
package uz.yt.cams.pki.exception;

public class EnvelopFormatException extends Exception {

    public EnvelopFormatException() {
        super();
    }

    public EnvelopFormatException(String message) {
        super(message);
    }

    public EnvelopFormatException(String message, Throwable cause) {
        super(message, cause);
    }

    public EnvelopFormatException(Throwable cause) {
        super(cause);
    }

    /**
     * Passing false for writableStackTrace stops Throwable from recording a stack trace, and false
     * for enableSuppression makes addSuppressed ignore later suppressed exceptions.
     */
    public EnvelopFormatException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    
}
