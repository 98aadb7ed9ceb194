/*
 * Stand-in for the maker's ID-card applet library (uz.yt.idcard), which can't be had here. It
 * keeps the card's rules on the virtual card's state: erase takes the last challenge
 * byte-reversed; the EC P-256 key pair is made on the card and its private key never leaves it;
 * personalize needs the user certificate of the card's key; a wrong PIN counts the tries down
 * from 10 and blocks at 0; key exchange and signing on a personalized card need a validated PIN.
 */
package uz.yt.idcard.applet;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;
import javax.smartcardio.CardException;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import uz.yt.idcard.applet.dto.AppletStateInfo;
import uz.yt.idcard.applet.dto.FileType;
import uz.yt.idcard.applet.dto.PINInfo;
import uz.yt.idcard.applet.dto.SecretKeyType;
import uz.yt.idcard.applet.dto.State;
import uz.yt.idcard.applet.exception.DataParseException;
import uz.yt.idcard.applet.exception.ISO7816Exception;
import uz.yt.idcard.applet.exception.InvalidUserPINException;

/**
 * No method here ever throws the CardException it declares, because every call works on the
 * in-memory VirtualCard and no card reader is reached. The library's applet goes through
 * javax.smartcardio, whose calls throw CardException when talking to the card fails.
 */
public class EImzoApplet {

    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private static final int SW_SECURITY_STATUS_NOT_SATISFIED = 0x6982;
    private static final int SW_CONDITIONS_NOT_SATISFIED = 0x6985;
    private static final int SW_WRONG_DATA = 0x6A80;
    private static final int SW_FILE_NOT_FOUND = 0x6A82;

    final VirtualCard card;

    EImzoApplet(VirtualCard card) {
        this.card = card;
    }

    public AppletStateInfo getAppletStateInfo() throws CardException, ISO7816Exception {
        synchronized (card) {
            return new AppletStateInfo(card.state, new PINInfo(card.triesRemaining));
        }
    }

    public PINInfo getUserPINInfo() throws CardException, ISO7816Exception {
        return getAppletStateInfo().getUserPIN();
    }

    public void readFile(FileType fileType, OutputStream out)
            throws CardException, ISO7816Exception, DataParseException, IOException {
        byte[] data;
        synchronized (card) {
            data = card.files.get(fileType);
        }
        if (data == null) {
            throw new ISO7816Exception("File not found: " + fileType, SW_FILE_NOT_FOUND);
        }
        out.write(data);
    }

    public void writeFile(FileType fileType, byte[] data) throws CardException, ISO7816Exception {
        synchronized (card) {
            card.files.put(fileType, data.clone());
        }
    }

    public void personalize(String pin) throws CardException, ISO7816Exception {
        synchronized (card) {
            byte[] certificate = card.files.get(FileType.USER_CERTIFICATE);
            try {
                if (card.keyPair == null || certificate == null || !Arrays.equals(card.keyPair.getPublic().getEncoded(),
                        new X509CertificateHolder(certificate).getSubjectPublicKeyInfo().getEncoded())) {
                    throw new ISO7816Exception("The user certificate is not of the card's key", SW_CONDITIONS_NOT_SATISFIED);
                }
            } catch (IOException e) {
                throw new ISO7816Exception("Invalid user certificate: " + e.getMessage(), SW_WRONG_DATA);
            }
            card.pin = pin;
            card.triesRemaining = VirtualCard.PIN_TRIES;
            card.pinValidated = false;
            card.state = State.PERSONALIZED;
        }
    }

    public void validatePIN(String pin) throws CardException, ISO7816Exception {
        synchronized (card) {
            if (card.state != State.PERSONALIZED) {
                throw new ISO7816Exception("The card is not personalized", SW_CONDITIONS_NOT_SATISFIED);
            }
            if (card.triesRemaining == 0) {
                throw new InvalidUserPINException(0);
            }
            if (!card.pin.equals(pin)) {
                card.pinValidated = false;
                throw new InvalidUserPINException(--card.triesRemaining);
            }
            card.triesRemaining = VirtualCard.PIN_TRIES;
            card.pinValidated = true;
        }
    }

