package app.location.session;

/**
 * The location library's process-wide session. A scanner that is collected releases it (see
 * NormalScanner/IndoorScanner.finalize), so the next getInstance starts a fresh one.
 */
public final class SessionManager {
    private static SessionManager instance;

    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    public final void release() {
        synchronized (SessionManager.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }
}
