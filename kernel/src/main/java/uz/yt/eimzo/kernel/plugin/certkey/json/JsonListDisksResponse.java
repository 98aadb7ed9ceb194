/*
 * Successful reply carrying disk names, which Gson writes as the disks list of strings.
 */
package uz.yt.eimzo.kernel.plugin.certkey.json;

import java.util.List;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonListDisksResponse extends JsonSuccessfulResponse {

    private final List<String> disks;

    public JsonListDisksResponse(List<String> disks) {
        this.disks = disks;
    }
}
