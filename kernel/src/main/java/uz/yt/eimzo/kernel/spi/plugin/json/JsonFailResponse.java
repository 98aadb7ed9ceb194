package uz.yt.eimzo.kernel.spi.plugin.json;

/**
 * A refusal, with the reason shown to the user.
 */
public class JsonFailResponse extends JsonResponse {

    private final String reason;

    /**
     * Gson writes this as {"success": false, "reason": ...}.
     */
    public JsonFailResponse(String reason) {
        this.success = false;
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }
}
