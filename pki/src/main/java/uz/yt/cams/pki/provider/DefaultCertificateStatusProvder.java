/*
 * Checks certificate revocation over OCSP. The OCSP url comes from the first OCSP entry in the
 * subject certificate's authority information access extension. A fresh OcspClient sends the
 * request, and the answer for the matching serial number is written back onto the
 * CertificateIdInfo. Single and list checks both go through the private check(String,
 * CertificateIdInfo), which stores every failure on the entry instead of throwing, so callers read
 * results and errors from the same objects. The provider, the trusted certificate source and the
 * optional requestor credentials are fixed at construction and shared by every OcspClient this
 * class creates.
 */
package uz.yt.cams.pki.provider;

import java.io.IOException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.OperatorCreationException;

import uz.yt.cams.pki.client.OcspClient;
import uz.yt.cams.pki.dto.CertificateIdInfo;
import uz.yt.cams.pki.dto.RevokedStatusInfo;
import uz.yt.cams.pki.exception.CertificateVerificationException;
import uz.yt.cams.pki.exception.ConnectionException;
import uz.yt.cams.pki.exception.ProviderException;
import uz.yt.cams.pki.exception.RequestGenerationException;

/**
 * Perform check with OCSP.
 */
public class DefaultCertificateStatusProvder implements CertificateStatusProvder {

    private static final Logger LOG = Logger.getLogger(DefaultCertificateStatusProvder.class.getName());
    private final Provider provider;
    private final TrustedCertificateProvider rootCertificateProvider;

    /**
     * Non-final, yet only the constructors assign them; each OcspClient built here receives both
     * values, and both are null when the two-argument constructor was used.
     */
    private X509CertificateHolder requestorCertificate;
    private PrivateKey requestorPrivateKey;

    /**
     * Leaves the requestor certificate and key null, so every OcspClient created by this instance
     * receives null for both.
     */
    public DefaultCertificateStatusProvder(final Provider provider, final TrustedCertificateProvider rootCertificateProvider) {
        this.provider = provider;
        this.rootCertificateProvider = rootCertificateProvider;

    }

    public DefaultCertificateStatusProvder(final Provider provider, final TrustedCertificateProvider rootCertificateProvider, final X509CertificateHolder requestorCertificate, final PrivateKey requestorPrivateKey) {
        this.provider = provider;
        this.rootCertificateProvider = rootCertificateProvider;

        /**to sign ocsp  if any*/
        this.requestorCertificate = requestorCertificate;
        this.requestorPrivateKey = requestorPrivateKey;

    }

    /**
     * getExtensionValue returns the value wrapped in a DER OCTET STRING, so it is decoded twice.
     * Only URI entries whose access method is OCSP are collected. It throws when there is no AIA
     * extension or no such entry.
     */
    private List<String> getAIALocations(final X509Certificate cert) throws CertificateVerificationException {
        byte[] aiaExtensionValue = cert.getExtensionValue(Extension.authorityInfoAccess.getId());
        if (aiaExtensionValue == null) {
            throw new CertificateVerificationException("Certificate doesn't have authority information access points");
        }
        ASN1InputStream asn1In = new ASN1InputStream(aiaExtensionValue);
        AuthorityInformationAccess authorityInformationAccess;
        try {
            DEROctetString aiaDEROctetString = (DEROctetString) asn1In.readObject();
            ASN1InputStream asn1InOctets = new ASN1InputStream(aiaDEROctetString.getOctets());
            ASN1Sequence aiaASN1Sequence = (ASN1Sequence) asn1InOctets.readObject();
            authorityInformationAccess = AuthorityInformationAccess.getInstance(aiaASN1Sequence);
        } catch (IOException e) {
            throw new CertificateVerificationException("Cannot read certificate to get OCSP URLs", e);
        }

        List<String> ocspUrlList = new ArrayList<>();
        AccessDescription[] accessDescriptions = authorityInformationAccess.getAccessDescriptions();
        for (AccessDescription accessDescription : accessDescriptions) {
            GeneralName gn = accessDescription.getAccessLocation();
            // Both tests must pass, so a caIssuers entry, or an OCSP entry given as a directory
            // name instead of a URI, is skipped. For example, an AIA holding one caIssuers URI and
            // one OCSP URI yields a single-element list.
            if (accessDescription.getAccessMethod().equals(AccessDescription.id_ad_ocsp) && gn.getTagNo() == GeneralName.uniformResourceIdentifier) {
                // A URI GeneralName holds an IA5String, so getInstance here turns the name into
                // text.
                ASN1IA5String str = DERIA5String.getInstance(gn.getName());
                String accessLocation = str.getString();
                ocspUrlList.add(accessLocation);
            }
        }
        if (ocspUrlList.isEmpty()) {
            throw new CertificateVerificationException("Cant get OCSP urls from certificate");
        }
        return ocspUrlList;
    }

