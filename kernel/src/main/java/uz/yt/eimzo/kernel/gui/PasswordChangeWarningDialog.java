/*
 * Builds a warning with a three-line message and the bOk and bCancel buttons, whose actions
 * outside code attaches through the public fields.
 */
package uz.yt.eimzo.kernel.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Warns before a key password is changed; PasswordChangeWarningController handles its buttons.
 */
public class PasswordChangeWarningDialog extends JDialog {

    public final JButton bOk = new JButton("Продолжить");
    public final JButton bCancel = new JButton("Отмена");

    public PasswordChangeWarningDialog(Frame parent, boolean modal) {
        super(parent, modal);
        // The html wrapper makes JLabel break the text at each br tag, so pack sizes the dialog to
        // three lines instead of one long row.
        JLabel text = new JLabel("<html>Пароль ключа будет изменен.<br />"
                + "Если вы забудете новый пароль, восстановить доступ к ключу будет невозможно.<br />"
                + "Продолжить?</html>");
        text.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(bOk);
        buttons.add(bCancel);
        getContentPane().add(text, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
    }
}
