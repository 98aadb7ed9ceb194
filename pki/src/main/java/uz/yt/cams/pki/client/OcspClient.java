/*
 * Checks certificate revocation over OCSP and accepts a reply only after verifying who signed it.
 * A request is built from certificate IDs, given a random nonce, and signed if both a signer
 * certificate and a private key were supplied, then posted to the responder URL. The reply must
 * report success, carry a signature from an attached responder certificate that chains to a
 * trusted root and is authorized for every certificate asked about, and repeat the request's
 * nonce. The public getOCSPResp methods run build, post and parse in that order, and generation
 * errors are wrapped in RequestGenerationException.
 */
package uz.yt.cams.pki.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import uz.yt.cams.pki.CertificatePathBuilderValidator;
import uz.yt.cams.pki.exception.ConnectionException;
import uz.yt.cams.pki.exception.RequestGenerationException;
import uz.yt.cams.pki.provider.TrustedCertificateProvider;
import uz.yt.pkix.DefaultAlgParams;

public class OcspClient {

    private static final Logger LOG = Logger.getLogger(OcspClient.class.getName());

    private final URL ocspUrl;

    private final TrustedCertificateProvider rootCertificateProvider;

    /**
     * Optional signer identity, set only by the five-argument constructor; requests are signed
     * only when both this and signerPrivateKey are non-null.
     */
    private X509CertificateHolder signerCertificate;

    private PrivateKey signerPrivateKey;

    public static final String PROVIDER_NAME = "BC";

    protected Provider provider;


    public OcspClient(Provider provider, URL ocspUrl, TrustedCertificateProvider rootCertificateProvider) {
        this.provider = provider;
        this.ocspUrl = ocspUrl;
        this.rootCertificateProvider = rootCertificateProvider;
    }

    public OcspClient(Provider provider, URL ocspUrl, TrustedCertificateProvider rootCertificateProvider, X509CertificateHolder signerCertificate, PrivateKey signerPrivateKey) {
        this.provider = provider;
        this.ocspUrl = ocspUrl;
        this.rootCertificateProvider = rootCertificateProvider;
        this.signerCertificate = signerCertificate;
        this.signerPrivateKey = signerPrivateKey;
    }

    /**
     * Builds one request that holds an entry for each ID in certIds; an empty array gives a
     * request with no entries.
     */
    protected OCSPReq generateOCSPRequest(CertificateID[] certIds)
            throws OperatorCreationException, OCSPException {
        // generate the request
        OCSPReqBuilder ocspGen = new OCSPReqBuilder();

        for (CertificateID cid : certIds) {
            ocspGen.addRequest(cid);
        }

        // create details for nonce extension: a random one, which the response must repeat
        BigInteger nonce = new BigInteger(128, new SecureRandom());
        // The extension is marked critical. The nonce is a non-negative value below 2^128, and
        // toByteArray gives its minimal two's-complement form: a value with the top bit set
        // becomes 17 bytes with a leading zero, and a small value gives fewer than 16.
        Extension ext = new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, true, new DEROctetString(nonce.toByteArray()));

        ocspGen.setRequestExtensions(new Extensions(new Extension[]{ext}));

        OCSPReq req;

        //build with signing
        if (signerCertificate != null && signerPrivateKey != null) {
            // The signature algorithm is chosen by DefaultAlgParams from the key's algorithm name,
            // for example the name "RSA", so the key type decides how the request is signed.
            ContentSigner contentSigner = new JcaContentSignerBuilder(DefaultAlgParams.getDefaultSignatureAlg(signerPrivateKey.getAlgorithm())).setProvider(provider).build(signerPrivateKey);

            ocspGen.setRequestorName(signerCertificate.getSubject());

            // The signer certificate is embedded in the request, and the requestor name set above
            // is taken from its subject.
            req = ocspGen.build(contentSigner, new X509CertificateHolder[]{signerCertificate});
        } else {
            req = ocspGen.build();
        }

