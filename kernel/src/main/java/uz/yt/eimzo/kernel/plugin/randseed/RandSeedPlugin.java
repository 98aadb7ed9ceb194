/*
 * Plugin "randseed" exposes one function, get, which for the source "netconf" returns an encrypted
 * network-configuration blob. It builds the blob with NetConf, encrypts it with a fresh AES-128
 * key, and encrypts that key with the RSA public key held in key. The ciphertext, a SHA-256 hash
 * of the plaintext and the wrapped key are packed into a TLV vector and returned as Base64 in a
 * JsonSeedResponse. Unknown sources yield a fail response, and exceptions thrown while building
 * become a JsonRuntimeException.
 */
package uz.yt.eimzo.kernel.plugin.randseed;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.bouncycastle.util.encoders.Base64;

import uz.yt.eimzo.kernel.plugin.randseed.dto.JsonSeedResponse;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.utils.tlv.TagLengthValue;

/**
 * Плагин для получения сида для генерации случайных чисел.
 */
public class RandSeedPlugin extends AbstractPlugin {

    public RandSeedPlugin() {
        super("randseed", "");
    }

    @Func(name="get", desc="Получить seed")
    public JsonResponse get(@Arg(name="source", desc="Источник") String source) { 
        // Only the exact, case-sensitive value "netconf" is accepted.
        if (source.equals("netconf")) {
            try {
                return new JsonSeedResponse(getNetConfSeed());
            } catch (Throwable t) {
                // Reports the simple class name and message rather than the stack.
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
            }
        }
        return new JsonFailResponse("Передан неопределенный источник seed");
    }

    /**
     * Base64 X.509 SubjectPublicKeyInfo, decoded again by getPublicKey on every call.
     */
    String key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkEvIE+RqyRHlNc1uISAwT1KwuLM86PdFC+3BJWTYm/veboZnBKDEOsQtHwr6jsy/Z9JSdqOwOL2YdMzoyyCt2UzF898TZoZPpMY92EHKfVQnZSRcI66o8xcTIKy3dTboXE6x92pvR4GxoZywcLrpcV7w9ZBpOrUNOkr0vpFR1My1dmPsZ4oPxP77LYqbLd5xfptbSGB7dJetyU7pfCo03g65bXrDknG2P1bdEV7zkSt1qm6ax+z/IQuC2vwMhPmFYPB4WM5323MlLCBrb/zqlXXxu4oEXA5UF5KMlssW+NJ4Z9hfLaeuNSDk85Xzapem4y3rPQBlyOC8nFV6OOoOxQIDAQAB";

    private byte[] encrypt(byte[] data, PublicKey publicKey) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        // Plain "RSA" takes the provider's default mode and padding; input is limited by the
        // modulus size, which the 16-byte AES key fits.
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return cipher.doFinal(data);		
	}

    private PublicKey getPublicKey(String base64PublicKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(base64PublicKey.getBytes()));
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		return keyFactory.generatePublic(keySpec);
	}

    private String getNetConfSeed() throws Exception {
        PublicKey publicKey = getPublicKey(key);

		// A new key per call makes each result differ even when the network configuration is
		// identical.
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		generator.init(128);
		SecretKey secKey = generator.generateKey();

        byte[] data = NetConf.encodeNetworkConfigInfo();
        
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The hash is taken over the plaintext, not the ciphertext.
        byte[] dataHash = digest.digest(data);

		// Plain "AES" takes the provider's default mode and padding; no IV is generated or packed.
		Cipher aesCipher = Cipher.getInstance("AES");
		aesCipher.init(Cipher.ENCRYPT_MODE, secKey);
		byte[] encdata = aesCipher.doFinal(data);

        // Only the raw encoded AES key bytes go through RSA, never the data itself.
        byte[] enckey = encrypt(secKey.getEncoded(), publicKey);

		// Tags 16, 17 and 18 hold ciphertext, hash and wrapped key inside an outer vector tagged
		// -16.
		byte[] packed = TagLengthValue.encodeVector((byte) -16,
				TagLengthValue.encode((byte) 16, encdata),
				TagLengthValue.encode((byte) 17, dataHash),
				TagLengthValue.encode((byte) 18, enckey));

        return Base64.toBase64String(packed);
    }

}
