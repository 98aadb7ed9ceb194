/*
 * Stand-in for an ID card, which can't be had here: one virtual card whose state (files, PIN and
 * tries, EC P-256 key pair) lives in memory for the life of the JVM and starts blank, not
 * personalized. VirtualReaderProvider puts it in a reader; EImzoApplet drives it. It answers no
 * raw APDUs: the applet library stand-in works on its state directly.
 */
package uz.yt.idcard.applet;

import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.util.EnumMap;
import java.util.Map;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import uz.yt.idcard.applet.dto.FileType;
import uz.yt.idcard.applet.dto.State;

public class VirtualCard extends Card {

    public static final VirtualCard CARD = new VirtualCard();
    static final int PIN_TRIES = 10;

    final Map<FileType, byte[]> files = new EnumMap<>(FileType.class);
    State state = State.NOT_PERSONALIZED;
    String pin;
    int triesRemaining = PIN_TRIES;
    boolean pinValidated;
    KeyPair keyPair;
    byte[] eraseChallenge;

    private final CardChannel channel = new CardChannel() {
        @Override
        public Card getCard() {
            return VirtualCard.this;
        }

        @Override
        public int getChannelNumber() {
            return 0;
        }

        @Override
        public ResponseAPDU transmit(CommandAPDU command) {
            // instruction not supported
            return new ResponseAPDU(new byte[]{0x6D, 0x00});
        }

        @Override
        public int transmit(ByteBuffer command, ByteBuffer response) {
            response.put(new byte[]{0x6D, 0x00});
            return 2;
        }

        @Override
        public void close() throws CardException {
            throw new IllegalStateException("The basic channel cannot be closed");
        }
    };

    @Override
    public ATR getATR() {
        return new ATR(new byte[]{0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01});
    }

    @Override
    public String getProtocol() {
        return "T=1";
    }

    @Override
    public CardChannel getBasicChannel() {
        return channel;
    }

    @Override
    public CardChannel openLogicalChannel() throws CardException {
        throw new CardException("Logical channels are not supported");
    }

    /**
     * Does nothing here; javax.smartcardio gives this application exclusive access until
     * endExclusive.
     */
    @Override
    public void beginExclusive() {
    }

    @Override
    public void endExclusive() {
    }

    @Override
    public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
        throw new CardException("Control commands are not supported");
    }

    /** A reset ends the PIN-validated session. */
    @Override
    public synchronized void disconnect(boolean reset) {
        // The card stays usable after disconnect, unlike javax.smartcardio, where later calls
        // throw IllegalStateException.
        if (reset) {
            pinValidated = false;
        }
    }
}
