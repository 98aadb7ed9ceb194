/*
 * Checked exception that PkiTest expects from openEnvelop on a tampered envelope; the constructors
 * only forward message and cause to Exception.
 */
package uz.yt.cams.pki.exception;

public class DecryptionException extends Exception {

    public DecryptionException() {
        super();
    }

    public DecryptionException(String message) {
        super(message);
    }

    public DecryptionException(String message, Throwable cause) {
        super(message, cause);
    }

    public DecryptionException(Throwable cause) {
        super(cause);
    }

}
