/*
 * Builds and then validates a PKIX certificate path from a target certificate to a root supplied
 * by a TrustedCertificateProvider, using the JCA provider the caller chooses. buildCertPath turns
 * the roots valid at the given time into trust anchors and puts them in one collection store with
 * the caller's certificates. It then runs a PKIX CertPathBuilder with revocation checking off and
 * an extra checker that accepts the Extended Key Usage extension. The parameters and the built
 * result are kept in fields, so validateCertPath must follow a successful buildCertPath on the
 * same instance, and it reuses that build's date, anchors and checker.
 */
package uz.yt.cams.pki;

import java.security.Provider;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import uz.yt.cams.pki.dto.CertificateMatch;
import uz.yt.cams.pki.exception.CertificatePathBuildException;
import uz.yt.cams.pki.exception.CertificatePathValidationException;
import uz.yt.cams.pki.provider.TrustedCertificateProvider;

public class CertificatePathBuilderValidator {
    public final static String ALG_NAME = "PKIX";
    private final Provider provider;
    private final TrustedCertificateProvider trustedCertificateProvider;
    /**
     * Set by buildCertPath and read by validateCertPath, so each new build replaces what the next
     * validation uses.
     */
    private PKIXParameters parameters;
    private PKIXCertPathBuilderResult certPathBuilderResult;

    public CertificatePathBuilderValidator(Provider provider, TrustedCertificateProvider trustedCertificateProvider) {
        this.provider = provider;
        this.trustedCertificateProvider = trustedCertificateProvider;
    }

    // Accepts the critical Extended Key Usage extension so it does not fail path validation
    class PKIXCertPathCheckerExt extends PKIXCertPathChecker {
        Set supportedExtensions = Collections.singleton("2.5.29.37");

        /**
         * The checker keeps no per-path state, so there is nothing to reset in either checking
         * direction.
         */
        public void init(boolean forward)
                throws CertPathValidatorException {
        }

        /**
         * Returning true lets the builder run this checker while it walks from the target toward
         * an anchor, not only during final validation.
         */
        public boolean isForwardCheckingSupported() {
            return true;
        }

        public Set<String> getSupportedExtensions() {
            return supportedExtensions;
        }

        /**
         * Removing the OID from the unresolved set marks the critical extension as handled; the
         * certificate itself is not inspected, and a null set is ignored.
         */
        public void check(Certificate cert, Collection<String> unresolvedCritExts)
                throws CertPathValidatorException {
            if (unresolvedCritExts != null) {
                unresolvedCritExts.remove("2.5.29.37");
            }
        }
    }

    public PKIXCertPathBuilderResult buildCertPath(X509Certificate target, List<X509Certificate> allCertificates, Date time) throws CertificatePathBuildException {
        try {
            // This is thrown inside the try, so the catch below wraps it in a second
            // CertificatePathBuildException.
            if (trustedCertificateProvider == null) throw new CertificatePathBuildException("TRUSTED CERTIFICATE PROVIDER IS NULL");
            X509CertSelector targetSelector = new X509CertSelector();
            targetSelector.setCertificate(target);
            List<X509Certificate> certificatePool = new LinkedList<>();
            certificatePool.addAll(allCertificates);
            // Roots are requested with a match built from the validation time, so the set of
            // anchors depends on the time passed in.
            CertificateMatch match = new CertificateMatch(null, time);
            Set<TrustAnchor> trust = new LinkedHashSet<>();

            for (X509Certificate root : trustedCertificateProvider.get(match)) {
                trust.add(new TrustAnchor(root, null));
                // Roots also go into the store so the builder can find them as certificates;
                // contains() compares with equals, so a root the caller already supplied is not
                // added twice.
                if (!certificatePool.contains(root)) certificatePool.add(root);
            }

            // The builder searches this "Collection" store for the target and for the issuer of
            // each certificate along the path.
            CertStore allCertsStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certificatePool), provider);
            parameters = new PKIXBuilderParameters(trust, targetSelector);
            parameters.addCertStore(allCertsStore);
            parameters.setDate(time);
            // With revocation off, no CRL or OCSP data is needed and revoked certificates are not
            // rejected at this step.
            parameters.setRevocationEnabled(false); //do not check
            parameters.setCertPathCheckers(Collections.singletonList(new PKIXCertPathCheckerExt()));
            CertPathBuilder certPathBuilder = CertPathBuilder.getInstance(ALG_NAME, provider);
            certPathBuilderResult = (PKIXCertPathBuilderResult) certPathBuilder.build(parameters);
            return certPathBuilderResult;

        } catch (Throwable t) {
            // Any failure, including no path found or an unknown algorithm, reaches the caller as
            // CertificatePathBuildException with the cause attached.
            throw new CertificatePathBuildException(t);
        }
    }

    public PKIXCertPathValidatorResult validateCertPath() throws CertificatePathValidationException {
        try {
            CertPathValidator validator= CertPathValidator.getInstance(ALG_NAME, provider);
            // PKIXBuilderParameters is also a PKIXParameters, so the last build's date, anchors,
            // disabled revocation and EKU checker carry over to validation.
            return (PKIXCertPathValidatorResult) validator.validate(certPathBuilderResult.getCertPath(), parameters);
        } catch (Throwable t) {
            throw new CertificatePathValidationException(t);
        }
    }
}
