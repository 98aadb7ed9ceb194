/*
 * Static helpers for the kernel. They turn DER bytes into a certificate through a chosen JCA
 * provider, list the file-system roots plus the user's home, and tell Windows or macOS apart by
 * the os.name property. They also build and validate a certificate path to a trusted root. The
 * path helper runs each certificate of the built path through convert, so the list it fills holds
 * certificates made by the same provider that did the building.
 */
package uz.yt.eimzo.kernel.utils;

import java.io.File;
import java.io.IOException;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;

import uz.yt.cams.pki.CertificatePathBuilderValidator;
import uz.yt.cams.pki.exception.CertificatePathBuildException;
import uz.yt.cams.pki.exception.CertificatePathValidationException;
import uz.yt.cams.pki.provider.TrustedCertificateProvider;

public class CommonUtils {

    /** A DER-encoded certificate. */
    public static X509Certificate convert(byte[] encoded, Provider provider) throws CertificateException, IOException {
        // Parsing goes through BouncyCastle's holder first and only then converts with the given
        // provider, so malformed bytes fail in the holder with IOException rather than
        // CertificateException.
        return new JcaX509CertificateConverter().setProvider(provider).getCertificate(new X509CertificateHolder(encoded));
    }

    /** The file-system roots and the user's home folder. */
    public static List<String> findDisks() {
        List<String> disks = new ArrayList<>();
        for (File root : File.listRoots()) {
            disks.add(root.getAbsolutePath());
        }
        // The home folder is appended after every root, so it is always the last entry.
        disks.add(System.getProperty("user.home"));
        return disks;
    }

    public static boolean isWindows() {
        // This is a plain substring match on the lower-cased property, so any OS name containing
        // "win" counts as Windows.
        return System.getProperty("os.name").toLowerCase().contains("win");
    }

    public static boolean isMac() {
        return System.getProperty("os.name").toLowerCase().contains("mac");
    }

    /**
     * Builds and validates the path from target to a trusted root at the given time, as
     * DocumentVerifier does; fills chain with the path and returns the trusted root.
     */
    public static X509Certificate verifyCertificateChainReturnTrust(Provider provider, X509Certificate target,
            List<X509Certificate> allCertificates, Date time, List<X509Certificate> chain,
            TrustedCertificateProvider trustedCertificateProvider)
            throws CertificatePathBuildException, CertificatePathValidationException, CertificateException, IOException {
        // buildCertPath must run before validateCertPath, because validateCertPath takes no path
        // argument and checks the one the builder just made. chain is only appended to, so a
        // non-empty list passed in keeps its earlier entries in front.
        CertificatePathBuilderValidator builderValidator = new CertificatePathBuilderValidator(provider, trustedCertificateProvider);
        PKIXCertPathBuilderResult builderResult = builderValidator.buildCertPath(target, allCertificates, time);
        for (Certificate certificate : builderResult.getCertPath().getCertificates()) {
            // Each certificate is re-encoded and parsed again with the provider, keeping the
            // path's order: target first, with the trust anchor not part of the PKIX path.
            chain.add(convert(certificate.getEncoded(), provider));
        }
        // The trust anchor is returned separately, since chain stops below it.
        return builderValidator.validateCertPath().getTrustAnchor().getTrustedCert();
    }
}
