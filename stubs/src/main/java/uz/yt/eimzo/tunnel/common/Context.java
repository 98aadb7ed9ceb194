/*
 * Stand-in for the maker's tunnel library, which can't be had here. Its protocol is the
 * stand-in's own (see STPV1Protocol): it talks only to the stand-in TunnelServer.
 */
package uz.yt.eimzo.tunnel.common;

import java.net.SocketAddress;

/**
 * What one handshake is about: the peer it talks to.
 */
public class Context {

    private final SocketAddress peerAddress;

    public Context(SocketAddress peerAddress) {
        this.peerAddress = peerAddress;
    }

    public SocketAddress getPeerAddress() {
        return peerAddress;
    }
}