        return req;
    }

    /**
     * Makes one SHA-1 based ID for each serial number under each issuer key, so a map with two
     * issuers holding three and two serials gives five request entries.
     */
    protected OCSPReq generateOCSPRequest(Map<X509CertificateHolder, BigInteger[]> serialNumbers)
            throws OperatorCreationException, OCSPException {
        List<CertificateID> cids = new LinkedList<>();

        for (X509CertificateHolder issuer : serialNumbers.keySet()) {
            for (BigInteger serialNumber : serialNumbers.get(issuer)) {
                CertificateID id = new CertificateID(
                        new JcaDigestCalculatorProviderBuilder().setProvider(provider).build().get(CertificateID.HASH_SHA1),
                        issuer,
                        serialNumber
                );

                cids.add(id);
            }
        }

        return generateOCSPRequest(cids.toArray(new CertificateID[0]));
    }

    /**
     * Single-issuer form of the map variant: each serial becomes one SHA-1 based ID against
     * issuerCert, in array order.
     */
    protected OCSPReq generateOCSPRequest(X509CertificateHolder issuerCert, BigInteger[] serialNumbers)
            throws OCSPException, OperatorCreationException, IOException, CertificateEncodingException {
        List<CertificateID> cids = new LinkedList<>();

        for (BigInteger serialNumber : serialNumbers) {
            CertificateID id = new CertificateID(
                    new JcaDigestCalculatorProviderBuilder().setProvider(provider).build().get(CertificateID.HASH_SHA1),
                    issuerCert,
                    serialNumber
            );

            cids.add(id);
        }

        return generateOCSPRequest(cids.toArray(new CertificateID[0]));
    }

    /**
     * Sends the DER request in an HTTP POST body and parses the whole reply as an OCSP response.
     */
    protected OCSPResp postOcsp(OCSPReq req)
            throws ConnectionException {

        OCSPResp ocspResp;
        try {
            URLConnection connection = ocspUrl.openConnection();
            // Turns on the request body, so the connection sends a POST instead of a GET.
            connection.setDoOutput(true);

            connection.setRequestProperty("Content-Type", "application/ocsp-request");


            try (OutputStream output = connection.getOutputStream()) {
                output.write(req.getEncoded());
            }

            // The body is buffered fully in memory in 1 KB chunks before parsing.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (InputStream is = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                int rd = 0;
                while ((rd = is.read(buffer)) != -1) {
                    bos.write(buffer, 0, rd);
                }
            }

            // Bytes that do not parse as an OCSP response raise IOException here, so they surface
            // as ConnectionException just like network failures.
            ocspResp = new OCSPResp(bos.toByteArray());
            return ocspResp;
        } catch (IOException e) {
            throw new ConnectionException(e);
        }
    }

    /**
     * The first attached certificate is taken as the responder. It must both verify the signature
     * and chain to a trusted root through the attached certificates, and be either the CA that
     * issued the certificates asked about or a certificate for OCSP signing that this CA issued.
     * Returns false instead of throwing on any failure.
     */
    protected boolean isSignatureValid(BasicOCSPResp br) {
        X509CertificateHolder[] certs = br.getCerts();
        if (certs == null || certs.length == 0) {
            LOG.log(Level.WARNING, "Basic OCSP Response has no certificates attached in.");
            return false;
        }
        try {
            List<X509Certificate> allCerts = new LinkedList<>();
            // The first attached certificate is the one that must have produced the signature; all
            // attached certificates, this one included, are offered to the path builder as
            // intermediates.
            X509Certificate responder = new JcaX509CertificateConverter().setProvider(provider).getCertificate(certs[0]);

            for (X509CertificateHolder c : certs) {
                X509Certificate cert = new JcaX509CertificateConverter().setProvider(provider).getCertificate(c);
                allCerts.add(cert);
            }

            ContentVerifierProvider verifier = new JcaContentVerifierProviderBuilder().setProvider(provider).build(responder);

            if (br.isSignatureValid(verifier)) {

                // buildCertPath is called before validateCertPath on the same instance, and either
                // may throw, which the catch below turns into false.
                CertificatePathBuilderValidator cpbv = new CertificatePathBuilderValidator(provider, rootCertificateProvider);
                PKIXCertPathBuilderResult path = cpbv.buildCertPath(responder, allCerts, new Date());

                LOG.log(Level.INFO, "Successfully bilt path with target [{0}]", responder.getSubjectDN().getName());

                cpbv.validateCertPath();

                LOG.log(Level.INFO, "Successfully verified with target [{0}]", responder.getSubjectDN().getName());

                List<? extends Certificate> pathCerts = path.getCertPath().getCertificates();
                // The responder's issuer is the next certificate on the built path, or the trust
                // anchor itself when the path holds only the responder.
                X509Certificate responderIssuer = pathCerts.size() > 1 ? (X509Certificate) pathCerts.get(1) : path.getTrustAnchor().getTrustedCert();
                boolean ocspSigning = responder.getExtendedKeyUsage() != null && responder.getExtendedKeyUsage().contains(KeyPurposeId.id_kp_OCSPSigning.getId());
                DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().setProvider(provider).build();
                for (SingleResp sr : br.getResponses()) {
                    // Each single response must name the responder as its issuer, or else the
                    // responder must carry the OCSP-signing extended key usage and its own issuer
                    // must match; one unmatched entry rejects the whole reply.
                    if (!sr.getCertID().matchesIssuer(certs[0], digests)
                            && !(ocspSigning && sr.getCertID().matchesIssuer(new JcaX509CertificateHolder(responderIssuer), digests))) {
                        LOG.log(Level.WARNING, "OCSP responder [{0}] is not authorized", responder.getSubjectDN().getName());
                        return false;
                    }
                }
                return true;
            } else {
                LOG.log(Level.WARNING, "OCSP Signature invalid");
                return false;
            }
        } catch (Throwable e) {
            LOG.log(Level.SEVERE, "OCSP Signature verification fail", e);
            return false;
        }
    }


    /**
     * Maps an OCSP response status code to its name. Any code not listed here, 4 included, gives
     * "UNKNOWN".
     */
    private String getStatus(int code) {
        String status = "UNKNOWN";
        switch (code) {
            case 0:
                status = "SUCCESSFUL";
                break;
            case 1:
                status = "MALFORMED_REQUEST";
                break;
            case 2:
                status = "INTERNAL_ERROR";
                break;
            case 3:
                status = "TRY_LATER";
                break;
            case 5:
                status = "SIG_REQUIRED";
                break;
            case 6:
                status = "UNAUTHORIZED";
                break;
            default:
                break;
        }

        return status;

    }

    /**
     * Check order matters: the status is tested first because only a successful reply carries a
     * basic response to verify, then the signature is checked, and only after that the nonce.
     */
    private BasicOCSPResp parse(OCSPReq req, OCSPResp resp) throws OCSPException, OperatorCreationException, SignatureException {

        // A non-zero status is reported by name, so a status of 3 throws
        // OCSPException("TRY_LATER").
        if (resp.getStatus() != 0)
            throw new OCSPException(getStatus(resp.getStatus()));

        BasicOCSPResp br = (BasicOCSPResp) resp.getResponseObject();

        // check responder signature and certificate path
        if (!isSignatureValid(br))
            throw new SignatureException();

        // The response must repeat this request's nonce, so that an older response can't stand in
        // for a fresh one.
        Extension nonce = br.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        // The request's nonce extension is always present because generateOCSPRequest adds one to
        // every request, and the two values are compared as octet strings.
        if (nonce == null || !nonce.getExtnValue().equals(req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce).getExtnValue()))
            throw new OCSPException("NONCE MISMATCH");

        return br;
    }

    /**
     * Requests an OCSP response for the given certificates and verifies its signature
     *
     * @param serialNumbers
     * @return {@link BasicOCSPResp} response if everything's ok, otherwise throws exceptions
     * @throws RequestGenerationException
     * @throws ConnectionException
     * @throws OCSPException
     * @throws SignatureException
     * @throws OperatorCreationException
     */
    public BasicOCSPResp getOCSPResp(Map<X509CertificateHolder, BigInteger[]> serialNumbers)
            throws RequestGenerationException, ConnectionException, OCSPException, SignatureException,
            OperatorCreationException {
        OCSPReq req;

        try {
            req = generateOCSPRequest(serialNumbers);
        } catch (OCSPException | OperatorCreationException e) {
            throw new RequestGenerationException(e);
        }

        OCSPResp resp = postOcsp(req);

        return parse(req, resp);
    }

    /**
     * Requests an OCSP response for the given certificates and verifies its signature
     *
     * @param issuerCertificate
     * @param serialNumbers
     * @return {@link BasicOCSPResp} response if everything's ok, otherwise throws exceptions
     * @throws RequestGenerationException
     * @throws ConnectionException
     * @throws OCSPException
     * @throws OperatorCreationException
     * @throws SignatureException
     */
    public BasicOCSPResp getOCSPResp(X509CertificateHolder issuerCertificate, BigInteger[] serialNumbers)
            throws RequestGenerationException, ConnectionException, OCSPException, OperatorCreationException,
            SignatureException {
        OCSPReq req;

        try {
            req = generateOCSPRequest(issuerCertificate, serialNumbers);
        } catch (CertificateEncodingException | IOException | OCSPException | OperatorCreationException e) {
            throw new RequestGenerationException(e);
        }

        OCSPResp resp = postOcsp(req);

        return parse(req, resp);
    }
}
