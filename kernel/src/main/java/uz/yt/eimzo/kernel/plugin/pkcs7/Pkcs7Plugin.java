/*
 * Exposes PKCS#7/CMS operations as named plugin functions: creating attached or detached signed
 * documents, adding signatures to existing ones, reading or verifying their signer details, and
 * attaching a timestamp token to one signer. Each function resolves caller-supplied ids through
 * the inherited sessionManager into key stores, trust stores or CRL providers, checks the session
 * type, and returns a JsonFailResponse on an unknown or mismatched id. Signing loads the private
 * key from a PKCS12 file or a session-held KeyStore after a password prompt, or, for an ID card,
 * validates a PIN on the card. After signing, the new document is parsed again so the signer's raw
 * signature value can be returned with it. setProvider must run first, since it builds the key
 * helper used to load key-store entries and the timestamp helper used by
 * attachTimeStampTokenPkcs7.
 */
package uz.yt.eimzo.kernel.plugin.pkcs7;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.CardException;
import javax.swing.JOptionPane;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.cams.common.dto.CertificateKeyInfo;
import uz.yt.cams.common.util.KeyUtils;
import uz.yt.cams.pki.DocumentOnlineVerifier;
import uz.yt.cams.pki.DocumentSigner;
import uz.yt.cams.pki.DocumentVerifier;
import uz.yt.cams.pki.TimeStamper;
import uz.yt.cams.pki.converter.ModelViewConverter;
import uz.yt.cams.pki.dto.Pkcs7Info;
import uz.yt.cams.pki.dto.Pkcs7SignerInfo;
import uz.yt.cams.pki.exception.ProviderException;
import uz.yt.cams.pki.exception.SignerNotFoundException;
import uz.yt.cams.pki.provider.CertificateStatusProvder;
import uz.yt.cams.pki.provider.DefaultCertificateStatusProvder;
import uz.yt.cams.pki.provider.TrustedCertificateProvider;
import uz.yt.cams.pki.view.Pkcs7InfoView;
import uz.yt.eimzo.kernel.plugin.idcard.IDCardPlugin;
import uz.yt.eimzo.kernel.plugin.pkcs7.json.JsonCreatePkcs7Response;
import uz.yt.eimzo.kernel.plugin.pkcs7.json.JsonGetPkcs7InfoResponse;
import uz.yt.eimzo.kernel.provider.OfflineCertificateStatusProvider;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;
import uz.yt.eimzo.kernel.verifier.DocumentOfflineVerifier;
import uz.yt.idcard.applet.EImzoApplet;
import uz.yt.idcard.applet.dto.FileType;
import uz.yt.idcard.applet.dto.State;
import uz.yt.idcard.applet.exception.ISO7816Exception;
import uz.yt.idcard.applet.exception.InvalidUserPINException;

public class Pkcs7Plugin extends AbstractPlugin {

    private final static Logger LOG = Logger.getLogger(Pkcs7Plugin.class.getName());

    /**
     * Loads the certificate, chain and private key of a KeyStore entry by alias and password; set
     * only in setProvider, so that must have run before any function that opens a key store.
     */
    private KeyUtils keyUtils;
    /**
     * Adds timestamp tokens to an existing document; created in setProvider with the same provider
     * as keyUtils.
     */
    private TimeStamper timeStamper;

    /**
     * Passes the plugin name pkcs7 and its description to AbstractPlugin.
     */
    public Pkcs7Plugin() {
        super("pkcs7", "Плагин для работы с форматом PKCS#7/CMS");
    }

    /**
     * Stores the provider in the superclass first, then rebuilds both helpers with it, so calling
     * this again replaces them and keeps them in step with the inherited provider field that the
     * signers and verifiers use directly.
     */
    @Override
    public void setProvider(Provider provider) {
        super.setProvider(provider);
        keyUtils = new KeyUtils(provider);
        timeStamper = new TimeStamper(provider);
    }

