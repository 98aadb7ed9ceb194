/*
 * Extends the inherited PKCS#7 verification with online certificate status checks and signature
 * timestamp handling. Each public entry point first runs the inherited attached or detached
 * verification, then verify loops over the signers three times. The first loop parses and checks
 * each RFC 3161 signature timestamp token found in the unsigned attributes. The second collects
 * issuer/subject pairs for every signer and usable TSA certificate into one list, which goes to
 * the status provider in a single call. The third reads each pair's result back and decides
 * whether the signer and TSA certificates were valid at signing time, storing flags, OCSP data and
 * revocation details on the returned signer entries.
 */
package uz.yt.cams.pki;

import java.io.IOException;
import java.math.BigInteger;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampToken;

import uz.yt.cams.pki.dto.CertificateIdInfo;
import uz.yt.cams.pki.dto.Pkcs7Info;
import uz.yt.cams.pki.dto.Pkcs7SignerInfo;
import uz.yt.cams.pki.dto.RevokedStatusInfo;
import uz.yt.cams.pki.dto.TimeStampInfo;
import uz.yt.cams.pki.provider.CertificateStatusProvder;
import uz.yt.cams.pki.provider.TrustedCertificateProvider;
import uz.yt.pkix.jcajce.cms.YTCMSSignatureAlgorithmNameGenerator;

public class DocumentOnlineVerifier extends DocumentVerifier {

	private static final Logger LOG = Logger.getLogger(DocumentOnlineVerifier.class.getName());

	/**
	 * Queried once per verify call, with every certificate pair gathered in the second loop.
	 */
	protected final CertificateStatusProvder certificateStatusProvder;
	/**
	 * Hashes the data a timestamp covers, using the token's own message imprint algorithm.
	 */
	protected MessageDigester digester;

	public DocumentOnlineVerifier(Provider provider, TrustedCertificateProvider rootCertificateProvider, CertificateStatusProvder certificateStatusProvder) {
		super(provider, rootCertificateProvider);
		this.certificateStatusProvder = certificateStatusProvder;
		digester = new MessageDigester(provider);
	}
	
