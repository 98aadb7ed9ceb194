package uz.yt.eimzo.kernel.spi.plugin.json;

/**
 * A failure caused by an exception: its class name and message.
 */
public class JsonRuntimeException extends JsonResponse {

    private final String exception;
    private final String message;

    /**
     * Callers pass the exception's simple class name, such as "SignatureException", not the full
     * name.
     */
    public JsonRuntimeException(String exception, String message) {
        this.success = false;
        this.exception = exception;
        this.message = message;
    }

    public String getException() {
        return exception;
    }

    public String getMessage() {
        return message;
    }
}
