/*
 * Exposes three JSON-callable functions for X.509 certificates: fetching a key's certificate
 * chain, describing a certificate, and checking a certificate's signature against an issuer's
 * public key. Failures in the main work are caught and answered with a JSON fail or
 * runtime-exception response instead of being thrown. The chain function looks up the session
 * stored under a key identifier and reads the chain in one of three ways, depending on the session
 * type: from a PKCS12 file, from a key store held in the session, or from an ID card in a
 * terminal. It asks for a password or PIN when one is needed. Anonymous callbacks report back
 * through one-element arrays and a shared certificate list, and the list is then Base64-encoded.
 * The provider given to setProvider is used for parsing, conversion and verification, and it also
 * builds the key helper.
 */
package uz.yt.eimzo.kernel.plugin.x509;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.CardException;
import javax.swing.JOptionPane;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.cams.common.dto.CertificateKeyInfo;
import uz.yt.cams.common.util.KeyUtils;
import uz.yt.cams.pki.converter.ModelViewConverter;
import uz.yt.eimzo.kernel.plugin.idcard.IDCardPlugin;
import uz.yt.eimzo.kernel.plugin.x509.json.JsonCertificateChainResponse;
import uz.yt.eimzo.kernel.plugin.x509.json.JsonCertificateInfoResponse;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;
import uz.yt.eimzo.kernel.utils.CommonUtils;
import uz.yt.idcard.applet.EImzoApplet;
import uz.yt.idcard.applet.dto.FileType;
import uz.yt.idcard.applet.dto.State;
import uz.yt.idcard.applet.exception.ISO7816Exception;
import uz.yt.idcard.applet.exception.InvalidUserPINException;
import uz.yt.idcard.pki.PKI;

/**
 * This class provides functions for using with X509 certificates.
 */
public class X509Plugin extends AbstractPlugin {

    private static final Logger LOG = Logger.getLogger(X509Plugin.class.getName());

    /**
     * Created only in setProvider, so setProvider must run before any key-store chain request or
     * this is still null.
     */
    private KeyUtils keyUtils;

    /**
     * Passes the plugin name "x509" and its description to the base class.
     */
    public X509Plugin() {
        super("x509", "Плагин для работы с сертификатами X.509");
    }

    @Override
    public void setProvider(Provider provider) {
        super.setProvider(provider);
        // Rebuilt on every provider change so key extraction always uses the current provider.
        keyUtils = new KeyUtils(provider);
    }

