/*
 * Stand-in for the maker's tunnel library, which can't be had here. Its protocol is the
 * stand-in's own (see STPV1Protocol): it talks only to the stand-in TunnelServer.
 */
package uz.yt.eimzo.tunnel.common.dto;

/**
 * What a handshake agreed on: the parameters and the shared key.
 */
public class Agreement<P> {

    private final P params;
    private final byte[] key;

    public Agreement(P params, byte[] key) {
        this.params = params;
        this.key = key;
    }

    public P getParams() {
        return params;
    }

    public byte[] getKey() {
        return key;
    }
}
