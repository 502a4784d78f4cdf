/*
 * Builds an identifier for a wake lock from the process id and the lock's identity hash.
 */
package wakelock;

import android.os.PowerManager;
import android.os.Process;
import android.text.TextUtils;

import androidx.annotation.NonNull;

@Deprecated
public final class WakeLockTagger {

    @NonNull
    public static String wakeLockId(@NonNull PowerManager.WakeLock wakeLock) {
        // Puts the pid in the upper 32 bits: pid 5 with hash 7 gives 21474836487.
        String msg = String.valueOf(((long) Process.myPid() << 32) | System.identityHashCode(wakeLock));
        String clientPackageName = null;
        // clientPackageName is null, so the suffix is empty and the id is the number alone.
        return msg + String.valueOf(TextUtils.isEmpty(clientPackageName) ? "" : null);
    }
}
