/*
 * Builds and opens encrypted documents between a sender and one recipient, deriving the symmetric
 * key by an ECDH exchange between one party's private key and the other party's certificate. Both
 * plugin functions take the same path: look up the key entry by session id, verify certificate
 * chains against a truststore loaded by getTrustedCertificateProvider, get the private-key side of
 * the exchange from a password-protected key store or from an ID card, then pass the derived key
 * to DocumentCipher. setProvider must run first, because it creates the KeyUtils and
 * DocumentCipher instances and sets the truststore paths that every later call reads. Results and
 * failures are returned as JsonResponse objects instead of being thrown.
 */
package uz.yt.eimzo.kernel.plugin.cipher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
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
import uz.yt.cams.pki.exception.ProviderException;
import uz.yt.cams.pki.provider.JksTrustedCertificateProvider;
import uz.yt.cipher.CipherUtil;
import uz.yt.cipher.DocumentCipher;
import uz.yt.cipher.EncryptedDocument;
import uz.yt.cipher.dto.CipherEngine;
import uz.yt.cipher.dto.CipherInfo;
import uz.yt.cipher.dto.Content;
import uz.yt.cipher.dto.KeyExchange;
import uz.yt.cipher.dto.Mode;
import uz.yt.cipher.dto.Participants;
import uz.yt.cipher.dto.StreamModeInfo;
import uz.yt.eimzo.kernel.plugin.cipher.dto.JsonDecryptedDocument;
import uz.yt.eimzo.kernel.plugin.cipher.dto.JsonEncryptedDocument;
import uz.yt.eimzo.kernel.plugin.idcard.IDCardPlugin;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;
import uz.yt.eimzo.kernel.utils.CommonUtils;
import uz.yt.idcard.applet.EImzoApplet;
import uz.yt.idcard.applet.dto.FileType;
import uz.yt.idcard.applet.dto.SecretKeyType;
import uz.yt.idcard.applet.dto.State;
import uz.yt.idcard.applet.exception.ISO7816Exception;
import uz.yt.idcard.applet.exception.InvalidUserPINException;
import uz.yt.idcard.pki.PKI;

/**
 * Plugin registered under the name cipher. In both functions the key store and ID card branches
 * use one-element arrays so that anonymous handler classes can pass a certificate, a key or an
 * error response back to the enclosing method.
 */
public class CipherPlugin extends AbstractPlugin {

    private static final Logger LOG = Logger.getLogger(CipherPlugin.class.getName());

    /**
     * Built in setProvider from the current provider; reads the private key and certificate chain
     * from a loaded key store.
     */
    private KeyUtils keyUtils;
    /**
     * Created in setProvider and used for encryption, parsing and decryption, so it is null until
     * a provider has been set.
     */
    DocumentCipher dc;

    /**
     * Shared by the random choice of cipher engine or mode when the caller leaves one empty and by
     * the 32-byte IV made for each new document.
     */
    private Random random = new SecureRandom();

    /**
     * Registers only the plugin name and description; no key utility, cipher or truststore path
     * exists until setProvider is called.
     */
    public CipherPlugin() {
        super("cipher",
                "Плагин для шифрования и дешифрования документа по алг.шифрования ГОСТ-28147, алг.обмена ключа ECDH-SHA256 в режиме P2P");
    }

    @Override
    public void setProvider(Provider provider) {
        // The provider is stored in the base class first because the helpers built next, and the
        // certificate checks later, all read that provider.
        super.setProvider(provider);
        keyUtils = new KeyUtils(provider);
        dc = new DocumentCipher(provider);
        // Both truststore paths resolve against the working directory given by the user.dir system
        // property.
        truststoreFile = new File(System.getProperty("user.dir"), "truststore.jks");
        testTruststoreFile = new File(System.getProperty("user.dir"), "test-truststore.jks");
        try {
            // The embedded default truststore is written only when the file is missing, so an
            // existing truststore.jks is left as it is.
            if (!truststoreFile.exists()) {
                Files.write(truststoreFile.toPath(), Base64.decode(DEFAULT_TRUSTSTORE_64), StandardOpenOption.CREATE);
            }
        } catch (Throwable t){
            LOG.log(Level.WARNING, t.getMessage(), t);
            // A failure is logged and rethrown unchecked, so setup does not end quietly without a
            // truststore file on disk.
            throw new RuntimeException(t.getMessage(), t);
        }
    }

