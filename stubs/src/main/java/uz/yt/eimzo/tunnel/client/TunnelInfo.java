/*
 * Stand-in for the maker's tunnel library, which can't be had here. Its protocol is the
 * stand-in's own (see STPV1Protocol): it talks only to the stand-in TunnelServer.
 */
package uz.yt.eimzo.tunnel.client;

import java.net.SocketAddress;

public class TunnelInfo {

    private final SocketAddress proxySocketAddress;

    public TunnelInfo(SocketAddress proxySocketAddress) {
        this.proxySocketAddress = proxySocketAddress;
    }

    /** Where the local end of the tunnel listens. */
    public SocketAddress getProxySocketAddress() {
        return proxySocketAddress;
    }
}
