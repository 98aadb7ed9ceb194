/*
 * Exposes four plugin functions that create key pairs and PKCS#10 certificate requests and inspect
 * existing requests, reporting most errors as JSON responses. generate_keypair stores a new key
 * pair in the session manager and returns its id. create_pkcs10 takes such an id and builds a
 * request in software with KeyUtils, or, for an ID-card key store id, wipes the card and has it
 * generate the key and request. create_pkcs10_from_key signs a request with a key taken from a
 * PKCS#12 file or from a key store already held in the session. get_pkcs10_info decodes a PEM or
 * Base64 request, turns it into a view and checks its self-signature.
 */
package uz.yt.eimzo.kernel.plugin.pkcs10;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.CardException;
import javax.swing.JOptionPane;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;

import uz.yt.cams.common.dto.CertificateKeyInfo;
import uz.yt.cams.common.util.KeyUtils;
import uz.yt.cams.pki.converter.ModelViewConverter;
import uz.yt.cams.pki.view.Pkcs10InfoView;
import uz.yt.eimzo.kernel.plugin.idcard.IDCardPlugin;
import uz.yt.eimzo.kernel.plugin.pkcs10.json.JsonIdTypeResponse;
import uz.yt.eimzo.kernel.plugin.pkcs10.json.JsonPkcs10InfoResponse;
import uz.yt.eimzo.kernel.plugin.pkcs10.json.JsonPkcs10Response;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;
import uz.yt.eimzo.kernel.utils.X500NameUtil;
import uz.yt.idcard.applet.EImzoApplet;
import uz.yt.idcard.applet.dto.FileType;
import uz.yt.idcard.applet.dto.State;
import uz.yt.idcard.applet.exception.ISO7816Exception;
import uz.yt.idcard.applet.util.Hex;
import uz.yt.idcard.applet.util.Reverse;
import uz.yt.idcard.pki.PKI;

/**
 * Relies on provider, sessionManager, name and dateFormat inherited from AbstractPlugin; keyUtils
 * is the only state this class adds.
 */
public class Pkcs10Plugin extends AbstractPlugin {
    private static final Logger LOG = Logger.getLogger(Pkcs10Plugin.class.getName());

    /**
     * Helper for key generation, key lookup and request building, bound to the current security
     * provider.
     */
    private KeyUtils keyUtils;

    public Pkcs10Plugin() {
        super("pkcs10", "Плагин для генерации ключевой пары и формирования запроса на сертификат формата PKCS#10");
    }

    @Override
    public void setProvider(Provider provider) {
        super.setProvider(provider);
        // keyUtils is assigned only here, so setProvider has to run before generate_keypair,
        // create_pkcs10 or create_pkcs10_from_key, which all call keyUtils.
        keyUtils = new KeyUtils(provider);
    }

    /**
     * Generates a key pair for alg_name and parks it in the session manager; the returned id is
     * the handle that create_pkcs10 later looks up.
     */
    @Func(name = "generate_keypair",
            desc = "Сгенерировать ключевую пару")
    public JsonResponse generateKeyPair(@Arg(name = "alg_name", desc = "Название алгоритма") String algName,
                                        @Arg(name = "seed", optional = true,
                                                desc = "Случайные данные для инициализации генератора случайных чисел") String seed) {
        byte[] s = null;
        // An empty seed is replaced by 1024 fresh SecureRandom bytes; a non-empty seed is used as
        // its bytes in the platform default charset, so the same text always gives the same seed
        // bytes.
        if (seed.isEmpty()) {
            s = new byte[0x400];
            SecureRandom r = new SecureRandom();
            r.nextBytes(s);
        } else {
            s = seed.getBytes();
        }
        try {
            KeyPair keyPair = keyUtils.generateKeyPair(s, algName);
            SessionData data = new SessionData();
            // "$TYPE" is what getSessionDataType reads back to pick the branch in create_pkcs10,
            // and "$$KEY_PAIR" holds the KeyPair object itself.
            data.put("$TYPE", SessionManager.Type.KEY_PAIR.name());
            data.put("$$KEY_PAIR", keyPair);
            String key = sessionManager.setSessionData(data);
            // The reply carries the session id together with the type name, here "KEY_PAIR".
            JsonIdTypeResponse response = new JsonIdTypeResponse(key, (String) data.get("$TYPE"));
            return response;
        } catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException | NoSuchProviderException ex) {
            LOG.log(Level.SEVERE, name, ex);
            return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }

