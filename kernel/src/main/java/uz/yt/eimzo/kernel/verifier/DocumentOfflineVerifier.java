/*
 * Reuses the online verifier's whole verification path and changes only the status source: the
 * OfflineCertificateStatusProvider is handed to the parent constructor in the place of the status
 * provider.
 */
package uz.yt.eimzo.kernel.verifier;

import java.security.Provider;

import uz.yt.cams.pki.DocumentOnlineVerifier;
import uz.yt.cams.pki.provider.TrustedCertificateProvider;
import uz.yt.eimzo.kernel.provider.OfflineCertificateStatusProvider;

/**
 * DocumentOnlineVerifier with certificate status taken from a CRL.
 */
public class DocumentOfflineVerifier extends DocumentOnlineVerifier {

    public DocumentOfflineVerifier(Provider provider, TrustedCertificateProvider trustedCertificateProvider,
            OfflineCertificateStatusProvider certificateStatusProvider) {
        super(provider, trustedCertificateProvider, certificateStatusProvider);
    }
}