	/**
	 * Checks three things independently: the TSA chain up to a trusted certificate at the token's
	 * generation time, the token's signature against the TSA certificate, and that the imprint
	 * equals the digest of data, which in verify is the signer's signature value. A failed check
	 * only leaves its flag unset and is logged. Conversion or operator errors are stored as the
	 * info's exception. If no bundled certificate matches the signer id, only the token fields and
	 * bundled certificates are filled.
	 */
	public TimeStampInfo verifyTimeStampToken(Pkcs7Info p7info, TimeStampToken token, byte[] data) {
		TimeStampInfo info = new TimeStampInfo();
		// extract certificates
		Collection<X509CertificateHolder> certs = token.getCertificates().getMatches(null);
		Iterator<X509CertificateHolder> cit = certs.iterator();
		while (cit.hasNext()) {
			X509CertificateHolder holder = cit.next();
			X509Certificate cer;
			try {
				cer = new JcaX509CertificateConverter().setProvider(provider).getCertificate(holder);
				info.addCertificates(cer);
			} catch (CertificateException e) {
				LOG.log(Level.SEVERE, "", e);
			}
		}

		info.setSignerId(token.getSID());
		info.setTsaPolicy(token.getTimeStampInfo().getPolicy());
		info.setTime(token.getTimeStampInfo().getGenTime());
		info.setHashAlgorithm(token.getTimeStampInfo().getHashAlgorithm());
		info.setSerialNumber(token.getTimeStampInfo().getSerialNumber());
		// The TSA name is optional in a token, so it stays null when absent.
		info.setTsa(Objects.toString(token.getTimeStampInfo().getTsa(), null));
		info.setMessageImprintAlgOID(token.getTimeStampInfo().getMessageImprintAlgOID());
		info.setMessageImprintDigest(token.getTimeStampInfo().getMessageImprintDigest());

		// Only the first certificate matching the token's signer id is used as the TSA
		// certificate.
		Collection cs = token.getCertificates().getMatches(token.getSID());
		Iterator<X509CertificateHolder> iter = cs.iterator();
		if (iter.hasNext()) {
			X509CertificateHolder holder = iter.next();
			X509Certificate cer;
			try {
				cer = new JcaX509CertificateConverter().setProvider(provider).getCertificate(holder);
				List<X509Certificate> chain = new LinkedList<>();
				// Set to the lone TSA certificate before path validation, so getCertificate()[0]
				// exists for the logging below even when validation throws; on success it is
				// replaced by the built chain.
				info.setCertificate(new X509Certificate[] { cer });				
				try {
					// Validates at the token's generation time rather than now; the call fills
					// chain and returns the trust anchor it reached.
					X509Certificate trustedCertificate = super.verifyCertificateChainReturnTrust(cer, info.getCertificates(), info.getTime(), chain);
					info.setCertificate(chain.toArray(new X509Certificate[0]));
					info.setCertificateVerified(true);
					info.setTrustedCertificate(trustedCertificate);
				} catch (Throwable t) {					
					// Any failure, runtime errors included, only leaves certificateVerified unset;
					// the signature and digest checks below still run.
					LOG.log(Level.WARNING, "CERTIFICATE PATH VALIDATION ERROR : {0}", new Object[] {t.getMessage()});
				}
				// The verifier is built from the TSA certificate alone, so the signature check
				// does not depend on the chain result.
				DigestCalculatorProvider digProv = new JcaDigestCalculatorProviderBuilder().setProvider(provider).build();
				SignerInformationVerifier verifier = new JcaSignerInfoVerifierBuilder(digProv)
						.setSignatureAlgorithmNameGenerator(new YTCMSSignatureAlgorithmNameGenerator()).build(cer);
				try {
					// If the signature check throws, the digest comparison is skipped too and
					// neither flag is set.
					info.setVerified(token.isSignatureValid(verifier));										
					// E.g. an imprint naming SHA-256 means data is hashed with SHA-256 and
					// compared byte for byte with the imprint digest.
					byte[] dataDigest = digester.getDigest(data, token.getTimeStampInfo().getMessageImprintAlgOID().getId());
					info.setDigestVerified(Arrays.equals(dataDigest, token.getTimeStampInfo().getMessageImprintDigest()));
				} catch (Throwable t) {
					LOG.log(Level.SEVERE, "", t);
				}
				if (info.isVerified()) {
					LOG.log(Level.INFO, "{2} : {0} - {1}", new Object[] { info.getCertificate()[0].getSerialNumber().toString(16), 
							info.getCertificate()[0].getSubjectDN().toString(),
							"SIGNATURE VERIFIED"});
				} else {
					LOG.log(Level.WARNING, "{2} : {0} - {1}", new Object[] { info.getCertificate()[0].getSerialNumber().toString(16), 
							info.getCertificate()[0].getSubjectDN().toString(),
							"SIGNATURE NOT VERIFIED"});
				}
				if (info.isDigestVerified()) {
					LOG.log(Level.INFO, "{2} : {0} - {1}", new Object[] { info.getCertificate()[0].getSerialNumber().toString(16), 
							info.getCertificate()[0].getSubjectDN().toString(),
							"DIGEST VERIFIED"});
				} else {
					LOG.log(Level.WARNING, "{2} : {0} - {1}", new Object[] { info.getCertificate()[0].getSerialNumber().toString(16), 
							info.getCertificate()[0].getSubjectDN().toString(),
							"DIGEST NOT VERIFIED"});
				}
				if (info.isCertificateVerified()) {
					LOG.log(Level.INFO, "{2} : {0} - {1}", new Object[] { info.getCertificate()[0].getSerialNumber().toString(16), 
							info.getCertificate()[0].getSubjectDN().toString(),
							"CERTIFICATE CHAIN VERIFIED"});
				} else {
					LOG.log(Level.WARNING, "{2} : {0} - {1}", new Object[] { info.getCertificate()[0].getSerialNumber().toString(16), 
							info.getCertificate()[0].getSubjectDN().toString(),
							"CERTIFICATE CHAIN NOT VERIFIED"});
				}
				
			} catch (CertificateException | OperatorCreationException e) {
				LOG.log(Level.SEVERE, "", e);
				info.setException(e);
			}
		}
		return info;
	}

