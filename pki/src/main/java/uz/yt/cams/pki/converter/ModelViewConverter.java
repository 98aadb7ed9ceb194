/*
 * Turns certificates, PKCS#10 requests, PKCS#7 results and time-stamp results into view objects
 * whose fields are all strings, booleans or nested views. Dates go through the one DateFormat
 * given at construction, so its pattern and time zone apply to every date in every view. Byte
 * arrays become lowercase hex or Base64, and big integers become radix-16 strings. The overloaded
 * get methods call one another: the PKCS#7 conversion builds each signer view from the
 * certificate-array and time-stamp overloads, and the time-stamp overload uses the
 * certificate-array overload.
 */
package uz.yt.cams.pki.converter;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.cams.pki.dto.CertificateMatch;
import uz.yt.cams.pki.dto.Pkcs7Info;
import uz.yt.cams.pki.dto.Pkcs7SignerInfo;
import uz.yt.cams.pki.dto.RevokedStatusInfo;
import uz.yt.cams.pki.dto.TimeStampBasicInfo;
import uz.yt.cams.pki.dto.TimeStampInfo;
import uz.yt.cams.pki.view.CertificateMatchView;
import uz.yt.cams.pki.view.CertificateView;
import uz.yt.cams.pki.view.Pkcs10InfoView;
import uz.yt.cams.pki.view.Pkcs7InfoView;
import uz.yt.cams.pki.view.Pkcs7SignerInfoView;
import uz.yt.cams.pki.view.PublicKeyInfoView;
import uz.yt.cams.pki.view.RevokedStatusInfoView;
import uz.yt.cams.pki.view.SignatureInfoView;
import uz.yt.cams.pki.view.SignerIdView;
import uz.yt.cams.pki.view.TimeStampBasicInfoView;
import uz.yt.cams.pki.view.TimeStampInfoView;

public class ModelViewConverter {

    /**
     * Shared by every conversion on this instance and never replaced after construction.
     */
    private final DateFormat dateFormat;

    public ModelViewConverter(DateFormat dateFormat) {
        this.dateFormat = dateFormat;
    }

    public CertificateMatchView get(CertificateMatch match) {
        // The X.500 name string is copied unchanged; only the date is reformatted.
        return new CertificateMatchView(match.getX500Name(), dateFormat.format(match.getValidAt()));
    }

    public CertificateView get(X509Certificate certificate) {
        CertificateView view = new CertificateView();
        // Radix-16 without leading zeros, in lowercase; for example serial 4096 becomes "1000" and
        // 255 becomes "ff".
        view.setSerialNumber(certificate.getSerialNumber().toString(16));
        // Subject and issuer names are the Principal's getName() text, not re-encoded.
        view.setSubjectName(certificate.getSubjectDN().getName());
        view.setValidFrom(dateFormat.format(certificate.getNotBefore()));
        view.setValidTo(dateFormat.format(certificate.getNotAfter()));
        view.setIssuerName(certificate.getIssuerDN().getName());
        // The key is optional here; when present, its encoded bytes are stored in Base64 with the
        // algorithm name beside them.
        if (certificate.getPublicKey() != null) {
            view.setPublicKey(
                    new PublicKeyInfoView(
                            certificate.getPublicKey().getAlgorithm(),
                            Base64.toBase64String(certificate.getPublicKey().getEncoded())
                    )
            );
        }
        // Every signature byte becomes two lowercase hex digits; for example bytes 0x0A, 0xFF give
        // "0aff".
        view.setSignature(
                new SignatureInfoView(
                        certificate.getSigAlgName(),
                        Hex.toHexString(certificate.getSignature())
                )
        );
        return view;
    }

    /**
     * Unlike the certificate view, the signature algorithm is reported as a dotted OID string
     * rather than a name. Rebuilding the public key from the request can throw the declared
     * exceptions, and they pass straight to the caller.
     */
    public Pkcs10InfoView get(final JcaPKCS10CertificationRequest request) throws InvalidKeyException, NoSuchAlgorithmException {
        Pkcs10InfoView view = new Pkcs10InfoView();
        view.setSubjectName(request.getSubject().toString());
        view.setSignature(
                new SignatureInfoView(
                        request.getSignatureAlgorithm().getAlgorithm().getId(),
                        Hex.toHexString(request.getSignature())));
        view.setPublicKey(
                new PublicKeyInfoView(
                        request.getPublicKey().getAlgorithm(),
                        Base64.toBase64String(request.getPublicKey().getEncoded())));
        return view;
    }

