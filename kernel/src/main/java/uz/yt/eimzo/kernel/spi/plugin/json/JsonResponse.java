package uz.yt.eimzo.kernel.spi.plugin.json;

/**
 * Base of every plugin response; Gson writes its fields as the response's keys.
 */
public class JsonResponse {

    /**
     * Every subclass shown sets this in its constructor; it defaults to false.
     */
    protected boolean success;

    public boolean isSuccess() {
        return success;
    }
}
