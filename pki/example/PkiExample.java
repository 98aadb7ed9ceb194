/*
 * An example of the pki library's calls that no plugin makes: an envelope for the key's own
 * certificate, opened again, and the document signed with DocumentOnlineSigner, its signature
 * stamped by a time-stamp service.
 *
 * After mvn -B verify, from the project's root:
 *   java -cp "server/target/lib/*" pki/example/PkiExample.java KEY.p12 PASSWORD DOCUMENT TSA_URL
 * It writes the attached PKCS#7 to DOCUMENT.p7s.
 */
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import uz.yt.cams.pki.DocumentDecrypter;
import uz.yt.cams.pki.DocumentEncrypter;
import uz.yt.cams.pki.DocumentOnlineSigner;
import uz.yt.cams.pki.provider.DefaultTimeStampTokenProvider;
import uz.yt.pkix.jcajce.provider.YTProvider;

public class PkiExample {

    public static void main(String[] args) throws Exception {
        BouncyCastleProvider provider = new BouncyCastleProvider();
        // The provider is configured before it is registered, and the same instance is passed to
        // every pki class below.
        YTProvider.configure(provider);
        Security.addProvider(provider);

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, args[1].toCharArray());
        }
        // Only the first alias is used; with several entries it is whichever aliases() returns
        // first.
        String alias = keyStore.aliases().nextElement();
        // The key entry is read with the store's password, so the two must match.
        PrivateKey key = (PrivateKey) keyStore.getKey(alias, args[1].toCharArray());
        Certificate[] chain = keyStore.getCertificateChain(alias);
        // Copying into an X509Certificate[] throws ArrayStoreException if any certificate in the
        // chain is of another type.
        X509Certificate[] certificates = Arrays.copyOf(chain, chain.length, X509Certificate[].class);
        byte[] document = Files.readAllBytes(Paths.get(args[2]));

        // The envelope is addressed to the key's own certificate, so the same private key can open
        // it again.
        byte[] envelope = new DocumentEncrypter(provider, certificates[0], key).createEnvelop(certificates[0], document);
        byte[] opened = new DocumentDecrypter(provider, key).openEnvelop(DocumentDecrypter.getEnvelopInfo(envelope));
        System.out.println("The envelope (" + envelope.length + " bytes) opened to the same bytes: "
                + Arrays.equals(document, opened));

        // The whole chain is embedded, and true makes the PKCS#7 attached.
        byte[] pkcs7 = new DocumentOnlineSigner(provider, certificates, key,
                new DefaultTimeStampTokenProvider(provider, new URL(args[3]))).getPkcs7WithTimeStamp(document, true);
        // An existing DOCUMENT.p7s is overwritten.
        Files.write(Paths.get(args[2] + ".p7s"), pkcs7);
        System.out.println("Signed, with a time-stamp token on the signature: " + args[2] + ".p7s");
    }
}
