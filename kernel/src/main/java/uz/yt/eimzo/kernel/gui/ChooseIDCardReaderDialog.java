/*
 * Builds the reader-choice dialog's layout only; the public fields are how outside code fills the
 * list, shows errors and attaches button actions, and pack sizes the dialog once at construction.
 */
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

/**
 * Lets the user pick an ID-card reader; ChooseReaderController fills and reads it.
 */
public class ChooseIDCardReaderDialog extends JDialog {

    public final JComboBox<String> cbReader = new JComboBox<>();
    public final JButton btnRefresh = new JButton("Обновить");
    /**
     * Starts as a single space rather than empty so the label keeps one line of height and pack
     * already reserves the error row.
     */
    public final JLabel lbErrorMessage = new JLabel(" ");
    public final JButton btnOK = new JButton("OK");
    public final JButton btnCancel = new JButton("Отмена");

    public ChooseIDCardReaderDialog(Frame parent, boolean modal) {
        super(parent, modal);
        JPanel form = new JPanel(new GridLayout(0, 1, 4, 4));
        form.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        form.add(new JLabel("Считыватель ID-карты:"));
        // The refresh button sits to the right of the list, which takes any extra width.
        JPanel reader = new JPanel(new BorderLayout(4, 4));
        reader.add(cbReader, BorderLayout.CENTER);
        reader.add(btnRefresh, BorderLayout.EAST);
        form.add(reader);
        form.add(lbErrorMessage);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnOK);
        buttons.add(btnCancel);
        getContentPane().add(form, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
    }
}
