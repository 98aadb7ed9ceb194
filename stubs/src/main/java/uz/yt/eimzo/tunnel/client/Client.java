/*
 * Stand-in for the maker's tunnel library, which can't be had here. Its protocol is the
 * stand-in's own (see STPV1Protocol): it talks only to the stand-in TunnelServer.
 */
package uz.yt.eimzo.tunnel.client;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import uz.yt.eimzo.tunnel.client.handshake.STPV1ClientHandshake;
import uz.yt.eimzo.tunnel.common.dto.Agreement;
import uz.yt.eimzo.tunnel.common.protocol.STPV1Params;
import uz.yt.eimzo.tunnel.common.protocol.STPV1Protocol;

public class Client {

    /**
     * Runs the handshake on the server socket, then listens on an ephemeral port on 127.0.0.1 and
     * relays the first connection accepted there through the tunnel; the tunnel carries that one
     * connection and closes with it.
     */
    public TunnelInfo openTunnel(Socket serverSocket, STPV1ClientHandshake handshake) throws Exception {
        Agreement<STPV1Params> agreement;
        try {
            agreement = handshake.handshake(serverSocket);
        } catch (Exception e) {
            STPV1Protocol.close(serverSocket);
            throw e;
        }
        ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            try (ServerSocket l = listener) {
                Socket local = l.accept();
                STPV1Protocol.relay(local, serverSocket,
                        STPV1Protocol.cipher(true, agreement.getParams(), agreement.getKey(), handshake.getClientIv()),
                        STPV1Protocol.cipher(false, agreement.getParams(), agreement.getKey(), handshake.getServerIv()));
            } catch (Exception e) {
                STPV1Protocol.close(serverSocket);
            }
        }, "tunnel-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return new TunnelInfo(new InetSocketAddress(listener.getInetAddress(), listener.getLocalPort()));
    }
}