    /**
     * Encrypts data_64 for the holder of recipient_certificate_64 with the sender key named by id,
     * and returns the Base64 document with the sender and recipient certificate serial numbers in
     * hex. The steps run in a fixed order: resolve the key entry, choose engine and mode, parse
     * and check the recipient certificate against its CA and the truststore, decode the data,
     * derive the shared key, then encrypt. The first failing step returns a response and nothing
     * after it runs, so no password or PIN is asked for while any input is still invalid.
     */
    @Func(name="encrypt_document", desc="Создать зашифрованный документ")
    public JsonResponse encryptDocument(
            @Arg(name="data_64", desc="Данные в кодировке BASE64 (будут предваритьльно декодированы, зашифрованы и вложены в документ)")
                    String data_64,
            @Arg(name="id", desc="Идентификатор ключа для генерации общего секретного ключа шифрования (полученный из фукнции других плагинов)")
                    String id,
            @Arg(name="recipient_certificate_64", desc="Сертификат получателя")
                    String recipient_certificate_b64,
            @Arg(name="ca_certificate_64", desc="Сертификат ЦРК получателя")
                    String ca_certificate_b64,
            @Arg(name="engine", desc="S-Box алг.шифрования ГОСТ-28147 (GOST28147_E_A, GOST28147_E_B, GOST28147_E_C, GOST28147_E_D, GOST28147_D_A) (может быть пустым)", optional = true)
                    String engine,
            @Arg(name="mode", desc="Режим поточного шифрования (CFB, OFB, SIC, GOFB, GCFB) (может быть пустым)", optional = true)
                    String mode
    ) {

        // A null type means the id names no entry; it is checked before sessionData is read, and
        // the type later selects the key source in the switch.
        SessionData sessionData = sessionManager.getSessionData(id);
        SessionManager.Type type = sessionManager.getSessionDataType(id);
        if (type == null) {
            return new JsonFailResponse("Ключ по идентификатору не найден");
        }

        CipherEngine ce = null;
        // An empty engine is replaced by a random CipherEngine constant; with N constants,
        // nextInt(N) gives an index from 0 to N-1, so each constant is equally likely.
        if (engine.isEmpty()) {
            ce = CipherEngine.values()[random.nextInt(CipherEngine.values().length)];
        } else {
            // A non-empty value must equal a constant name exactly, case included; a lowercase
            // spelling of a valid name matches nothing and leaves ce null.
            for(CipherEngine e : CipherEngine.values()) {
                if (e.name().equals(engine)) {
                    ce = e;
                }
            }
        }
        // Reached only when a non-empty engine name matched no constant, since the random branch
        // always sets ce.
        if (ce == null) {
            return new JsonFailResponse("Параметр S-Box алг.шифрования ГОСТ-28147 не найден");
        }

        Mode m = null;
        // Mode is resolved the same way as the engine: a random constant when empty, an exact name
        // match otherwise.
        if (mode.isEmpty()) {
            m = Mode.values()[random.nextInt(Mode.values().length)];
        } else {
            for(Mode e : Mode.values()) {
                if (e.name().equals(mode)) {
                    m = e;
                }
            }
        }
        if (m == null) {
            return new JsonFailResponse("Параметр Режим поточного шифрования не найден");
        }

        X509Certificate recipientCert;
        try {
            // The recipient certificate arrives Base64-encoded and is parsed with the current
            // provider; decoding and parsing errors share one response.
            recipientCert = CommonUtils.convert(Base64.decode(recipient_certificate_b64), provider);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage());
            return new JsonRuntimeException(t.getClass().getSimpleName(), "Ошибка чтения сертификата получателя: " + t.getMessage());
        }

