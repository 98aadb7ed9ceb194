/*
 * Reads trusted certificates from a JKS file on disk and filters them by optional subject name and
 * validity date, using the same rules as the in-memory root provider. The static init creates or
 * overwrites that file as an empty keystore protected by DEFAULT_PASSWORD, and an instance built
 * with that password can then open it. Every get call reloads the file, so certificates added
 * between calls are seen without building a new instance.
 */
package uz.yt.cams.pki.provider;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;

import uz.yt.cams.pki.dto.CertificateMatch;
import uz.yt.cams.pki.exception.ProviderException;

/**
 * Java Key Store based Root certificate provider. It is recommended to store
 * trusted and root certificates obtained from controlled third parties, from
 * reliable and accurate source.
 */
public class JksTrustedCertificateProvider implements TrustedCertificateProvider {

    /**
     * Used for both creating and loading, so the file must be in JKS format.
     */
    private static final String TYPE = "JKS";

    // default key store password, has no security value
    public static final char[] DEFAULT_PASSWORD = "12345678".toCharArray();

    /**
     * Initialize/recreate keystore file in filesystem, with default password.
     * @param jksFilePath
     * @throws KeyStoreException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException 
     */
    public static void init(final String jksFilePath) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        // Loading with a null stream creates an empty keystore, and storing it then replaces any
        // existing file at the path.
        KeyStore keyStore = KeyStore.getInstance(TYPE);
        keyStore.load(null, DEFAULT_PASSWORD);

        try (FileOutputStream fos = new FileOutputStream(jksFilePath)) {
            keyStore.store(fos, DEFAULT_PASSWORD);
        }
    }

    private final String jksFilePath;
    /**
     * Kept as given and reused for each load of the file.
     */
    private final char[] password;

    private final Provider provider;

    public JksTrustedCertificateProvider(final Provider provider, final String jksFilePath, final char[] password) {
        this.provider = provider;
        this.jksFilePath = jksFilePath;
        this.password = password;
    }

    /**
     * From predefined jks file on local filesystem. File MUST exist.
     */
    @Override
    public X509Certificate[] get(final CertificateMatch match) throws ProviderException {
        try {
            List<X509Certificate> list = new LinkedList<>();
            KeyStore keyStore = KeyStore.getInstance(TYPE);
            try (FileInputStream fis = new FileInputStream(jksFilePath)) {
                // A missing file or a wrong password fails here, and the catch below wraps the
                // failure in ProviderException.
                keyStore.load(fis, password);
            }
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                Certificate cer = keyStore.getCertificate(alias);
                // Aliases with no certificate are skipped, and the enumeration order of aliases
                // sets the order of the returned array.
                if (cer != null) {
                    // The certificate is re-encoded and converted through the configured provider,
                    // so the returned objects come from that provider rather than from the
                    // keystore.
                    X509CertificateHolder holder = new X509CertificateHolder(cer.getEncoded());
                    X509Certificate certificate = new JcaX509CertificateConverter().setProvider(provider).getCertificate(holder);
                    if (match == null) {
                        list.add(certificate);
                    } else {
                        if (match.getX500Name() != null) {
                            // Uses the same exact subject comparison, with only the requested name
                            // trimmed, and the same inclusive validity bounds as
                            // DefaultRootCertificateProvider, so a validAt equal to notAfter still
                            // matches.
                            if (!certificate.getSubjectDN().getName().equals(match.getX500Name().trim())) {
                                continue;
                            }
                        }
                        if (match.getValidAt() != null) {
                            if (!certificate.getNotBefore().before(match.getValidAt())
                                    && !certificate.getNotBefore().equals(match.getValidAt())) {
                                continue;
                            }
                            if (!certificate.getNotAfter().after(match.getValidAt())
                                    && !certificate.getNotAfter().equals(match.getValidAt())) {
                                continue;
                            }
                        }
                        list.add(certificate);
                    }
                }
            }
            return list.toArray(new X509Certificate[0]);
        } catch (Throwable t) {
            // Any Throwable, including a missing file or a bad certificate encoding, is wrapped in
            // ProviderException.
            throw new ProviderException(t);
        }
    }

}
