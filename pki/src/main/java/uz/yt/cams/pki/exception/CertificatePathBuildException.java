package uz.yt.cams.pki.exception;

/**
 * Thrown when path is failed to build, or some pre-conditions are failed.
 */
public class CertificatePathBuildException extends Exception {

    /**
     * Checked exception, so callers must catch or declare it when a path cannot be built.
     */
    public CertificatePathBuildException() {
        super();
    }

    public CertificatePathBuildException(String message) {
        super(message);
    }

    public CertificatePathBuildException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The message becomes cause.toString(), or null when the cause is null.
     */
    public CertificatePathBuildException(Throwable cause) {
        super(cause);
    }

}
