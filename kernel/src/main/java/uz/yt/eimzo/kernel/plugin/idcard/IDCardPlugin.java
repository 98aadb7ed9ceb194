/*
 * Exposes ID-card smart-card operations as JSON plugin functions: listing PC/SC readers,
 * registering an ID-card key type in a session, and personalizing a card with a certificate chain,
 * validity, serial number, subject name and PIN. The static helpers reach the reader through
 * either the default PC/SC TerminalFactory or the JNA2PCSC provider, chosen by
 * fixWin8IssueEnabled; that flag stays false, so the default factory is used, until
 * initFixWin8Issue sets it. One static lock guards both reader listing and card commands, and a
 * caller that finds it taken gets a "Smartcard is busy" CardException at once instead of waiting.
 * runCardCommand connects to the named reader, obtains an EImzoApplet, hands it to a Callback,
 * then deselects the applet and disconnects. The class also keeps an in-memory PIN cache keyed by
 * certificate serial number that expires after six hours, and a createPkcs7 helper that signs
 * through the card and pulls out the signer's raw signature.
 */
package uz.yt.eimzo.kernel.plugin.idcard;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import jnasmartcardio.Smartcardio;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.cams.pki.DocumentVerifier;
import uz.yt.cams.pki.dto.Pkcs7Info;
import uz.yt.cams.pki.dto.Pkcs7SignerInfo;
import uz.yt.eimzo.kernel.plugin.idcard.json.JsonListReadersResponse;
import uz.yt.eimzo.kernel.plugin.pkcs10.json.JsonIdTypeResponse;
import uz.yt.eimzo.kernel.plugin.pkcs7.json.JsonCreatePkcs7Response;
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
import uz.yt.idcard.applet.EImzoAppletFactory;
import uz.yt.idcard.applet.dto.FileType;
import uz.yt.idcard.applet.exception.DataParseException;
import uz.yt.idcard.applet.exception.ISO7816Exception;
import uz.yt.idcard.pki.PKI;

public class IDCardPlugin extends AbstractPlugin {

    private static final Logger LOG = Logger.getLogger(IDCardPlugin.class.getName());

    /**
     * Work done while the card is connected and the lock is held; the boolean returned by run
     * becomes the result of runCardCommand.
     */
    public interface Callback {

        boolean run(EImzoApplet applet) throws CardException, ISO7816Exception;
    }

    /**
     * Shared by listCardTerminals and runCardCommand and taken with tryLock, so a concurrent
     * caller fails instead of blocking. Because it is reentrant, the thread that holds it can
     * acquire it again, for example from inside a callback.
     */
    private static Lock lock = new ReentrantLock();

    /**
     * The 14 digits of a formatted time are stored on the card as 7 bytes by hex-decoding the
     * digit string, so a notBefore/notAfter pair takes 14 bytes.
     */
    public static final String VALIDITY_DATE_FORMAT = "yyyyMMddHHmmss";
    
    /**
     * Take parsed raw validity date (costituted with 14 bytes) and return not
     * before and not after times.
     *
     * @param data
     * @return [notBefore, notAfter]
     * @throws ParseException
     */
    public static Date[] parseValidity(byte[] data) throws ParseException {
        // Reverses the encoding built in personalize: the bytes are hex-encoded back into digits,
        // the first 14 are parsed as notBefore and the next 14 as notAfter. Input shorter than 14
        // bytes makes substring throw, and bytes past the 14th are ignored; parsing uses the
        // default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat(VALIDITY_DATE_FORMAT);
        String s = Hex.toHexString(data);
        return new Date[]{dateFormat.parse(s.substring(0, 14)), dateFormat.parse(s.substring(14, 28))};
    }

    /**
     * Pairs a cached PIN with the moment it was stored, which getSavedPINCode compares against a
     * six-hour cutoff.
     */
    private static class PINDate {

        private final Date saveDate = new Date();
        private final String pinCode;