    /**
     * Resolves certId to session data and its type, then fills certs in a type-specific way and
     * finally encodes each certificate's DER bytes as Base64, keeping the order in which they were
     * added. A type of null means nothing is stored under the identifier.
     */
    @Func(name = "get_certificate_chain", desc = "Получить цепочку сертификатов в кодировке BASE64 по идентификатору ключа")
    public JsonResponse getCertificateChain(@Arg(name = "certId", desc = "Идентификатор ключа") String certId) {
        SessionData sessionData = sessionManager.getSessionData(certId);
        SessionManager.Type type = sessionManager.getSessionDataType(certId);
        if (type == null)
            return new JsonFailResponse("Ключ по идентификатору не найден");
        // Final so the anonymous callbacks below can add to it; every branch that succeeds leaves
        // its certificates here for the encoding loop at the end.
        final List<X509Certificate> certs = new LinkedList<>();
        List<String> certificates = new LinkedList<>();
        switch (type) {
            case YTKS_KEY_STORE:
            case PFX_KEY_STORE:
                try {
                    // A one-element array lets the anonymous handler hand an error response back
                    // to this method, since captured locals must be effectively final.
                    final JsonResponse[] resp = new JsonResponse[1];
                    // The prompt shows the key store path from the session, and the handler is
                    // called with each entered password. A null result means input was canceled,
                    // as checked below.
                    String password = askKeyPassword("Пароль ключа", "<html>Введите пароль ключа<br />" + sessionData.get("$$KEY_STORE_PATH"), sessionData, false, true, new PasswordHandler() {
                        // Returns false only for a wrong password, after the warning. Otherwise it
                        // returns true, either with the chain in certs or with an error stored in
                        // resp[0].
                        @Override
                        public boolean handle(String password) {
                            try {
                                CertificateKeyInfo cki = null;
                                try {
                                    // A PFX session keeps only a file path, so the PKCS12 store is
                                    // reloaded from disk with the entered password on every
                                    // attempt. A YTKS session already holds a loaded KeyStore, and
                                    // only the key itself is opened with the password.
                                    if (type.equals(SessionManager.Type.PFX_KEY_STORE)) {
                                        KeyStore keyStore = KeyStore.getInstance("PKCS12");
                                        try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
                                            keyStore.load(fis, password.toCharArray());
                                        }
                                        String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");
                                        cki = keyUtils.fetchKeyInfo(keyStore, alias, password);
                                    } else {
                                        cki = keyUtils.fetchKeyInfo((KeyStore) sessionData.get("$$KEY_STORE"),
                                                (String) sessionData.get("$$KEY_STORE_ALIAS"), password);
                                    }
                                } catch (IOException e) {
                                    // A wrong PKCS12 password surfaces as an IOException with this
                                    // message and is treated like a bad key password. Any other
                                    // I/O failure is rethrown to the catch below, which records it
                                    // in resp[0].
                                    if (e.getMessage().equals("keystore password was incorrect")) {
                                        JOptionPane.showMessageDialog(null,
                                                "Пароль ключа неверный или файл ключа поврежден",
                                                "Внимание",
                                                JOptionPane.WARNING_MESSAGE);
                                        return false;
                                    }
                                    throw e;
                                } catch (UnrecoverableKeyException e) {
                                    JOptionPane.showMessageDialog(null,
                                            "Пароль ключа неверный или файл ключа поврежден",
                                            "Внимание",
                                            JOptionPane.WARNING_MESSAGE);
                                    return false;
                                }
                                // The chain is copied into the shared list in the order the key
                                // helper returns it.
                                for (X509Certificate c : cki.getCertificateChain()) {
                                    certs.add(c);
                                }
                                return true;
                            } catch (Throwable t) {
                                LOG.log(Level.SEVERE, name, t);
                                // Only the first error is kept. The handler still returns true, so
                                // the error in resp[0] becomes the result below.
                                if (resp[0] == null) {
                                    resp[0] = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
                                }
                                return true;
                            }
                        }
                    });
                    // Cancel takes precedence over a recorded error. If neither happened, control
                    // falls through to the encoding step with certs filled.
                    if (password == null)
                        return new JsonFailResponse("Ввод пароля отменен");
                    else if (resp[0] != null)
                        return resp[0];
                } catch (Throwable t) {
                    // Catches failures raised outside the handler, for example by the prompt
                    // itself.
                    LOG.log(Level.SEVERE, name, t);
                    return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
                }
                break;
            // An attempt with a saved PIN is made first. The PIN dialog follows only if that
            // attempt leaves showPinCodeDialog set.
            case IDCARD_EIMZO_KEY_STORE:
                try {
                    final JsonResponse[] resp = new JsonResponse[1];
                    // Starts as true, so with zero or several terminals the silent attempt is
                    // skipped and the dialog is shown.
                    final boolean showPinCodeDialog[] = new boolean[]{true};
                    List<String> readers = IDCardPlugin.listCardTerminals();
                    // A saved PIN is tried only when exactly one reader is present, since the
                    // reader must be chosen without asking.
                    if (readers.size() == 1) {
                        final String readerName = readers.get(0);
                        // The return value is ignored here. The outcome is carried by
                        // showPinCodeDialog, resp[0] and certs.
                        IDCardPlugin.runCardCommand(readerName, new IDCardPlugin.Callback() {
                            @Override
                            public boolean run(EImzoApplet applet) throws CardException, ISO7816Exception {
                                try {
                                    // An applet that is not personalized goes straight to the
                                    // dialog.
                                    if (applet.getAppletStateInfo().getState() != State.PERSONALIZED) {
                                        showPinCodeDialog[0] = true;
                                        return false;
                                    }
                                    // A saved PIN is used only while more than three tries remain.
                                    // For example, with 3 left the check is true and the dialog is
                                    // shown instead.
                                    if (applet.getAppletStateInfo().getUserPIN().getTriesRemaining() <= 3) {
                                        showPinCodeDialog[0] = true;
                                        return false;
                                    }
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    // The card's serial number, in hex, is the key under which a
                                    // PIN is saved and looked up.
                                    applet.readFile(uz.yt.idcard.applet.dto.FileType.SERIAL_NUMBER, baos);
                                    String certSN = Hex.toHexString(baos.toByteArray());
                                    String pinCode = IDCardPlugin.getSavedPINCode(certSN);
                                    if (pinCode == null) {
                                        showPinCodeDialog[0] = true;
                                        return false;
                                    }
                                    try {
                                        // A rejected saved PIN sends the user to the dialog.
                                        // Clearing the flag happens only after this call succeeds.
                                        applet.validatePIN(pinCode);
                                    } catch (InvalidUserPINException pe) {
                                        showPinCodeDialog[0] = true;
                                        return false;
                                    }
                                    // Cleared only after the PIN is accepted. Any failure after
                                    // this point answers the page with the error, with no dialog.
                                    showPinCodeDialog[0] = false;
                                    // The user, CA and root certificate files are read from the
                                    // card as encoded bytes, parsed, and converted to JCA
                                    // certificates with the plugin's provider. They are added in
                                    // that order: user first, root last.
                                    PKI pki = new PKI(applet, provider);
                                    X509CertificateHolder certHolder = new X509CertificateHolder(pki.readFile(uz.yt.idcard.applet.dto.FileType.USER_CERTIFICATE));
                                    X509CertificateHolder caCertHolder = new X509CertificateHolder(pki.readFile(uz.yt.idcard.applet.dto.FileType.CA_CERTIFICATE));
                                    X509CertificateHolder rootCertHolder = new X509CertificateHolder(pki.readFile(uz.yt.idcard.applet.dto.FileType.ROOT_CERTIFICATE));
                                    certs.add(new JcaX509CertificateConverter().setProvider(provider).getCertificate(certHolder));
                                    certs.add(new JcaX509CertificateConverter().setProvider(provider).getCertificate(caCertHolder));
                                    certs.add(new JcaX509CertificateConverter().setProvider(provider).getCertificate(rootCertHolder));
                                    return true;
                                } catch (Throwable t) {
                                    // The current flag value is passed along, so the failure
                                    // handling can tell whether the saved PIN had already been
                                    // accepted.
                                    resp[0] = savedPINCodeFailure(showPinCodeDialog[0], t);
                                    return false;
                                }
                            }
                        });
                    }
                    if (showPinCodeDialog[0]) {
                        // The handler receives the reader chosen in the dialog and the entered
                        // PIN. It returns true once the chain has been read, or when an error has
                        // been recorded in resp[0].
                        String pinCode = askIDCardPINCode(new PINCodeHandler() {
                            @Override
                            public boolean handle(String readerName, final String pinCode) {
                                try {
                                    boolean handled = IDCardPlugin.runCardCommand(readerName, new IDCardPlugin.Callback() {
                                        @Override
                                        public boolean run(EImzoApplet applet) throws CardException, ISO7816Exception {
                                            try {
                                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                                applet.readFile(uz.yt.idcard.applet.dto.FileType.SERIAL_NUMBER, baos);
                                                String certSN = Hex.toHexString(baos.toByteArray());
                                                // The PIN is validated before any certificate is
                                                // read, so a wrong PIN adds nothing to certs.
                                                applet.validatePIN(pinCode);
                                                PKI pki = new PKI(applet, provider);
                                                X509CertificateHolder certHolder = new X509CertificateHolder(pki.readFile(uz.yt.idcard.applet.dto.FileType.USER_CERTIFICATE));
                                                X509CertificateHolder caCertHolder = new X509CertificateHolder(pki.readFile(uz.yt.idcard.applet.dto.FileType.CA_CERTIFICATE));
                                                X509CertificateHolder rootCertHolder = new X509CertificateHolder(pki.readFile(uz.yt.idcard.applet.dto.FileType.ROOT_CERTIFICATE));
                                                certs.add(new JcaX509CertificateConverter().setProvider(provider).getCertificate(certHolder));
                                                certs.add(new JcaX509CertificateConverter().setProvider(provider).getCertificate(caCertHolder));
                                                certs.add(new JcaX509CertificateConverter().setProvider(provider).getCertificate(rootCertHolder));

                                                // The PIN is saved only after all three certificates
                                                // have been converted, so a rejected PIN or a failed
                                                // read is never stored.
                                                IDCardPlugin.savePINCode(certSN, pinCode);

                                                return true;
                                            } catch (InvalidUserPINException pe) {
                                                // Zero remaining tries means the PIN is blocked.
                                                // Otherwise the count is shown; for example, 2 gives
                                                // "Осталось 2 попыток". Either way the handler
                                                // returns false.
                                                if (pe.getTriesRemaining() == 0) {
                                                    JOptionPane.showMessageDialog(null,
                                                            "PIN-код заблокирован.\nДля разблокировки требуется повторная персонализация.",
                                                            "Внимание",
                                                            JOptionPane.ERROR_MESSAGE);
                                                } else {
                                                    JOptionPane.showMessageDialog(null,
                                                            "PIN-код неправильный.\nОсталось " + pe.getTriesRemaining() + " попыток.",
                                                            "Внимание",
                                                            JOptionPane.WARNING_MESSAGE);
                                                }
                                                return false;
                                            } catch (Throwable t) {
                                                // Other card errors are shown to the user with their
                                                // message, and the handler returns false.
                                                JOptionPane.showMessageDialog(null,
                                                        t.getMessage(),
                                                        "Ошибка",
                                                        JOptionPane.ERROR_MESSAGE);
                                                return false;
                                            }
                                        }
                                    });
                                    return handled;
                                } catch (Throwable t) {
                                    LOG.log(Level.SEVERE, name, t);
                                    resp[0] = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
                                    return true;
                                }
                            }
                        });
                        // A null PIN means the dialog was canceled.
                        if (pinCode == null)
                            return new JsonFailResponse("Операция отменена");
                    }
                    // Set by the PIN handler's outer catch, or by the silent attempt's failure after
                    // the saved PIN was accepted.
                    if (resp[0] != null) {
                        return resp[0];
                    }
                } catch (Throwable t) {
                    // Catches failures such as listing terminals, which happen outside any card
                    // callback.
                    LOG.log(Level.SEVERE, name, t);
                    return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
                }
                break;
            // Session types other than the three handled above have no certificate chain here.
            default:
                return new JsonFailResponse("Несоответствующий сертификату идентификатор");
        }
        try {
            for (X509Certificate c : certs) {
                // getEncoded gives DER bytes. For an ID card the array is user, CA, root.
                certificates.add(Base64.toBase64String(c.getEncoded()));
            }
            return new JsonCertificateChainResponse(certificates.toArray(new String[0]));
        } catch (CertificateEncodingException e) {
            // Only the message is logged here, not the stack trace.
            LOG.log(Level.SEVERE, name, e.getMessage());
            return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }

