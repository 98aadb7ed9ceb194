/*
 * Results are not returned but written onto each CertificateIdInfo: an exception when the CRL
 * cannot be verified, otherwise the CRL's update dates and either a valid flag or revocation
 * details. The OCSP-shaped check always throws.
 */
package uz.yt.eimzo.kernel.provider;

import java.math.BigInteger;
import java.security.Provider;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.util.List;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;

import uz.yt.cams.pki.dto.CertificateIdInfo;
import uz.yt.cams.pki.dto.RevokedStatusInfo;
import uz.yt.cams.pki.exception.ProviderException;
import uz.yt.cams.pki.provider.CertificateStatusProvder;

/**
 * Certificate status from one CRL instead of OCSP: a certificate the CRL lists is revoked, any
 * other is valid, both as of the CRL's this and next update. The CRL must be signed by the
 * certificate's issuer.
 */
public class OfflineCertificateStatusProvider implements CertificateStatusProvder {

    private final Provider provider;
    private final X509CRL crl;

    public OfflineCertificateStatusProvider(Provider provider, X509CRL crl) {
        this.provider = provider;
        this.crl = crl;
    }

    @Override
    public BasicOCSPResp check(X509CertificateHolder issuerCertificate, BigInteger[] subjectSerialNumbers, String ocspUrl)
            throws ProviderException {
        throw new ProviderException("OCSP is not used with a CRL");
    }

    @Override
    public void check(List<CertificateIdInfo> certs) {
        // Each entry is checked on its own, so a failed verification marks only that entry and the
        // loop goes on.
        for (CertificateIdInfo cid : certs) {
            check(cid);
        }
    }

    @Override
    public void check(CertificateIdInfo cid) {
        try {
            // The CRL signature is verified with the issuer's public key first, because the
            // revocation lookup below goes by serial number alone and would mean nothing for
            // another issuer's CRL.
            crl.verify(cid.getIssuerCertificate().getPublicKey(), provider);
        } catch (Exception e) {
            cid.setException(e);
            // On failure no dates or status are set, only the exception.
            return;
        }
        cid.setStatusUpdatedAt(crl.getThisUpdate());
        cid.setStatusNextUpdateAt(crl.getNextUpdate());
        X509CRLEntry entry = crl.getRevokedCertificate(cid.getSubjectCertificate().getSerialNumber());
        if (entry == null) {
            cid.setStatusValid(true);
            return;
        }
        RevokedStatusInfo revokedStatusInfo = new RevokedStatusInfo(entry.getRevocationDate());
        if (entry.getRevocationReason() != null) {
            // The JDK reason enum declares its values in RFC 5280 code order, so its ordinal is
            // the reason code; for example KEY_COMPROMISE has ordinal 1.
            revokedStatusInfo.setCrlReason(CRLReason.lookup(entry.getRevocationReason().ordinal()).toString());
        }
        cid.setRevokedStatusInfo(revokedStatusInfo);
    }
}
