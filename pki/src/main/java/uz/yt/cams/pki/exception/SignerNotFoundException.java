/*
 * Checked exception for a signer lookup that finds no match; its four constructors each hand their
 * arguments unchanged to Exception.
 */
package uz.yt.cams.pki.exception;

public class SignerNotFoundException extends Exception {

    public SignerNotFoundException() {
        super();
    }

    public SignerNotFoundException(String message) {
        super(message);
    }

    public SignerNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public SignerNotFoundException(Throwable cause) {
        super(cause);
    }


}