    /**
     * Signs the BASE64-decoded data with the key behind id and returns the new document in BASE64,
     * the signer certificate serial in hex and the signature value in hex. YTKS and PFX key stores
     * go through a password dialog whose handler does the signing; an ID-card key is signed on the
     * card, first with a saved PIN when possible, otherwise through a PIN dialog. Any other
     * session type yields a JsonFailResponse without signing.
     */
    @Func(name = "create_pkcs7", desc = "Создать PKCS#7/CMS документ подписав ключем задаваемым идентификатором")
    public JsonResponse createPkcs7(@Arg(name = "data_64", desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы, подписаны и вложены в документ)") String data_64,
                                    @Arg(name = "id", desc = "Идентификатор ключа подписывающего лица (полученный из фукнции других плагинов)") String id,
                                    @Arg(name = "detached", desc = "Возможные значения: 'yes' - будет создан PKCS#7/CMS документ без вложения исходных данных, 'no' или '' - будет создан PKCS#7/CMS документ с вложением исходных данных", optional = true) String detached) {
        // Both lookups use the same id; a null type is the only check for an unknown id,
        // sessionData itself is not tested for null.
        final SessionData sessionData = sessionManager.getSessionData(id);
        final SessionManager.Type type = sessionManager.getSessionDataType(id);
        if (type == null)
            return new JsonFailResponse("Ключ по идентификатору не найден");

        // Any detached value other than "yes", including an empty string, gives an attached
        // document.
        final boolean attached = !detached.equals("yes");
        // Key-store types skip this block and continue to the password path below; inside it only
        // IDCARD_EIMZO_KEY_STORE is handled, and every other type falls through to the mismatch
        // response.
        if (!type.equals(SessionManager.Type.YTKS_KEY_STORE) && !type.equals(SessionManager.Type.PFX_KEY_STORE)) {
            if (type.equals(SessionManager.Type.IDCARD_EIMZO_KEY_STORE)) {
                try {
                    // Anonymous callbacks can only capture effectively final locals, so
                    // one-element arrays carry the response and the dialog flag out of the
                    // callbacks back to this method.
                    final JsonResponse[] resp = new JsonResponse[1];
                    // Starts true so that every path that does not finish automatic signing,
                    // including zero or several readers, leads to the PIN dialog.
                    final boolean[] showPinCodeDialog = new boolean[] {true};
                    {
                        // Only the number of terminals and the first name are used from this
                        // listing.
                        List<String> readers = IDCardPlugin.listCardTerminals();
                        // The saved-PIN attempt runs only with exactly one reader, because the
                        // reader is picked without asking; with none or several the flag stays
                        // true and the reader name later comes from askIDCardPINCode.
                        if (readers.size() == 1) {
                            String readerName = readers.get(0);
                            IDCardPlugin.runCardCommand(readerName, new IDCardPlugin.Callback() {
                                @Override
                                public boolean run(EImzoApplet applet) throws CardException, ISO7816Exception {
                                    try {
                                        // A card not in the PERSONALIZED state is not signed here;
                                        // returning false with the flag still true hands over to
                                        // the dialog.
                                        if (applet.getAppletStateInfo().getState() != State.PERSONALIZED) {
                                            showPinCodeDialog[0] = true;
                                            return false;
                                        }

                                        // A saved PIN is tried automatically only while more than
                                        // three tries remain: with 4 left it proceeds, with 3 it
                                        // goes to the dialog, so repeated automatic attempts stop
                                        // before the last three tries.
                                        if (applet.getAppletStateInfo().getUserPIN().getTriesRemaining() <= 3) {
                                            showPinCodeDialog[0] = true;
                                            return false;
                                        }

                                        // The card's SERIAL_NUMBER file, hex-encoded, is the key
                                        // under which PINs are saved and looked up, and the dialog
                                        // path computes it the same way before saving.
                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                        applet.readFile(FileType.SERIAL_NUMBER, baos);
                                        String certSN = Hex.toHexString(baos.toByteArray());

                                        // No saved PIN for this card serial sends the flow to the
                                        // dialog.
                                        String pinCode = IDCardPlugin.getSavedPINCode(certSN);
                                        if (pinCode == null) {
                                            showPinCodeDialog[0] = true;
                                            return false;
                                        }

                                        try {
                                            // A wrong saved PIN is not reported to the user here;
                                            // it only switches to the dialog. Other errors from
                                            // validatePIN reach the Throwable catch below.
                                            applet.validatePIN(pinCode);
                                        } catch (InvalidUserPINException pe) {
                                            showPinCodeDialog[0] = true;
                                            return false;
                                        }

                                        // Cleared before signing so that if createPkcs7 throws,
                                        // the catch sees false, the dialog is skipped, and the
                                        // failure response written there is what the method
                                        // returns.
                                        showPinCodeDialog[0] = false;
                                        resp[0] = IDCardPlugin.createPkcs7(provider, applet, data_64, attached);
                                        return true;
                                    } catch (Throwable t) {
                                        // The response comes from savedPINCodeFailure with the
                                        // current flag; when the flag is still true the dialog
                                        // runs next and its handler may overwrite resp[0].
                                        resp[0] = savedPINCodeFailure(showPinCodeDialog[0], t);
                                        return false;
                                    }
                                }
                            });
                        }
                    }

                    // Reached when the saved-PIN attempt was not made or did not finish signing;
                    // the handler validates the entered PIN and signs on the reader it is given.
                    if (showPinCodeDialog[0]) {
                        String pinCode = askIDCardPINCode(new PINCodeHandler() {
                            @Override
                            public boolean handle(String readerName, String pinCode) {
                                try {
                                    // The reader name here is the one passed to the handler, not
                                    // the one from the earlier listing.
                                    boolean handled = IDCardPlugin.runCardCommand(readerName, new IDCardPlugin.Callback() {
                                        @Override
                                        public boolean run(EImzoApplet applet) throws CardException, ISO7816Exception {
                                            try {
                                                // The serial is read before validatePIN so the PIN
                                                // can be saved under it once signing succeeds.
                                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                                applet.readFile(FileType.SERIAL_NUMBER, baos);
                                                String certSN = Hex.toHexString(baos.toByteArray());

                                                applet.validatePIN(pinCode);
                                                resp[0] = IDCardPlugin.createPkcs7(provider, applet, data_64, attached);
                                                // Saving comes after createPkcs7 returns, so a PIN
                                                // is kept only when validation and signing both
                                                // succeeded; a later call with one reader can then
                                                // sign without the dialog.
                                                IDCardPlugin.savePINCode(certSN, pinCode);
                                                return true;
                                            } catch (InvalidUserPINException pe) {
                                                // The remaining-tries count from the exception picks
                                                // the message: 0 gives the blocked-PIN error, any
                                                // other count is shown in a warning.
                                                if (pe.getTriesRemaining() == 0)
                                                    JOptionPane.showMessageDialog(null, "PIN-код заблокирован.\nДля разблокировки требуется повторная персонализация.", "Внимание", JOptionPane.ERROR_MESSAGE);
                                                else
                                                    JOptionPane.showMessageDialog(null, "PIN-код неправильный.\nОсталось " + pe.getTriesRemaining() + " попыток.", "Внимание", JOptionPane.WARNING_MESSAGE);
                                                // Returning false reports the entered PIN as not
                                                // handled and leaves resp[0] unchanged.
                                                return false;
                                            } catch (Throwable t) {
                                                // Other failures from reading, validation or signing
                                                // are shown with their message and also reported as
                                                // not handled.
                                                JOptionPane.showMessageDialog(null, t.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
                                                return false;
                                            }
                                        }
                                    });
                                    // The callback's boolean is passed on unchanged as the
                                    // handler's answer.
                                    return handled;
                                } catch (Throwable t) {
                                    // Failures of runCardCommand itself become the response, and
                                    // the handler returns true so that response is what the method
                                    // returns.
                                    LOG.log(Level.SEVERE, name, t);
                                    resp[0] = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
                                    return true;
                                }
                            }
                        });

                        // A null PIN from askIDCardPINCode is treated as cancellation, whatever
                        // resp[0] holds at that point.
                        if (pinCode == null)
                            return new JsonFailResponse("Операция отменена");
                    }

                    // Holds whichever was written last: the signing result, the saved-PIN failure
                    // response, or an error from the dialog handler.
                    return resp[0];
                } catch (Throwable t) {
                    LOG.log(Level.SEVERE, name, t);
                    return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
                }
            }
            // Ids of any other session type, such as a trust store or CRL, are rejected here.
            return new JsonFailResponse("Несоответствующий ключу идентификатор");
        }

        try {
            // Key-store signing happens inside the password handler, so a one-element array again
            // carries its response out.
            final JsonResponse[] resp = new JsonResponse[1];
            // The handler returns false only after warning about a wrong password or damaged file,
            // and true once resp[0] holds either the result or an error.
            String password = askKeyPassword("Пароль ключа", "<html>Введите пароль ключа<br />" + sessionData.get("$$KEY_STORE_PATH"), sessionData, false, true, new PasswordHandler() {
                @Override
                public boolean handle(String password) {
                    try {
                        // Decoding runs on each handler call, before the key store is opened;
                        // invalid BASE64 ends in the Throwable catch, which does not expire the
                        // password.
                        byte[] data = Base64.decode(data_64);
                        CertificateKeyInfo cki;
                        try {
                            // PFX stores are reopened from their file path on every attempt with
                            // the entered password; YTKS stores use the KeyStore object already
                            // held in the session, where only the key entry needs the password.
                            if (type.equals(SessionManager.Type.PFX_KEY_STORE)) {
                                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                                // try-with-resources closes the file even when load throws.
                                try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
                                    keyStore.load(fis, password.toCharArray());
                                }
                                String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");
                                cki = keyUtils.fetchKeyInfo(keyStore, alias, password);
                            } else
                                cki = keyUtils.fetchKeyInfo((KeyStore) sessionData.get("$$KEY_STORE"), (String) sessionData.get("$$KEY_STORE_ALIAS"), password);
                        } catch (IOException e) {
                            // PKCS12 loading reports a wrong password as an IOException; only this
                            // exact message counts as a wrong password, and any other IOException
                            // is rethrown to the multi-catch below.
                            if (e.getMessage().equals("keystore password was incorrect")) {
                                JOptionPane.showMessageDialog(null, "Пароль ключа неверный или файл ключа поврежден", "Внимание", JOptionPane.WARNING_MESSAGE);
                                return false;
                            } else
                                throw e;
                        } catch (UnrecoverableKeyException e) {
                            // For a YTKS entry a wrong password shows up when the key is
                            // recovered, and it gets the same warning and retry answer.
                            JOptionPane.showMessageDialog(null, "Пароль ключа неверный или файл ключа поврежден", "Внимание", JOptionPane.WARNING_MESSAGE);
                            return false;
                        }
                        X509Certificate signerCertificate = cki.getCertificate();
                        // The signer receives the full chain from the key entry together with the
                        // private key and the inherited provider.
                        DocumentSigner signer = new DocumentSigner(provider, cki.getCertificateChain(), cki.getPrivateKey());
                        byte[] pkcs7 = signer.getPkcs7(data, attached);
                        // The fresh document is parsed back with no trust provider only to read
                        // the signature value of the signer just added; trust is not judged here.
                        DocumentVerifier verifier = new DocumentVerifier(provider, null);
                        Pkcs7Info info;
                        if (attached) {
                            info = verifier.verifyPkcs7Attached(pkcs7);
                        } else {
                            info = verifier.verifyPkcs7Detached(pkcs7, data);
                        }
                        byte[] signature = null;
                        // Signers are matched by certificate serial number alone; the loop does
                        // not stop at a match, so if several signer infos carry that serial the
                        // last one's signature is returned.
                        for (Pkcs7SignerInfo signerInfo : info) {
                            if (signerInfo.getSignerId().getSerialNumber().equals(signerCertificate.getSerialNumber())) {
                                signature = signerInfo.getSignature();
                            }
                        }
                        // The serial is written as lowercase hex without prefix, e.g. serial 6699
                        // gives 1a2b, the form attachTimeStampTokenPkcs7 parses back with radix
                        // 16.
                        resp[0] = new JsonCreatePkcs7Response(Base64.toBase64String(pkcs7), signerCertificate.getSerialNumber().toString(16), Hex.toHexString(signature));
                        return true;
                    } catch (CMSException | CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException | OperatorCreationException ex) {
                        LOG.log(Level.SEVERE, name, ex);
                        expirePassword(sessionData);
                        resp[0] = new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
                        return true;
                    } catch (Throwable t) {
                        LOG.log(Level.SEVERE, name, t);
                        resp[0] = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
                        return true;
                    }
                }
            });

            // A null password means the dialog was cancelled, and any response the handler wrote
            // is then not returned.
            if (password == null)
                return new JsonFailResponse("Ввод пароля отменен");

            return resp[0];
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }

    /**
     * Adds a signature by the key behind id to an existing attached document and returns the
     * enlarged document with this signer's serial and signature. Unlike createPkcs7, it asks for
     * the password once up front with no retry handler and accepts only YTKS and PFX key stores,
     * so a wrong password comes back as an error response after the password is expired.
     */
    @Func(name = "append_pkcs7_attached", desc = "Добавить подпись в существующий документ PKCS#7/CMS")
    public JsonResponse appendPkcs7Attached(@Arg(name = "pkcs7_64", desc = "Ранее созданный документ PKCS#7/CMS в кодировке BASE64") String pkcs7_64,
                                            @Arg(name = "id", desc = "Идентификатор ключа подписывающего лица (полученный из фукнции других плагинов)") String id) {
        final SessionData sessionData = sessionManager.getSessionData(id);
        final SessionManager.Type type = sessionManager.getSessionDataType(id);
        if (type == null)
            return new JsonFailResponse("Ключ по идентификатору не найден");

        if (!type.equals(SessionManager.Type.YTKS_KEY_STORE) && !type.equals(SessionManager.Type.PFX_KEY_STORE))
            return new JsonFailResponse("Несоответствующий ключу идентификатор");

        // This form of askKeyPassword returns the entered text without checking it; the password
        // is only tested when the key is loaded below.
        String password = askKeyPassword("Пароль ключа", "<html>Введите пароль ключа<br />" + sessionData.get("$$KEY_STORE_PATH"), sessionData);
        if (password == null)
            return new JsonFailResponse("Ввод пароля отменен");

        try {
            CertificateKeyInfo cki;
            if (type.equals(SessionManager.Type.PFX_KEY_STORE)) {
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
                    keyStore.load(fis, password.toCharArray());
                }
                String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");
                cki = keyUtils.fetchKeyInfo(keyStore, alias, password);
            } else
                cki = keyUtils.fetchKeyInfo((KeyStore) sessionData.get("$$KEY_STORE"), (String) sessionData.get("$$KEY_STORE_ALIAS"), password);
            X509Certificate signerCertificate = cki.getCertificate();
            DocumentSigner signer = new DocumentSigner(provider, cki.getCertificateChain(), cki.getPrivateKey());
            // The whole decoded document goes to the signer, which returns the new document bytes
            // including the added signature.
            byte[] pkcs7 = signer.appendPkcs7Attached(Base64.decode(pkcs7_64));
            DocumentVerifier verifier = new DocumentVerifier(provider, null);
            // Verifying the result lists every signer in it; the loop below picks out the one
            // whose certificate serial matches the key just used.
            Pkcs7Info info = verifier.verifyPkcs7Attached(pkcs7);
            byte[] signature = null;
            for (Pkcs7SignerInfo signerInfo : info) {
                if (signerInfo.getSignerId().getSerialNumber().equals(signerCertificate.getSerialNumber())) {
                    signature = signerInfo.getSignature();
                }
            }
            return new JsonCreatePkcs7Response(Base64.toBase64String(pkcs7), signerCertificate.getSerialNumber().toString(16), Hex.toHexString(signature));
        } catch (CMSException | CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException | OperatorCreationException | UnrecoverableKeyException ex) {
            LOG.log(Level.SEVERE, name, ex);
            expirePassword(sessionData);
            return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }

    /**
     * Same flow as appendPkcs7Attached for a document without embedded content, so the original
     * data must be supplied both to add the signature and to verify the result.
     */
    @Func(name = "append_pkcs7_detached", desc = "Добавить подпись в существующий документ PKCS#7/CMS, который не содержит исходного документа")
    public JsonResponse appendPkcs7Detached(@Arg(name = "data_64", desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы для подписания)") String data_64,
                                            @Arg(name = "pkcs7_64", desc = "Ранее созданный документ PKCS#7/CMS в кодировке BASE64") String pkcs7_64,
                                            @Arg(name = "id", desc = "Идентификатор ключа подписывающего лица (полученный из фукнции других плагинов)") String id) {
        final SessionData sessionData = sessionManager.getSessionData(id);
        final SessionManager.Type type = sessionManager.getSessionDataType(id);
        if (type == null)
            return new JsonFailResponse("Ключ по идентификатору не найден");

        if (!type.equals(SessionManager.Type.YTKS_KEY_STORE) && !type.equals(SessionManager.Type.PFX_KEY_STORE))
            return new JsonFailResponse("Несоответствующий ключу идентификатор");

        String password = askKeyPassword("Пароль ключа", "<html>Введите пароль ключа<br />" + sessionData.get("$$KEY_STORE_PATH"), sessionData);
        if (password == null)
            return new JsonFailResponse("Ввод пароля отменен");

        try {
            // Decoded inside the try and before the key is loaded, so malformed BASE64 in data_64
            // becomes an error response and expires the password.
            byte[] data = Base64.decode(data_64);
            CertificateKeyInfo cki;
            if (type.equals(SessionManager.Type.PFX_KEY_STORE)) {
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
                    keyStore.load(fis, password.toCharArray());
                }
                String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");
                cki = keyUtils.fetchKeyInfo(keyStore, alias, password);
            } else
                cki = keyUtils.fetchKeyInfo((KeyStore) sessionData.get("$$KEY_STORE"), (String) sessionData.get("$$KEY_STORE_ALIAS"), password);
            X509Certificate signerCertificate = cki.getCertificate();
            DocumentSigner signer = new DocumentSigner(provider, cki.getCertificateChain(), cki.getPrivateKey());
            // The same decoded bytes are used here and for verification, so they must be exactly
            // the content the existing signatures cover.
            byte[] pkcs7 = signer.appendPkcs7Detached(Base64.decode(pkcs7_64), data);
            DocumentVerifier verifier = new DocumentVerifier(provider, null);
            Pkcs7Info info = verifier.verifyPkcs7Detached(pkcs7, data);
            byte[] signature = null;
            for (Pkcs7SignerInfo signerInfo : info) {
                if (signerInfo.getSignerId().getSerialNumber().equals(signerCertificate.getSerialNumber())) {
                    signature = signerInfo.getSignature();
                }
            }
            return new JsonCreatePkcs7Response(Base64.toBase64String(pkcs7), signerCertificate.getSerialNumber().toString(16), Hex.toHexString(signature));
        } catch (CMSException | CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException | OperatorCreationException | UnrecoverableKeyException ex) {
            LOG.log(Level.SEVERE, name, ex);
            expirePassword(sessionData);
            return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }

    /**
     * Parses an attached document and returns its signer details as a view formatted with the
     * inherited date pattern; with a trust-store id the verifier also gets that store's trusted
     * certificates. No key or password is involved.
     */
    @Func(name = "get_pkcs7_attached_info", desc = "Получить полную информацию о документе PKCS#7/CMS, который содержит исходный документ")
    public JsonResponse getPkcs7AttachedInfo(@Arg(name = "pkcs7_64", desc = "Ранее созданный документ PKCS#7/CMS в кодировке BASE64") String pkcs7_64,
                                             @Arg(name = "tsid", desc = "Идентификатор хранилища доверенных сертификатов (полученный из функции других плагинов), если требуется верификация сертификатов, иначе может быть пустым", optional = true) String tsid) {
        try {
            TrustedCertificateProvider tcp = null;
            // A new SimpleDateFormat per call keeps the formatter local to this call, since
            // SimpleDateFormat instances are not thread-safe.
            ModelViewConverter mvc = new ModelViewConverter(new SimpleDateFormat(dateFormat));

            // tsid is optional; an empty value skips trust-store checks and verification runs
            // with a null provider.
            if (!tsid.isEmpty()) {
                SessionData sessionData = sessionManager.getSessionData(tsid);
                SessionManager.Type type = sessionManager.getSessionDataType(tsid);
                // Checks run in order: unknown id, wrong session type, then no provider object in
                // the session; each has its own failure response and none decodes the document.
                if (type == null)
                    return new JsonFailResponse("Хранилище доверенных сертификатов по идентификатору не найден");

                if (!type.equals(SessionManager.Type.TRUST_STORE))
                    return new JsonFailResponse("Несоответствующий хранилищу доверенных сертификатов идентификатор");

                tcp = (TrustedCertificateProvider) sessionData.get("$$TRUSTED_CERTIFICATE_PROVIDER");
                if (tcp == null)
                    return new JsonFailResponse("Не найден провайдер доверенных сертификатов");
            }

            // tcp is null when tsid is empty, the same null the signing functions pass to
            // DocumentVerifier.
            DocumentVerifier verifier = new DocumentVerifier(provider, tcp);
            Pkcs7Info info = verifier.verifyPkcs7Attached(Base64.decode(pkcs7_64));
            Pkcs7InfoView view = mvc.get(info);
            return new JsonGetPkcs7InfoResponse(view);
        } catch (CMSException ex) {
            LOG.log(Level.SEVERE, name, ex);
            return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }

    /**
     * Detached counterpart of getPkcs7AttachedInfo: the original data is decoded and passed
     * alongside the document.
     */
    @Func(name = "get_pkcs7_detached_info", desc = "Получить полную информацию о документе PKCS#7/CMS, который не содержит исходный документ")
    public JsonResponse getPkcs7DetachedInfo(@Arg(name = "data_64", desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы)") String data_64,
                                             @Arg(name = "pkcs7_64", desc = "Ранее созданный документ PKCS#7/CMS в кодировке BASE64") String pkcs7_64,
                                             @Arg(name = "tsid", desc = "Идентификатор хранилища доверенных сертификатов (полученный из функции других плагинов), если требуется верификация сертификатов, иначе может быть пустым", optional = true) String tsid) {
        try {
            // data_64 is decoded before the trust-store checks, so malformed data is reported as
            // an error even when tsid is also wrong.
            byte[] data = Base64.decode(data_64);
            TrustedCertificateProvider tcp = null;
            ModelViewConverter mvc = new ModelViewConverter(new SimpleDateFormat(dateFormat));

            if (!tsid.isEmpty()) {
                SessionData sessionData = sessionManager.getSessionData(tsid);
                SessionManager.Type type = sessionManager.getSessionDataType(tsid);
                if (type == null)
                    return new JsonFailResponse("Хранилище доверенных сертификатов по идентификатору не найден");

                if (!type.equals(SessionManager.Type.TRUST_STORE))
                    return new JsonFailResponse("Несоответствующий хранилищу доверенных сертификатов идентификатор");

                tcp = (TrustedCertificateProvider) sessionData.get("$$TRUSTED_CERTIFICATE_PROVIDER");
                if (tcp == null)
                    return new JsonFailResponse("Не найден провайдер доверенных сертификатов");
            }

            DocumentVerifier verifier = new DocumentVerifier(provider, tcp);
            Pkcs7Info info = verifier.verifyPkcs7Detached(Base64.decode(pkcs7_64), data);
            Pkcs7InfoView view = mvc.get(info);
            return new JsonGetPkcs7InfoResponse(view);
        } catch (CMSException ex) {
            LOG.log(Level.SEVERE, name, ex);
            return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }

    /**
     * Verifies an attached document, including its timestamps, through DocumentOnlineVerifier with
     * a certificate status provider. When rid is given the status provider also gets that key's
     * certificate and private key for signing OCSP requests; otherwise it is built without a
     * requester key. The trust-store and key lookups run before the verification try block.
     */
    @Func(name = "verify_pkcs7_attached", desc = "Верифицировать документ PKCS#7/CMS, который содержит исходный документ")
    public JsonResponse verifyPkcs7Attached(@Arg(name = "pkcs7_64", desc = "Ранее созданный документ PKCS#7/CMS в кодировке BASE64") String pkcs7_64,
                                            @Arg(name = "tsid", desc = "Идентификатор хранилища доверенных сертификатов (полученный из функции других плагинов), для верификация сертификатов", optional = true) String tsid,
                                            @Arg(name = "rid", desc = "Идентификатор ключа запросителя онлайн статуса сертификата (полученный из функции других плагинов), для проверки статуса сертификата в режиме онлайн по протоколу OCSP. Применяется для подписания OCSP запросов, если этого требует OCSP сервис, иначе может быть пустым", optional = true) String rid) {
        TrustedCertificateProvider tcp = null;
        CertificateStatusProvder csp = null;
        ModelViewConverter mvc = new ModelViewConverter(new SimpleDateFormat(dateFormat));

        // An empty tsid leaves tcp null, and that null reaches both the status provider and the
        // verifier.
        if (!tsid.isEmpty()) {
            SessionData sessionData = sessionManager.getSessionData(tsid);
            SessionManager.Type type = sessionManager.getSessionDataType(tsid);
            if (type == null)
                return new JsonFailResponse("Хранилище доверенных сертификатов по идентификатору не найден");

            if (!type.equals(SessionManager.Type.TRUST_STORE))
                return new JsonFailResponse("Несоответствующий хранилищу доверенных сертификатов идентификатор");

            tcp = (TrustedCertificateProvider) sessionData.get("$$TRUSTED_CERTIFICATE_PROVIDER");
            if (tcp == null)
                return new JsonFailResponse("Не найден провайдер доверенных сертификатов");
        }

        // An empty rid skips the password prompt; otherwise the key must be a YTKS or PFX store
        // and its password is asked for.
        if (!rid.isEmpty()) {
            SessionData sessionData = sessionManager.getSessionData(rid);
            SessionManager.Type type = sessionManager.getSessionDataType(rid);
            if (type == null)
                return new JsonFailResponse("Ключ по идентификатору не найден");

            if (!type.equals(SessionManager.Type.YTKS_KEY_STORE) && !type.equals(SessionManager.Type.PFX_KEY_STORE))
                return new JsonFailResponse("Несоответствующий ключу идентификатор");

            String password = askKeyPassword("Пароль ключа", "<html>Введите пароль ключа<br />" + sessionData.get("$$KEY_STORE_PATH"), sessionData);
            if (password == null)
                return new JsonFailResponse("Ввод пароля отменен");

            try {
                CertificateKeyInfo cki;
                // Same split as in the signing functions: PFX stores are loaded from the session's
                // file path, YTKS stores come from the session's KeyStore object.
                if (type.equals(SessionManager.Type.PFX_KEY_STORE)) {
                    KeyStore keyStore = KeyStore.getInstance("PKCS12");
                    try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
                        keyStore.load(fis, password.toCharArray());
                    }
                    String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");
                    cki = keyUtils.fetchKeyInfo(keyStore, alias, password);
                } else
                    cki = keyUtils.fetchKeyInfo((KeyStore) sessionData.get("$$KEY_STORE"), (String) sessionData.get("$$KEY_STORE_ALIAS"), password);
                X509Certificate certificate = cki.getCertificate();
                PrivateKey privateKey = cki.getPrivateKey();
                // The certificate is re-encoded into a Bouncy Castle X509CertificateHolder for the
                // status provider; the private key is passed as is.
                csp = new DefaultCertificateStatusProvder(provider, tcp, new X509CertificateHolder(certificate.getEncoded()), privateKey);
            } catch (CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException ex) {
                LOG.log(Level.SEVERE, name, ex);
                // The cached password is expired on failure, so the next call asks for it again.
                expirePassword(sessionData);
                return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
            }
        } else
            csp = new DefaultCertificateStatusProvder(provider, tcp);

        try {
            DocumentOnlineVerifier verifier = new DocumentOnlineVerifier(provider, tcp, csp);
            // Unlike getPkcs7AttachedInfo, this path verifies timestamp tokens and checks
            // certificate status online.
            Pkcs7Info info = verifier.verifyPkcs7WithTimeStampAttached(Base64.decode(pkcs7_64));
            Pkcs7InfoView view = mvc.get(info);
            return new JsonGetPkcs7InfoResponse(view);
        } catch (CMSException ex) {
            LOG.log(Level.SEVERE, name, ex);
            return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }

    /**
     * Offline counterpart of verifyPkcs7Attached: certificate status comes from a CRL session
     * instead of OCSP. Neither tsid nor cid is optional and neither has an empty-value shortcut,
     * so an empty id goes through the same lookup and failure checks.
     */
    @Func(name = "verify_pkcs7_attached_crl", desc = "Верифицировать документ PKCS#7/CMS, который содержит исходный документ")
    public JsonResponse verifyPkcs7AttachedCrl(@Arg(name = "pkcs7_64", desc = "Ранее созданный документ PKCS#7/CMS в кодировке BASE64") String pkcs7_64,
                                               @Arg(name = "tsid", desc = "Идентификатор хранилища доверенных сертификатов (полученный из функции других плагинов), для верификация сертификатов") String tsid,
                                               @Arg(name = "cid", desc = "Идентификатор CRL (полученный из функции других плагинов), для проверки статуса сертификата в режиме оффлайн") String cid) {
        TrustedCertificateProvider tcp = null;
        ModelViewConverter mvc = new ModelViewConverter(new SimpleDateFormat(dateFormat));
        SessionData sessionData = sessionManager.getSessionData(tsid);
        SessionManager.Type type = sessionManager.getSessionDataType(tsid);

        if (type == null)
            return new JsonFailResponse("Хранилище доверенных сертификатов по идентификатору не найден");

        if (!type.equals(SessionManager.Type.TRUST_STORE))
            return new JsonFailResponse("Несоответствующий хранилищу доверенных сертификатов идентификатор");

        tcp = (TrustedCertificateProvider) sessionData.get("$$TRUSTED_CERTIFICATE_PROVIDER");
        if (tcp == null)
            return new JsonFailResponse("Не найден провайдер доверенных сертификатов");

        // The same locals are reused for the CRL lookup, so from here on sessionData and type
        // refer to cid, not tsid.
        sessionData = sessionManager.getSessionData(cid);
        type = sessionManager.getSessionDataType(cid);

        if (type == null)
            return new JsonFailResponse("CRL по идентификатору не найден");

        if (!type.equals(SessionManager.Type.CRL))
            return new JsonFailResponse("Несоответствующий CRL идентификатор");

        // The status provider object is read from the CRL session under this key and handed
        // straight to DocumentOfflineVerifier.
        OfflineCertificateStatusProvider ocsp = (OfflineCertificateStatusProvider) sessionData.get("$$OFFLINE_CERTIFICATE_STATUS_PROVIDER");

        try {
            DocumentOfflineVerifier verifier = new DocumentOfflineVerifier(provider, tcp, ocsp);
            // Timestamps are verified together with signatures, as in the online variant.
            Pkcs7Info info = verifier.verifyPkcs7WithTimeStampAttached(Base64.decode(pkcs7_64));
            Pkcs7InfoView view = mvc.get(info);
            return new JsonGetPkcs7InfoResponse(view);
        } catch (CMSException ex) {
            LOG.log(Level.SEVERE, name, ex);
            return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }

    /**
     * Detached counterpart of verifyPkcs7Attached, with the same tsid and rid handling and the
     * original data as an extra input.
     */
    @Func(name = "verify_pkcs7_detached", desc = "Верифицировать документ PKCS#7/CMS, который не содержит исходный документ")
    public JsonResponse verifyPkcs7Detached(@Arg(name = "data_64", desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы)") String data_64,
                                            @Arg(name = "pkcs7_64", desc = "Ранее созданный документ PKCS#7/CMS в кодировке BASE64") String pkcs7_64,
                                            @Arg(name = "tsid", desc = "Идентификатор хранилища доверенных сертификатов (полученный из функции других плагинов), для вырификация сертификатов", optional = true) String tsid,
                                            @Arg(name = "rid", desc = "Идентификатор ключа запросителя онлайн статуса сертификата (полученный из функции других плагинов), для проверки статуса сертификата в режиме онлайн по протоколу OCSP. Применяется для подписания OCSP запросов, если этого требует OCSP сервис, иначе может быть пустым", optional = true) String rid) {
        TrustedCertificateProvider tcp = null;
        CertificateStatusProvder csp = null;
        ModelViewConverter mvc = new ModelViewConverter(new SimpleDateFormat(dateFormat));

        if (!tsid.isEmpty()) {
            SessionData sessionData = sessionManager.getSessionData(tsid);
            SessionManager.Type type = sessionManager.getSessionDataType(tsid);
            if (type == null)
                return new JsonFailResponse("Хранилище доверенных сертификатов по идентификатору не найден");

            if (!type.equals(SessionManager.Type.TRUST_STORE))
                return new JsonFailResponse("Несоответствующий хранилищу доверенных сертификатов идентификатор");

            tcp = (TrustedCertificateProvider) sessionData.get("$$TRUSTED_CERTIFICATE_PROVIDER");
            if (tcp == null)
                return new JsonFailResponse("Не найден провайдер доверенных сертификатов");
        }

        // Same rid handling as verifyPkcs7Attached; a failure loading the key expires the session
        // password and stops the call.
        if (!rid.isEmpty()) {
            SessionData sessionData = sessionManager.getSessionData(rid);
            SessionManager.Type type = sessionManager.getSessionDataType(rid);
            if (type == null)
                return new JsonFailResponse("Ключ по идентификатору не найден");

            if (!type.equals(SessionManager.Type.YTKS_KEY_STORE) && !type.equals(SessionManager.Type.PFX_KEY_STORE))
                return new JsonFailResponse("Несоответствующий ключу идентификатор");

            String password = askKeyPassword("Пароль ключа", "<html>Введите пароль ключа<br />" + sessionData.get("$$KEY_STORE_PATH"), sessionData);
            if (password == null)
                return new JsonFailResponse("Ввод пароля отменен");

            try {
                CertificateKeyInfo cki;
                if (type.equals(SessionManager.Type.PFX_KEY_STORE)) {
                    KeyStore keyStore = KeyStore.getInstance("PKCS12");
                    try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
                        keyStore.load(fis, password.toCharArray());
                    }
                    String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");
                    cki = keyUtils.fetchKeyInfo(keyStore, alias, password);
                } else
                    cki = keyUtils.fetchKeyInfo((KeyStore) sessionData.get("$$KEY_STORE"), (String) sessionData.get("$$KEY_STORE_ALIAS"), password);
                X509Certificate certificate = cki.getCertificate();
                PrivateKey privateKey = cki.getPrivateKey();
                csp = new DefaultCertificateStatusProvder(provider, tcp, new X509CertificateHolder(certificate.getEncoded()), privateKey);
            } catch (CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException ex) {
                LOG.log(Level.SEVERE, name, ex);
                expirePassword(sessionData);
                return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
            }
        } else
            csp = new DefaultCertificateStatusProvder(provider, tcp);

        try {
            // Data is decoded only after the optional key has been loaded, so the password prompt
            // can appear even when data_64 is malformed.
            byte[] data = Base64.decode(data_64);
            DocumentOnlineVerifier verifier = new DocumentOnlineVerifier(provider, tcp, csp);
            Pkcs7Info info = verifier.verifyPkcs7WithTimeStampDetached(Base64.decode(pkcs7_64), data);
            Pkcs7InfoView view = mvc.get(info);
            return new JsonGetPkcs7InfoResponse(view);
        } catch (CMSException ex) {
            LOG.log(Level.SEVERE, name, ex);
            return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }

    /**
     * Detached counterpart of verifyPkcs7AttachedCrl; tsid and cid are checked in that order
     * before the data is decoded inside the try.
     */
    @Func(name = "verify_pkcs7_detached_crl", desc = "Верифицировать документ PKCS#7/CMS, который не содержит исходный документ")
    public JsonResponse verifyPkcs7DetachedCrl(@Arg(name = "data_64", desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы)") String data_64,
                                            @Arg(name = "pkcs7_64", desc = "Ранее созданный документ PKCS#7/CMS в кодировке BASE64") String pkcs7_64,
                                            @Arg(name = "tsid", desc = "Идентификатор хранилища доверенных сертификатов (полученный из функции других плагинов), для верификация сертификатов") String tsid,
                                            @Arg(name = "cid", desc = "Идентификатор CRL (полученный из функции других плагинов), для проверки статуса сертификата в режиме оффлайн") String cid) {
        TrustedCertificateProvider tcp = null;
        ModelViewConverter mvc = new ModelViewConverter(new SimpleDateFormat(dateFormat));
        SessionData sessionData = sessionManager.getSessionData(tsid);
        SessionManager.Type type = sessionManager.getSessionDataType(tsid);

        if (type == null)
            return new JsonFailResponse("Хранилище доверенных сертификатов по идентификатору не найден");

        if (!type.equals(SessionManager.Type.TRUST_STORE))
            return new JsonFailResponse("Несоответствующий хранилищу доверенных сертификатов идентификатор");

        tcp = (TrustedCertificateProvider) sessionData.get("$$TRUSTED_CERTIFICATE_PROVIDER");
        if (tcp == null)
            return new JsonFailResponse("Не найден провайдер доверенных сертификатов");

        // The locals are reused for the cid lookup, as in the attached CRL variant.
        sessionData = sessionManager.getSessionData(cid);
        type = sessionManager.getSessionDataType(cid);

        if (type == null)
            return new JsonFailResponse("CRL по идентификатору не найден");

        if (!type.equals(SessionManager.Type.CRL))
            return new JsonFailResponse("Несоответствующий CRL идентификатор");

        // As in the attached variant, the status provider comes from the CRL session unchanged.
        OfflineCertificateStatusProvider ocsp = (OfflineCertificateStatusProvider) sessionData.get("$$OFFLINE_CERTIFICATE_STATUS_PROVIDER");

        try {
            byte[] data = Base64.decode(data_64);
            DocumentOfflineVerifier verifier = new DocumentOfflineVerifier(provider, tcp, ocsp);
            Pkcs7Info info = verifier.verifyPkcs7WithTimeStampDetached(Base64.decode(pkcs7_64), data);
            Pkcs7InfoView view = mvc.get(info);
            return new JsonGetPkcs7InfoResponse(view);
        } catch (CMSException ex) {
            LOG.log(Level.SEVERE, name, ex);
            return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }

    /**
     * Adds a timestamp token to the signature of the signer whose certificate serial is given,
     * using the timeStamper built in setProvider. No key, password or session is involved, and the
     * response carries the new document and the serial as passed in.
     */
    @Func(name = "attach_timestamp_token_pkcs7", desc = "Прикрепить токен штампа времени к документу PKCS#7/CMS")
    public JsonResponse attachTimeStampTokenPkcs7(@Arg(name = "pkcs7_64", desc = "Ранее созданный документ PKCS#7/CMS в кодировке BASE64") String pkcs7_64,
                                                  @Arg(name = "signer_serial_number", desc = "Серийный номер сертификата подписавшего документ, на подпись которого будет прикреплен токен штампа времени") String signerSerialNumber,
                                                  @Arg(name = "timestamp_token_64", desc = "Токен штампа времени (полученный из функции других плагинов)") String timestamp_token_64) {
        try {
            // The serial is parsed as hex, matching what the signing functions return: 1a2b
            // becomes 6699. A string that is not hex throws NumberFormatException, which the
            // Throwable catch reports.
            byte[] pkcs7 = timeStamper.attachTimeStampToken(Base64.decode(pkcs7_64), new BigInteger(signerSerialNumber, 16), Base64.decode(timestamp_token_64));
            // null goes where the signing functions put the signature hex, since no new signature
            // is made here.
            return new JsonCreatePkcs7Response(Base64.toBase64String(pkcs7), signerSerialNumber, null);
        } catch (CMSException | CertificateEncodingException | IOException | NoSuchAlgorithmException | ProviderException | SignerNotFoundException | TSPException ex) {
            LOG.log(Level.SEVERE, name, ex);
            return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }
}
