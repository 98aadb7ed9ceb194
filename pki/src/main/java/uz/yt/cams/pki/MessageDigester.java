/*
 * Computes a one-shot digest of a byte array with the named algorithm, looked up in the provider
 * given at construction.
 */
package uz.yt.cams.pki;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

public class MessageDigester {
	protected Provider provider;
	
	public MessageDigester(Provider provider){
		this.provider=provider;
	}
	
	public byte[] getDigest(byte[] message,String digestAlg)throws NoSuchAlgorithmException{
		MessageDigest digest=MessageDigest.getInstance(digestAlg,this.provider);
		digest.update(message, 0, message.length);
		return digest.digest();
	}
}
