/*
 * Stand-in for the maker's signer-info verifier builder, handed on to Bouncy Castle's
 * JcaSimpleSignerInfoVerifierBuilder.
 */
package uz.yt.pkix.jcajce.cms;

import java.security.Provider;
import java.security.PublicKey;

import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;

public class YTSimpleSignerInfoVerifierBuilder {

    private final JcaSimpleSignerInfoVerifierBuilder builder = new JcaSimpleSignerInfoVerifierBuilder();

    public YTSimpleSignerInfoVerifierBuilder setProvider(Provider provider) {
        builder.setProvider(provider);
        return this;
    }

    public SignerInformationVerifier build(PublicKey publicKey) throws OperatorCreationException {
        return builder.build(publicKey);
    }
}
