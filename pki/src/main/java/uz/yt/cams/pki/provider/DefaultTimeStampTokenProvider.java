/*
 * Obtains time stamp tokens for raw data through a TsaClient bound at construction to one provider
 * and TSA url, optionally with a source of trusted certificates, and turns every checked failure
 * into ProviderException.
 */
package uz.yt.cams.pki.provider;

import java.io.IOException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SignatureException;
import java.security.cert.CertificateException;

import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampToken;

import uz.yt.cams.pki.client.TsaClient;
import uz.yt.cams.pki.exception.PKIFailureException;
import uz.yt.cams.pki.exception.ProviderException;

/**
 * Default implementation of {@link TimeStampTokenProvider} interface. It uses
 * {@link TsaClient} to retrieve time stamp tokens.
 */
public class DefaultTimeStampTokenProvider implements TimeStampTokenProvider {

    private final TsaClient client;

    public DefaultTimeStampTokenProvider(final Provider provider, final URL tsaUrl) {
        client = new TsaClient(provider, tsaUrl);
    }

    /**
     * The three-argument form also hands the trusted certificate source to TsaClient; the
     * two-argument form does not pass one.
     */
    public DefaultTimeStampTokenProvider(final Provider provider, final URL tsaUrl,
            final TrustedCertificateProvider rootCertificateProvider) {
        client = new TsaClient(provider, tsaUrl, rootCertificateProvider);
    }

    @Override
    public TimeStampToken get(final byte[] data) throws ProviderException {
        try {
            // Every call goes through the same client instance via getTimeStampTokenWithOzDST1106,
            // and any caught exception becomes the cause of the ProviderException.
            return client.getTimeStampTokenWithOzDST1106(data);
        } catch (NoSuchAlgorithmException | IOException | TSPException | PKIFailureException | SignatureException | CertificateException | InvalidKeyException | NoSuchProviderException | OperatorCreationException ex) {
            throw new ProviderException(ex);
        }

    }


}
