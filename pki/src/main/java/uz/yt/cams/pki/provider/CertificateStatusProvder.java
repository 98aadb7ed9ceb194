package uz.yt.cams.pki.provider;

import java.math.BigInteger;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;

import uz.yt.cams.pki.dto.CertificateIdInfo;
import uz.yt.cams.pki.exception.ProviderException;

/**
 * The array overload returns the raw response and throws ProviderException. The list and single
 * overloads never throw; they record each failure on its CertificateIdInfo.
 */
public interface CertificateStatusProvder {

    /**
     * Sends an OCSP request for the given serial numbers to the given url.
     *
     * @param issuerCertificate
     * @param subjectSerialNumbers
     * @param ocspUrl
     * @return
     * @throws uz.yt.cams.pki.exception.ProviderException
     */
    BasicOCSPResp check(X509CertificateHolder issuerCertificate, BigInteger[] subjectSerialNumbers, String ocspUrl)
            throws ProviderException;

    /**
     * Reads the OCSP url from each certificate's AIA field, sends the request
     * and records the revocation status. If any step fails, the exception is
     * set on the CertificateIdInfo being processed.
     *
     * @param certs List of {@link uz.yt.cams.pki.dto.CertificateIdInfo}.
     */
    void check(List<CertificateIdInfo> certs);

    /**
     * Process one by one.
     *
     * @param cid Certificate identifier.
     * @see uz.yt.cams.pki.provider.CertificateStatusProvder#check(java.util.List)
     */
    void check(CertificateIdInfo cid);

}
