/*
 * Wraps PasswordDialog in a blocking call: getPassword shows the modal dialog, the OK handler
 * copies the entered values into one shared PasswordInfo, and the call returns only after the
 * dialog is hidden.
 */
package uz.yt.eimzo.kernel.gui.controller;

import javax.swing.WindowConstants;

import uz.yt.eimzo.kernel.gui.PasswordDialog;

/**
 * Shows a modal dialog that asks for a key password. Read the result with getPasswordInfo once
 * getPassword returns.
 */
public class PasswordFrameController {

    /**
     * Result holder reused by every call; its fields are package-private, so only code in this
     * package writes them.
     */
    public static class PasswordInfo {

        boolean ok;
        char[] password;
        boolean saveTemporary;

        public boolean isOk() {
            return ok;
        }

        public char[] getPassword() {
            return password;
        }

        public boolean isSaveTemporary() {
            return saveTemporary;
        }
    }

    private final PasswordInfo passwordInfo = new PasswordInfo();
    private boolean checkBoxVisible = true;

    public void setCheckBoxVisible(boolean checkBoxVisible) {
        this.checkBoxVisible = checkBoxVisible;
    }

    public void getPassword(String title, String text) {
        // Only ok is reset per call, so password and saveTemporary are meaningful only when isOk
        // is true; Cancel or closing the window leaves ok false.
        passwordInfo.ok = false;
        final PasswordDialog dialog = new PasswordDialog(null, true);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.setTitle(title);
        dialog.lbText.setText(text);
        dialog.cbSaveTemporary.setVisible(checkBoxVisible);
        dialog.btnOK.addActionListener(e -> {
            passwordInfo.ok = true;
            passwordInfo.password = dialog.pfPassword.getPassword();
            // A hidden checkbox never enables temporary saving, whatever its selected state.
            passwordInfo.saveTemporary = checkBoxVisible && dialog.cbSaveTemporary.isSelected();
            dialog.setVisible(false);
        });
        dialog.btnCancel.addActionListener(e -> dialog.setVisible(false));
        dialog.pack();
        dialog.setAlwaysOnTop(true);
        dialog.setLocationRelativeTo(null);
        // setVisible blocks here until OK or Cancel hides the modal dialog or the window is
        // closed; dispose then frees it.
        dialog.setVisible(true);
        dialog.dispose();
    }

    public PasswordInfo getPasswordInfo() {
        return passwordInfo;
    }
}
