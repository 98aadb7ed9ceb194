/*
 * Stand-in for the maker's key-utility library (uz.yt.cams.common), which can't be had here. It
 * hands the work to the JCA provider it is given: reading a key-store entry, making EC P-256 or
 * RSA 2048 key pairs from a seed, and signing PKCS#10 requests with the default algorithm.
 */
package uz.yt.cams.common.util;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import uz.yt.cams.common.dto.CertificateKeyInfo;
import uz.yt.pkix.DefaultAlgParams;

public class KeyUtils {

    private final Provider provider;

    public KeyUtils(Provider provider) {
        this.provider = provider;
    }

    /**
     * A wrong password surfaces as UnrecoverableKeyException; an alias that holds no key gives
     * UnrecoverableKeyException too.
     */
    public CertificateKeyInfo fetchKeyInfo(KeyStore keyStore, String alias, String password)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        PrivateKey key = (PrivateKey) keyStore.getKey(alias, password == null ? null : password.toCharArray());
        Certificate[] chain = keyStore.getCertificateChain(alias);
        if (key == null || chain == null) {
            throw new UnrecoverableKeyException("No key entry: " + alias);
        }
        X509Certificate[] certificates = new X509Certificate[chain.length];
        for (int i = 0; i < chain.length; i++) {
            certificates[i] = (X509Certificate) chain[i];
        }
        return new CertificateKeyInfo(key, certificates);
    }

    public KeyPair generateKeyPair(byte[] seed, String algName)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        random.setSeed(seed);
        KeyPairGenerator generator;
        if ("EC".equals(algName)) {
            generator = KeyPairGenerator.getInstance("EC", provider);
            generator.initialize(new ECGenParameterSpec("P-256"), random);
        } else if ("RSA".equals(algName)) {
            generator = KeyPairGenerator.getInstance("RSA", provider);
            generator.initialize(2048, random);
        } else {
            throw new NoSuchAlgorithmException(algName);
        }
        return generator.generateKeyPair();
    }

    public PKCS10CertificationRequest makePKCS10Request(KeyPair keyPair, String subjectX500Name)
            throws OperatorCreationException {
        return makePKCS10Request(keyPair, subjectX500Name, Collections.emptyMap());
    }

    public PKCS10CertificationRequest makePKCS10Request(KeyPair keyPair, String subjectX500Name,
            Map<ASN1ObjectIdentifier, ASN1Encodable> attributes) throws OperatorCreationException {
        PKCS10CertificationRequestBuilder builder =
                new JcaPKCS10CertificationRequestBuilder(new X500Name(subjectX500Name), keyPair.getPublic());
        for (Map.Entry<ASN1ObjectIdentifier, ASN1Encodable> attribute : attributes.entrySet()) {
            builder.addAttribute(attribute.getKey(), attribute.getValue());
        }
        return builder.build(new JcaContentSignerBuilder(
                DefaultAlgParams.getDefaultSignatureAlg(keyPair.getPrivate().getAlgorithm())).setProvider(provider)
                .build(keyPair.getPrivate()));
    }
}
