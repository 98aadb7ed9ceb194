package uz.yt.eimzo.kernel.spi.plugin.manager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;

/**
 * Keeps session data in memory under random ids that plugins hand to the page.
 */
public class SessionManager {

    public enum Type {
        YTKS_KEY_STORE, PFX_KEY_STORE, IDCARD_EIMZO_KEY_STORE, KEY_PAIR, TRUST_STORE, CRL
    }

    private final Map<String, SessionData> sessions = new ConcurrentHashMap<>();

    /** Keeps the data under a new random id and returns the id. */
    public String setSessionData(SessionData data) {
        // 128 random bits as 32 hex digits, with the dashes of the UUID form removed.
        String id = UUID.randomUUID().toString().replace("-", "");
        // This class has no way to remove a session; it lives as long as the manager.
        sessions.put(id, data);
        return id;
    }

    public SessionData getSessionData(String id) {
        // ConcurrentHashMap rejects null keys, so a null id is answered with null here.
        return id == null ? null : sessions.get(id);
    }

    /** The type kept in the data's "$TYPE" entry; null for an unknown id. */
    public Type getSessionDataType(String id) {
        SessionData data = getSessionData(id);
        if (data == null || data.get("$TYPE") == null) {
            return null;
        }
        // A stored name that is not a Type constant makes valueOf throw IllegalArgumentException.
        return Type.valueOf((String) data.get("$TYPE"));
    }
}