    /**
     * A null array gives null and an empty array gives an empty array. Order is kept, and each
     * element goes through the single-certificate overload.
     */
    public CertificateView[] get(X509Certificate[] certificates) {
        if (certificates == null) {
            return null;
        }
        List<CertificateView> vl = new LinkedList<CertificateView>();
        for (X509Certificate cer : certificates) {
            vl.add(get(cer));
        }
        // The zero-length array only fixes the element type; toArray allocates one of the list's
        // size.
        return vl.toArray(new CertificateView[0]);
    }

    /**
     * Pkcs7Info is iterated directly, so each signer it yields becomes one signer view, added in
     * iteration order.
     */
    public Pkcs7InfoView get(Pkcs7Info info) {
        Pkcs7InfoView documentView = new Pkcs7InfoView();
        if (info.getDocument() != null) {
            documentView.setDocumentBase64(Base64.toBase64String(info.getDocument()));
        }
        for (Pkcs7SignerInfo signer : info) {
            Pkcs7SignerInfoView si = new Pkcs7SignerInfoView();
            // Goes through the array overload, so a null certificate array leaves this field null.
            si.setCertificate(get(signer.getCertificate()));
            si.setCertificateValidAtSigningTime(signer.isCertificateValidAtSigningTime());
            si.setCertificateVerified(signer.isCertificateVerified());
            if (signer.getTrustedCertificate() != null) {
                si.setTrustedCertificate(get(signer.getTrustedCertificate()));
            }
            // The digest has no null check, so every signer must carry one.
            si.setDigest(Hex.toHexString(signer.getDigest()));
            Exception e = signer.getException();
            if (e != null) {
                // Rendered as the simple class name, a colon and the message; for example an
                // IOException with message "bad" gives "IOException: bad", and a null message
                // gives "IOException: null".
                si.setException(e.getClass().getSimpleName() + ": " + e.getMessage());
            }
            RevokedStatusInfo rsi = signer.getRevokedStatusInfo();
            if (rsi != null) {
                // The revocation time is formatted and the CRL reason is copied as is.
                si.setRevokedStatusInfo(
                        new RevokedStatusInfoView(
                                dateFormat.format(rsi.getRevocationTime()),
                                rsi.getCrlReason()
                        )
                );
            }
            // Signature and signer id are converted without null checks, so each must be present.
            si.setSignature(Hex.toHexString(signer.getSignature()));
            si.setSignerId(
                    new SignerIdView(
                            signer.getSignerId().getIssuer().toString(),
                            signer.getSignerId().getSerialNumber().toString(16)
                    )
            );
            // The signing-time attribute is optional, and the view's field stays unset without it.
            if (signer.getSigningTime() != null) {
                si.setSigningTime(dateFormat.format(signer.getSigningTime()));
            }
            // OCSP response and status times are optional, and each view field is set only when
            // its source is non-null.
            if (signer.getOCSPResponse() != null) {
                si.setOCSPResponse(Base64.toBase64String(signer.getOCSPResponse()));
            }
            if (signer.getStatusUpdatedAt() != null) {
                si.setStatusUpdatedAt(dateFormat.format(signer.getStatusUpdatedAt()));
            }
            if (signer.getStatusNextUpdateAt() != null) {
                si.setStatusNextUpdateAt(dateFormat.format(signer.getStatusNextUpdateAt()));
            }
            si.setVerified(signer.isVerified());

            // The policy identifiers are handed over as the same object, not converted.
            si.setPolicyIdentifiers(signer.getPolicyIdentifiers());

            TimeStampInfo timeStampInfo = signer.getTimeStampInfo();
            // The static type here is TimeStampInfo, so Java picks the TimeStampInfo overload, not
            // the basic one; null gives null.
            si.setTimeStampInfo(get(timeStampInfo));

            documentView.add(si);
        }
        return documentView;
    }

