/*
 * Offers two functions over PKCS#12 key files: list_all_certificates scans the key folder of each
 * disk CommonUtils.findDisks reports and lists every key entry, and load_key checks that one file
 * holds a key entry under the given alias, then records the file path and alias in a new session
 * of type PFX_KEY_STORE. Both go through open, so only aliases and entry kinds are read here.
 */
package uz.yt.eimzo.kernel.plugin.pfx;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import uz.yt.eimzo.kernel.plugin.pfx.dto.KeyInfo;
import uz.yt.eimzo.kernel.plugin.pfx.json.JsonListPfxCertificatesResponse;
import uz.yt.eimzo.kernel.plugin.pkcs10.json.JsonIdTypeResponse;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;
import uz.yt.eimzo.kernel.utils.CommonUtils;

/**
 * Key files in PKCS#12 (.pfx) format, kept in the DSKEYS folder of a disk. The password is asked
 * only when a key is used.
 */
public class PfxPlugin extends AbstractPlugin {

    private static final Logger LOG = Logger.getLogger(PfxPlugin.class.getName());

    public static final String KEYS_FOLDER = "DSKEYS";
    public static final String EXTENSION = ".pfx";

    public PfxPlugin() {
        super("pfx", "Плагин для работы с файлами ключей формата PFX");
    }

    /** Opens the file without a password, which is enough to read its aliases. */
    private static KeyStore open(File file) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream is = new FileInputStream(file)) {
            keyStore.load(is, null);
        }
        return keyStore;
    }

    @Func(name = "list_all_certificates", desc = "Получить список всех сертификатов пользователя")
    public JsonResponse listAllCertificates() {
        List<KeyInfo> keys = new LinkedList<>();
        for (String disk : CommonUtils.findDisks()) {
            // The filter lowercases the name first, so Key.PFX matches as well as key.pfx;
            // listFiles gives null when the DSKEYS folder is missing or unreadable, and the next
            // check skips that disk.
            File[] files = new File(disk, KEYS_FOLDER).listFiles((dir, fileName) -> fileName.toLowerCase().endsWith(EXTENSION));
            if (files == null) {
                continue;
            }
            for (File file : files) {
                // The extension is cut off by length, keeping the name's own case: Key.PFX gives
                // Key.
                String name = file.getName().substring(0, file.getName().length() - EXTENSION.length());
                try {
                    KeyStore keyStore = open(file);
                    for (String alias : Collections.list(keyStore.aliases())) {
                        // Certificate-only entries are passed over, and a file with several key
                        // entries yields one KeyInfo per alias.
                        if (keyStore.isKeyEntry(alias)) {
                            keys.add(new KeyInfo(disk, KEYS_FOLDER, name, alias));
                        }
                    }
                } catch (Throwable t) {
                    // A broken or unreadable file is logged and skipped, so it does not stop the
                    // listing of the others.
                    LOG.log(Level.WARNING, file.getPath(), t);
                }
            }
        }
        return new JsonListPfxCertificatesResponse(keys);
    }

    @Func(name = "load_key", desc = "Загрузить ключ и получить идентификатор ключа")
    public JsonResponse loadKey(
            @Arg(name = "disk", desc = "Диск") String disk,
            @Arg(name = "path", desc = "Путь (обычно 'DSKEYS')") String path,
            @Arg(name = "name", desc = "Имя файла без расширения") String name,
            @Arg(name = "alias", desc = "Имя ключа в файле") String alias) {
        // Example: disk X, path DSKEYS and name mykey give X/DSKEYS/mykey.pfx, with the platform's
        // separator; the extension is always added in lower case.
        File file = new File(new File(disk, path), name + EXTENSION);
        if (!file.isFile()) {
            // A missing file is a refusal with a reason, not an exception reply.
            return new JsonFailResponse("Файл ключа не найден: " + file.getPath());
        }
        try {
            // The file is opened only to confirm the alias names a key entry; an unknown alias or
            // a certificate-only entry is refused.
            if (!open(file).isKeyEntry(alias)) {
                return new JsonFailResponse("Ключ '" + alias + "' в файле " + file.getPath() + " не найден");
            }
            SessionData data = new SessionData();
            data.put("$TYPE", SessionManager.Type.PFX_KEY_STORE.name());
            // Only the path and alias are stored, no password or key.
            data.put("$$KEY_STORE_PATH", file.getPath());
            data.put("$$KEY_STORE_ALIAS", alias);
            return new JsonIdTypeResponse(sessionManager.setSessionData(data), (String) data.get("$TYPE"));
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }
}
