package uz.yt.eimzo.kernel;

/**
 * Values that the server keeps for the call being handled, such as the page's origin.
 */
public interface ContextProvider {

    /**
     * Returns the value stored under key for the call now being handled.
     */
    String getContextValue(String key);

    void setContextValue(String key, String value);
}
