/*
 * A JSON success response that carries one seed string, returned by the getter as given to the
 * constructor.
 */
package uz.yt.eimzo.kernel.plugin.randseed.dto;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonSeedResponse extends JsonSuccessfulResponse {

    private String seed;

    public JsonSeedResponse(String seed) {
        this.seed = seed;
    }

    public String getSeed() {
        return seed;
    }
}
