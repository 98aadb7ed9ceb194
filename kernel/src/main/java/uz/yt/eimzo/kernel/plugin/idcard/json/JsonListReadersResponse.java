/*
 * Success response for a reader listing, keeping the caller's list of reader names by reference
 * without copying it.
 */
package uz.yt.eimzo.kernel.plugin.idcard.json;

import java.util.List;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;

public class JsonListReadersResponse extends JsonResponse {

    private List<String> readers;

    public JsonListReadersResponse(List<String> readers) {
        this.success = true;
        this.readers = readers;
    }

}
