/*
 * Checked exception for a failed certificate path validation, carrying a message, a cause, both or
 * neither; each constructor passes its arguments unchanged to Exception.
 */
package uz.yt.cams.pki.exception;

/**
 * Thrown when path validation is failed by any reason.
 */
public class CertificatePathValidationException extends Exception {

    public CertificatePathValidationException() {
        super();
    }

    public CertificatePathValidationException(String message) {
        super(message);
    }

    public CertificatePathValidationException(String message, Throwable cause) {
        super(message, cause);
    }

    public CertificatePathValidationException(Throwable cause) {
        super(cause);
    }

}
