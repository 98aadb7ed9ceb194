/*
 * Successful reply with major and minor version parts, both strings stored as passed.
 */
package uz.yt.eimzo.kernel.spi.plugin.json;

public class JsonVersionResponse extends JsonSuccessfulResponse {

    private final String major;
    private final String minor;

    public JsonVersionResponse(String major, String minor) {
        this.major = major;
        this.minor = minor;
    }
}
