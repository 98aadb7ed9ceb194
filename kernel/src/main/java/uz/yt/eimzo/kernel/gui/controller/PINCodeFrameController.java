/*
 * Shows a dialog that lists smart-card readers, reads the chosen card's state and certificate
 * details, and collects a PIN, leaving the result in one PINCodeInfo for getPINCodeInfo.
 * getPINCode wires the listeners, triggers Refresh so the list and card data are loaded, starts
 * the countdown thread and then blocks in setVisible. Selecting a reader drives the card reads
 * through IDCardPlugin.runCardCommand. Enter and OK both go through okPressed, which fills
 * PINCodeInfo and closes the dialog only for an accepted PIN. When the countdown ends it runs the
 * cancel listener, which leaves ok false.
 */
package uz.yt.eimzo.kernel.gui.controller;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.smartcardio.CardException;
import javax.swing.DefaultComboBoxModel;
import javax.swing.WindowConstants;

import uz.yt.eimzo.kernel.gui.IDCardPINCodeDialog;
import uz.yt.eimzo.kernel.plugin.idcard.IDCardPlugin;
import uz.yt.eimzo.kernel.utils.X500NameUtil;
import uz.yt.idcard.applet.EImzoApplet;
import uz.yt.idcard.applet.dto.FileType;
import uz.yt.idcard.applet.dto.State;
import uz.yt.idcard.applet.exception.DataParseException;
import uz.yt.idcard.applet.exception.ISO7816Exception;
import uz.yt.idcard.applet.util.Hex;

public class PINCodeFrameController {

    /**
     * Milliseconds; the countdown converts it to whole seconds, so the default gives 60.
     */
    public static int TIMEOUT = 60 * 1000; // 1 minutes

    /**
     * Counts down on its own thread, one title update per second, and runs the cancel listener
     * with a null event at the end.
     */
    public class CloseByTimeout implements Runnable {
        private final AtomicBoolean running = new AtomicBoolean(false);

        final IDCardPINCodeDialog pincodeDialog;
        private final ActionListener actionListener;

        public CloseByTimeout(final IDCardPINCodeDialog pincodeDialog, final ActionListener actionListener) {
            this.pincodeDialog = pincodeDialog;
            this.actionListener = actionListener;
        }

