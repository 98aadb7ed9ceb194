package uz.yt.eimzo.kernel.plugin.tunnel.json;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

/**
 * Where the local end of a tunnel listens: host and port, or one address string.
 */
public class JsonTunnelAddressResponse extends JsonSuccessfulResponse {

    private String host;
    /**
     * Boxed so it stays null when the address-only constructor is used; the host-and-port
     * constructor always sets it.
     */
    private Integer port;
    private String address;

    public JsonTunnelAddressResponse(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public JsonTunnelAddressResponse(String address) {
        this.address = address;
    }
}
