/*
 * Stand-in for the maker's ID-card applet library (uz.yt.idcard), which can't be had here: it
 * finds the applet on the stand-in virtual card only.
 */
package uz.yt.idcard.applet;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;

public class EImzoAppletFactory {

    public EImzoApplet get(CardChannel channel) throws CardException {
        if (channel == null || !(channel.getCard() instanceof VirtualCard)) {
            throw new CardException("Applet not found on the card");
        }
        return new EImzoApplet((VirtualCard) channel.getCard());
    }

    /** Deselecting the applet ends its PIN-validated session. */
    public void deselect(CardChannel channel) throws CardException {
        VirtualCard card = get(channel).card;
        synchronized (card) {
            card.pinValidated = false;
        }
    }
}
