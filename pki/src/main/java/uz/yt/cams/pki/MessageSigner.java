/*
 * Signs messages with the private key given at construction. The message is first hashed, then the
 * digest bytes go into a Signature whose algorithm DefaultAlgParams picks from the key's
 * algorithm, under the configured provider. MessageVerifier checks signatures made this way.
 */
package uz.yt.cams.pki;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.SignatureException;

import uz.yt.pkix.DefaultAlgParams;

public class MessageSigner {
	protected Provider provider;
	protected PrivateKey privateKey;
	
	public MessageSigner(Provider provider,PrivateKey privateKey){
		this.provider=provider;
		this.privateKey=privateKey;
	}
	
	public byte[] getSignature(byte[] message,MessageDigest digest) throws NoSuchAlgorithmException,InvalidKeyException,SignatureException{
		// Resetting discards any data already in the caller's digest, so only message is hashed.
		digest.reset();
		digest.update(message, 0, message.length);
		byte[] dig=digest.digest();
		byte[] sign=getDigestSignature(dig);
		return sign;
	}
	
	public byte[] getSignature(byte[] message,String digestAlg) throws NoSuchAlgorithmException,InvalidKeyException,SignatureException{
		MessageDigest digest=MessageDigest.getInstance(digestAlg,this.provider);
		digest.update(message, 0, message.length);
		byte[] dig=digest.digest();
		byte[] sign=getDigestSignature(dig);
		return sign;
	}
	
	/**
	 * The signature is computed over the given digest bytes as its input, so a verifier must hash
	 * the message the same way first.
	 */
	public byte[] getDigestSignature(byte[] digest) throws NoSuchAlgorithmException,InvalidKeyException,SignatureException{
		Signature sig=Signature.getInstance(DefaultAlgParams.getDefaultSignatureAlg(this.privateKey.getAlgorithm()),this.provider);
		sig.initSign(this.privateKey);
		sig.update(digest);
		byte[] sign=sig.sign();
		return sign;
	}
}
