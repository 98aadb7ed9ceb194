/*
 * Filters an in-memory array of certificates, fixed at construction, by optional subject name and
 * validity date, and returns the matches as a new array.
 */
package uz.yt.cams.pki.provider;

import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.List;

import uz.yt.cams.pki.dto.CertificateMatch;
import uz.yt.cams.pki.exception.ProviderException;

/**
 * Supplies {@link TrustedCertificateProvider} with root certificates, by storing
 * them in memory. Every consecutive call to provide certificates, will return
 * always the same set.
 */
public class DefaultRootCertificateProvider implements TrustedCertificateProvider {

    private final X509Certificate[] rootCertificates;

    public DefaultRootCertificateProvider(final X509Certificate[] rootCertificates) {
        this.rootCertificates = rootCertificates;
    }

    @Override
    public X509Certificate[] get(final CertificateMatch match) throws ProviderException {
        try {
            List<X509Certificate> list = new LinkedList<>();
            for (X509Certificate certificate : rootCertificates) {
                // A null match returns every stored certificate in array order.
                if (match == null) {
                    list.add(certificate);
                } else {
                    if (match.getX500Name() != null) {
                        // This is an exact string comparison in which only the requested name is
                        // trimmed, so any difference in spacing or attribute order in the
                        // subject's text form rejects the certificate.
                        if (!certificate.getSubjectDN().getName().equals(match.getX500Name().trim())) {
                            continue;
                        }
                    }
                    if (match.getValidAt() != null) {
                        // Both bounds are inclusive: a validAt equal to notBefore or to notAfter
                        // still passes, while one millisecond before notBefore fails.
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
            return list.toArray(new X509Certificate[0]);
        } catch (Throwable t) {
            throw new ProviderException(t);
        }
    }

}