    /**
     * Takes the first OCSP location, whatever its address.
     */
    private String getOcspUrl(final X509Certificate cer) throws CertificateVerificationException {
        // getAIALocations throws rather than return an empty list, so get(0) always has an
        // element; any further OCSP urls are ignored.
        return getAIALocations(cer).get(0);
    }

    /**
     * Never throws. Every failure is stored on certId and logged.
     */
    private void check(final String url, final CertificateIdInfo certId) {
        try {
            LOG.log(Level.INFO, "TRY OCSP : {0}", new Object[]{url});
            // The JCA issuer certificate is re-encoded into a BouncyCastle holder because the OCSP
            // client takes that type; only this one serial number is queried.
            X509CertificateHolder issuer = new X509CertificateHolder(certId.getIssuerCertificate().getEncoded());
            BigInteger serialNumber = certId.getSubjectCertificate().getSerialNumber();

            // A malformed url surfaces here as MalformedURLException, a subclass of IOException,
            // so the catch below records it on certId.
            BasicOCSPResp br = check(new URL(url), issuer, new BigInteger[]{serialNumber});
            // The encoded response is stored before any status is read, so it is kept even when
            // the certificate turns out unknown or revoked.
            certId.setOCSPResponse(br.getEncoded());
            for (SingleResp sr : br.getResponses()) {
                // Entries are matched by serial number alone; if none matches, only the raw
                // response is set and no status fields change.
                if (sr.getCertID().getSerialNumber().equals(serialNumber)) {
                    certId.setStatusUpdatedAt(sr.getThisUpdate());
                    certId.setStatusNextUpdateAt(sr.getNextUpdate());
                    // BouncyCastle represents the good status as null, so a null status is the
                    // only branch that marks the certificate valid.
                    if (sr.getCertStatus() == null) {
                        LOG.log(Level.INFO, "CERTIFICATE STATUS IS GOOD : {0}, updated: {1}, next update: {2}",
                                new Object[]{sr.getCertID().getSerialNumber().toString(16), sr.getThisUpdate(), sr.getNextUpdate()});
                        certId.setStatusValid(true);
                    } else {
                        // Unknown status is only logged: no valid flag is set here and no
                        // revocation info is attached.
                        if (sr.getCertStatus() instanceof UnknownStatus) {
                            LOG.log(Level.WARNING, "CERTIFICATE {0} IS NOT FOUND, updated: {1}, next update: {2}",
                                    new Object[]{sr.getCertID().getSerialNumber().toString(16), sr.getThisUpdate(), sr.getNextUpdate()});
                        }
                        if (sr.getCertStatus() instanceof RevokedStatus) {
                            RevokedStatus rs = (RevokedStatus) sr.getCertStatus();
                            // The info object is attached first and its reason filled in
                            // afterwards; the log line below reads both back through certId.
                            RevokedStatusInfo rsi = new RevokedStatusInfo(rs.getRevocationTime());
                            certId.setRevokedStatusInfo(rsi);
                            if (rs.hasRevocationReason()) {
                                // lookup maps the integer reason code to a CRLReason whose text
                                // form is stored; without a reason the setter is never called.
                                rsi.setCrlReason(CRLReason.lookup(rs.getRevocationReason()).toString());
                            }
                            LOG.log(Level.WARNING, "CERTIFICATE {0} REVOKED AT {1} WITH REASON {2}, updated: {3}, next update: {4}",
                                    new Object[]{sr.getCertID().getSerialNumber().toString(16), certId.getRevokedStatusInfo().getRevocationTime(), certId.getRevokedStatusInfo().getCrlReason(), sr.getThisUpdate(), sr.getNextUpdate()});
                        }
                    }
                }
            }
        } catch (SignatureException e) {
            certId.setException(e);
            LOG.log(Level.WARNING, "{0}: {1}", new Object[]{e.getClass().getSimpleName(), e.getMessage()});
        } catch (CertificateEncodingException | IOException | OCSPException | OperatorCreationException e) {
            certId.setException(e);
            LOG.log(Level.WARNING, "{0}: {1}", new Object[]{e.getClass().getSimpleName(), e.getMessage()});
        } catch (RequestGenerationException | ConnectionException e) {
            certId.setException(e);
            LOG.log(Level.WARNING, "{0}: {1}", new Object[]{e.getClass().getSimpleName(), e.getMessage()});
        }
    }

