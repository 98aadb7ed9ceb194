/*
 * Stand-in for the maker's tunnel library, which can't be had here. Its protocol is the
 * stand-in's own (see STPV1Protocol): it talks only to the stand-in TunnelServer.
 */
package uz.yt.eimzo.tunnel.client.handshake;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import uz.yt.eimzo.tunnel.common.Context;
import uz.yt.eimzo.tunnel.common.InputOutputStream;
import uz.yt.eimzo.tunnel.common.PeerCertificateVerifier;
import uz.yt.eimzo.tunnel.common.dto.Agreement;
import uz.yt.eimzo.tunnel.common.handshake.FinishMessageHandler;
import uz.yt.eimzo.tunnel.common.handshake.SharedKeyGenerator;
import uz.yt.eimzo.tunnel.common.protocol.STPV1Params;
import uz.yt.eimzo.tunnel.common.protocol.STPV1Protocol;
import uz.yt.eimzo.tunnel.common.protocol.STVP1ParamsProvider;
import uz.yt.eimzo.tunnel.common.protocol.X509TrustedCertificateProvider;

/**
 * The client's side of the handshake (see STPV1Protocol), calling each callback in its place.
 */
public class STPV1ClientHandshake {

    private final Provider provider;
    private final Random random;
    private final X509TrustedCertificateProvider trustedCertificateProvider;
    private final STVP1ParamsProvider paramsProvider;
    private final SharedKeyGenerator sharedKeyGenerator;
    private final FinishMessageHandler<STPV1Params> finishMessageHandler;
    private final PeerCertificateVerifier peerCertificateVerifier;
    private byte[] clientIv;
    private byte[] serverIv;

    public STPV1ClientHandshake(Provider provider, Random random, X509TrustedCertificateProvider trustedCertificateProvider,
            STVP1ParamsProvider paramsProvider, SharedKeyGenerator sharedKeyGenerator,
            FinishMessageHandler<STPV1Params> finishMessageHandler, PeerCertificateVerifier peerCertificateVerifier) {
        this.provider = provider;
        this.random = random;
        this.trustedCertificateProvider = trustedCertificateProvider;
        this.paramsProvider = paramsProvider;
        this.sharedKeyGenerator = sharedKeyGenerator;
        this.finishMessageHandler = finishMessageHandler;
        this.peerCertificateVerifier = peerCertificateVerifier;
    }

    public Agreement<STPV1Params> handshake(Socket socket) throws Exception {
        Context context = new Context(socket.getRemoteSocketAddress());
        DataInputStream in = new DataInputStream(socket.getInputStream());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());

        X509Certificate server = (X509Certificate) CertificateFactory.getInstance("X.509", provider)
                .generateCertificate(new ByteArrayInputStream(STPV1Protocol.readBytes(in)));
        verifyTrusted(server);
        peerCertificateVerifier.verify(context, server, dnsNames(server));

        STPV1Params params = paramsProvider.get(context, null);
        clientIv = new byte[STPV1Protocol.IV_SIZE];
        serverIv = new byte[STPV1Protocol.IV_SIZE];
        random.nextBytes(clientIv);
        random.nextBytes(serverIv);
        out.writeUTF(params.getKeyExchange().name());
        out.writeUTF(params.getCipherEngine().name());
        out.writeUTF(params.getMode().name());
        STPV1Protocol.writeBytes(out, params.getData());
        STPV1Protocol.writeBytes(out, sharedKeyGenerator.getCertificate(context, server).getEncoded());
        STPV1Protocol.writeBytes(out, clientIv);
        STPV1Protocol.writeBytes(out, serverIv);
        out.flush();

        Agreement<STPV1Params> agreement = new Agreement<>(params,
                sharedKeyGenerator.generate(context, server, params.getKeyExchange()));
        finishMessageHandler.handle(context, new InputOutputStream(in, out), agreement);
        return agreement;
    }

    /** The IV of the stream from client to server, once the handshake ran. */
    public byte[] getClientIv() {
        return clientIv;
    }

    /** The IV of the stream from server to client, once the handshake ran. */
    public byte[] getServerIv() {
        return serverIv;
    }

    private void verifyTrusted(X509Certificate server) throws CertificateException {
        server.checkValidity();
        for (X509Certificate root : trustedCertificateProvider.getRoots()) {
            try {
                server.verify(root.getPublicKey(), provider);
                return;
            } catch (Exception notThisRoot) {
                // try the next root
            }
        }
        throw new CertificateException("The tunnel server certificate is not signed by a trusted root: "
                + server.getSubjectX500Principal());
    }

    private static String[] dnsNames(X509Certificate certificate) throws CertificateException {
        List<String> names = new ArrayList<>();
        Collection<List<?>> alternativeNames = certificate.getSubjectAlternativeNames();
        if (alternativeNames != null) {
            for (List<?> name : alternativeNames) {
                if (Integer.valueOf(2).equals(name.get(0))) {
                    names.add((String) name.get(1));
                }
            }
        }
        return names.toArray(new String[0]);
    }
}
