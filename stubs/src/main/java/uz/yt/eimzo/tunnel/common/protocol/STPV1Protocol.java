/*
 * Stand-in for the maker's tunnel library, which can't be had here. Its protocol is the
 * stand-in's own (see STPV1Protocol): it talks only to the stand-in TunnelServer.
 */
package uz.yt.eimzo.tunnel.common.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.bouncycastle.crypto.StreamCipher;

import uz.yt.cipher.DocumentCipher;

/**
 * The stand-in's wire protocol. The server sends its certificate; the client sends key exchange,
 * engine, mode, data, its certificate and two IVs (client to server, server to client); both
 * derive the key (ECDH, SHA-256 over X); the server writes a finish message (code 0 for success)
 * and the client answers. Then the stream runs GOST 28147 in the agreed engine and mode, each
 * direction with its own IV.
 */
public class STPV1Protocol {

    public static final int IV_SIZE = 8;

    public static void writeBytes(DataOutputStream out, byte[] data) throws IOException {
        out.writeInt(data.length);
        out.write(data);
    }

    public static byte[] readBytes(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0 || length > 65536) {
            throw new IOException("Invalid length: " + length);
        }
        byte[] data = new byte[length];
        in.readFully(data);
        return data;
    }

    public static StreamCipher cipher(boolean encrypt, STPV1Params params, byte[] key, byte[] iv) {
        return DocumentCipher.streamCipher(encrypt, params.getCipherEngine(), params.getMode(), key, iv);
    }

    /**
     * Copies plain and tunnel streams both ways in two threads, encrypting what enters the tunnel
     * and decrypting what leaves it; closes both sockets when both directions end.
     */
    public static void relay(Socket plain, Socket tunnel, StreamCipher encrypt, StreamCipher decrypt) throws IOException {
        Thread up = pump(plain.getInputStream(), tunnel.getOutputStream(), encrypt, tunnel);
        Thread down = pump(tunnel.getInputStream(), plain.getOutputStream(), decrypt, plain);
        Thread closer = new Thread(() -> {
            try {
                up.join();
                down.join();
            } catch (InterruptedException ignored) {
            }
            close(plain);
            close(tunnel);
        }, "tunnel-close");
        closer.setDaemon(true);
        closer.start();
    }

    private static Thread pump(InputStream in, OutputStream out, StreamCipher cipher, Socket target) {
        Thread t = new Thread(() -> {
            byte[] buffer = new byte[8192];
            byte[] processed = new byte[buffer.length];
            try {
                int n;
                while ((n = in.read(buffer)) > 0) {
                    cipher.processBytes(buffer, 0, n, processed, 0);
                    out.write(processed, 0, n);
                    out.flush();
                }
                target.shutdownOutput();
            } catch (IOException e) {
                close(target);
            }
        }, "tunnel-relay");
        t.setDaemon(true);
        t.start();
        return t;
    }

    public static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
