/*
 * Builds the password form, with the prompt label, password field and remember checkbox stacked in
 * one column and OK and Cancel below; the text, visibility and actions come from outside code.
 */
package uz.yt.eimzo.kernel.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Asks for a key password; PasswordFrameController drives it.
 */
public class PasswordDialog extends JDialog {

    public final JLabel lbText = new JLabel();
    public final JPasswordField pfPassword = new JPasswordField(20);
    public final JCheckBox cbSaveTemporary = new JCheckBox("Запомнить пароль на время работы (6 часов)");
    public final JButton btnOK = new JButton("OK");
    public final JButton btnCancel = new JButton("Отмена");

    public PasswordDialog(Frame parent, boolean modal) {
        super(parent, modal);
        // Zero rows with one column lets GridLayout add a row per component, each row the same
        // height.
        JPanel form = new JPanel(new GridLayout(0, 1, 4, 4));
        form.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        form.add(lbText);
        form.add(pfPassword);
        form.add(cbSaveTemporary);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnOK);
        buttons.add(btnCancel);
        getContentPane().add(form, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Pressing Enter in the password field triggers OK, the same as clicking it.
        getRootPane().setDefaultButton(btnOK);
        pack();
    }
}