    /**
     * A null input returns null. Apart from the exception and TSA name, every field is
     * dereferenced without a check, so a token missing any of them makes this throw.
     */
    public TimeStampBasicInfoView get(TimeStampBasicInfo timeStampInfo) {
        if (timeStampInfo == null) {
            return null;
        }
        TimeStampBasicInfoView tsv = new TimeStampBasicInfoView();
        Exception e = timeStampInfo.getException();
        if (e != null) {
            tsv.setException(e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        // Both algorithms are reported as dotted OID strings.
        tsv.setHashAlgorithm(timeStampInfo.getHashAlgorithm().getAlgorithm().getId());
        tsv.setMessageImprintAlgOID(timeStampInfo.getMessageImprintAlgOID().getId());
        tsv.setMessageImprintDigest(Hex.toHexString(timeStampInfo.getMessageImprintDigest()));
        tsv.setSerialNumber(timeStampInfo.getSerialNumber().toString(16));
        tsv.setSignerId(new SignerIdView(
                timeStampInfo.getSignerId().getIssuer().toString(),
                timeStampInfo.getSignerId().getSerialNumber().toString(16)));
        tsv.setTime(dateFormat.format(timeStampInfo.getTime()));
        // The TSA name is copied as is and may be null.
        tsv.setTsa(timeStampInfo.getTsa());
        tsv.setTsaPolicy(timeStampInfo.getTsaPolicy().getId());
        tsv.setVerified(timeStampInfo.isVerified());
        return tsv;
    }

    /**
     * Builds the full view directly rather than calling the basic overload, so a field common to
     * both is set in both methods. Only the trusted certificate, exception, revocation and status
     * fields are optional.
     */
    public TimeStampInfoView get(TimeStampInfo timeStampInfo) {
        if (timeStampInfo == null) {
            return null;
        }
        TimeStampInfoView tsv = new TimeStampInfoView();
        // The certificate array goes through the array overload, so null stays null.
        tsv.setCertificate(get(timeStampInfo.getCertificate()));
        tsv.setCertificateValidAtSigningTime(timeStampInfo.isCertificateValidAtSigningTime());
        tsv.setCertificateVerified(timeStampInfo.isCertificateVerified());
        if (timeStampInfo.getTrustedCertificate() != null) {
            tsv.setTrustedCertificate(get(timeStampInfo.getTrustedCertificate()));
        }
        tsv.setDigestVerified(timeStampInfo.isDigestVerified());
        Exception e = timeStampInfo.getException();
        if (e != null) {
            tsv.setException(e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        tsv.setHashAlgorithm(timeStampInfo.getHashAlgorithm().getAlgorithm().getId());
        tsv.setMessageImprintAlgOID(timeStampInfo.getMessageImprintAlgOID().getId());
        tsv.setMessageImprintDigest(Hex.toHexString(timeStampInfo.getMessageImprintDigest()));
        RevokedStatusInfo rsi = timeStampInfo.getRevokedStatusInfo();
        if (rsi != null) {
            tsv.setRevokedStatusInfo(
                    new RevokedStatusInfoView(
                            dateFormat.format(rsi.getRevocationTime()),
                            rsi.getCrlReason()
                    )
            );
        }
        tsv.setSerialNumber(timeStampInfo.getSerialNumber().toString(16));
        tsv.setSignerId(new SignerIdView(
                timeStampInfo.getSignerId().getIssuer().toString(),
                timeStampInfo.getSignerId().getSerialNumber().toString(16)));
        tsv.setTime(dateFormat.format(timeStampInfo.getTime()));
        tsv.setTsa(timeStampInfo.getTsa());
        tsv.setTsaPolicy(timeStampInfo.getTsaPolicy().getId());

        if (timeStampInfo.getOCSPResponse() != null) {
            tsv.setOCSPResponse(Base64.toBase64String(timeStampInfo.getOCSPResponse()));
        }
        if (timeStampInfo.getStatusUpdatedAt() != null) {
            tsv.setStatusUpdatedAt(dateFormat.format(timeStampInfo.getStatusUpdatedAt()));
        }
        if (timeStampInfo.getStatusNextUpdateAt() != null) {
            tsv.setStatusNextUpdateAt(dateFormat.format(timeStampInfo.getStatusNextUpdateAt()));
        }

        tsv.setVerified(timeStampInfo.isVerified());
        return tsv;
    }

}
