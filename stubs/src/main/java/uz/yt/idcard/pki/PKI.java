/*
 * Stand-in for the maker's ID-card PKI library (uz.yt.idcard.pki), which can't be had here:
 * requests and CMS signatures made with the key on the card, through EImzoApplet.
 */
package uz.yt.idcard.pki;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Provider;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.smartcardio.CardException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.RuntimeOperatorException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.BigIntegers;

import uz.yt.idcard.applet.EImzoApplet;
import uz.yt.idcard.applet.dto.FileType;
import uz.yt.idcard.applet.exception.DataParseException;
import uz.yt.idcard.applet.exception.ISO7816Exception;

public class PKI {

    private static final String SIGNATURE_ALG = "SHA256withECDSA";
    private final EImzoApplet applet;
    private final Provider provider;

    public PKI(EImzoApplet applet, Provider provider) {
        this.applet = applet;
        this.provider = provider;
    }

    public byte[] readFile(FileType fileType) throws CardException, ISO7816Exception, DataParseException, IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        applet.readFile(fileType, out);
        return out.toByteArray();
    }

    /** The public point as X then Y, each of the curve's field size. */
    public byte[] makeXYFromPublicKey(PublicKey publicKey) {
        ECPublicKey key = (ECPublicKey) publicKey;
        int size = (key.getParams().getCurve().getField().getFieldSize() + 7) / 8;
        byte[] xy = new byte[2 * size];
        System.arraycopy(BigIntegers.asUnsignedByteArray(size, key.getW().getAffineX()), 0, xy, 0, size);
        System.arraycopy(BigIntegers.asUnsignedByteArray(size, key.getW().getAffineY()), 0, xy, size, size);
        return xy;
    }

    /** The certificate-policies extension request for comma-separated OIDs; none for an empty list. */
    public static Map<ASN1ObjectIdentifier, ASN1Encodable> makeCertificatePolicyAttributes(String cpList) throws IOException {
        Map<ASN1ObjectIdentifier, ASN1Encodable> attributes = new HashMap<>();
        if (cpList == null || cpList.trim().isEmpty()) {
            return attributes;
        }
        List<PolicyInformation> policies = new ArrayList<>();
        for (String oid : cpList.split(",")) {
            oid = oid.trim();
            policies.add(new PolicyInformation(new ASN1ObjectIdentifier(oid), new DERSequence(new PolicyQualifierInfo(
                    PolicyQualifierId.id_qt_unotice, new DERSequence(new DERUTF8String(oid))))));
        }
        attributes.put(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, new Extensions(new Extension(
                Extension.certificatePolicies, true,
                new CertificatePolicies(policies.toArray(new PolicyInformation[0])).getEncoded("DER"))));
        return attributes;
    }

    public PKCS10CertificationRequest generateKeyPairMakePkcs10(X500Name subject, Map<ASN1ObjectIdentifier, ASN1Encodable> attributes)
            throws CardException, ISO7816Exception {
        JcaPKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(subject, applet.generateKeyPair());
        for (Map.Entry<ASN1ObjectIdentifier, ASN1Encodable> attribute : attributes.entrySet()) {
            builder.addAttribute(attribute.getKey(), attribute.getValue());
        }
        return builder.build(cardSigner());
    }

    /** CMS SignedData signed on the card, carrying the card's user, CA and root certificates. */
    public byte[] createPkcs7(byte[] data, boolean attached)
            throws CardException, ISO7816Exception, DataParseException, IOException, CMSException, OperatorCreationException {
        X509CertificateHolder user = new X509CertificateHolder(readFile(FileType.USER_CERTIFICATE));
        List<X509CertificateHolder> certificates = new ArrayList<>();
        certificates.add(user);
        certificates.add(new X509CertificateHolder(readFile(FileType.CA_CERTIFICATE)));
        certificates.add(new X509CertificateHolder(readFile(FileType.ROOT_CERTIFICATE)));
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new SignerInfoGeneratorBuilder(
                new JcaDigestCalculatorProviderBuilder().setProvider(provider).build()).build(cardSigner(), user));
        generator.addCertificates(new org.bouncycastle.util.CollectionStore<>(certificates));
        return generator.generate(new CMSProcessableByteArray(data), attached).getEncoded();
    }

    private ContentSigner cardSigner() {
        final AlgorithmIdentifier algorithm = new DefaultSignatureAlgorithmIdentifierFinder().find(SIGNATURE_ALG);
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        return new ContentSigner() {
            @Override
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return algorithm;
            }

            @Override
            public OutputStream getOutputStream() {
                return buffer;
            }

            @Override
            public byte[] getSignature() {
                try {
                    return applet.sign(buffer.toByteArray());
                } catch (CardException | ISO7816Exception e) {
                    throw new RuntimeOperatorException(e.getMessage(), e);
                }
            }
        };
    }
}
