package uz.yt.eimzo.kernel.spi.plugin.exception;

/**
 * A plugin function could not be carried out.
 */
public class FunctionException extends Exception {

    public FunctionException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, for its stack trace.
     */
    public FunctionException(String message, Throwable cause) {
        super(message, cause);
    }
}
