/*
 * Verifies CMS/PKCS#7 signed data, attached or detached, and reports what it found for each
 * signer. Both entry points parse the input with Bouncy Castle and pass the certificate store and
 * signer store to verify. For each signer, verify reads the signing time and message digest. It
 * then builds and validates a certificate path through CertificatePathBuilderValidator and the
 * trusted certificate provider, checks the signature with the signer's public key and collects
 * policy identifiers. Most failures are stored on the Pkcs7SignerInfo or logged instead of thrown,
 * so callers must inspect the returned Pkcs7Info rather than rely on exceptions.
 */
package uz.yt.cams.pki;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;

import uz.yt.cams.pki.dto.Pkcs7Info;
import uz.yt.cams.pki.dto.Pkcs7SignerInfo;
import uz.yt.cams.pki.exception.CertificatePathBuildException;
import uz.yt.cams.pki.exception.CertificatePathValidationException;
import uz.yt.cams.pki.provider.TrustedCertificateProvider;
import uz.yt.pkix.jcajce.cms.YTSimpleSignerInfoVerifierBuilder;

/**
 * The provider field inherited from MessageVerifier is used for digest calculation, certificate
 * conversion and signature verification throughout.
 */
public class DocumentVerifier extends MessageVerifier {
    private static final Logger LOG = Logger.getLogger(DocumentVerifier.class.getName());

    /**
     * Source of trust anchors, passed to each CertificatePathBuilderValidator created during a
     * chain check.
     */
    protected TrustedCertificateProvider trustedCertificateProvider;

    public DocumentVerifier(Provider provider, TrustedCertificateProvider trustedCertificateProvider) {
        super(provider);
        this.trustedCertificateProvider = trustedCertificateProvider;
    }

    /**
     * Passes a null check date, so each signer's certificate path is checked at that signer's own
     * signing time.
     */
    public Pkcs7Info verifyPkcs7Detached(byte[] pkcs7document, byte[] originalDocument)
            throws OperatorCreationException, CMSException, IOException {
        return verifyPkcs7Detached(pkcs7document, originalDocument, null);
    }

    /**
     * A non-null checkDate overrides every signer's signing time for path validation;
     * originalDocument supplies the content the signatures were made over.
     */
    public Pkcs7Info verifyPkcs7Detached(byte[] pkcs7document, byte[] originalDocument, Date checkDate)
            throws OperatorCreationException, CMSException, IOException {
        Pkcs7Info info = new Pkcs7Info();
        InputStream is = new ByteArrayInputStream(originalDocument);
        // Digest calculators come from the configured provider, so it must support the digest
        // algorithms the signers name.
        DigestCalculatorProvider digProvider = new JcaDigestCalculatorProviderBuilder().setProvider(provider).build();
        CMSSignedDataParser sp = new CMSSignedDataParser(digProvider, new CMSTypedStream(is), pkcs7document);
        CMSTypedStream signedContent = sp.getSignedContent();
        // Reading the whole content stream is what feeds the parser's digest calculators; without
        // the drain the signer digests would be incomplete when verification runs.
        signedContent.drain();
        return verify(info, sp.getCertificates(), sp.getSignerInfos(), checkDate);
    }

    public Pkcs7Info verifyPkcs7Attached(byte[] pkcs7document) throws CMSException {
        return verifyPkcs7Attached(pkcs7document, null);
    }

