/*
 * Asks the user to pick a smart-card reader in a dialog and keeps the chosen name for
 * getReaderName. chooseReader fills the reader list through IDCardPlugin, starts a countdown
 * thread and then shows the dialog. OK stores the selection, while Cancel or the end of the
 * countdown closes the dialog without one. One AtomicBoolean owned by CloseByTimeout is shared by
 * the OK listener, the cancel listener and chooseReader itself, and clearing it from any of them
 * ends the countdown loop.
 */
package uz.yt.eimzo.kernel.gui.controller;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.DefaultComboBoxModel;
import javax.swing.WindowConstants;

import uz.yt.eimzo.kernel.gui.ChooseIDCardReaderDialog;
import uz.yt.eimzo.kernel.plugin.idcard.IDCardPlugin;

public class ChooseReaderController {

    /**
     * Countdown length in milliseconds; run works in whole seconds, so 60 * 1000 gives a title
     * counting from 60 down to 0, and any value under 1000 cancels after a single one-second
     * sleep.
     */
    public static int TIMEOUT = 60 * 1000; // 1 minutes

    /**
     * Counts down once per second on its own thread, showing the seconds left in the dialog title,
     * and invokes the given listener with a null event when the count runs out.
     */
    public class CloseByTimeout implements Runnable {
        private final AtomicBoolean running = new AtomicBoolean(false);

        final ChooseIDCardReaderDialog dialog;
        private final ActionListener actionListener;

        public CloseByTimeout(final ChooseIDCardReaderDialog dialog, final ActionListener actionListener) {
            this.dialog = dialog;
            this.actionListener = actionListener;
        }

        @Override
        public void run() {
            running.set(true);

            // Trace with the default 60000: titles show 60 down to 0, and the listener fires after
            // the 61st sleep, about a minute after start, unless the flag is cleared earlier.
            int time = (TIMEOUT / 1000);
            while (running.get()) {
                dialog.setTitle("Отмена через " + time + " секунд");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }

                if (time <= 0) {
                    // The event is null, so the listener passed in must not read it.
                    actionListener.actionPerformed(null);
                    running.set(false);
                    break;
                }

                --time;
            }

        }

        private void stop() {
            running.set(false);
        }

        public AtomicBoolean getRunning() {
            return running;
        }
    }

    /**
     * Lets the cancel listener be created first and receive the countdown flag afterwards, since
     * CloseByTimeout needs the listener in its constructor.
     */
    public abstract class CustomActionListener implements ActionListener {
        private AtomicBoolean running;
        public void setRunning(AtomicBoolean running) {
            this.running = running;
        }
    }

    String readerName;

    private void setErrorMessage(final ChooseIDCardReaderDialog dialog, final String className, final String message) {
        dialog.lbErrorMessage.setText(className + ": " + message);
        dialog.lbErrorMessage.setForeground(Color.red);
    }
    private void clearErrorMessage(final ChooseIDCardReaderDialog dialog) {
        dialog.lbErrorMessage.setText("");
    }

    public void chooseReader() {
        // Reset on every call, so a cancel or timeout answers null and not an earlier choice.
        readerName = null;

        final ChooseIDCardReaderDialog dialog = new ChooseIDCardReaderDialog(null, true);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.setAlwaysOnTop(true);
        dialog.setAutoRequestFocus(true);

        // Shared by the Cancel button and the countdown thread; its running field is filled
        // through setRunning and must be set before either can fire.
        final CustomActionListener cancelActionListener = new CustomActionListener() {
            AtomicBoolean running;

            @Override
            public void actionPerformed(final ActionEvent e) {
                running.set(false);
                dialog.dispose();
            }

            @Override
            public void setRunning(AtomicBoolean running) {
                this.running = running;
            }
        };
        final CloseByTimeout closeByTimeout = new CloseByTimeout(dialog, cancelActionListener);
        final AtomicBoolean running = closeByTimeout.getRunning();
        cancelActionListener.setRunning(running);

        // Rebuilds the reader list from IDCardPlugin.listCardTerminals; on any Throwable the label
        // shows the exception's class and message, and the previous list stays in place.
        dialog.btnRefresh.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                clearErrorMessage(dialog);
                try {
                    final List<String> ctList = IDCardPlugin.listCardTerminals();
                    final DefaultComboBoxModel<String> cbm = new DefaultComboBoxModel<>();
                    for (String ct : ctList) {
                        cbm.addElement(ct);
                    }
                    dialog.cbReader.setModel(cbm);
                } catch (Throwable t) {
                    setErrorMessage(dialog, t.getClass().getName(), t.getMessage());
                }
            }

        });

        dialog.btnCancel.addActionListener(cancelActionListener);

        dialog.btnOK.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                running.set(false);
                okPressed(dialog);
            }
        });

        dialog.btnRefresh.doClick();
        // sized to the readers' names, which were just filled in
        dialog.pack();
        dialog.setLocationRelativeTo(null);

        // Started before setVisible, which does not return until the dialog is gone.
        final Thread t = new Thread(closeByTimeout);
        t.start();

        dialog.setVisible(true);

        // Ends the countdown for closes that run no listener, such as the window's own close
        // control.
        running.set(false);
    }

    private void okPressed(final ChooseIDCardReaderDialog dialog) {
        // With an empty list getSelectedItem returns null, so readerName stays null.
        readerName = (String) dialog.cbReader.getSelectedItem();

        dialog.dispose();
    }

    public String getReaderName() {
        return readerName;
    }
}
