package app.location.report;

import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * Application context of the location library, set by the client when it starts
 * (LocationClient) and read wherever a job needs a context or a system service.
 */
public final class AppContext {
    public static WeakReference<Context> contextRef = new WeakReference<>(null);

    public static Context getContext() {
        return contextRef.get();
    }

    public static Context get() {
        return contextRef.get();
    }

    // Null when no context is set yet.
    public static Object getSystemService(String name) {
        Context context = contextRef.get();
        return context != null ? context.getSystemService(name) : null;
    }
}
