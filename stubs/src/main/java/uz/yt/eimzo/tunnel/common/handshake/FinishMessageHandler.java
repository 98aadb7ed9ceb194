/*
 * Stand-in for the maker's tunnel library, which can't be had here. Its protocol is the
 * stand-in's own (see STPV1Protocol): it talks only to the stand-in TunnelServer.
 */
package uz.yt.eimzo.tunnel.common.handshake;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import uz.yt.eimzo.tunnel.common.Context;
import uz.yt.eimzo.tunnel.common.InputOutputStream;
import uz.yt.eimzo.tunnel.common.dto.Agreement;

/**
 * The last step of a handshake: the server writes a code (0 for success) and a message, the
 * client's handler reads it and answers.
 */
public abstract class FinishMessageHandler<P> {

    public static class Message {

        private final byte code;
        private final String message;

        public Message(byte code, String message) {
            this.code = code;
            this.message = message;
        }

        public byte getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }

    public abstract void handle(Context context, InputOutputStream ios, Agreement<P> agreement) throws Exception;

    public static Message read(InputStream in) throws IOException {
        DataInputStream dis = new DataInputStream(in);
        byte code = dis.readByte();
        return new Message(code, dis.readUTF());
    }

    public static void write(OutputStream out, byte code, String message) throws IOException {
        DataOutputStream dos = new DataOutputStream(out);
        dos.writeByte(code);
        dos.writeUTF(message);
        dos.flush();
    }
}