        public PINDate(String pinCode) {
            this.pinCode = pinCode;
        }
    };

    /**
     * A plain unsynchronized HashMap; entries leave it only when an expired one is looked up or
     * when clearSavedPINCodes runs.
     */
    private static Map<String, PINDate> SAVED_PINCODES = new HashMap<>();

    public IDCardPlugin() {
        super("idcard", "Плагин для работы с ID-card E-IMZO");
    }

    @Func(name = "list_readers", desc = "Получить список считывателей")
    public JsonResponse listReades() {
        // Any failure, including the lock being busy, becomes a JsonRuntimeException carrying the
        // exception's simple class name; appending the empty string turns a null message into the
        // text "null".
        try {
            return new JsonListReadersResponse(listCardTerminals());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            String message = "";
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + message);
        }
    }

    @Func(name = "load_key", desc = "Получить идентификатор ключа ID-карты в считывателе")
    public JsonResponse loadKey() {
        // The card is found and asked for its PIN only when the key is used.
        SessionData data = new SessionData();
        // The same "$TYPE" value is read back so the response reports the type that was actually
        // stored under the new session id.
        data.put("$TYPE", SessionManager.Type.IDCARD_EIMZO_KEY_STORE.name());
        return new JsonIdTypeResponse(sessionManager.setSessionData(data), (String) data.get("$TYPE"));
    }

    @Func(name = "personalize", desc = "Персонализировать ID-карту записав новые сертификаты и установив PIN-код")
    public JsonResponse personalize(
            @Arg(name = "pincode", desc = "PIN-код") String pincode,
            @Arg(name = "subject_certificate_64", desc = "Сертификат субъекта в кодировке BASE64") String subject_certificate_64,
            @Arg(name = "ca_certificate_64", desc = "Сертификат Центра Регистрации в кодировке BASE64") String ca_certificate_64,
            @Arg(name = "root_certificate_64", desc = "Корневой сертификат в кодировке BASE64") String root_certificate_64
    ) {
        // The PIN is checked before any reader or certificate work: "1234" passes, while "12a4",
        // "" and "123456789" fail. A null pincode throws here, outside the try, so it is not
        // turned into a JSON response.
        if (!validPINCode(pincode.toCharArray(), 8)) {
            return new JsonFailResponse("PIN-код ID-карты должен состоять из цифр длинной от 1 до 8 (включительно)");
        }
        try {
            JsonResponse[] resp = new JsonResponse[1];
            String readerName;
            List<String> readers = listCardTerminals();
            // With no reader or several readers the user is asked through chooseReader; exactly
            // one reader is used directly. A null choice is reported as a cancelled operation.
            if (readers.size() != 1) {
                readerName = chooseReader();
            } else {
                readerName = readers.get(0);
            }
            if (readerName == null) {
                return new JsonFailResponse("Операция отменена");
            }
            // The chain is decoded and checked before the card is touched: the subject must be
            // signed by the CA, the CA by the root, and the root by itself. Any decoding or
            // signature failure falls through to the outer catch.
            final X509Certificate subjectCert = CommonUtils.convert(Base64.decode(subject_certificate_64), provider);
            final X509Certificate caCert = CommonUtils.convert(Base64.decode(ca_certificate_64), provider);
            final X509Certificate rootCert = CommonUtils.convert(Base64.decode(root_certificate_64), provider);
            subjectCert.verify(caCert.getPublicKey(), provider.getName());
            caCert.verify(rootCert.getPublicKey(), provider.getName());
            rootCert.verify(rootCert.getPublicKey(), provider.getName());
            SimpleDateFormat sdf = new SimpleDateFormat(VALIDITY_DATE_FORMAT);
            // Each date is formatted as 14 digits in the default time zone, and the 28-digit
            // concatenation is hex-decoded into the 14-byte layout that parseValidity reads.
            final byte[] validityRaw = Hex.decode(sdf.format(subjectCert.getNotBefore()) + sdf.format(subjectCert.getNotAfter()));
            // The serial is the BigInteger's two's-complement form, so it may start with a zero
            // byte. The subject name is the DN string encoded with the platform default charset.
            final byte[] serialNumberRaw = subjectCert.getSerialNumber().toByteArray();
            final byte[] X500NameRaw = subjectCert.getSubjectDN().getName().getBytes();
            final String pinCode = pincode;
            // The callback stores its result in resp rather than throwing, so card errors surface
            // as a JSON error response; resp stays null if the reader name is not found, which is
            // answered below.
            runCardCommand(readerName, new IDCardPlugin.Callback() {
                @Override
                public boolean run(EImzoApplet applet) throws CardException, ISO7816Exception {
                    try {
                        // Certificates are written root first, then metadata, and the PIN is set
                        // last. If any write throws, personalize is not reached, and the files
                        // already written are not undone here.
                        applet.writeFile(FileType.ROOT_CERTIFICATE, rootCert.getEncoded());
                        applet.writeFile(FileType.CA_CERTIFICATE, caCert.getEncoded());
                        applet.writeFile(FileType.USER_CERTIFICATE, subjectCert.getEncoded());
                        applet.writeFile(FileType.VALIDITY, validityRaw);
                        applet.writeFile(FileType.SERIAL_NUMBER, serialNumberRaw);
                        applet.writeFile(FileType.X500_NAME, X500NameRaw);
                        applet.personalize(pinCode);
                        resp[0] = new JsonSuccessfulResponse();
                        return true;
                    } catch (Throwable t) {
                        resp[0] = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
                        return false;
                    }
                }
            });
            if (resp[0] == null) {
                return new JsonFailResponse("Считыватель ID-кард не найден: " + readerName);
            }
            return resp[0];
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }

    /**
     * Every character is checked first, so the loop returns false at the first non-digit; an empty
     * array passes the loop and then fails the length test.
     */
    public static boolean validPINCode(char[] password, int size) {
        for (char c : password) {
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return password.length <= size && password.length > 0;
    }

    /**
     * The JNA provider is registered only when no provider named JNA2PCSC is installed yet, so
     * repeated calls do not add it twice.
     */
    private static void listCardTerminalsJnaSmartcardio(List<String> readers) throws NoSuchAlgorithmException, NoSuchProviderException, CardException {
        if (Security.getProvider("JNA2PCSC") == null) {
            Security.addProvider(new Smartcardio());
        }
        TerminalFactory tf = TerminalFactory.getInstance("PC/SC", null, "JNA2PCSC");
        CardTerminals cts = tf.terminals();
        List<CardTerminal> ctList = cts.list();
        for (CardTerminal ct : ctList) {
            readers.add(ct.getName());
        }
    }

    private static void listCardTerminalsDefault(List<String> readers) throws CardException {
        TerminalFactory tf = TerminalFactory.getDefault();
        CardTerminals cts = tf.terminals();
        List<CardTerminal> ctList = cts.list();
        for (CardTerminal ct : ctList) {
            readers.add(ct.getName());
        }
    }

    public static List<String> listCardTerminals() throws CardException {
        // Every caller gets its own fresh list, and it is filled only while the lock is held.
        if (lock.tryLock()) {
            try {
                List<String> readers = new LinkedList<>();
                try {
                    if (fixWin8IssueEnabled) {
                        readers.clear();
                        listCardTerminalsJnaSmartcardio(readers);
                    } else {
                        readers.clear();
                        listCardTerminalsDefault(readers);
                    }
                    return readers;
                } catch (Throwable t) {
                    // A failure whose message is exactly "list() failed" is answered with the
                    // names collected so far instead of an error. Every other failure is rewrapped
                    // as a CardException.
                    if ("list() failed".equals(t.getMessage())) {
                        return readers;
                    }
                    throw new CardException(t.getMessage(), t);
                }
            } finally {
                lock.unlock();
            }
        } else {
            throw new CardException("Smartcard is busy");
        }
    }

    /**
     * Readers are matched by exact name. found is set before connecting, with T=1 as the protocol.
     * The inner finally deselects the applet even when the callback throws, and the outer one
     * disconnects with a reset. The callback's result for the first matching reader is returned;
     * false means no reader had that name.
     */
    private static boolean runCardCommandJnaSmartcardio(String readerName, Callback callback, AtomicBoolean found) throws NoSuchAlgorithmException, CardException, ISO7816Exception, NoSuchProviderException {
        if (Security.getProvider("JNA2PCSC") == null) {
            Security.addProvider(new Smartcardio());
        }
        TerminalFactory tf = TerminalFactory.getInstance("PC/SC", null, "JNA2PCSC");
        CardTerminals cts = tf.terminals();
        List<CardTerminal> ctList = cts.list();
        for (CardTerminal ct : ctList) {
            if (ct.getName().equals(readerName)) {
                found.set(true);
                final Card card = ct.connect("T=1");
                try {
                    LOG.log(Level.FINE, "Card ATR {0}", Hex.encode(card.getATR().getBytes()));
                    final CardChannel channel = card.getBasicChannel();
                    EImzoAppletFactory eiaf = new EImzoAppletFactory();
                    EImzoApplet applet = eiaf.get(channel);
                    try {
                        return callback.run(applet);
                    } finally {
                        eiaf.deselect(channel);
                    }
                } finally {
                    card.disconnect(true);
                }
            }
        }
        return false;
    }

    /**
     * Same flow as the JNA variant but through the default factory. Here CardException and
     * ISO7816Exception reach the caller unwrapped.
     */
    private static boolean runCardCommandDefault(String readerName, Callback callback, AtomicBoolean found) throws CardException, ISO7816Exception {
        TerminalFactory tf = TerminalFactory.getDefault();
        CardTerminals cts = tf.terminals();
        List<CardTerminal> ctList = cts.list();
        for (CardTerminal ct : ctList) {
            if (ct.getName().equals(readerName)) {
                found.set(true);
                final Card card = ct.connect("T=1");
                try {
                    LOG.log(Level.FINE, "Card ATR {0}", Hex.encode(card.getATR().getBytes()));
                    final CardChannel channel = card.getBasicChannel();
                    EImzoAppletFactory eiaf = new EImzoAppletFactory();
                    EImzoApplet applet = eiaf.get(channel);
                    try {
                        return callback.run(applet);
                    } finally {
                        eiaf.deselect(channel);
                    }
                } finally {
                    card.disconnect(true);
                }
            }
        }
        return false;
    }

    /**
     * A null reader name returns false without touching any terminal. Lock contention throws
     * "Smartcard is busy" instead of waiting.
     */
    public static boolean runCardCommand(String readerName, Callback callback) throws CardException, ISO7816Exception {
        if (lock.tryLock()) {
            try {
                if (readerName == null) {
                    return false;
                }
                final AtomicBoolean found = new AtomicBoolean(false);
                if (fixWin8IssueEnabled) {
                    // On the JNA path every failure, including ISO7816Exception, is rewrapped as a
                    // CardException, so callers see a different exception type than on the default
                    // path.
                    try {
                        return runCardCommandJnaSmartcardio(readerName, callback, found);
                    } catch (Throwable t) {
                        throw new CardException(t.getMessage(), t);
                    }
                } else {
                    return runCardCommandDefault(readerName, callback, found);
                }
            } finally {
                lock.unlock();
            }
        } else {
            throw new CardException("Smartcard is busy");
        }
    }

    /**
     * Selects the JNA2PCSC path for both listing and card commands. It is false until
     * initFixWin8Issue sets it, and nothing in this class resets it.
     */
    public static boolean fixWin8IssueEnabled;

    public static JsonCreatePkcs7Response createPkcs7(
            final Provider provider, 
            EImzoApplet applet, 
            String data_64,
            boolean attached
        ) throws CardException, ISO7816Exception, DataParseException, IOException, NoSuchAlgorithmException, CertificateException, OperatorCreationException, CMSException {
        // The PKCS#7 is created on the card, the user certificate is read from the card, and the
        // result is verified again. This recovers the raw signature value belonging to the card's
        // certificate.
        PKI pki = new PKI(applet, provider);
        final byte[] data = Base64.decode(data_64);
        byte[] pkcs7 = pki.createPkcs7(data, attached);
        byte[] userCertBytes = pki.readFile(FileType.USER_CERTIFICATE);
        X509CertificateHolder userCertHolder = new X509CertificateHolder(userCertBytes);
        X509Certificate signerCertificate = new JcaX509CertificateConverter().setProvider(provider).getCertificate(userCertHolder);

        DocumentVerifier verifier = new DocumentVerifier(provider, null);
        Pkcs7Info info;
        // A detached signature holds no content, so its verification is given the original decoded
        // data.
        if (attached) {
            info = verifier.verifyPkcs7Attached(pkcs7);
        } else {
            info = verifier.verifyPkcs7Detached(pkcs7, data);
        }
        byte[] signature = null;
        // The signer is matched by certificate serial number. If several signers match, the last
        // one wins; if none match, signature stays null.
        for (Pkcs7SignerInfo signerInfo : info) {
            if (signerInfo.getSignerId().getSerialNumber().equals(signerCertificate.getSerialNumber())) {
                signature = signerInfo.getSignature();
            }
        }
        // The serial is rendered in lowercase hexadecimal without padding, for example 255 becomes
        // "ff".
        return new JsonCreatePkcs7Response(
                Base64.toBase64String(pkcs7),
                signerCertificate.getSerialNumber().toString(16),
                Hex.toHexString(signature));
    }

    public static String getSavedPINCode(String certSN) {
        PINDate pd = SAVED_PINCODES.get(certSN);
        if (pd == null) {
            return null;
        }
        // The cutoff is now minus six hours, and an entry stored before it is removed and treated
        // as absent. A PIN saved at 09:00 is still returned at 14:59, but at 15:01 the cutoff is
        // 09:01, so it is dropped.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.HOUR_OF_DAY, -6);
        if (cal.getTime().after(pd.saveDate)) {
            SAVED_PINCODES.remove(certSN);
            return null;
        }
        return pd.pinCode;
    }

    /**
     * Saving under an existing serial replaces the old PIN and restarts its six-hour window.
     */
    public static void savePINCode(String certSN, String pinCode) {
        SAVED_PINCODES.put(certSN, new PINDate(pinCode));
    }

    public static void clearSavedPINCodes() {
        SAVED_PINCODES.clear();
    }

    public static void initFixWin8Issue() {
        String os = System.getProperty("os.name");
        String version = System.getProperty("os.version");
        LOG.log(Level.INFO, "OS: {0}", os);
        LOG.log(Level.INFO, "OS version: {0}", version);
        // Windows is detected by "win" in the lowercased os.name. Only a version of exactly two
        // numeric parts is considered: major above 6, or 6 with minor 2 or more, enables the flag,
        // so "6.2" and "10.0" enable it and "6.1" does not. Versions that don't parse leave the
        // flag unchanged.
        if (os.toLowerCase().indexOf("win") >= 0) {
            String[] mmv = version.split("\\.");
            if (mmv.length == 2) {
                try {
                    int major = Integer.parseInt(mmv[0]);
                    int minor = Integer.parseInt(mmv[1]);
                    if (major > 6) {
                        fixWin8IssueEnabled = true;
                    } else if (major == 6 && minor >= 2) {
                        fixWin8IssueEnabled = true;
                    }
                } catch (NumberFormatException e) {
                }
            }
        }
        LOG.log(Level.INFO, "fix win8 smartcard list issue enabled: {0}", fixWin8IssueEnabled);
    }
}