    public byte[] eraseChallenge() throws CardException, ISO7816Exception {
        byte[] challenge = new byte[8];
        new SecureRandom().nextBytes(challenge);
        synchronized (card) {
            card.eraseChallenge = challenge.clone();
        }
        return challenge;
    }

    /** Wipes files, PIN and key when given the last challenge byte-reversed. */
    public void erase(byte[] response) throws CardException, ISO7816Exception {
        synchronized (card) {
            byte[] challenge = card.eraseChallenge;
            card.eraseChallenge = null;
            if (challenge == null || response == null || response.length != challenge.length) {
                throw new ISO7816Exception("Wrong erase response", SW_SECURITY_STATUS_NOT_SATISFIED);
            }
            for (int i = 0; i < challenge.length; i++) {
                if (response[i] != challenge[challenge.length - 1 - i]) {
                    throw new ISO7816Exception("Wrong erase response", SW_SECURITY_STATUS_NOT_SATISFIED);
                }
            }
            card.files.clear();
            card.keyPair = null;
            card.pin = null;
            card.triesRemaining = VirtualCard.PIN_TRIES;
            card.pinValidated = false;
            card.state = State.NOT_PERSONALIZED;
        }
    }

    /** ECDH of the card's key with the point X||Y, then SHA-256 over the shared X coordinate. */
    public byte[] keyExchange(byte[] xy, SecretKeyType secretKeyType) throws CardException, ISO7816Exception {
        synchronized (card) {
            checkKeyUse();
            try {
                ECPublicKey own = (ECPublicKey) card.keyPair.getPublic();
                int n = xy.length / 2;
                ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(xy, 0, n)), new BigInteger(1, Arrays.copyOfRange(xy, n, xy.length)));
                PublicKey peer = KeyFactory.getInstance("EC", BC).generatePublic(new ECPublicKeySpec(w, own.getParams()));
                KeyAgreement agreement = KeyAgreement.getInstance("ECDH", BC);
                agreement.init(card.keyPair.getPrivate());
                agreement.doPhase(peer, true);
                return MessageDigest.getInstance("SHA-256", BC).digest(agreement.generateSecret());
            } catch (GeneralSecurityException | RuntimeException e) {
                throw new ISO7816Exception("Key exchange failed: " + e.getMessage(), SW_WRONG_DATA);
            }
        }
    }

    /** Makes the card's key pair, replacing any earlier one, and returns its public key. */
    public PublicKey generateKeyPair() throws CardException, ISO7816Exception {
        synchronized (card) {
            if (card.state == State.PERSONALIZED) {
                throw new ISO7816Exception("The card is personalized", SW_CONDITIONS_NOT_SATISFIED);
            }
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
                generator.initialize(new ECGenParameterSpec("P-256"));
                card.keyPair = generator.generateKeyPair();
                return card.keyPair.getPublic();
            } catch (GeneralSecurityException e) {
                throw new ISO7816Exception("Key generation failed: " + e.getMessage(), SW_CONDITIONS_NOT_SATISFIED);
            }
        }
    }

    /** Signs the data with the card's key (SHA256withECDSA). */
    public byte[] sign(byte[] data) throws CardException, ISO7816Exception {
        synchronized (card) {
            checkKeyUse();
            try {
                Signature signature = Signature.getInstance("SHA256withECDSA", BC);
                signature.initSign(card.keyPair.getPrivate());
                signature.update(data);
                return signature.sign();
            } catch (GeneralSecurityException e) {
                throw new ISO7816Exception("Signing failed: " + e.getMessage(), SW_CONDITIONS_NOT_SATISFIED);
            }
        }
    }

    private void checkKeyUse() throws ISO7816Exception {
        if (card.keyPair == null) {
            throw new ISO7816Exception("The card has no key", SW_CONDITIONS_NOT_SATISFIED);
        }
        if (card.state == State.PERSONALIZED && !card.pinValidated) {
            throw new ISO7816Exception("PIN not validated", SW_SECURITY_STATUS_NOT_SATISFIED);
        }
    }
}
