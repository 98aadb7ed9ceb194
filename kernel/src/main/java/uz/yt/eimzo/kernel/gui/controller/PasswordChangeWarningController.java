package uz.yt.eimzo.kernel.gui.controller;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.WindowConstants;

import uz.yt.eimzo.kernel.gui.PasswordChangeWarningDialog;

public class PasswordChangeWarningController {
    /**
     * The value is static, so it is shared across callers. It is reset on each call, so closing
     * the window without pressing a button answers false.
     */
    static Boolean agreed = false;
    public static boolean agree() {
        agreed = false;
        final PasswordChangeWarningDialog dialog = new PasswordChangeWarningDialog(null, true);
        dialog.setTitle("Предупреждение");
        dialog.bOk.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                agreed = true;
                dialog.dispose();
            }
        });
        dialog.bCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                agreed = false;
                dialog.dispose();
            }
        });

        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.setAlwaysOnTop(true);
        dialog.setLocationRelativeTo(null);
        // The dialog is modal, so this call blocks until a button or the window's close disposes it.
        dialog.setVisible(true);

        return agreed;
    }
}