	/**
	 * Matches on issuer and serial number, so two certificates with equal serials from different
	 * issuers keep their own status.
	 */
	private CertificateIdInfo get(X509Certificate issuer, BigInteger serialNumber, List<CertificateIdInfo> certIds) {
		// Linear scan returning the first match, or null. The callers in verify dereference the
		// result without a null check and rely on the pair having been added to certIds earlier
		// with the same issuer.
		for (CertificateIdInfo cid : certIds) {
			if (cid.getSubjectCertificate().getSerialNumber().equals(serialNumber) && cid.getIssuerCertificate().equals(issuer)) {
				return cid;
			}
		}
		return null;
	}

	/**
	 * The issuer sent for a status check, the same in both passes: the chain's second certificate,
	 * or the trusted certificate when a trusted root issued the first one directly, or otherwise.
	 */
	private static X509Certificate issuer(X509Certificate[] chain, X509Certificate trusted, X509Certificate otherwise) {
		// E.g. chain [leaf, intermediate] gives intermediate; chain [leaf] with trusted root R
		// gives R; chain [leaf] with no trusted certificate gives otherwise, which verify passes
		// as the leaf itself for signers and as null for TSA certificates.
		return chain.length > 1 ? chain[1] : trusted != null ? trusted : otherwise;
	}

