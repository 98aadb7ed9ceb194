/*
 * Adds a CMS time-stamp token to one signer and returns a new SignedData with that signer
 * replaced. The byte-array method takes a ready token and finds the signer by serial number alone.
 * The other method finds the signer by issuer and serial from a certificate, then has a
 * TimeStampTokenProvider fetch a token over the signature. Both pass the chosen SignerInformation
 * to attach, which appends the attribute and rebuilds the signer store, leaving signed attributes
 * and other signers untouched.
 */
package uz.yt.cams.pki;

import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampToken;

import uz.yt.cams.pki.exception.ProviderException;
import uz.yt.cams.pki.exception.SignerNotFoundException;
import uz.yt.cams.pki.provider.TimeStampTokenProvider;

/**
 * Adds a time-stamp token to one signer of a CMS SignedData, as the unsigned attribute
 * id-aa-signatureTimeStampToken that DocumentOnlineVerifier reads. The token covers that signer's
 * signature value.
 */
public class TimeStamper {

    protected Provider provider;

    public TimeStamper(Provider provider) {
        this.provider = provider;
    }

    /**
     * Attaches a token obtained elsewhere to the signer with the given serial number.
     */
    public byte[] attachTimeStampToken(byte[] pkcs7, BigInteger signerSerialNumber, byte[] token)
            throws CMSException, CertificateEncodingException, IOException, NoSuchAlgorithmException, ProviderException,
            SignerNotFoundException, TSPException {
        CMSSignedData signedData = new CMSSignedData(pkcs7);
        SignerInformation signer = null;
        // Only the serial number is compared, not the issuer, so if two signers share a serial the
        // first in store order gets the token.
        for (SignerInformation si : signedData.getSignerInfos().getSigners()) {
            if (signerSerialNumber.equals(si.getSID().getSerialNumber())) {
                signer = si;
                break;
            }
        }
        if (signer == null) {
            // The message is the serial in lowercase hex, e.g. a serial of 255 gives "ff".
            throw new SignerNotFoundException(signerSerialNumber.toString(16));
        }
        // The token bytes must parse as CMS SignedData holding a time-stamp token, else a
        // CMSException or TSPException escapes.
        TimeStampToken tst = new TimeStampToken(new CMSSignedData(token));
        return attach(signedData, signer, tst).getEncoded();
    }

    /**
     * Asks the provider for a token over the signature of the signer whose certificate is given.
     */
    public CMSSignedData attachTimeStampToken(CMSSignedData signedData, X509Certificate signerCertificate,
            TimeStampTokenProvider timeStampTokenProvider)
            throws CMSException, CertificateEncodingException, IOException, ProviderException {
        X509CertificateHolder holder = new X509CertificateHolder(signerCertificate.getEncoded());
        // SignerId needs issuer and serial in Bouncy Castle form, hence the re-encoding into a
        // holder; get returns null when no signer matches both.
        SignerInformation signer = signedData.getSignerInfos()
                .get(new SignerId(holder.getIssuer(), holder.getSerialNumber()));
        if (signer == null) {
            // This method declares no SignerNotFoundException, so that exception travels as the
            // cause of a CMSException.
            throw new CMSException("SIGNER NOT FOUND",
                    new SignerNotFoundException(signerCertificate.getSerialNumber().toString(16)));
        }
        return attach(signedData, signer, timeStampTokenProvider.get(signer.getSignature()));
    }

    private CMSSignedData attach(CMSSignedData signedData, SignerInformation signer, TimeStampToken token)
            throws IOException {
        AttributeTable unsigned = signer.getUnsignedAttributes();
        // Existing unsigned attributes are kept and the token is appended, so a second call adds a
        // second token attribute rather than replacing the first.
        ASN1EncodableVector attributes = unsigned == null ? new ASN1EncodableVector() : unsigned.toASN1EncodableVector();
        attributes.add(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
                new DERSet(token.toCMSSignedData().toASN1Structure())));
        List<SignerInformation> signers = new ArrayList<>();
        for (SignerInformation si : signedData.getSignerInfos().getSigners()) {
            // The comparison is by reference, so signer must be the object read from this
            // signedData's own signer store, as both callers take it.
            signers.add(si == signer ? SignerInformation.replaceUnsignedAttributes(si, new AttributeTable(attributes)) : si);
        }
        return CMSSignedData.replaceSigners(signedData, new SignerInformationStore(signers));
    }
}