        @Override
        public void run() {
            running.set(true);

            // With the default 60000 the title runs from 60 to 0, and cancel fires after the 61st
            // one-second sleep unless the flag was cleared first.
            int time = (TIMEOUT / 1000);
            while (running.get()) {
                pincodeDialog.setTitle("Отмена через " + time + " секунд");
                try {
                    // An interrupt only shortens this sleep; it neither stops nor restarts the
                    // count.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }

                // A PIN confirmed during the last second stops the countdown before it cancels.
                if (time <= 0 && running.get()) {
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
     * Result of the dialog; only okPressed sets ok to true, and it stores pincode and readerName
     * at the same moment.
     */
    public class PINCodeInfo {
        private boolean ok;
        private char[] pincode;
        private String readerName;

        public PINCodeInfo() {
        }

        public boolean isOk() {
            return ok;
        }

        public char[] getPincode() {
            return pincode;
        }

        public String getReaderName() {
            return readerName;
        }
    }

    /**
     * One instance for the controller's lifetime: getPINCode resets only ok, so pincode and
     * readerName keep the last accepted values and are meaningful only when isOk is true.
     */
    final PINCodeInfo pinCodeInfo = new PINCodeInfo();

    /**
     * Lets the cancel listener exist before CloseByTimeout, whose constructor needs it, and be
     * given the countdown flag afterwards.
     */
    public abstract class CustomActionListener implements ActionListener {
        private AtomicBoolean running;
        public void setRunning(AtomicBoolean running) {
            this.running = running;
        }
    }

    private void setErrorMessage(final IDCardPINCodeDialog dialog, final String className, final String message) {
        // An empty className shows the message alone, so ("", "X") displays X while ("Cls", "X")
        // displays Cls: X; a null message from an exception appears as the text null.
        dialog.lbErrorMessage.setText((className.isEmpty() ? "" : (className + ": ")) + message);
        dialog.lbErrorMessage.setForeground(Color.red);
    }
    private void clearErrorMessage(final IDCardPINCodeDialog dialog) {
        dialog.lbErrorMessage.setText("");
    }
    /**
     * Blanks the four certificate labels so a reader switch or failed read shows nothing from the
     * previous card.
     */
    private void clearCertInfoFields(final IDCardPINCodeDialog dialog) {
        dialog.lbCertSN.setText("");
        dialog.lbValidity.setText("");
        dialog.lbFIO.setText("");
        dialog.lbPINFL.setText("");
    }

    public void getPINCode() {
        // Any exit other than an accepted PIN, including the window's close control, then answers
        // false.
        pinCodeInfo.ok = false;
        final IDCardPINCodeDialog dialog = new IDCardPINCodeDialog(null, true);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.setAlwaysOnTop(true);
        dialog.setAutoRequestFocus(true);

        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(final WindowEvent e) {
                dialog.pfPINCode.requestFocus();    // request focus on PIN code to allow pressing Enter
            }

        });

        clearErrorMessage(dialog);
        clearCertInfoFields(dialog);

        // Used by Cancel and by the countdown, which passes a null event; it must not read the
        // event, and its running field must be set through setRunning before it can fire.
        final CustomActionListener cancelActionListener = new CustomActionListener() {
            AtomicBoolean running;

            @Override
            public void actionPerformed(final ActionEvent e) {
                running.set(false);
                pinCodeInfo.ok = false;
                dialog.dispose();
            }

            @Override
            public void setRunning(AtomicBoolean running) {
                this.running = running;
            }
        };
        final CloseByTimeout closeByTimeout = new CloseByTimeout(dialog, cancelActionListener);
        final AtomicBoolean running = closeByTimeout.getRunning();
        // Cancel, Enter, OK and the timeout thread all share this flag. Clearing it from any of
        // them stops the countdown; Enter and OK clear it only for an accepted PIN.
        cancelActionListener.setRunning(running);

        dialog.pfPINCode.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(final KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    // The countdown stops only when okPressed accepts the PIN; a rejected one
                    // leaves the dialog open and counting.
                    okPressed(dialog);
                    if (pinCodeInfo.ok) {
                        running.set(false);
                    }
                }
            }
        });

        // Rebuilds the reader list and selects an entry so the item listener below reads the card;
        // on failure the label shows the exception class and message.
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

