/*
 * Stand-in for the maker's document-cipher library (uz.yt.cipher), which can't be had here. A
 * document is one length-prefixed layout: magic, engine, mode, IV, sender and receiver
 * certificates, key exchange, certificate store, ciphertext. The data is encrypted with Bouncy
 * Castle's GOST 28147 engine with the engine's S-box, in the chosen stream mode; the modes use
 * the first block (8 bytes) of the IV.
 */
package uz.yt.cipher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.engines.GOST28147Engine;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.modes.GCFBBlockCipher;
import org.bouncycastle.crypto.modes.GOFBBlockCipher;
import org.bouncycastle.crypto.modes.OFBBlockCipher;
import org.bouncycastle.crypto.modes.SICBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithSBox;

import uz.yt.cipher.dto.CipherEngine;
import uz.yt.cipher.dto.CipherInfo;
import uz.yt.cipher.dto.Content;
import uz.yt.cipher.dto.KeyExchange;
import uz.yt.cipher.dto.Mode;
import uz.yt.cipher.dto.Participants;
import uz.yt.cipher.dto.StreamModeInfo;

public class DocumentCipher {

    private static final int MAGIC = 0x59544331;
    private final Provider provider;

    public DocumentCipher(Provider provider) {
        this.provider = provider;
    }

    /** The cipher for an engine and mode, as the tunnel stand-in uses it too. */
    public static StreamCipher streamCipher(boolean encrypt, CipherEngine engine, Mode mode, byte[] key, byte[] iv) {
        GOST28147Engine gost = new GOST28147Engine();
        StreamCipher cipher;
        switch (mode) {
            case CFB:
                cipher = CFBBlockCipher.newInstance(gost, 64);
                break;
            case OFB:
                cipher = new OFBBlockCipher(gost, 64);
                break;
            case SIC:
                cipher = SICBlockCipher.newInstance(gost);
                break;
            case GOFB:
                cipher = new GOFBBlockCipher(gost);
                break;
            default:
                cipher = new GCFBBlockCipher(gost);
                break;
        }
        String sBox = engine.name().substring("GOST28147_".length()).replace('_', '-');
        cipher.init(encrypt, new ParametersWithIV(
                new ParametersWithSBox(new KeyParameter(key), GOST28147Engine.getSBox(sBox)), Arrays.copyOf(iv, 8)));
        return cipher;
    }

    private static byte[] process(boolean encrypt, CipherInfo info, byte[] key, byte[] data) {
        StreamModeInfo smi = info.getStreamModeInfo();
        byte[] out = new byte[data.length];
        streamCipher(encrypt, info.getEngine(), smi.getMode(), key, smi.getIv()).processBytes(data, 0, data.length, out, 0);
        return out;
    }

    public byte[] encrypt(Content content, Participants participants, CipherInfo cipherInfo, byte[] key)
            throws IOException, CertificateException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        dos.writeInt(MAGIC);
        dos.writeUTF(cipherInfo.getEngine().name());
        dos.writeUTF(cipherInfo.getStreamModeInfo().getMode().name());
        write(dos, cipherInfo.getStreamModeInfo().getIv());
        write(dos, participants.getSender().getEncoded());
        write(dos, participants.getReceiver().getEncoded());
        dos.writeUTF(participants.getKeyExchange().name());
        dos.writeInt(participants.getCertificateStore().size());
        for (X509Certificate certificate : participants.getCertificateStore()) {
            write(dos, certificate.getEncoded());
        }
        write(dos, process(true, cipherInfo, key, content.getData()));
        dos.flush();
        return bos.toByteArray();
    }

    public EncryptedDocument read(byte[] document) throws IOException, CertificateException {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(document));
        if (dis.readInt() != MAGIC) {
            throw new IOException("Not an encrypted document");
        }
        CipherEngine engine = CipherEngine.valueOf(dis.readUTF());
        Mode mode = Mode.valueOf(dis.readUTF());
        byte[] iv = read(dis);
        X509Certificate sender = certificate(read(dis));
        X509Certificate receiver = certificate(read(dis));
        KeyExchange keyExchange = KeyExchange.valueOf(dis.readUTF());
        int count = dis.readInt();
        List<X509Certificate> store = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            store.add(certificate(read(dis)));
        }
        return new EncryptedDocument(new Participants(sender, receiver, keyExchange, store),
                new CipherInfo(engine, new StreamModeInfo(mode, iv)), read(dis));
    }

    public byte[] decrypt(byte[] key, EncryptedDocument document) {
        return process(false, document.getCipherInfo(), key, document.getEncrypted());
    }

    private X509Certificate certificate(byte[] encoded) throws CertificateException {
        return (X509Certificate) CertificateFactory.getInstance("X.509", provider)
                .generateCertificate(new ByteArrayInputStream(encoded));
    }

    private static void write(DataOutputStream dos, byte[] data) throws IOException {
        dos.writeInt(data.length);
        dos.write(data);
    }

    private static byte[] read(DataInputStream dis) throws IOException {
        int length = dis.readInt();
        if (length < 0 || length > dis.available()) {
            throw new IOException("Invalid length: " + length);
        }
        byte[] data = new byte[length];
        dis.readFully(data);
        return data;
    }
}
