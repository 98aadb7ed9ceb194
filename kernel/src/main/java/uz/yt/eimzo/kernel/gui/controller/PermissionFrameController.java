/*
 * Shows a dialog with the given domain name and records whether Allow or Deny was pressed, for
 * isAllowed to report.
 */
package uz.yt.eimzo.kernel.gui.controller;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.WindowConstants;

import uz.yt.eimzo.kernel.gui.PermissionDialog;

public class PermissionFrameController {

    /**
     * True for Allow, false for Deny, null when the dialog was closed without either button.
     */
    private Boolean allowed;

    public void getPermission(final String domainName) {
        // Reset on each call so an answer from an earlier call never survives a close without a
        // button.
        allowed = null;
        final PermissionDialog dialog = new PermissionDialog(null, true);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.lDomain.setText(domainName);
        dialog.btnAllow.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                allowed = true;
                dialog.dispose();
            }
        });
        dialog.btnDeny.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                allowed = false;
                dialog.dispose();
            }
        });

        dialog.setLocationRelativeTo(null);
        // The dialog is modal, so this call blocks until a button disposes it or it is closed.
        // isAllowed is meaningful only after it returns.
        dialog.setVisible(true);
    }

    public Boolean isAllowed() {
        return allowed;
    }
}
