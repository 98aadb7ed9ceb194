package uz.yt.eimzo.kernel.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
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
    public final JLabel lbErrorMessage = new JLabel(" ");
    public final JButton btnOK = new JButton("OK");
    public final JButton btnCancel = new JButton("Отмена");

    public IDCardPINCodeDialog(Frame parent, boolean modal) {
        super(parent, modal);
        setTitle("PIN-код ID-карты");
        JPanel form = new JPanel(new GridLayout(0, 2, 6, 4));
        form.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        form.add(new JLabel("Считыватель:"));
        JPanel reader = new JPanel(new BorderLayout(4, 4));
        reader.add(cbReader, BorderLayout.CENTER);
        reader.add(btnRefresh, BorderLayout.EAST);
        form.add(reader);
        form.add(new JLabel("Сер.№ сертификата:"));
        form.add(lbCertSN);
        form.add(new JLabel("Срок действия:"));
        form.add(lbValidity);
        form.add(new JLabel("Ф.И.О.:"));
        form.add(lbFIO);
        form.add(new JLabel("ПИНФЛ:"));
        form.add(lbPINFL);
        form.add(new JLabel("PIN-код:"));
        form.add(pfPINCode);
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
