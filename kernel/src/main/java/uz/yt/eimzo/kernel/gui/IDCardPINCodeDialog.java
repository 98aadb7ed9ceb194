/*
 * Lays out a two-column form, one caption per row with the reader choice, four certificate labels
 * or the PIN field beside it, above an error line and the OK and Cancel buttons. Nothing here
 * reads a card; the public fields are how outside code fills the labels and reacts to the buttons.
 */
package uz.yt.eimzo.kernel.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Asks for the ID-card PIN and shows the card's certificate; PINCodeFrameController drives it.
 */
public class IDCardPINCodeDialog extends JDialog {

    public final JComboBox<String> cbReader = new JComboBox<>();
    public final JButton btnRefresh = new JButton("Обновить");
    public final JLabel lbCertSN = new JLabel();
    public final JLabel lbValidity = new JLabel();
    public final JLabel lbFIO = new JLabel();
    public final JLabel lbPINFL = new JLabel();
    public final JPasswordField pfPINCode = new JPasswordField(8);
    /**
     * A single space keeps the label one line tall, so the error row already has height when the
     * dialog is packed.
     */
    public final JLabel lbErrorMessage = new JLabel(" ");
    public final JButton btnOK = new JButton("OK");
    public final JButton btnCancel = new JButton("Отмена");

    public IDCardPINCodeDialog(Frame parent, boolean modal) {
        super(parent, modal);
        setTitle("PIN-код ID-карты");
        // the captions take their own width and the values the rest; the controller packs the
        // dialog again once it has filled them in
        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        JPanel reader = new JPanel(new BorderLayout(4, 4));
        reader.add(cbReader, BorderLayout.CENTER);
        reader.add(btnRefresh, BorderLayout.EAST);
        // Captions and values are matched by index, so both arrays must keep the same length and
        // order; row i shows captions[i] beside values[i].
        String[] captions = {"Считыватель:", "Сер.№ сертификата:", "Срок действия:", "Ф.И.О.:", "ПИНФЛ:", "PIN-код:"};
        JComponent[] values = {reader, lbCertSN, lbValidity, lbFIO, lbPINFL, pfPINCode};
        // One constraints object serves every cell; GridBagLayout copies it on each add, so
        // changing it afterwards does not move components already placed.
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 3, 2, 3);
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        for (int i = 0; i < captions.length; i++) {
            c.gridy = i;
            c.gridx = 0;
            // Weight 0 keeps the caption column at its preferred width, while weight 1 hands all
            // extra width to the value column.
            c.weightx = 0;
            form.add(new JLabel(captions[i]), c);
            c.gridx = 1;
            c.weightx = 1;
            form.add(values[i], c);
        }
        JPanel south = new JPanel(new BorderLayout());
        lbErrorMessage.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 12));
        south.add(lbErrorMessage, BorderLayout.NORTH);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnOK);
        buttons.add(btnCancel);
        south.add(buttons, BorderLayout.SOUTH);
        getContentPane().add(form, BorderLayout.CENTER);
        getContentPane().add(south, BorderLayout.SOUTH);
        pack();
    }
}
