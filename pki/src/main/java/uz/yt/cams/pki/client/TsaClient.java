/*
 * Gets RFC 3161 time-stamp tokens from a TSA over HTTP. Static helpers hash a document, by default
 * with the OZDST-1106-2009-2-A digest, and build a request that asks for the TSA certificate.
 * getTimeStampToken posts the request, checks that the reply matches it and holds a token, and,
 * when a trusted-root provider is set, verifies both the token signature and that the TSA
 * certificate was signed by one of those roots. If the two-argument constructor is used, tokens
 * are returned without that signature check.
 */
package uz.yt.cams.pki.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.logging.Logger;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

import uz.yt.cams.pki.dto.CertificateMatch;
import uz.yt.cams.pki.exception.PKIFailureException;
import uz.yt.cams.pki.exception.ProviderException;
import uz.yt.cams.pki.provider.TrustedCertificateProvider;
import uz.yt.pkix.asn1.yt.YTObjectIdentifiers;
import uz.yt.pkix.jcajce.cms.YTCMSSignatureAlgorithmNameGenerator;

public class TsaClient {

    private static final Logger LOG = Logger.getLogger(TsaClient.class.getName());

    private final URL tsaUrl;

    /**
     * Null when the two-argument constructor is used, and then getTimeStampToken skips the
     * signature and root checks.
     */
    private TrustedCertificateProvider rootCertificateProvider;

    private final static String DIGEST_ALG = "OZDST-1106-2009-2-A";

    private final Provider provider;

    public TsaClient(Provider provider, URL tsaUrl, TrustedCertificateProvider rootCertificateProvider) {
        this.provider = provider;
        this.tsaUrl = tsaUrl;
        this.rootCertificateProvider = rootCertificateProvider;
    }

    public TsaClient(Provider provider, URL tsaUrl) {
        this.provider = provider;
        this.tsaUrl = tsaUrl;
    }

    public static TimeStampRequest generateTimeStampRequest(byte[] digest, ASN1ObjectIdentifier digestAlgIdentifier) {
        TimeStampRequestGenerator reqGen = new TimeStampRequestGenerator();
        // Asks the TSA to include its certificate in the token, which the signer lookup in
        // getTimeStampToken relies on.
        reqGen.setCertReq(true);
        TimeStampRequest request = reqGen.generate(digestAlgIdentifier, digest);

        return request;
    }

    public static TimeStampRequest generateTimeStampRequest(byte[] document, MessageDigest digest, ASN1ObjectIdentifier digestAlgIdentifier) {
        // Resetting first discards any data already fed to the shared digest, so the hash covers
        // only this document.
        digest.reset();
        digest.update(document);
        byte[] hash = digest.digest();

        return generateTimeStampRequest(hash, digestAlgIdentifier);
    }

    public static TimeStampRequest generateTimeStampRequestWithOzDST1106(Provider provider, byte[] document) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance(DIGEST_ALG, provider);

        return generateTimeStampRequest(document, digest, YTObjectIdentifiers.uzdst_digest_1106_2009_alg_2_param_A);
    }

    public TimeStampToken getTimeStampToken(TimeStampRequest request) throws IOException, TSPException, PKIFailureException, SignatureException, CertificateException, OperatorCreationException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, ProviderException {
        byte[] req_b = request.getEncoded();
        URLConnection urlConn = tsaUrl.openConnection();
        urlConn.setDoInput(true);
        urlConn.setDoOutput(true);
        urlConn.setUseCaches(false);
        urlConn.setRequestProperty("Content-Type", "application/timestamp-query");
        urlConn.setRequestProperty("Content-Length", String.valueOf(req_b.length));
        try(OutputStream out = new DataOutputStream(urlConn.getOutputStream())) {
            out.write(req_b);
            out.flush();
        }

        TimeStampResponse response;
        try (InputStream input = new DataInputStream(urlConn.getInputStream())) {
            response = new TimeStampResponse(input);
        }

        // Throws TSPException if the reply does not correspond to this request.
        response.validate(request);

        // A failure reply, or a reply without a token, is turned into PKIFailureException carrying
        // its fail-info bits (0 when it names none) and status text.
        if(response.getFailInfo() != null || response.getTimeStampToken() == null)
            throw new PKIFailureException(response.getFailInfo() == null ? 0 : response.getFailInfo().intValue(), response.getStatusString());

        TimeStampToken token = response.getTimeStampToken();

        //region Verifying given time stamp token if rootCertificateProvider is set

        if (rootCertificateProvider != null) {
            // Finds the signer certificate among the certificates in the token by its signer ID;
            // with none, the token cannot be verified.
            Iterator<X509CertificateHolder> certs = token.getCertificates().getMatches(token.getSID()).iterator();
            if (!certs.hasNext()) throw new SignatureException();
            X509Certificate tsaCert = new JcaX509CertificateConverter().setProvider(this.provider).getCertificate(certs.next());

            DigestCalculatorProvider digProv = new JcaDigestCalculatorProviderBuilder().setProvider(this.provider).build();

            SignerInformationVerifier verifier = new JcaSignerInfoVerifierBuilder(digProv)
                    .setSignatureAlgorithmNameGenerator(new YTCMSSignatureAlgorithmNameGenerator())
                    .build(tsaCert);

            if (!token.isSignatureValid(verifier)) throw new SignatureException();

            boolean valid = false;
            // Candidate roots are looked up by the TSA certificate's issuer name and its notBefore
            // date, and a null result counts as no match.
            X509Certificate[] rootCertificates = rootCertificateProvider.get(new CertificateMatch(tsaCert.getIssuerDN().getName(), tsaCert.getNotBefore()));

            if (rootCertificates != null) {
                for (X509Certificate rootCert : rootCertificates) {
                    try {
                        // Only a direct signature by a root is accepted. Just SignatureException
                        // moves on to the next root; other exceptions from verify reach the
                        // caller.
                        tsaCert.verify(rootCert.getPublicKey());
                        valid = true;
                        break;
                    } catch (SignatureException ex) {
                        // not signed by this root, try the next one
                    }
                }
            }

            if (!valid) throw new SignatureException();
        }

        //endregion

        return token;
    }


    public TimeStampToken getTimeStampTokenWithOzDST1106(byte[] document) throws NoSuchAlgorithmException, IOException, TSPException, PKIFailureException, SignatureException, CertificateException, OperatorCreationException, InvalidKeyException, NoSuchProviderException, ProviderException {
        TimeStampRequest req = generateTimeStampRequestWithOzDST1106(provider, document);

        return getTimeStampToken(req);
    }
}
