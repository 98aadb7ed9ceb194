package uz.yt.cams.pki.provider;

import org.bouncycastle.tsp.TimeStampToken;

import uz.yt.cams.pki.exception.ProviderException;

/**
 * Provider methods to obtain time stamp tokens for given blob of data.
 */
public interface TimeStampTokenProvider {

    /**
     * ProviderException is the only checked exception callers need to handle.
     */
    TimeStampToken get(final byte[] data) throws ProviderException;

}
