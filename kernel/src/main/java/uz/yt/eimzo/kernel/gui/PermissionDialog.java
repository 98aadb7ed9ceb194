/*
 * Builds the permission question: fixed text lines around the lDomain label, plus the btnAllow and
 * btnDeny buttons, whose actions and label text are set from outside through the public fields.
 */
package uz.yt.eimzo.kernel.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Asks whether a web page may use the keys; PermissionFrameController handles its buttons.
 */
public class PermissionDialog extends JDialog {

    /**
     * Empty at construction, so the size pack computes here does not include any domain text set
     * afterwards.
     */
    public final JLabel lDomain = new JLabel();
    public final JButton btnAllow = new JButton("Разрешить");
    public final JButton btnDeny = new JButton("Запретить");

    public PermissionDialog(Frame parent, boolean modal) {
        super(parent, modal);
        setTitle("Разрешение");
        // One column of equal-height rows keeps the domain line between the two fixed sentences.
        JPanel text = new JPanel(new GridLayout(0, 1, 4, 4));
        text.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        text.add(new JLabel("Веб-страница запрашивает доступ к вашим ключам и ID-карте:"));
        text.add(lDomain);
        text.add(new JLabel("Разрешить доступ этому домену?"));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnAllow);
        buttons.add(btnDeny);
        getContentPane().add(text, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
    }
}