        X509Certificate caCert;
        try {
            // The CA certificate is parsed the same way and is used both to check the recipient
            // signature and as the intermediate in the chain check.
            caCert = CommonUtils.convert(Base64.decode(ca_certificate_b64), provider);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage());
            return new JsonRuntimeException(t.getClass().getSimpleName(), "Ошибка чтения сертификата ЦРК получателя: " + t.getMessage());
        }

        try {
            // Checks only that the CA public key signed the recipient certificate; the path up to
            // a trusted root is checked separately once the truststore is loaded.
            recipientCert.verify(caCert.getPublicKey(), provider.getName());
        } catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage());
            return new JsonRuntimeException(t.getClass().getSimpleName(),
                    "Сертификат получателя недействителен для сертификата ЦРК получателя: " + t.getMessage());
        }

        JksTrustedCertificateProvider tcp;
        try {
            // The truststore is opened on every call, so a test truststore placed in the working
            // directory takes effect on the next request.
            tcp = getTrustedCertificateProvider();
        } catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage());
            return new JsonRuntimeException(t.getClass().getSimpleName(),
                    "Ошибка чтения файла хранилище доверенных сертификатов 'truststore.jks' в домашней директории пользователя: " + t.getMessage());
        }
        // the chain is verified as of now, so an expired recipient certificate is refused
        try {
            // The recipient CA certificate is passed as the only extra certificate for building
            // the path, and the trust anchors come from the loaded truststore.
            CommonUtils.verifyCertificateChainReturnTrust(
                    provider,
                    recipientCert,
                    new ArrayList<>(Arrays.asList(caCert)),
                    new Date(),
                    new LinkedList<>(),
                    tcp
            );
        } catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage());
            return new JsonRuntimeException(t.getClass().getSimpleName(),
                    "Неудалось верифицировать путь сертификат получателя по корневому сертификату: " + t.getMessage());
        }

        byte[] data;
        try {
            // The payload is decoded only after all certificate checks pass, so a data error is
            // reported only for an otherwise valid recipient.
            data = Base64.decode(data_64);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage());
            return new JsonRuntimeException(t.getClass().getSimpleName(), "Ошибка декодирования данных: " + t.getMessage());
        }

        // certs[0] receives the sender certificate and certs[1] its issuer when one is known;
        // key[0] receives the shared secret. The handlers below can write to these arrays although
        // the array references themselves stay effectively final.
        X509Certificate[] certs = new X509Certificate[2];
        byte[][] key = new byte[1][];

        switch (type) {
            case YTKS_KEY_STORE:
            case PFX_KEY_STORE:
                try {
                    JsonResponse[] resp = new JsonResponse[1];
                    // The handler receives each entered password; it returns false after a
                    // wrong-password warning and true once the key is derived or an error is
                    // stored in resp[0]. A null result from askKeyPassword is taken as the user
                    // cancelling.
                    String password = askKeyPassword("Пароль ключа", "<html>Введите пароль ключа<br />" + sessionData.get("$$KEY_STORE_PATH"), sessionData, false, true, new PasswordHandler() {
                        @Override
                        public boolean handle(String password) {
                            try {
                                CertificateKeyInfo cki;
                                try {
                                    // PFX entries are reopened from the stored file path with the
                                    // entered password, while other key store entries reuse the
                                    // KeyStore object already kept in the session data.
                                    if (type.equals(SessionManager.Type.PFX_KEY_STORE)) {
                                        KeyStore keyStore = KeyStore.getInstance("PKCS12");
                                        try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
                                            keyStore.load(fis, password.toCharArray());
                                        }
                                        String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");
                                        cki = keyUtils.fetchKeyInfo(keyStore, alias, password);
                                    } else {
                                        cki = keyUtils.fetchKeyInfo((KeyStore) sessionData.get("$$KEY_STORE"), (String) sessionData.get("$$KEY_STORE_ALIAS"), password);
                                    }
                                } catch (IOException e) {
                                    // Only the JDK message for a wrong PKCS12 password becomes a
                                    // warning; any other IOException is rethrown to the outer
                                    // catch and turned into an error response.
                                    if (e.getMessage().equals("keystore password was incorrect")) {
                                        JOptionPane.showMessageDialog(null, "Пароль ключа неверный или файл ключа поврежден", "Внимание", JOptionPane.WARNING_MESSAGE);
                                        return false;
                                    } else {
                                        throw e;
                                    }
                                } catch (UnrecoverableKeyException e) {
                                    // A key that cannot be recovered with the password gets the
                                    // same warning as a wrong store password.
                                    JOptionPane.showMessageDialog(null, "Пароль ключа неверный или файл ключа поврежден", "Внимание", JOptionPane.WARNING_MESSAGE);
                                    return false;
                                }

                                // The first chain element is the sender certificate; the second,
                                // when present, is kept as its issuer so it can travel in the
                                // document's certificate store.
                                certs[0] = cki.getCertificateChain()[0];
                                if (cki.getCertificateChain().length > 1) {
                                    certs[1] = cki.getCertificateChain()[1];
                                }

                                // The shared secret comes from the sender private key and the
                                // recipient certificate; decryptDocument repeats the exchange with
                                // the opposite pair of private key and certificate.
                                key[0] = CipherUtil.makeSharedSecretKey(cki.getPrivateKey(), recipientCert, KeyExchange.ECDH_SHA256_X);
                                return true;
                            } catch (Throwable t) {
                                LOG.log(Level.SEVERE, name, t);
                                // Only the first error is kept; returning true, as on success,
                                // marks this password as handled, and the stored error is returned
                                // after askKeyPassword finishes.
                                if (resp[0] == null) {
                                    resp[0] = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
                                }
                                return true;
                            }
                        }
                    });
                    // Cancellation is checked before resp[0], so a cancelled prompt is reported as
                    // cancelled even if an earlier attempt stored an error.
                    if (password == null) {
                        return new JsonFailResponse("Ввод пароля отменен");
                    } else if (resp[0] != null) {
                        return resp[0];
                    }
                } catch (Throwable t) {
                    // Errors raised outside the handler, including from askKeyPassword, end the
                    // request with the exception class name and message.
                    LOG.log(Level.SEVERE, name, t);
                    return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
                }
                break;
            case IDCARD_EIMZO_KEY_STORE:
                try {
                    JsonResponse[] resp = new JsonResponse[1];
                    // Starts true, so if the saved-PIN attempt does not run, as with zero or
                    // several readers, the PIN dialog is shown.
                    boolean[] showPinCodeDialog = new boolean[] { true };
                    // with a single reader attached, try the saved PIN code before asking the user
                    List<String> readers = IDCardPlugin.listCardTerminals();
                    if (readers.size() == 1) {
                        String readerName = readers.get(0);
                        // The callback returns false whenever it sets showPinCodeDialog, and true
                        // only after the key and both certificates were filled in.
                        IDCardPlugin.runCardCommand(readerName, new IDCardPlugin.Callback() {
                            @Override
                            public boolean run(EImzoApplet applet) throws CardException, ISO7816Exception {
                                try {
                                    // The saved PIN is tried only on an applet whose state is
                                    // PERSONALIZED.
                                    if (applet.getAppletStateInfo().getState() != State.PERSONALIZED) {
                                        showPinCodeDialog[0] = true;
                                        return false;
                                    } else {
                                        // With three or fewer PIN tries left the saved PIN is not
                                        // tried, so a stale saved PIN cannot use up a try; 4
                                        // remaining allows the attempt, 3 goes straight to the
                                        // dialog.
                                        if (applet.getAppletStateInfo().getUserPIN().getTriesRemaining() <= 3) {
                                            showPinCodeDialog[0] = true;
                                            return false;
                                        } else {
                                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                            // The card serial number, as lower-case hex, is the
                                            // key under which a PIN code is saved after a
                                            // successful manual entry.
                                            applet.readFile(FileType.SERIAL_NUMBER, baos);
                                            String certSN = Hex.toHexString(baos.toByteArray());
                                            // No saved PIN for this serial number means the user
                                            // must enter one.
                                            String pinCode = IDCardPlugin.getSavedPINCode(certSN);
                                            if (pinCode == null) {
                                                showPinCodeDialog[0] = true;
                                                return false;
                                            }
                                            try {
                                                // A rejected saved PIN is not reported as an error;
                                                // the dialog is shown instead.
                                                applet.validatePIN(pinCode);
                                            } catch(InvalidUserPINException pe) {
                                                showPinCodeDialog[0] = true;
                                                return false;
                                            }
                                            // From here on the dialog is skipped; a later
                                            // exception reaches savedPINCodeFailure with false,
                                            // which tells it the PIN had already been accepted.
                                            showPinCodeDialog[0] = false;
                                            // Both the user and CA certificates are read from the
                                            // card so the issuer can go into the document's
                                            // certificate store.
                                            PKI pki = new PKI(applet, provider);
                                            X509CertificateHolder certHolder = new X509CertificateHolder(pki.readFile(FileType.USER_CERTIFICATE));
                                            X509CertificateHolder caCertHolder = new X509CertificateHolder(pki.readFile(FileType.CA_CERTIFICATE));
                                            X509Certificate certificate = new JcaX509CertificateConverter().setProvider(provider).getCertificate(certHolder);
                                            X509Certificate caCertificate = new JcaX509CertificateConverter().setProvider(provider).getCertificate(caCertHolder);
                                            certs[0] = certificate;
                                            certs[1] = caCertificate;
                                            // The recipient public key is converted to the
                                            // coordinate form the applet takes, and the exchange
                                            // is computed by the applet, so no private key is read
                                            // into this process.
                                            byte[] xy = pki.makeXYFromPublicKey(recipientCert.getPublicKey());
                                            key[0] = applet.keyExchange(xy, SecretKeyType.ECDH_X_SHA256);
                                        }
                                    }
                                } catch (Throwable t) {
                                    // The flag tells savedPINCodeFailure whether the failure
                                    // happened before or after the saved PIN was accepted; its
                                    // response, if any, is returned after the dialog step.
                                    resp[0] = savedPINCodeFailure(showPinCodeDialog[0], t);
                                    return false;
                                }
                                return true;
                            }
                        });
                    }
                    if (showPinCodeDialog[0]) {
                        // The handler runs for the reader and PIN the user picked; it returns true
                        // after success or after storing an error in resp[0], and false after
                        // showing a PIN or card error message.
                        String pinCode =  askIDCardPINCode(new PINCodeHandler() {
                            @Override
                            public boolean handle(String readerName, String pinCode) {
                                try {
                                    return IDCardPlugin.runCardCommand(readerName, new IDCardPlugin.Callback() {
                                        @Override
                                        public boolean run(EImzoApplet applet) throws CardException, ISO7816Exception {
                                            try {
                                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                                applet.readFile(FileType.SERIAL_NUMBER, baos);
                                                String certSN = Hex.toHexString(baos.toByteArray());
                                                // The serial number was read first so it is at hand
                                                // for saving the PIN once the whole exchange has
                                                // succeeded.
                                                applet.validatePIN(pinCode);
                                                PKI pki = new PKI(applet, provider);
                                                X509CertificateHolder certHolder = new X509CertificateHolder(pki.readFile(FileType.USER_CERTIFICATE));
                                                X509CertificateHolder caCertHolder = new X509CertificateHolder(pki.readFile(FileType.CA_CERTIFICATE));
                                                X509Certificate certificate = new JcaX509CertificateConverter().setProvider(provider).getCertificate(certHolder);
                                                X509Certificate caCertificate = new JcaX509CertificateConverter().setProvider(provider).getCertificate(caCertHolder);
                                                certs[0] = certificate;
                                                certs[1] = caCertificate;
                                                byte[] xy = pki.makeXYFromPublicKey(recipientCert.getPublicKey());
                                                key[0] = applet.keyExchange(xy, SecretKeyType.ECDH_X_SHA256);
                                                // Saving comes last, so a PIN is remembered only
                                                // after the key exchange succeeded.
                                                IDCardPlugin.savePINCode(certSN, pinCode);
                                                return true;
                                            } catch (InvalidUserPINException pe) {
                                                // Zero remaining tries means the PIN is blocked; any
                                                // other count is shown to the user with the warning.
                                                if (pe.getTriesRemaining() == 0) {
                                                    JOptionPane.showMessageDialog(null, "PIN-код заблокирован.\nДля разблокировки требуется повторная персонализация.", "Внимание", JOptionPane.ERROR_MESSAGE);
                                                } else {
                                                    JOptionPane.showMessageDialog(null, "PIN-код неправильный.\nОсталось " + pe.getTriesRemaining() + " попыток.", "Внимание", JOptionPane.WARNING_MESSAGE);
                                                }
                                                return false;
                                            } catch (Throwable t) {
                                                // Any other card error is shown in a message box and
                                                // reported to the dialog as a failed attempt.
                                                JOptionPane.showMessageDialog(null, t.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
                                                return false;
                                            }
                                        }
                                    });
                                } catch (Throwable t) {
                                    LOG.log(Level.SEVERE, name, t);
                                    // Errors from running the card command itself end the dialog
                                    // with an error response instead of a message box.
                                    resp[0] = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
                                    return true;
                                }
                            }
                        });
                        // A null PIN means the dialog was cancelled.
                        if (pinCode == null) {
                            return new JsonFailResponse("Операция отменена");
                        }
                    }
                    // Reached after the dialog and also when the saved-PIN path failed after the
                    // PIN was accepted, so a stored error is returned before encryption uses
                    // key[0].
                    if (resp[0] != null) {
                        return resp[0];
                    }
                } catch (Throwable t) {
                    LOG.log(Level.SEVERE, name, t);
                    return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
                }
                break;
            default:
                // Any other session type has no private key usable for the exchange.
                return new JsonFailResponse("Несоответствующий ключу идентификатор");
        }

        // The document's certificate store carries the recipient CA and, when known, the sender's
        // issuer; decryptDocument verifies the sender chain against this list.
        List<X509Certificate> certStore = new LinkedList<>();
        certStore.add(caCert);
        if (certs.length > 1 && certs[1] != null) {
            certStore.add(certs[1]);
        }

        try {
            // A fresh random 32-byte IV is made for every document and stored with the mode inside
            // StreamModeInfo.
            byte[] iv = new byte[32];
            random.nextBytes(iv);
            // Sender and recipient certificates, the key exchange kind and the certificate store
            // are placed in the document along with the cipher settings, so the recipient can read
            // them back before decrypting.
            byte[] encdata = dc.encrypt(
                    new Content(data),
                    new Participants(certs[0], recipientCert, KeyExchange.ECDH_SHA256_X, certStore),
                    new CipherInfo(ce, new StreamModeInfo(m, iv)), key[0]
            );
            // Serial numbers are written in hex by BigInteger.toString(16); a serial of 255 is
            // reported as ff, with no leading zeros.
            return new JsonEncryptedDocument(Base64.toBase64String(encdata), certs[0].getSerialNumber().toString(16), recipientCert.getSerialNumber().toString(16));
        } catch (Throwable t) {
            // Encryption failures are logged at SEVERE with the plugin name and returned with the
            // exception class name.
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }

    }

    /**
     * Opens a document made by encryptDocument with the recipient key named by id, and returns the
     * Base64 plaintext with a view of the sender certificate. The sender chain is verified before
     * any password or PIN is requested, and after the key exchange the certificate of the key used
     * must match the document receiver byte for byte before decryption runs.
     */
    @Func(name="decrypt_document", desc="Дешифровать зашифрованный документ")
    public JsonResponse decryptDocument(
            @Arg(name="encrypted_64", desc="Зашифрованные данные в кодировке BASE64 (будут предваритьльно декодированы)")
                    String encrypted_64,
            @Arg(name="id", desc="Идентификатор ключа для генерации общего секретного ключа дешифрования (полученный из фукнции других плагинов)")
                    String id
    ) {

        // As in encryptDocument, an unknown id is rejected before the document is parsed.
        SessionData sessionData = sessionManager.getSessionData(id);
        SessionManager.Type type = sessionManager.getSessionDataType(id);
        if (type == null) {
            return new JsonFailResponse("Ключ по идентификатору не найден");
        }

        EncryptedDocument ed;
        try {
            // Parsing yields the sender and receiver certificates and the certificate store
            // without needing any key.
            ed = dc.read(Base64.decode(encrypted_64));
        } catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage());
            return new JsonRuntimeException(t.getClass().getSimpleName(), "Ошибка чтения зашифрованных данных: " + t.getMessage());
        }

        JksTrustedCertificateProvider tcp;
        try {
            tcp = getTrustedCertificateProvider();
        } catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage());
            return new JsonRuntimeException(t.getClass().getSimpleName(),
                    "Ошибка чтения файла хранилище доверенных сертификатов 'truststore.jks' в домашней директории пользователя: " + t.getMessage());
        }
        // the chain is verified as of now, so an expired sender certificate is refused
        try {
            // The sender certificate and the intermediates both come from the document, so trust
            // rests on the local truststore and on the chain check at the current time.
            CommonUtils.verifyCertificateChainReturnTrust(
                    provider,
                    ed.getParticipants().getSender(),
                    ed.getParticipants().getCertificateStore(),
                    new Date(),
                    new LinkedList<>(),
                    tcp
            );
        } catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage());
            return new JsonRuntimeException(t.getClass().getSimpleName(),
                    "Неудалось верифицировать путь сертификат отправителя по корневому сертификату: " + t.getMessage());
        }

        // recipientCert[0] holds the certificate of the key that was used, and is compared with
        // the document receiver after the switch.
        X509Certificate[] recipientCert = new X509Certificate[1];
        byte[][] key = new byte[1][];

        switch (type) {
            case YTKS_KEY_STORE:
            case PFX_KEY_STORE:
                try {
                    JsonResponse[] resp = new JsonResponse[1];
                    // Same password handling as in encryptDocument; only the outputs differ: the
                    // own certificate and the secret from the own private key and the sender
                    // certificate.
                    String password = askKeyPassword("Пароль ключа", "<html>Введите пароль ключа<br />" + sessionData.get("$$KEY_STORE_PATH"), sessionData, false, true, new PasswordHandler() {
                        @Override
                        public boolean handle(String password) {
                            try {
                                CertificateKeyInfo cki;
                                try {
                                    if (type.equals(SessionManager.Type.PFX_KEY_STORE)) {
                                        KeyStore keyStore = KeyStore.getInstance("PKCS12");
                                        try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
                                            keyStore.load(fis, password.toCharArray());
                                        }
                                        String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");
                                        cki = keyUtils.fetchKeyInfo(keyStore, alias, password);
                                    } else {
                                        cki = keyUtils.fetchKeyInfo((KeyStore) sessionData.get("$$KEY_STORE"), (String) sessionData.get("$$KEY_STORE_ALIAS"), password);
                                    }
                                } catch (IOException e) {
                                    if (e.getMessage().equals("keystore password was incorrect")) {
                                        JOptionPane.showMessageDialog(null, "Пароль ключа неверный или файл ключа поврежден", "Внимание", JOptionPane.WARNING_MESSAGE);
                                        return false;
                                    } else {
                                        throw e;
                                    }
                                } catch (UnrecoverableKeyException e) {
                                    JOptionPane.showMessageDialog(null, "Пароль ключа неверный или файл ключа поврежден", "Внимание", JOptionPane.WARNING_MESSAGE);
                                    return false;
                                }

                                // Only the end certificate is kept, since it is used just for the
                                // comparison with the receiver.
                                recipientCert[0] = cki.getCertificate();
                                // Own private key with the sender certificate mirrors the exchange
                                // the sender made with the recipient certificate, so both sides
                                // compute the same ECDH secret.
                                key[0] = CipherUtil.makeSharedSecretKey(cki.getPrivateKey(), ed.getParticipants().getSender(), KeyExchange.ECDH_SHA256_X);
                                return true;
                            } catch (Throwable t) {
                                LOG.log(Level.SEVERE, name, t);
                                if (resp[0] == null) {
                                    resp[0] = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
                                }
                                return true;
                            }
                        }
                    });
                    if (password == null) {
                        return new JsonFailResponse("Ввод пароля отменен");
                    } else if (resp[0] != null) {
                        return resp[0];
                    }
                } catch (Throwable t) {
                    LOG.log(Level.SEVERE, name, t);
                    return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
                }
                break;
            case IDCARD_EIMZO_KEY_STORE:
                try {
                    JsonResponse[] resp = new JsonResponse[1];
                    boolean[] showPinCodeDialog = new boolean[] { true };
                    // with a single reader attached, try the saved PIN code before asking the user
                    List<String> readers = IDCardPlugin.listCardTerminals();
                    // The saved PIN is tried only when exactly one reader is attached, as in
                    // encryptDocument.
                    if (readers.size() == 1) {
                        String readerName = readers.get(0);
                        IDCardPlugin.runCardCommand(readerName, new IDCardPlugin.Callback() {
                            @Override
                            public boolean run(EImzoApplet applet) throws CardException, ISO7816Exception {
                                try {
                                    if (applet.getAppletStateInfo().getState() != State.PERSONALIZED) {
                                        showPinCodeDialog[0] = true;
                                        return false;
                                    } else {
                                        // The same floor of more than three remaining tries
                                        // applies before a saved PIN is used.
                                        if (applet.getAppletStateInfo().getUserPIN().getTriesRemaining() <= 3) {
                                            showPinCodeDialog[0] = true;
                                            return false;
                                        } else {
                                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                            applet.readFile(FileType.SERIAL_NUMBER, baos);
                                            String certSN = Hex.toHexString(baos.toByteArray());
                                            String pinCode = IDCardPlugin.getSavedPINCode(certSN);
                                            if (pinCode == null) {
                                                showPinCodeDialog[0] = true;
                                                return false;
                                            }
                                            try {
                                                applet.validatePIN(pinCode);
                                            } catch(InvalidUserPINException pe) {
                                                showPinCodeDialog[0] = true;
                                                return false;
                                            }
                                            // The PIN was accepted, so any later failure is passed
                                            // on with false and no dialog follows.
                                            showPinCodeDialog[0] = false;
                                            PKI pki = new PKI(applet, provider);
                                            // Only the user certificate is read here; the CA
                                            // certificate is not needed for decryption.
                                            X509CertificateHolder certHolder = new X509CertificateHolder(pki.readFile(FileType.USER_CERTIFICATE));
                                            X509Certificate certificate = new JcaX509CertificateConverter().setProvider(provider).getCertificate(certHolder);
                                            recipientCert[0] = certificate;
                                            // The card combines its private key with the sender
                                            // public key taken from the document.
                                            byte[] xy = pki.makeXYFromPublicKey(ed.getParticipants().getSender().getPublicKey());
                                            key[0] = applet.keyExchange(xy, SecretKeyType.ECDH_X_SHA256);
                                        }
                                    }
                                } catch (Throwable t) {
                                    // The response from savedPINCodeFailure, if any, is returned
                                    // after the dialog step.
                                    resp[0] = savedPINCodeFailure(showPinCodeDialog[0], t);
                                    return false;
                                }
                                return true;
                            }
                        });
                    }
                    if (showPinCodeDialog[0]) {
                        String pinCode =  askIDCardPINCode(new PINCodeHandler() {
                            @Override
                            public boolean handle(String readerName, String pinCode) {
                                try {
                                    return IDCardPlugin.runCardCommand(readerName, new IDCardPlugin.Callback() {
                                        @Override
                                        public boolean run(EImzoApplet applet) throws CardException, ISO7816Exception {
                                            try {
                                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                                applet.readFile(FileType.SERIAL_NUMBER, baos);
                                                String certSN = Hex.toHexString(baos.toByteArray());
                                                // As in encryptDocument, the serial number is read
                                                // before validation and the PIN is saved only after
                                                // the exchange has finished.
                                                applet.validatePIN(pinCode);
                                                PKI pki = new PKI(applet, provider);
                                                X509CertificateHolder certHolder = new X509CertificateHolder(pki.readFile(FileType.USER_CERTIFICATE));
                                                X509Certificate certificate = new JcaX509CertificateConverter().setProvider(provider).getCertificate(certHolder);
                                                recipientCert[0] = certificate;
                                                byte[] xy = pki.makeXYFromPublicKey(ed.getParticipants().getSender().getPublicKey());
                                                key[0] = applet.keyExchange(xy, SecretKeyType.ECDH_X_SHA256);
                                                IDCardPlugin.savePINCode(certSN, pinCode);
                                                return true;
                                            } catch (InvalidUserPINException pe) {
                                                if (pe.getTriesRemaining() == 0) {
                                                    JOptionPane.showMessageDialog(null, "PIN-код заблокирован.\nДля разблокировки требуется повторная персонализация.", "Внимание", JOptionPane.ERROR_MESSAGE);
                                                } else {
                                                    JOptionPane.showMessageDialog(null, "PIN-код неправильный.\nОсталось " + pe.getTriesRemaining() + " попыток.", "Внимание", JOptionPane.WARNING_MESSAGE);
                                                }
                                                return false;
                                            } catch (Throwable t) {
                                                JOptionPane.showMessageDialog(null, t.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
                                                return false;
                                            }
                                        }
                                    });
                                } catch (Throwable t) {
                                    LOG.log(Level.SEVERE, name, t);
                                    resp[0] = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
                                    return true;
                                }
                            }
                        });
                        // A null PIN means the user cancelled the dialog.
                        if (pinCode == null) {
                            return new JsonFailResponse("Операция отменена");
                        }
                    }
                    // A stored error from either card path stops the request here, before the
                    // comparison and decryption.
                    if (resp[0] != null) {
                        return resp[0];
                    }
                } catch (Throwable t) {
                    LOG.log(Level.SEVERE, name, t);
                    return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
                }
                break;
            default:
                return new JsonFailResponse("Несоответствующий ключу идентификатор");
        }

        try {
            // Comparing full encodings, not serial numbers, rejects any key whose certificate
            // differs in any byte from the receiver in the document, even another certificate of
            // the same owner.
            if (!Arrays.equals(recipientCert[0].getEncoded(), ed.getParticipants().getReceiver().getEncoded())) {
                return new JsonFailResponse("Ваш закрытый ключ и сертификат не подходит для дешифрования зашифрованного документа");
            }
        } catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage());
            // An encoding error on either certificate is reported as a failed comparison.
            return new JsonRuntimeException(t.getClass().getSimpleName(), "Ошибка сверки сертификатов: " + t.getMessage());
        }

        try {
            // Only the key is passed; the engine, mode and IV come from the parsed document.
            byte[] data = dc.decrypt(key[0], ed);
            // dateFormat comes from the base class and sets how dates in the sender certificate
            // view are written.
            ModelViewConverter mvc = new ModelViewConverter(new SimpleDateFormat(dateFormat));
            return new JsonDecryptedDocument(Base64.toBase64String(data), mvc.get(ed.getParticipants().getSender()));
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }

    }

    /**
     * Base64 text of the truststore file written by setProvider when truststore.jks is missing; it
     * is opened with truststorePassword like any other chosen truststore.
     */
    private static final String DEFAULT_TRUSTSTORE_64 = "/u3+7QAAAAIAAAACAAAAAgAHbWl0Yy51egAAAXJVBDBAAAVYLjUwOQAABBwwggQYMIIDwKADAgECAhAC\nnOGCJJstjlIH3rdAhrTWMA8GCyqGXAMPAQECAgICBQAwgagxCzAJBgNVBAYTAlVaMUkwRwYDVQQLDEBF\nUkkga2FsaXRsYXJpbmkgcm/igJh5eGF0Z2Egb2xpc2ggb3JnYW5pIChP4oCYWkRTVCAxMDkyLTIwMDkt\nSUkpMTwwOgYDVQQKDDNBVCB2YSBrb21tdW5pa2F0c2l5YWxhcmluaSByaXZvamxhbnRpcmlzaCB2YXpp\ncmxpZ2kxEDAOBgNVBAMMB21pdGMudXowHhcNMjAwMzI1MTIzMDAyWhcNMzUwMzI1MTIzMDAyWjCBqDEL\nMAkGA1UEBhMCVVoxSTBHBgNVBAsMQEVSSSBrYWxpdGxhcmluaSByb+KAmHl4YXRnYSBvbGlzaCBvcmdh\nbmkgKE/igJhaRFNUIDEwOTItMjAwOS1JSSkxPDA6BgNVBAoMM0FUIHZhIGtvbW11bmlrYXRzaXlhbGFy\naW5pIHJpdm9qbGFudGlyaXNoIHZhemlybGlnaTEQMA4GA1UEAwwHbWl0Yy51ejBgMBkGCSqGXAMPAQEC\nATAMBgoqhlwDDwEBAgEBA0MABECPmj70X54HL/vzZNVPmyIf2J9rMWalYkDuOwRauh0Iba3KOAEAN9n4\nfoPGOuSd2bSkV0Q8vtGsdZGkaBD6S0REo4IBvDCCAbgwDAYDVR0TBAUwAwEBATAyBgNVHR8EKzApMCeg\nJaAjhiFodHRwOi8vY2EubWl0Yy51ei9yb290LTEwOTItMi5jcmwwHQYDVR0OBBYEFId8P1kg8tRUpUJS\nQsDkEPMjFtAWMIHkBgNVHSMEgdwwgdmAFId8P1kg8tRUpUJSQsDkEPMjFtAWoYGupIGrMIGoMQswCQYD\nVQQGEwJVWjFJMEcGA1UECwxARVJJIGthbGl0bGFyaW5pIHJv4oCYeXhhdGdhIG9saXNoIG9yZ2FuaSAo\nT+KAmFpEU1QgMTA5Mi0yMDA5LUlJKTE8MDoGA1UECgwzQVQgdmEga29tbXVuaWthdHNpeWFsYXJpbmkg\ncml2b2psYW50aXJpc2ggdmF6aXJsaWdpMRAwDgYDVQQDDAdtaXRjLnV6ghACnOGCJJstjlIH3rdAhrTW\nMGEGCCsGAQUFBwEBBFUwUzAtBggrBgEFBQcwAoYhaHR0cDovL2NhLm1pdGMudXovcm9vdC0xMDkyLTIu\nY2VyMCIGCCsGAQUFBzABhhZodHRwOi8vY2EubWl0Yy51ei9vY3NwMAsGA1UdDwQEAwIBhjAPBgsqhlwD\nDwEBAgICAgUAA0EAwdJ0lTX3DSOB4lZDHBo+7j4dmBYGdKPZxUy3kZKXVVyGSfrNmrjeDuvPv+Xrg/7n\neFcOhKhul4anHIJL28CRjQAAAAIALmVyaSBtYXJrYXpsYXJpbmkgcm8neXhhdGRhbiBvJ3RrYXp1dmNo\naSBvcmdhbmkAAAFVoUF4fgAFWC41MDkAAAWyMIIFrjCCBVagAwIBAgIEV1phOjAPBgsqhlwDDwEBAgIC\nAgUAMIHvMRswGQYJKoZIhvcNAQkBFgxpbmZvQG1pdGMudXoxCzAJBgNVBAYTAlVaMT8wPQYDVQQHDDYx\nMDAwNDcsIFRvc2hrZW50IHNoLiwgQW1pciBUZW11ciBzaG9oIGtv4oCZY2hhc2ksIDQgdXkxSTBHBgNV\nBAoMQEF4Ym9yb3QgdGV4bm9sb2dpeWFsYXJpIHZhIGtvbW11bmlrYXRzaXlhbGFyaW5pIHJpdi1zaCB2\nYXppcmxpZ2kxNzA1BgNVBAMMLkVSSSBtYXJrYXpsYXJpbmkgcm8neXhhdGRhbiBvJ3RrYXp1dmNoaSBv\ncmdhbmkwHhcNMTYwNjEwMDY0OTMwWhcNMzYwNjEwMDY0OTMwWjCB7zEbMBkGCSqGSIb3DQEJARYMaW5m\nb0BtaXRjLnV6MQswCQYDVQQGEwJVWjE/MD0GA1UEBww2MTAwMDQ3LCBUb3Noa2VudCBzaC4sIEFtaXIg\nVGVtdXIgc2hvaCBrb+KAmWNoYXNpLCA0IHV5MUkwRwYDVQQKDEBBeGJvcm90IHRleG5vbG9naXlhbGFy\naSB2YSBrb21tdW5pa2F0c2l5YWxhcmluaSByaXYtc2ggdmF6aXJsaWdpMTcwNQYDVQQDDC5FUkkgbWFy\na2F6bGFyaW5pIHJvJ3l4YXRkYW4gbyd0a2F6dXZjaGkgb3JnYW5pMGAwGQYJKoZcAw8BAQIBMAwGCiqG\nXAMPAQECAQEDQwAEQP6SA5IZiOsT/dsvORAxc+dPtw4UhuGLyRQ74Vf60luGQtUbvsFXqZuqsmCQLB2Q\ntMKx8X8/L4awKeJ3lmYVT7KjggLQMIICzDAPBgNVHRMBAf8EBTADAQH/MA4GA1UdDwEB/wQEAwIBxjAv\nBggrBgEFBQcBAQQjMCEwHwYIKwYBBQUHMAGGE2h0dHA6Ly9vY3NwLnBraS51ei8wggEyBgNVHR8EggEp\nMIIBJTCCASGgJ6AlhiNodHRwOi8vY3JsLnBraS51ei91emRzdDIvcm9vdGNhLmNybKKB9aSB8jCB7zEb\nMBkGCSqGSIb3DQEJARYMaW5mb0BtaXRjLnV6MQswCQYDVQQGEwJVWjE/MD0GA1UEBww2MTAwMDQ3LCBU\nb3Noa2VudCBzaC4sIEFtaXIgVGVtdXIgc2hvaCBrb+KAmWNoYXNpLCA0IHV5MUkwRwYDVQQKDEBBeGJv\ncm90IHRleG5vbG9naXlhbGFyaSB2YSBrb21tdW5pa2F0c2l5YWxhcmluaSByaXYtc2ggdmF6aXJsaWdp\nMTcwNQYDVQQDDC5FUkkgbWFya2F6bGFyaW5pIHJvJ3l4YXRkYW4gbyd0a2F6dXZjaGkgb3JnYW5pMIIB\nIQYDVR0jBIIBGDCCARSAFDix/6x230Rlx1JUP7YcA9qIBAfRoYH1pIHyMIHvMRswGQYJKoZIhvcNAQkB\nFgxpbmZvQG1pdGMudXoxCzAJBgNVBAYTAlVaMT8wPQYDVQQHDDYxMDAwNDcsIFRvc2hrZW50IHNoLiwg\nQW1pciBUZW11ciBzaG9oIGtv4oCZY2hhc2ksIDQgdXkxSTBHBgNVBAoMQEF4Ym9yb3QgdGV4bm9sb2dp\neWFsYXJpIHZhIGtvbW11bmlrYXRzaXlhbGFyaW5pIHJpdi1zaCB2YXppcmxpZ2kxNzA1BgNVBAMMLkVS\nSSBtYXJrYXpsYXJpbmkgcm8neXhhdGRhbiBvJ3RrYXp1dmNoaSBvcmdhbmmCBFdaYTowHQYDVR0OBBYE\nFDix/6x230Rlx1JUP7YcA9qIBAfRMA8GCyqGXAMPAQECAgICBQADQQBfUhLG5lmTyWMgSzHuQ6yC586w\nDz7ogX9qocsV4bE7h0YjcM73ogHQ9q2LkbH/Ru45vuGyEweR0DIG/JffbIZN5l7xaRnpprEMMW/rNKMn\nidnHUPE=";

    /**
     * Set in setProvider to truststore.jks in the working directory.
     */
    File truststoreFile;
    /**
     * Given to JksTrustedCertificateProvider for whichever truststore file is chosen.
     */
    String truststorePassword = "12345678";
    /**
     * When this file exists it replaces truststore.jks for every chain check.
     */
    File testTruststoreFile;

    /**
     * Opens the truststore used by both functions, preferring test-truststore.jks whenever that
     * file exists and otherwise using truststore.jks. get(null) is called before returning so that
     * any ProviderException it raises is thrown from here, inside each caller's truststore error
     * handling, rather than during the chain check.
     */
    private JksTrustedCertificateProvider getTrustedCertificateProvider() throws ProviderException {
        File f = truststoreFile;
        if (testTruststoreFile.exists()) {
            f = testTruststoreFile;
        }
        JksTrustedCertificateProvider tcp = new JksTrustedCertificateProvider(provider, f.getAbsolutePath(), truststorePassword.toCharArray());
        tcp.get(null);
        return tcp;
    }

}