    /**
     * The content is read from inside the PKCS#7 structure itself, so no separate document is
     * passed.
     */
    public Pkcs7Info verifyPkcs7Attached(byte[] pkcs7document, Date checkDate) throws CMSException {
        Pkcs7Info info = new Pkcs7Info();
        CMSSignedData sp = new CMSSignedData(pkcs7document);
        // A failure reading the embedded content, for example when the structure carries none, is
        // logged and leaves the document unset; the signer checks still run.
        try {
            info.setDocument((byte[]) sp.getSignedContent().getContent());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "", t);
        }
        return verify(info, sp.getCertificates(), sp.getSignerInfos(), checkDate);
    }

    /**
     * Shared by both entry points; when onDate is null, each signer's signing time is used as the
     * path validation date.
     */
    private Pkcs7Info verify(Pkcs7Info info, Store certStore, SignerInformationStore signers, Date onDate) {
        // A null selector matches every certificate in the store.
        Collection<X509CertificateHolder> certs = certStore.getMatches(null);
        Iterator<X509CertificateHolder> cit = certs.iterator();
        while (cit.hasNext()) {
            X509CertificateHolder holder = cit.next();
            try {
                // A certificate that fails conversion is logged and left out of the pool later
                // used for path building.
                X509Certificate cer = new JcaX509CertificateConverter().setProvider(provider).getCertificate(holder);
                info.addCertificates(cer);
            } catch (CertificateException e) {
                LOG.log(Level.SEVERE, "", e);
            }
        }
        Collection c = signers.getSigners();
        Iterator it = c.iterator();
        while (it.hasNext()) {
            SignerInformation signer = (SignerInformation) it.next();
            Pkcs7SignerInfo signerInfo = new Pkcs7SignerInfo(signer.getSID());
            signerInfo.setSignature(signer.getSignature());
            // The store is searched by signer identifier, and only the first match is used.
            Collection certCollection = certStore.getMatches(signer.getSID());
            Iterator certIt = certCollection.iterator();
            // A signer whose certificate is not attached keeps only its exception.
            X509CertificateHolder cert = certIt.hasNext() ? (X509CertificateHolder) certIt.next() : null;
            try {
                // Signed attributes are optional; without them no signing time or digest is
                // recorded.
                AttributeTable signedAttr = signer.getSignedAttributes();
                if (signedAttr != null) {
                    try {
                        Attribute signingTimeAttr = signedAttr.get(CMSAttributes.signingTime);
                        if (signingTimeAttr != null) {
                            Enumeration en = signingTimeAttr.getAttrValues().getObjects();
                            while (en.hasMoreElements()) {
                                Object obj = en.nextElement();
                                if (obj instanceof ASN1UTCTime) {
                                    ASN1UTCTime asn1Time = (ASN1UTCTime) obj;
                                    // If the attribute holds several time values, each one
                                    // overwrites the previous, so the last one wins; values of
                                    // other types are skipped.
                                    signerInfo.setSigningTime(asn1Time.getDate());
                                } else if (obj instanceof DERUTCTime) {
                                    DERUTCTime derTime = (DERUTCTime) obj;
                                    signerInfo.setSigningTime(derTime.getDate());
                                }
                            }
                        }
                    } catch (ParseException e) {
                        LOG.log(Level.SEVERE, "", e);
                    }
                    Attribute messageDigestAttr = signedAttr.get(CMSAttributes.messageDigest);
                    if (messageDigestAttr != null) {
                        // Only the first value of the message digest attribute is kept, as raw
                        // octets.
                        if (messageDigestAttr.getAttrValues().getObjects().hasMoreElements()) {
                            signerInfo.setDigest(
                                    ((ASN1OctetString) messageDigestAttr.getAttrValues().getObjectAt(0)
                                        .toASN1Primitive()).getOctets());
                        }
                    }
                }
                // Unsigned attributes are stored even for a signer whose certificate turns out to
                // be missing, because this runs before that check.
                signerInfo.setUnsignedAttributes(signer.getUnsignedAttributes());
                if (cert == null) {
                    throw new CertificateException("Signer certificate is not attached");
                }
                X509Certificate cer = new JcaX509CertificateConverter().setProvider(provider).getCertificate(cert);
                // Example: with onDate null and a signing time of noon, the path is validated as
                // of noon; a caller-supplied onDate replaces it for every signer.
                Date checkDate = onDate != null ? onDate : signerInfo.getSigningTime();
                // Path failures are recorded on signerInfo, not thrown, so the signature check
                // below still runs for a certificate that did not chain to a trust anchor.
                verifyCertificateChain(signerInfo, cer, info.getCertificates(), checkDate);
                if (cer.getPublicKey() != null) {
                    // A false result leaves verified unset rather than recording an exception;
                    // failures Bouncy Castle raises as CMSException are stored by the catch below.
                    if (signer.verify(new YTSimpleSignerInfoVerifierBuilder().setProvider(provider).build(cer.getPublicKey()))) {
                        signerInfo.setVerified(true);
                    }
                }
                try {
                    // Policy parse errors are only logged, so they never mark the signer as
                    // failed.
                    List<String> policyIdentifiers = getPolicyIdentifiers(cer);
                    signerInfo.setPolicyIdentifiers(policyIdentifiers);
                } catch (IOException e) {
                    LOG.log(Level.WARNING,
                            "POLICY IDENTIFIERS ERROR {2} : {0} - {1}",
                            new Object[] {
                                signerInfo.getSignerId().getSerialNumber().toString(16),
                                e.getClass().getSimpleName(),
                                e.getMessage() });
                }
            } catch (OperatorCreationException | CertificateException e) {
                // Conversion, verifier-creation and missing-certificate failures are stored on
                // this signer, and the loop goes on to the next signer.
                signerInfo.setException(e);
            } catch (CMSException e) {
                signerInfo.setException(e);
            }
            // Any stored exception, including one set by verifyCertificateChain, selects this
            // branch; the verified and chain messages are logged only for signers without one.
            if (signerInfo.getException() != null) {
                LOG.log(Level.WARNING,
                        "{2} : {0} - {1}",
                        new Object[] {
                            signerInfo.getSignerId().getSerialNumber().toString(16),
                            signerInfo.getException().getClass().getSimpleName(),
                            signerInfo.getException().getMessage() });
            } else {
                // Reaching here means verifyCertificateChain ran, so getCertificate() holds at
                // least the signer certificate at index zero.
                if (signerInfo.isVerified()) {
                    LOG.log(Level.INFO,
                            "{2} : {0} - {1}",
                            new Object[] {
                                signerInfo.getCertificate()[0].getSerialNumber().toString(16),
                                signerInfo.getCertificate()[0].getSubjectDN().toString(),
                                "SIGNATURE VERIFIED" });
                } else {
                    LOG.log(Level.WARNING,
                            "{2} : {0} - {1}",
                            new Object[] {
                                signerInfo.getCertificate()[0].getSerialNumber().toString(16),
                                signerInfo.getCertificate()[0].getSubjectDN().toString(),
                                "SIGNATURE NOT VERIFIED" });
                }
                if (signerInfo.isCertificateVerified()) {
                    LOG.log(Level.INFO,
                            "{2} : {0} - {1}",
                            new Object[] {
                                signerInfo.getCertificate()[0].getSerialNumber().toString(16),
                                signerInfo.getCertificate()[0].getSubjectDN().toString(),
                                "CERTIFICATE CHAIN VERIFIED" });
                } else {
                    LOG.log(Level.WARNING,
                            "{2} : {0} - {1}",
                            new Object[] {
                                signerInfo.getCertificate()[0].getSerialNumber().toString(16),
                                signerInfo.getCertificate()[0].getSubjectDN().toString(),
                                "CERTIFICATE CHAIN NOT VERIFIED" });
                }
            }
            // Every signer is added, verified or not, in the order the signer store returns them.
            info.add(signerInfo);
        }
        return info;
    }

    /**
     * Fills chain with the built path and returns the trust anchor certificate that validated it.
     * The same builderValidator must do both steps, because validateCertPath takes no arguments
     * and works on the path built just before it.
     */
    protected X509Certificate verifyCertificateChainReturnTrust(
            X509Certificate target,
            List<X509Certificate> allCertificates,
            Date time,
            List<X509Certificate> chain
    ) throws CertificatePathBuildException, CertificatePathValidationException, CertificateEncodingException,
            CertificateException, IOException {
        CertificatePathBuilderValidator builderValidator =
                new CertificatePathBuilderValidator(provider, trustedCertificateProvider);
        PKIXCertPathBuilderResult builderResult = builderValidator.buildCertPath(target, allCertificates, time);
        for (Certificate certificate: builderResult.getCertPath().getCertificates()) {
            // Each certificate is re-encoded and converted, so chain holds X509Certificate objects
            // from the configured provider; chain is filled before validation runs.
            chain.add(new JcaX509CertificateConverter().setProvider(provider).getCertificate(new X509CertificateHolder(certificate.getEncoded())));
        }
        PKIXCertPathValidatorResult validatorResult = builderValidator.validateCertPath();
        return validatorResult.getTrustAnchor().getTrustedCert();
    }

    /**
     * Records the chain and trust state on signerInfo and never throws; on success the certificate
     * array becomes the full built path.
     */
    protected void verifyCertificateChain(Pkcs7SignerInfo signerInfo, X509Certificate target, List<X509Certificate> allCertificates, Date time) {
        // Keep the signer certificate alone if the chain cannot be built
        signerInfo.setCertificate(new X509Certificate[]{target});
        try {
            List<X509Certificate> chain = new LinkedList<>();
            X509Certificate trusted = verifyCertificateChainReturnTrust(target, allCertificates, time, chain);
            signerInfo.setCertificate(chain.toArray(new X509Certificate[0]));
            signerInfo.setCertificateVerified(true);
            signerInfo.setTrustedCertificate(trusted);
        } catch (Throwable t) {
            // Any error from path building or validation is wrapped and stored, leaving
            // certificateVerified untouched and the single-certificate array in place.
            LOG.log(Level.WARNING, "CERTIFICATE PATH VALIDATION ERROR : {0}", new Object[] { t.getMessage() });
            signerInfo.setException(new Exception(t));
        }
    }

    /**
     * Returns the certificate policy OIDs in dotted form, in encoded order, or an empty list when
     * the extension is absent.
     */
    public List<String> getPolicyIdentifiers(X509Certificate cert) throws IOException {
        byte[] certificatePolicies = cert.getExtensionValue(Extension.certificatePolicies.getId());
        if (certificatePolicies == null) {
            return Collections.emptyList();
        }
        // getExtensionValue returns the extension wrapped in a DER OCTET STRING, so two reads are
        // needed: first unwrap the octets, then parse the CertificatePolicies sequence inside.
        DEROctetString oct = (DEROctetString)(new ASN1InputStream(new ByteArrayInputStream(certificatePolicies)).readObject());
        ASN1Sequence seq = (ASN1Sequence) new ASN1InputStream(new ByteArrayInputStream(oct.getOctets())).readObject();
        List<String> policyIdentifiers = new ArrayList<>();
        for (int ii=0; ii<seq.size(); ii++) {
            // Example: a certificate listing two PolicyInformation entries yields two OID strings;
            // policy qualifiers are ignored.
            PolicyInformation policyInfo = PolicyInformation.getInstance(seq.getObjectAt(ii));
            policyIdentifiers.add(policyInfo.getPolicyIdentifier().getId());
        }
        return policyIdentifiers;
    }
}