	/**
	 * Expects the inherited verification to have filled each signer's chain, trust anchor and
	 * signing time. The status call sits between the second and third loops, so every pair must be
	 * collected before any result is applied.
	 */
	private void verify(Pkcs7Info info) throws CMSException, IOException, TSPException {		
		// first pass
		for (Pkcs7SignerInfo signerInfo : info) {
			AttributeTable unsignedAttr = signerInfo.getUnsignedAttributes();
			if (unsignedAttr != null) {
				// A malformed token makes the parsing below throw CMSException or TSPException out
				// of verify. When the attribute holds several sequences, the last one parsed
				// replaces earlier results on the signer.
				Attribute signingTimeAttr = unsignedAttr.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
				if (signingTimeAttr != null) {
					Enumeration en = signingTimeAttr.getAttrValues().getObjects();
					while (en.hasMoreElements()) {
						Object obj = en.nextElement();
						if (obj instanceof ASN1Sequence) {
							CMSSignedData signedData = new CMSSignedData(((ASN1Sequence) obj).getEncoded());
							TimeStampToken tst = new TimeStampToken(signedData);
							// The timestamp covers the signer's signature bytes, so those are
							// hashed and compared with the imprint.
							signerInfo.setTimeStampInfo(verifyTimeStampToken(info, tst, signerInfo.getSignature()));
						}
					}
				}
			}
		}
		// Pairs for all signers and TSAs share one list so the provider can check them together.
		List<CertificateIdInfo> certIds = new LinkedList<>();		
		for (Pkcs7SignerInfo signerInfo : info) {
			// A signer without its certificate has no status to ask about.
			if (signerInfo.getCertificate() == null) continue;
			X509Certificate subject = signerInfo.getCertificate()[0];
			// A lone certificate that no trusted root issued is treated as its own issuer.
			X509Certificate issuer = issuer(signerInfo.getCertificate(), signerInfo.getTrustedCertificate(), subject);
			// A certificate shared by several signers is added once per signer; get later returns
			// the first matching entry for each.
			certIds.add(new CertificateIdInfo(issuer, subject));			
			TimeStampInfo tstInfo = signerInfo.getTimeStampInfo();
			if (tstInfo != null) {
				if (tstInfo.getCertificate() != null && tstInfo.getCertificate().length > 0) {
					subject = tstInfo.getCertificate()[0];
					// Unlike the signer, a TSA certificate without a known issuer is not sent for
					// status checking.
					issuer = issuer(tstInfo.getCertificate(), tstInfo.getTrustedCertificate(), null);
					if (issuer != null) {
						certIds.add(new CertificateIdInfo(issuer, subject));
					}
				} else {
					LOG.log(Level.WARNING, "{2} : {0} of {1}", new Object[] { tstInfo.getSignerId().getSerialNumber().toString(16), 
							tstInfo.getSignerId().getIssuer().toString(),
							"CERTIFICATE IS NOT ATTACHED"});
				}
			} 
		}
		// The results are read back from these same CertificateIdInfo objects, so this call must
		// fill them in place.
		certificateStatusProvder.check(certIds);
		for (Pkcs7SignerInfo signerInfo : info) {
			if (signerInfo.getCertificate() == null) continue;
			X509Certificate subject = signerInfo.getCertificate()[0];
			// Same issuer rule as the second loop, so the lookup finds the entry added there.
			X509Certificate issuer = issuer(signerInfo.getCertificate(), signerInfo.getTrustedCertificate(), subject);
			CertificateIdInfo certInfo = get(issuer, subject.getSerialNumber(), certIds);
			signerInfo.setOCSPResponse(certInfo.getOCSPResponse());
			signerInfo.setStatusUpdatedAt(certInfo.getStatusUpdatedAt());
			signerInfo.setStatusNextUpdateAt(certInfo.getStatusNextUpdateAt());
			signerInfo.setException(certInfo.getException());
			TimeStampInfo tstInfo = signerInfo.getTimeStampInfo();
			// A timestamp's time counts only when the token verifies, covers the signature and its
			// TSA's chain verified to a trusted certificate.
			Date stampedTime = tstInfo != null && tstInfo.isVerified() && tstInfo.isDigestVerified() && tstInfo.isCertificateVerified() ? tstInfo.getTime() : null;
			if (certInfo.isStatusValid()) {
				signerInfo.setCertificateValidAtSigningTime(true);
				if (stampedTime != null) {
					// A good status alone marks the signer valid; the chain is re-verified at the
					// timestamp time only when a counted timestamp exists.
					this.verifyCertificateChain(signerInfo, subject, info.getCertificates(), stampedTime);
				}
			} else {
				RevokedStatusInfo revokedStatusInfo = certInfo.getRevokedStatusInfo();
				signerInfo.setRevokedStatusInfo(revokedStatusInfo);
				// A status that is neither good nor carries revocation details leaves the signer
				// not marked valid.
				if (revokedStatusInfo != null) {
					Date revocationTime = revokedStatusInfo.getRevocationTime();
					// A counted timestamp time replaces the signer's self-claimed signing time for
					// the revocation comparison.
					Date documentSignedTime = stampedTime != null ? stampedTime : signerInfo.getSigningTime();
					// Revocation at the exact signing instant still counts as valid; e.g. signed
					// 10:00:00 and revoked 10:00:00 passes, revoked 09:59:59 fails. Without a
					// signing time the signer is not shown valid.
					if (documentSignedTime != null && (documentSignedTime.before(revocationTime) || documentSignedTime.equals(revocationTime))) { //documentSignedTime <= revocationTime							
						signerInfo.setCertificateValidAtSigningTime(true);
						// The chain is checked at the moment of signing, not now, since the
						// certificate was revoked later.
						this.verifyCertificateChain(signerInfo, subject, info.getCertificates(), documentSignedTime);
					}
					LOG.log(Level.INFO, "{2} {3}, {4} {5} : {0} - {1}", new Object[] { signerInfo.getCertificate()[0].getSerialNumber().toString(16), 
																					 signerInfo.getCertificate()[0].getSubjectDN().toString(),
																					 "REVOKED AT",
																					 revocationTime, 
																					 "SIGNED AT",
																					 documentSignedTime });
				}
			}
			if (signerInfo.isCertificateValidAtSigningTime()) {				
				LOG.log(Level.INFO, "{2} : {0} - {1}", new Object[] { signerInfo.getCertificate()[0].getSerialNumber().toString(16), 
																	  signerInfo.getCertificate()[0].getSubjectDN().toString(),
																	  "VALID AT SIGNING TIME" });			
			} else {
				LOG.log(Level.WARNING, "{2} : {0} - {1}", new Object[] { signerInfo.getCertificate()[0].getSerialNumber().toString(16), 
																	  signerInfo.getCertificate()[0].getSubjectDN().toString(),
																	  "INVALID AT SIGNING TIME" });			
			}
			if (tstInfo != null) {
				if (tstInfo.getCertificate() != null && tstInfo.getCertificate().length > 0) {
					subject = tstInfo.getCertificate()[0];
					// The TSA status is applied only when its chain validated, and then it was
					// added to certIds with the same issuer.
					if (tstInfo.getTrustedCertificate() != null) {
						issuer = issuer(tstInfo.getCertificate(), tstInfo.getTrustedCertificate(), null);
						certInfo = get(issuer, subject.getSerialNumber(), certIds);
						tstInfo.setOCSPResponse(certInfo.getOCSPResponse());
						tstInfo.setStatusUpdatedAt(certInfo.getStatusUpdatedAt());
						tstInfo.setStatusNextUpdateAt(certInfo.getStatusNextUpdateAt());
						// A good status marks the TSA certificate valid without comparing any
						// times.
						if (certInfo.isStatusValid()) {
							tstInfo.setCertificateValidAtSigningTime(true);
						} else {							
							RevokedStatusInfo revokedStatusInfo = certInfo.getRevokedStatusInfo();
							tstInfo.setRevokedStatusInfo(revokedStatusInfo);
							if (revokedStatusInfo != null) {
								Date revocationTime = revokedStatusInfo.getRevocationTime();
								// Only the token's own generation time is compared here; e.g.
								// token time 12:00 and revocation 11:00 leaves the TSA not marked
								// valid, while revocation at 12:00 exactly passes.
								Date timestamp = tstInfo.getTime();
								if (timestamp.before(revocationTime) || timestamp.equals(revocationTime)) { //timestamp <= revocationTime							
									tstInfo.setCertificateValidAtSigningTime(true);
								}
								LOG.log(Level.INFO, "{2} {3}, {4} {5} : {0} - {1}", new Object[] { tstInfo.getCertificate()[0].getSerialNumber().toString(16), 
																								   tstInfo.getCertificate()[0].getSubjectDN().toString(),
																								   "REVOKED AT",
																								   revocationTime, 
																								   "SIGNED AT",
																								   timestamp });
							}
						}
					}		
					if (tstInfo.isCertificateValidAtSigningTime()) {
						LOG.log(Level.INFO, "{2} : {0} - {1}", new Object[] { tstInfo.getCertificate()[0].getSerialNumber().toString(16), 
						  tstInfo.getCertificate()[0].getSubjectDN().toString(),
						  "VALID AT SIGNING TIME" });
					} else {
						LOG.log(Level.WARNING, "{2} : {0} - {1}", new Object[] { tstInfo.getCertificate()[0].getSerialNumber().toString(16), 
								  tstInfo.getCertificate()[0].getSubjectDN().toString(),
								  "INVALID AT SIGNING TIME" });
					}
				} else {
					LOG.log(Level.WARNING, "{2} : {0} of {1}", new Object[] { tstInfo.getSignerId().getSerialNumber().toString(16), 
																			  tstInfo.getSignerId().getIssuer().toString(),
																			  "CERTIFICATE IS NOT ATTACHED"});
				}
			}
		}
	}

	/**
	 * Runs the inherited detached verification of pkcs7document against originalDocument, then the
	 * online pass; an exception from either propagates and nothing is returned.
	 */
	public Pkcs7Info verifyPkcs7WithTimeStampDetached(byte[] pkcs7document, byte[] originalDocument) throws OperatorCreationException, CMSException, IOException, TSPException {
		Pkcs7Info info = verifyPkcs7Detached(pkcs7document, originalDocument);
		verify(info);
		return info;
	}

	/**
	 * Same as the detached form, with the content taken from inside pkcs7document.
	 */
	public Pkcs7Info verifyPkcs7WithTimeStampAttached(byte[] pkcs7document) throws OperatorCreationException, CMSException, IOException, TSPException {
		Pkcs7Info info = verifyPkcs7Attached(pkcs7document);
		verify(info);
		return info;
	}
}
