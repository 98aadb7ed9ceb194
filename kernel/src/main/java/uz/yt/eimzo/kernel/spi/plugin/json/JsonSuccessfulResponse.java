/*
 * Base for successful replies; construction sets success to true.
 */
package uz.yt.eimzo.kernel.spi.plugin.json;

public class JsonSuccessfulResponse extends JsonResponse {

    public JsonSuccessfulResponse() {
        this.success = true;
    }
}
