/*
 * Stand-in card reader: a javax.smartcardio provider with one reader that holds the virtual card
 * (VirtualCard). Switched on by two JVM flags (see README):
 * -Djava.security.properties=stubs/virtual-card.security adds this provider, and
 * -Djavax.smartcardio.TerminalFactory.DefaultType=VirtualCard makes it TerminalFactory.getDefault().
 */
package uz.yt.idcard.applet;

import java.security.Provider;
import java.util.Collections;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

/**
 * Serves one reader that always holds the virtual card; waitForCardAbsent and waitForChange return
 * false at once, while javax.smartcardio waits block up to the timeout, or forever for zero.
 */
public class VirtualReaderProvider extends Provider {

    public static final String TYPE = "VirtualCard";
    public static final String READER_NAME = "Virtual ID-card reader 0";

    public VirtualReaderProvider() {
        super("VirtualCard", "1.0", "Stand-in ID-card reader with one virtual card");
        put("TerminalFactory." + TYPE, Factory.class.getName());
    }

    public static class Factory extends TerminalFactorySpi {

        private static final CardTerminal READER = new CardTerminal() {
            @Override
            public String getName() {
                return READER_NAME;
            }

            @Override
            public Card connect(String protocol) throws CardException {
                if (!"*".equals(protocol) && !"T=1".equals(protocol)) {
                    throw new CardException("Protocol not supported: " + protocol);
                }
                return VirtualCard.CARD;
            }

            @Override
            public boolean isCardPresent() {
                return true;
            }

            @Override
            public boolean waitForCardPresent(long timeout) {
                return true;
            }

            @Override
            public boolean waitForCardAbsent(long timeout) {
                return false;
            }
        };

        public Factory() {
        }

        public Factory(Object parameter) {
        }

        @Override
        protected CardTerminals engineTerminals() {
            return new CardTerminals() {
                @Override
                public List<CardTerminal> list(State state) {
                    // Unlike javax.smartcardio, CARD_INSERTION also lists the reader with no
                    // change seen.
                    return state == State.CARD_ABSENT ? Collections.emptyList() : Collections.singletonList(READER);
                }

                @Override
                public boolean waitForChange(long timeout) {
                    return false;
                }
            };
        }
    }
}
