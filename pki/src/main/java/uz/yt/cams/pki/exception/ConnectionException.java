/*
 * Checked exception for connection failures; each constructor passes its message and cause
 * straight to Exception and keeps no extra state.
 */
package uz.yt.cams.pki.exception;

public class ConnectionException extends Exception {

    public ConnectionException() {
        super();
    }

    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConnectionException(Throwable cause) {
        super(cause);
    }

}