    /**
     * Decodes the Base64 certificate, parses it with the provider, and returns the converter's
     * view of it, with dates formatted by dateFormat.
     */
    @Func(name = "get_certificate_info", desc = "Получить информацию о сертификате")
    public JsonResponse getCertificateInfo(
            @Arg(name = "certificate_64", desc = "Сертификат в кодировке BASE64") String certificate_64
    ) {
        try {
            X509Certificate certificate = CommonUtils.convert(Base64.decode(certificate_64), provider);
            // A new SimpleDateFormat is built on each call, so no formatter instance, which is not
            // thread-safe, is shared between calls.
            ModelViewConverter mvc = new ModelViewConverter(new SimpleDateFormat(dateFormat));
            return new JsonCertificateInfoResponse(mvc.get(certificate));
        } catch (CertificateException | IOException e) {
            LOG.log(Level.SEVERE, name, e.getMessage());
            return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }

    /**
     * Decodes and parses both certificates with the provider, then checks the subject's signature
     * with the issuer's public key. On success it answers with a plain success response.
     */
    @Func(name = "verify_certificate", desc = "Верификация подписи сертификата субъектка сертификатом издателя")
    public JsonResponse verifyCertificate(
            @Arg(name = "subject_certificate_64", desc = "Сертификат субъекта в кодировке BASE64") String subject_certificate_64,
            @Arg(name = "issuer_certificate_64", desc = "Сертификат издателя в кодировке BASE64") String issuer_certificate_64
    ) {
        try {
            X509Certificate subject_certificate = CommonUtils.convert(Base64.decode(subject_certificate_64), provider);
            X509Certificate issuer_certificate = CommonUtils.convert(Base64.decode(issuer_certificate_64), provider);
            // Throws on a bad signature, a wrong key type or a provider problem. These are not
            // CertificateException or IOException, so they reach the Throwable branch and become a
            // runtime-exception response.
            subject_certificate.verify(issuer_certificate.getPublicKey(), provider.getName());
            return new JsonSuccessfulResponse();
        } catch (CertificateException | IOException e) {
            LOG.log(Level.SEVERE, name, e.getMessage());
            return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }
}