                    // addElement already selected the first reader, so selecting index 0 again
                    // would fire nothing; the detour through -1 forces a SELECTED event. With one
                    // reader the card is read at once; with zero or several a null entry is
                    // selected, which the item listener skips, so the user must choose.
                    if (dialog.cbReader.getModel().getSize() == 1) {
                        // deselect then select current reader to initiate event
                        dialog.cbReader.setSelectedIndex(-1);
                        dialog.cbReader.setSelectedIndex(0);
                    } else {
                        // insert empty entry first, then deselect and select it to initiate event
                        cbm.insertElementAt(null, 0);
                        dialog.cbReader.setSelectedIndex(-1);
                        dialog.cbReader.setSelectedIndex(0);
                    }
                } catch (Throwable t) {
                    setErrorMessage(dialog, t.getClass().getName(), t.getMessage());
                }
            }

        });

        dialog.btnCancel.addActionListener(cancelActionListener);

        dialog.btnOK.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                okPressed(dialog);
                if (pinCodeInfo.ok) {
                    running.set(false);
                }
            }
        });

        dialog.cbReader.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(final ItemEvent e) {
                // Switching readers also fires DESELECTED for the old item; only SELECTED triggers
                // a read.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    clearErrorMessage(dialog);
                    clearCertInfoFields(dialog);

                    String readerName = (String) dialog.cbReader.getSelectedItem();
                    if (readerName != null) {
                        try {
                            IDCardPlugin.runCardCommand(readerName, new IDCardPlugin.Callback() {
                                @Override
                                public boolean run(final EImzoApplet applet) throws CardException, ISO7816Exception {
                                    try {
                                        // A card not in the PERSONALIZED state gets an error and
                                        // no certificate details.
                                        if (applet.getAppletStateInfo().getState() != State.PERSONALIZED) {
                                            setErrorMessage(dialog, "Состояние ID-карты", "НЕПЕРСОНАЛИЗИРОВАН");
                                            return false;
                                        }

                                        // A blocked PIN is reported, but the method goes on to
                                        // load the details.
                                        if (applet.getUserPINInfo().getTriesRemaining() == 0) {
                                            setErrorMessage(dialog, "", "PIN-код заблокирован.");
                                        }

                                        // load certificate and show info

                                        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

                                        // The three files go through one buffer, reset after each
                                        // read so the next one starts empty.
                                        applet.readFile(FileType.SERIAL_NUMBER, baos);
                                        dialog.lbCertSN.setText(Hex.fromBytes(baos.toByteArray()));
                                        baos.reset();

                                        applet.readFile(FileType.VALIDITY, baos);
                                        // Index 0 is shown as the start and index 1 as the end of
                                        // validity, formatted as yyyy-MM-dd HH:mm:ss.
                                        final Date[] dates = IDCardPlugin.parseValidity(baos.toByteArray());
                                        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        dialog.lbValidity.setText(sdf.format(dates[0]) + " - " + sdf.format(dates[1]));
                                        baos.reset();

                                        applet.readFile(FileType.X500_NAME, baos);
                                        // The bytes are decoded with the platform default charset;
                                        // the CN value fills the name label and the value under
                                        // that OID fills the PINFL label.
                                        String[] keyval = X500NameUtil.split(new String(baos.toByteArray()));
                                        dialog.lbFIO.setText(X500NameUtil.get(keyval, "CN"));
                                        dialog.lbPINFL.setText(X500NameUtil.get(keyval, "1.2.860.3.16.1.2"));
                                        baos.reset();
                                        return true;
                                    } catch (DataParseException | ParseException | IOException t) {
                                        setErrorMessage(dialog, "Ошибка чтения данных", t.getMessage());
                                    }
                                    return false;
                                }
                            });
                        } catch (Throwable t) {
                            setErrorMessage(dialog, t.getClass().getName(), t.getMessage());
                        }
                    }
                }
            }
        });

        // Runs synchronously, so with a single reader the card is already read and its details
        // shown before pack sizes the dialog.
        dialog.btnRefresh.doClick();
        // sized to the reader's name and the card's data, which were just filled in
        dialog.pack();
        dialog.setLocationRelativeTo(null);

        // input validation
        dialog.pfPINCode.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(final KeyEvent e) {
                // Cuts input to 8 characters after each key release; typing 123456789 leaves
                // 12345678, with surrounding spaces trimmed.
                if (String.valueOf(dialog.pfPINCode.getPassword()).length() > 8) {
                    dialog.pfPINCode.setText(String.valueOf(dialog.pfPINCode.getPassword()).substring(0, 8).trim());
                }
            }
        });

        // run thread to close dialog by timeout; enter_key; button_ok
        final Thread t = new Thread(closeByTimeout);
        // Started before setVisible because that call blocks until the dialog is disposed.
        t.start();

        // The dialog is modal, so this call blocks until it is disposed.
        dialog.setVisible(true);

        // Stops the countdown when the dialog was closed without a listener clearing the flag,
        // such as by the window's close control.
        running.set(false);
    }

    /**
     * Checks the PIN and then the reader; any failure leaves the dialog open and ok false, so the
     * countdown keeps running.
     */
    private void okPressed(final IDCardPINCodeDialog dialog) {
        final char[] pincode = dialog.pfPINCode.getPassword();
        // An empty field is ignored silently, with no error message.
        if (pincode == null || pincode.length == 0) {
            return;
        }

        // The rule itself lives in IDCardPlugin.validPINCode, called here with a limit of 8.
        if (!IDCardPlugin.validPINCode(pincode, 8)) {
            setErrorMessage(dialog, "",
                    "PIN-код ID-карты должен состоять из цифр длинной от 1 до 8 (включительно)");
            return;
        }

        // With several readers the inserted empty entry can be selected; a reader must be chosen.
        if (dialog.cbReader.getSelectedItem() == null) {
            setErrorMessage(dialog, "", "Выберите считыватель ID-кард");
            return;
        }

        // Set before dispose so the Enter and OK handlers, which check ok afterwards, stop the
        // countdown.
        pinCodeInfo.ok = true;
        pinCodeInfo.pincode = pincode;
        pinCodeInfo.readerName = (String) dialog.cbReader.getSelectedItem();

        dialog.dispose();
    }

    public PINCodeInfo getPINCodeInfo() {
        return pinCodeInfo;
    }
}
