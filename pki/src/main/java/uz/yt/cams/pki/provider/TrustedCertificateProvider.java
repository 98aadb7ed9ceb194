package uz.yt.cams.pki.provider;

import java.security.cert.X509Certificate;

import uz.yt.cams.pki.dto.CertificateMatch;
import uz.yt.cams.pki.exception.ProviderException;

/**
 * Provider of trusted/root certificates that can be used as pre-configured
 * trusted point in validation process.
 */
public interface TrustedCertificateProvider {

    /**
     * @param match 
     * @return Trusted root certificate array.
     * @throws uz.yt.cams.pki.exception.ProviderException 
     */
    X509Certificate[] get(final CertificateMatch match) throws ProviderException ;
    
}