    /**
     * Builds a Base64 PKCS#10 request for the key behind kpId: a software key pair is signed
     * locally, while an ID-card key store leads to erasing the card and generating the key on it.
     */
    @Func(name = "create_pkcs10",
            desc = "Формировать запрос на сертификат формата PKCS#10")
    public JsonResponse createPkcs10(@Arg(name = "id", desc = "Идентификатор ключевой пары") String kpId,
                                     @Arg(name = "subject_x500_name", desc = "Имя субъекта в формате X.500") String subject_x500_name,
                                     @Arg(name = "cp_list", optional = true,
                                             desc = "OIDы политик применения сертификатов разделенных запятой") String cpList) {
        SessionData sessionData = sessionManager.getSessionData(kpId);
        SessionManager.Type type = sessionManager.getSessionDataType(kpId);
        // A null type means the id is unknown to the session manager; the type check has to come
        // first because sessionData is not used until a type is known.
        if (type == null)
            return new JsonFailResponse("Ключевая пара по идентификатору не найдена");
        if (type.equals(SessionManager.Type.KEY_PAIR)) {
            try {
                KeyPair keyPair = (KeyPair) sessionData.get("$$KEY_PAIR");
                PKCS10CertificationRequest pkcs10 = null;
                // With an empty cp_list the request carries no attributes; otherwise every listed
                // OID becomes one certificate policy.
                if (!cpList.isEmpty()) {
                    List<PolicyInformation> pliList = new LinkedList<PolicyInformation>();
                    // Entries are trimmed, as in createPkcs10FromKey, so "1.2.3, 1.2.4" gives two
                    // policies.
                    String[] oids = cpList.split(",");
                    // One invalid entry fails the whole call with no request built; for example
                    // "1.2.3,,1.2.4" yields an empty middle entry that cannot form an OID.
                    for (String oid : oids) {
                        try {
                            // Each policy gets a single user-notice qualifier whose text is the
                            // OID string itself, so "1.2.3" appears both as the policy id and as
                            // the notice text.
                            pliList.add(new PolicyInformation(new ASN1ObjectIdentifier(oid.trim()),
                                    new DERSequence(new PolicyQualifierInfo[]{new PolicyQualifierInfo(PolicyQualifierId.id_qt_unotice, new DERSequence(new DERUTF8String(oid.trim())))})));
                        } catch (Throwable t) {
                            return new JsonFailResponse("Передан недействительный OID политики применения сертификатов");
                        }
                    }
                    Map<ASN1ObjectIdentifier, ASN1Encodable> attrs = new HashMap<ASN1ObjectIdentifier, ASN1Encodable>();
                    // The certificatePolicies extension is marked critical and stored as its DER
                    // encoding.
                    Extensions extensions = new Extensions(new Extension(Extension.certificatePolicies,
                            true,
                            new CertificatePolicies(pliList.toArray(new PolicyInformation[0])).toASN1Primitive().getEncoded("DER")));
                    // Extensions in a PKCS#10 request travel inside the PKCS#9 extensionRequest
                    // attribute, which is the only attribute added here.
                    attrs.put(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions);
                    pkcs10 = keyUtils.makePKCS10Request(keyPair, subject_x500_name, attrs);
                } else {
                    pkcs10 = keyUtils.makePKCS10Request(keyPair, subject_x500_name);
                }
                // The response holds the DER encoding of the request, Base64 encoded without PEM
                // headers.
                return new JsonPkcs10Response(Base64.toBase64String(pkcs10.getEncoded()));
            } catch (OperatorCreationException ex) {
                LOG.log(Level.SEVERE, name, ex);
                return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
            }
        } else if (type.equals(SessionManager.Type.IDCARD_EIMZO_KEY_STORE)) {
            // The one-element array lets the anonymous callback hand its result back out, since a
            // local variable it captures cannot be reassigned.
            try {
                final JsonResponse[] resp = new JsonResponse[1];
                List<String> readers = IDCardPlugin.listCardTerminals();
                String readerName;
                // Zero readers or more than one both go to chooseReader; only exactly one reader
                // is used without asking.
                if (readers.size() != 1) {
                    readerName = chooseReader();
                } else {
                    readerName = readers.get(0);
                }
                // A null reader name, such as from a cancelled choice, ends the call before the
                // card is touched.
                if (readerName == null)
                    return new JsonFailResponse("Операция отменена");
                // runCardCommand drives the callback with the applet of the chosen reader; the
                // callback reports success through its boolean and stores the JSON reply in
                // resp[0].
                IDCardPlugin.runCardCommand(readerName, new IDCardPlugin.Callback() {
                    @Override
                    public boolean run(EImzoApplet applet) throws CardException, ISO7816Exception {
                        try {
                            String certSN = "";
                            String validity = "";
                            String fio = "";
                            String pinfl = "";
                            int pinTriesLeft = 0;
                            try {
                                State appletState = applet.getAppletStateInfo().getState();
                                // Only a personalized card is read and confirmed with the user; a
                                // card in any other state goes straight to erasure without
                                // dialogs.
                                if (appletState == State.PERSONALIZED) {
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    applet.readFile(FileType.SERIAL_NUMBER, baos);
                                    certSN = Hex.fromBytes(baos.toByteArray());
                                    baos.reset();
                                    applet.readFile(FileType.VALIDITY, baos);
                                    Date[] dates = IDCardPlugin.parseValidity(baos.toByteArray());
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    // Validity shows the two dates returned by parseValidity,
                                    // start then end, joined by " - " in "yyyy-MM-dd HH:mm:ss"
                                    // form.
                                    validity = sdf.format(dates[0]) + " - " + sdf.format(dates[1]);
                                    baos.reset();
                                    applet.readFile(FileType.X500_NAME, baos);
                                    // The stored subject is split into key and value parts; the CN
                                    // gives the name shown in the dialog, and the value under the
                                    // OID given is shown as the PINFL.
                                    String keyval[] = X500NameUtil.split(new String(baos.toByteArray()));
                                    fio = X500NameUtil.get(keyval, "CN");
                                    pinfl = X500NameUtil.get(keyval, "1.2.860.3.16.1.2");
                                    baos.reset();
                                    pinTriesLeft = applet.getUserPINInfo().getTriesRemaining();
                                    // Any answer other than YES, including closing the dialog,
                                    // cancels before anything on the card changes.
                                    if (JOptionPane.showConfirmDialog(null,
                                            String.format("Состояние ID-карты: ПЕРСОНАЛИЗИРОВАН\nСер.№ Сертификата: %s\nСрок действия: %s\nПИНФЛ: %s\nФ.И.О.:%s\nКол-во попыток ввода PIN-кода: %d\n\nФорматировать ID-карту ?",
                                                    certSN, validity, pinfl, fio, pinTriesLeft),
                                            "Внимание",
                                            JOptionPane.YES_NO_OPTION,
                                            JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                                        resp[0] = new JsonFailResponse("Операция отменена");
                                        return false;
                                    }
                                    // The second warning is shown only while PIN tries remain;
                                    // with zero tries left the first confirmation alone leads to
                                    // erasure.
                                    if (pinTriesLeft != 0) {
                                        if (JOptionPane.showConfirmDialog(null,
                                                "Будут удалены данные пользователя, его закрытый ключ и сертификаты.\nВы действительно хотите форматировать ID-карту ?",
                                                "Внимание",
                                                JOptionPane.YES_NO_OPTION,
                                                JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
                                            resp[0] = new JsonFailResponse("Операция отменена");
                                            return false;
                                        }
                                    }
                                }
                                // The challenge obtained from eraseChallenge is passed through
                                // Reverse.bytes and the same array is then sent to erase, in that
                                // order.
                                byte[] challenge = applet.eraseChallenge();
                                Reverse.bytes(challenge);
                                applet.erase(challenge);
                            } catch (Throwable t) {
                                // Any failure while reading state, asking the user or erasing is
                                // reported as a status read error, and no key is generated.
                                resp[0] = new JsonFailResponse("Ощибка чтения статуса: " + t.getMessage());
                                return false;
                            }
                            // After erasure the card itself generates the key pair and signs the
                            // request, so the private key stays on the card and keyUtils is not
                            // used.
                            PKI pki = new PKI(applet, provider);
                            X500Name subject = new X500Name(subject_x500_name);
                            // Policy attributes here come from PKI.makeCertificatePolicyAttributes
                            // rather than from the loop used in the software branch.
                            Map<ASN1ObjectIdentifier, ASN1Encodable> attributes = PKI.makeCertificatePolicyAttributes(cpList);
                            PKCS10CertificationRequest pkcs10 = pki.generateKeyPairMakePkcs10(subject, attributes);
                            resp[0] = new JsonPkcs10Response(Base64.toBase64String(pkcs10.getEncoded()));
                            return true;
                        } catch (Throwable t) {
                            resp[0] = new JsonFailResponse(t.getMessage());
                            return false;
                        }
                    }
                });
                // The reply is whatever the callback stored: a request, a cancellation or an error
                // message.
                return resp[0];
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
            }
        }
        // Any other session type, such as a key store id, is refused here.
        return new JsonFailResponse("Несоответствующий ключевой паре идентификатор");
    }

    /**
     * Creates a request signed by an existing private key, reusing the certificate's public key
     * and by default its subject name.
     */
    @Func(name = "create_pkcs10_from_key",
            desc = "Формировать запрос на сертификат формата PKCS#10 из существующего ключа")
    public JsonResponse createPkcs10FromKey(@Arg(name = "id", desc = "Идентификато ключа") String keyId,
                                            @Arg(name = "replacement_x500_name", optional = true,
                                                    desc = "Имя субъекта в формате X.500 или '' если нужно получить имя из сертификата по идентификатору ключа") String replacement_x500_name,
                                            @Arg(name = "cp_list", optional = true,
                                                    desc = "OIDы политик применения сертификатов разделенных запятой") String cpList) {
        SessionData sessionData = sessionManager.getSessionData(keyId);
        SessionManager.Type type = sessionManager.getSessionDataType(keyId);
        if (type == null) {
            return new JsonFailResponse("Ключ по идентификатору не найден");
        } else if (type.equals(SessionManager.Type.YTKS_KEY_STORE) ||
                type.equals(SessionManager.Type.PFX_KEY_STORE)) {

            // The prompt shows the key store path; askKeyPassword is given sessionData as well,
            // and a null answer means the user cancelled.
            String password = askKeyPassword("Пароль ключа", "<html>Введите пароль ключа<br />" +
                    sessionData.get("$$KEY_STORE_PATH"), sessionData);
            if (password == null) {
                return new JsonFailResponse("Ввод пароля отменен");
            } else {
                try {
                    CertificateKeyInfo cki;
                    if (type.equals(SessionManager.Type.PFX_KEY_STORE)) {
                        // A PFX store is reloaded from its file path on every call with the
                        // entered password, so a wrong password fails here.
                        KeyStore keyStore = KeyStore.getInstance("PKCS12");
                        try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
                            keyStore.load(fis, password.toCharArray());
                        }
                        String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");
                        cki = keyUtils.fetchKeyInfo(keyStore, alias, password);
                    } else {
                        // Other stores, the YTKS type, are already loaded in the session and are
                        // only unlocked for the stored alias.
                        cki = keyUtils.fetchKeyInfo((KeyStore) sessionData.get("$$KEY_STORE"), (String) sessionData.get("$$KEY_STORE_ALIAS"), password);
                    }
                    PKCS10CertificationRequest pkcs10 = null;
                    // The pair combines the certificate's public key with the private key, so the
                    // request carries the same public key as the existing certificate.
                    KeyPair keyPair = new KeyPair(cki.getCertificate().getPublicKey(), cki.getPrivateKey());
                    String subject_x500_name = replacement_x500_name;
                    // An empty replacement name reuses the certificate subject, read from its encoded
                    // form so that its parts keep their order; that text must parse as an X.500
                    // name for the request to be built.
                    if (replacement_x500_name.isEmpty()) {
                        subject_x500_name = X500Name.getInstance(cki.getCertificate().getSubjectX500Principal().getEncoded()).toString();
                    }
                    // Policy handling is the same as in create_pkcs10: any bad OID fails the call
                    // and each policy's notice text repeats its OID.
                    if (!cpList.isEmpty()) {
                        List<PolicyInformation> pliList = new LinkedList<PolicyInformation>();
                        String[] oids = cpList.split(",");
                        for (String oid : oids) {
                            try {
                                pliList.add(new PolicyInformation(new ASN1ObjectIdentifier(oid.trim()),
                                        new DERSequence(new PolicyQualifierInfo[]{new PolicyQualifierInfo(PolicyQualifierId.id_qt_unotice, new DERSequence(new DERUTF8String(oid.trim())))})));
                            } catch (Throwable t) {
                                return new JsonFailResponse("Передан недействительный OID политики применения сертификатов");
                            }
                        }
                        Map<ASN1ObjectIdentifier, ASN1Encodable> attrs = new HashMap<ASN1ObjectIdentifier, ASN1Encodable>();
                        Extensions extensions = new Extensions(new Extension(Extension.certificatePolicies,
                                true,
                                new CertificatePolicies(pliList.toArray(new PolicyInformation[0])).toASN1Primitive().getEncoded("DER")));
                        attrs.put(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions);
                        pkcs10 = keyUtils.makePKCS10Request(keyPair, subject_x500_name, attrs);
                    } else {
                        pkcs10 = keyUtils.makePKCS10Request(keyPair, subject_x500_name);
                    }
                    return new JsonPkcs10Response(Base64.toBase64String(pkcs10.getEncoded()));
                } catch (CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException ex) {
                    LOG.log(Level.SEVERE, name, ex);
                    // Only these exceptions, which include a wrong password or an unreadable
                    // store, pass sessionData to expirePassword; other throwables leave it
                    // untouched.
                    expirePassword(sessionData);
                    return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
                } catch (Throwable t) {
                    LOG.log(Level.SEVERE, name, t);
                    return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
                }
            }
        }
        // Types other than YTKS or PFX key stores, including key pair ids, are refused.
        return new JsonFailResponse("Несоответствующий ключу идентификатор");
    }

    /**
     * Accepts a request in three forms, tried in order, and returns its view, a verified flag and
     * its DER form in Base64.
     */
    @Func(name = "get_pkcs10_info",
            desc = "Получить информацию о запросе PKCS#10")
    public JsonResponse getPkcs10Info(@Arg(name = "pkcs10", desc = "Сертификат в кодировке BASE64 или PEM") String pkcs10) {
        try {
            JcaPKCS10CertificationRequest pkcs10req = null;
            try {
                // First attempt: the text is itself PEM; a failed cast or parse falls through to
                // the next form.
                PEMParser pp = new PEMParser(new StringReader(pkcs10));
                PKCS10CertificationRequest cr = (PKCS10CertificationRequest) pp.readObject();
                pkcs10req = new JcaPKCS10CertificationRequest(cr);
            } catch (Throwable e) {
                LOG.log(Level.WARNING, "OBJECT IS NOT PEM ENCODED, TRYING BASE64 AND PEM");
                try {
                    // Second attempt: the text is Base64 that decodes to PEM text.
                    PEMParser pp = new PEMParser(new StringReader(new String(Base64.decode(pkcs10))));
                    PKCS10CertificationRequest cr = (PKCS10CertificationRequest) pp.readObject();
                    pkcs10req = new JcaPKCS10CertificationRequest(cr);
                } catch (Throwable t) {
                    LOG.log(Level.WARNING, "OBJECT IS NOT PEM ENCODED, TRYING BASE64 ONLY");
                    try {
                        // Last attempt: the text is Base64 of the raw DER request; if this also
                        // fails the call ends with a format message.
                        pkcs10req = new JcaPKCS10CertificationRequest(Base64.decode(pkcs10));
                    } catch (Throwable t1) {
                        LOG.log(Level.WARNING, "UNABLE TO DECODE");
                        return new JsonFailResponse("Не удалось открыть запрос PKCS#10, требуется передать запрос в формате PEM или BASE64");
                    }
                }
            }
            // Dates in the view use the dateFormat pattern inherited from the plugin base.
            ModelViewConverter mvc = new ModelViewConverter(new SimpleDateFormat(dateFormat));
            Pkcs10InfoView view = mvc.get(pkcs10req);
            // The signature is checked against the public key inside the request itself, which
            // shows the requester holds the matching private key, not who that requester is.
            ContentVerifierProvider verifierProvider = new JcaContentVerifierProviderBuilder().setProvider(provider).build(pkcs10req.getPublicKey());
            if (pkcs10req.isSignatureValid(verifierProvider))
                view.setVerified(true);
            // The request is returned re-encoded as Base64 DER whichever input form was given.
            return new JsonPkcs10InfoResponse(view, Base64.toBase64String(pkcs10req.getEncoded()));
        } catch (InvalidKeyException | NoSuchAlgorithmException e) {
            // Only the message is logged for these two exceptions, not the stack trace.
            LOG.log(Level.SEVERE, name, e.getMessage());
            return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }
}
