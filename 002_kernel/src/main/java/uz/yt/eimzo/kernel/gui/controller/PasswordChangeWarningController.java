package uz.yt.eimzo.kernel.gui.controller;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import uz.yt.eimzo.kernel.gui.PasswordChangeWarningDialog;

public class PasswordChangeWarningController {
    /**
     * The value is static, so it is shared across callers and keeps the last choice. It is not
     * reset on each call, so closing the window without pressing a button returns the previous
     * answer.
     */
    static Boolean agreed = false;
    public static boolean agree() {
        final PasswordChangeWarningDialog dialog = new PasswordChangeWarningDialog(null, true);
        dialog.setTitle("Предупреждение");
        dialog.bOk.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                agreed = true;
                dialog.setVisible(false);
            }
        });
        dialog.bCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                agreed = false;
                dialog.setVisible(false);
            }
        });

        dialog.setAlwaysOnTop(true);
        dialog.setLocationRelativeTo(null);
        // The dialog is modal, so this call blocks until a button hides it.
        dialog.setVisible(true);

        return agreed;
    }
}
