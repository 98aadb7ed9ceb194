/*
 * Produces CMS (PKCS#7) signed data with one new signer whose certificate is chain[0] and whose
 * key is the given private key, either as a fresh signature or added beside the signers of an
 * existing one. Every method embeds the whole chain, picks the signature algorithm from the key's
 * algorithm name through DefaultAlgParams, and uses the given provider for digests and signing.
 */
package uz.yt.cams.pki;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;

import uz.yt.pkix.DefaultAlgParams;

public class DocumentSigner extends MessageSigner {	
	
	/**
	 * chain[0] must be the certificate of the private key, and the rest are embedded as supporting
	 * certificates. The array is kept by reference, so later changes to it affect later
	 * signatures, and an empty array makes each method fail at chain[0].
	 */
	protected X509Certificate[] chain;
	
	public DocumentSigner(Provider provider, X509Certificate[] chain, PrivateKey privateKey) {
		super(provider, privateKey);
		this.chain = chain;
	}
	
	/**
	 * attached decides whether the document bytes are embedded in the output; when false, a
	 * verifier must be given the document separately.
	 */
	public byte[] getPkcs7(byte[] document, boolean attached) throws CertificateEncodingException, OperatorCreationException, CMSException, IOException {
		CMSTypedData msg = new CMSProcessableByteArray(document);				
		List<X509Certificate> certChain = Arrays.asList(chain);
		Store certs = new JcaCertStore(certChain);		 
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		DigestCalculatorProvider digProvider = new JcaDigestCalculatorProviderBuilder().setProvider(provider).build();
		JcaSignerInfoGeneratorBuilder signerInfoGeneratorBuilder = new JcaSignerInfoGeneratorBuilder(digProvider);
		ContentSigner contentSigner = new JcaContentSignerBuilder(DefaultAlgParams.getDefaultSignatureAlg(privateKey.getAlgorithm())).
				setProvider(provider).build(privateKey);
		gen.addSignerInfoGenerator(signerInfoGeneratorBuilder.build(contentSigner, chain[0]));
		gen.addCertificates(certs);
		return gen.generate(msg, attached).getEncoded();
	}
	
	/**
	 * Existing signer infos and certificates are copied unchanged beside the new signer, so
	 * originalDocument must be the content the earlier signers signed for their signatures to keep
	 * verifying. The output is always detached.
	 */
	public byte[] appendPkcs7Detached(byte[] pkcs7, byte[] originalDocument) throws CertificateEncodingException, OperatorCreationException, CMSException, IOException {
		CMSSignedData signedDocument = new CMSSignedData(pkcs7);
		CMSTypedData msg = new CMSProcessableByteArray(originalDocument);						
		List<X509Certificate> certChain = Arrays.asList(chain);
		Store certs = new JcaCertStore(certChain);		 
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		DigestCalculatorProvider digProvider = new JcaDigestCalculatorProviderBuilder().setProvider(provider).build();
		JcaSignerInfoGeneratorBuilder signerInfoGeneratorBuilder = new JcaSignerInfoGeneratorBuilder(digProvider);
		ContentSigner contentSigner = new JcaContentSignerBuilder(DefaultAlgParams.getDefaultSignatureAlg(privateKey.getAlgorithm())).
				setProvider(provider).build(privateKey);		
		gen.addSignerInfoGenerator(signerInfoGeneratorBuilder.build(contentSigner, chain[0]));
		// Existing certificates are added first, then this signer's chain, so each signer in the
		// output can still be matched to its certificate.
		gen.addCertificates(signedDocument.getCertificates()); 
		gen.addCertificates(certs);
		SignerInformationStore signers = signedDocument.getSignerInfos();
		gen.addSigners(signers);
		return gen.generate(msg, false).getEncoded();
	}
	
	/**
	 * The content is taken from the input and embedded again, so the input must carry its content;
	 * the new signature covers those same bytes.
	 */
	public byte[] appendPkcs7Attached(byte[] pkcs7) throws CertificateEncodingException, OperatorCreationException, CMSException, IOException {		
		CMSSignedData signedDocument = new CMSSignedData(pkcs7);
		List<X509Certificate> certChain = Arrays.asList(chain);
		Store certs = new JcaCertStore(certChain);		 
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		DigestCalculatorProvider digProvider = new JcaDigestCalculatorProviderBuilder().setProvider(provider).build();
		JcaSignerInfoGeneratorBuilder signerInfoGeneratorBuilder = new JcaSignerInfoGeneratorBuilder(digProvider);
		ContentSigner contentSigner = new JcaContentSignerBuilder(DefaultAlgParams.getDefaultSignatureAlg(privateKey.getAlgorithm())).
				setProvider(provider).build(privateKey);
		gen.addSignerInfoGenerator(signerInfoGeneratorBuilder.build(contentSigner, chain[0]));		
		gen.addCertificates(signedDocument.getCertificates());
		gen.addCertificates(certs);		
		SignerInformationStore signers = signedDocument.getSignerInfos();
		gen.addSigners(signers);		
		return gen.generate(signedDocument.getSignedContent(), true).getEncoded();
	}
}
