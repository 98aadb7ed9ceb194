package uz.yt.eimzo.kernel.factory;

import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;

public class SessionManagerFactory {

    /**
     * Created once when the class loads, and every caller gets this same instance.
     */
    private static final SessionManager SESSION_MANAGER = new SessionManager();

    /** The one in-memory session manager of the program. */
    public static SessionManager getSessionManager() {
        return SESSION_MANAGER;
    }
}
