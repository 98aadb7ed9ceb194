/*
 * Checked exception for failed certificate verification; its four constructors pass message and
 * cause unchanged to Exception and add no fields.
 */
package uz.yt.cams.pki.exception;

public class CertificateVerificationException extends Exception {

    public CertificateVerificationException() {
        super();
    }

    public CertificateVerificationException(String message) {
        super(message);
    }

    public CertificateVerificationException(String message, Throwable cause) {
        super(message, cause);
    }

    public CertificateVerificationException(Throwable cause) {
        super(cause);
    }

}
