/*
 * Checked exception for provider failures; the constructors forward message and cause to Exception
 * and keep nothing else.
 */
package uz.yt.cams.pki.exception;

public class ProviderException extends Exception {

    public ProviderException() {
        super();
    }

    public ProviderException(String message) {
        super(message);
    }

    public ProviderException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProviderException(Throwable cause) {
        super(cause);
    }

}
