/*
 * Checked exception for failures while generating a request; its constructors forward message and
 * cause unchanged to Exception and hold no fields.
 */
package uz.yt.cams.pki.exception;

public class RequestGenerationException extends Exception {

    public RequestGenerationException() {
        super();
    }

    public RequestGenerationException(String message) {
        super(message);
    }

    public RequestGenerationException(String message, Throwable cause) {
        super(message, cause);
    }

    public RequestGenerationException(Throwable cause) {
        super(cause);
    }

}
