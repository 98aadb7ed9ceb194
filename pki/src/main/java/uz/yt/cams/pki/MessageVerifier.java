/*
 * Checks signatures in the form MessageSigner produces: the message is hashed, then the digest
 * bytes go into a Signature whose algorithm DefaultAlgParams picks from the public key's
 * algorithm, under the provider given at construction. DocumentVerifier extends this class and
 * uses its provider field.
 */
package uz.yt.cams.pki;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import uz.yt.pkix.DefaultAlgParams;

public class MessageVerifier {
	protected Provider provider;
	public MessageVerifier(Provider provider){
		this.provider=provider;
	}
	public boolean verifySignature(PublicKey publicKey,byte[] signature,byte[] message,MessageDigest digest) throws NoSuchAlgorithmException,InvalidKeyException,SignatureException{
		// Reset so that leftover data in the caller's digest does not change the hash.
		digest.reset();
		digest.update(message, 0, message.length);
		byte[] dig=digest.digest();
		return verifyDigestSignature(publicKey,signature, dig);
	}
	
	public boolean verifySignature(PublicKey publicKey,byte[] signature,byte[] message,String digestAlg) throws NoSuchAlgorithmException,InvalidKeyException,SignatureException{
		MessageDigest digest=MessageDigest.getInstance(digestAlg,this.provider);
		digest.update(message, 0, message.length);
		byte[] dig=digest.digest();
		return verifyDigestSignature(publicKey,signature, dig);
	}
	
	public boolean verifyDigestSignature(PublicKey publicKey,byte[] signature,byte[] digest)  throws NoSuchAlgorithmException,InvalidKeyException,SignatureException{
		Signature ver=Signature.getInstance(DefaultAlgParams.getDefaultSignatureAlg(publicKey.getAlgorithm()),this.provider);
		ver.initVerify(publicKey);
		ver.update(digest);
		// A signature that does not match gives false; malformed signature bytes can instead throw
		// SignatureException.
		boolean vr=ver.verify(signature);
		return vr;
	}
}