    /**
     * An AIA failure, including a certificate without an OCSP location, is recorded and no
     * request is sent.
     */
    @Override
    public void check(final CertificateIdInfo certId) {

        String ocspUrl;
        try {
            ocspUrl = getOcspUrl(certId.getSubjectCertificate());
        } catch (CertificateVerificationException e) {
            certId.setException(e);
            return;
        }

        // From here every failure is caught inside check(String, CertificateIdInfo), so this
        // method throws nothing.
        check(ocspUrl, certId);

    }

    /**
     * Builds a fresh OcspClient per call with the shared provider, trust source and requestor
     * credentials. Unlike the public variant, it lets checked exceptions through so the caller can
     * record them.
     */
    private BasicOCSPResp check(final URL url, final X509CertificateHolder issuerCertificate,
            final BigInteger[] subjectSerialNumbers)
            throws RequestGenerationException, ConnectionException, OCSPException, OperatorCreationException, SignatureException {

        OcspClient ocspClient = new OcspClient(provider, url, rootCertificateProvider, requestorCertificate, requestorPrivateKey);
        return ocspClient.getOCSPResp(issuerCertificate, subjectSerialNumbers);
    }

    @Override
    public BasicOCSPResp check(final X509CertificateHolder issuerCertificate,
            final BigInteger[] subjectSerialNumbers, final String ocspUrl) throws ProviderException {
        try {
            // The url string is parsed here, so a malformed url and every listed client failure
            // reach the caller wrapped in ProviderException.
            OcspClient ocspClient = new OcspClient(provider, new URL(ocspUrl), rootCertificateProvider, requestorCertificate, requestorPrivateKey);

            return ocspClient.getOCSPResp(issuerCertificate, subjectSerialNumbers);

        } catch (ConnectionException | MalformedURLException | OCSPException | OperatorCreationException | RequestGenerationException | SignatureException ex) {
            throw new ProviderException(ex);
        }

    }

    /**
     * Indexes are grouped by OCSP url so that requests to each server run back to back, but still
     * one request per certificate. Servers are visited in HashMap order, not list order.
     */
    @Override
    public void check(final List<CertificateIdInfo> certIds) {
        // group certificate indexes by OCSP server url
        Map<String, List<Integer>> servers = new HashMap<>();
        // Iterating by index lets the map store list positions, so results are still written onto
        // the caller's own entries. For example, certificates at 0 and 1 with url A and one at 2
        // with url B give {A:[0,1], B:[2]}.
        for (int i = 0; i < certIds.size(); i++) {
            CertificateIdInfo cid = certIds.get(i);
            try {
                String ocspUrl = getOcspUrl(cid.getSubjectCertificate());
                // The first certificate for a url creates its list and later ones append, which
                // keeps list order within each server.
                if (!servers.containsKey(ocspUrl)) {
                    servers.put(ocspUrl, new LinkedList<>());
                }
                servers.get(ocspUrl).add(i);
            } catch (CertificateVerificationException e) {
                // A certificate without a usable OCSP url gets its exception here and is never
                // queried.
                cid.setException(e);
            }
        }

        for (String url : servers.keySet()) {
            for (Integer ci : servers.get(url)) {
                CertificateIdInfo certId = certIds.get(ci);
                // Each call catches its own failures, so one bad server or response does not stop
                // the remaining certificates.
                check(url, certId);
            }
        }
    }
}
