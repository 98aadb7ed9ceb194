/*
 * Extends DocumentSigner so each CMS signature it produces also goes through a timestamp step.
 * Each public method first calls the matching DocumentSigner method to sign, or to add a signature
 * to an existing PKCS#7. It parses that result as CMSSignedData and hands it to TimeStamper with
 * the first chain certificate and the token provider, returning the encoding of what comes back.
 */
package uz.yt.cams.pki;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;

import uz.yt.cams.pki.exception.ProviderException;
import uz.yt.cams.pki.provider.TimeStampTokenProvider;

public class DocumentOnlineSigner extends DocumentSigner {
    protected TimeStamper timeStamper;
    protected TimeStampTokenProvider timeStampTokenProvider;

    public DocumentOnlineSigner(Provider provider, X509Certificate[] chain, PrivateKey privateKey, TimeStampTokenProvider timeStampTokenProvider) {
        super(provider, chain, privateKey);
        this.timeStampTokenProvider = timeStampTokenProvider;
        // The TimeStamper is created here with the same JCA provider the signer uses.
        this.timeStamper = new TimeStamper(provider);
    }

    public byte[] getPkcs7WithTimeStamp(byte[] document, boolean attached) throws CertificateEncodingException, OperatorCreationException, CMSException, IOException, TSPException, NoSuchAlgorithmException, ProviderException {
        CMSSignedData signedData = new CMSSignedData(getPkcs7(document, attached));
        // chain[0] is the certificate passed to the timestamp step, so the chain must hold at
        // least one certificate.
        return timeStamper.attachTimeStampToken(signedData, chain[0], timeStampTokenProvider).getEncoded();
    }

    public byte[] appendPkcs7DetachedWithTimeStamp(byte[] pkcs7, byte[] originalDocument) throws CertificateEncodingException, CMSException, IOException, TSPException, NoSuchAlgorithmException, ProviderException, OperatorCreationException {
        // The original document is needed because a detached PKCS#7 does not carry the signed
        // content.
        CMSSignedData signedData = new CMSSignedData(appendPkcs7Detached(pkcs7, originalDocument));
        return timeStamper.attachTimeStampToken(signedData, chain[0], timeStampTokenProvider).getEncoded();
    }

    public byte[] appendPkcs7AttachedWithTimeStamp(byte[] pkcs7) throws CMSException, CertificateEncodingException, OperatorCreationException, IOException, TSPException, NoSuchAlgorithmException, ProviderException {
        // An attached PKCS#7 carries its content, so only the existing structure is passed.
        CMSSignedData signedData = new CMSSignedData(appendPkcs7Attached(pkcs7));
        return timeStamper.attachTimeStampToken(signedData, chain[0], timeStampTokenProvider).getEncoded();
    }
}
