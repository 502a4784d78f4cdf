// Stand-in for Play services Wallet (not served): delivers a finished payment task to the
// activity's onActivityResult under requestCode (RESULT_OK with the PaymentData, else
// RESULT_ERROR), through the activity's own pending result, or, where none can be made, straight
// to the activity.
package com.google.android.gms.wallet;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import com.google.android.gms.tasks.Task;
import java.lang.reflect.Method;

public final class AutoResolveHelper {
    public static final int RESULT_ERROR = 1;

    private AutoResolveHelper() {
    }

    public static void resolveTask(Task<PaymentData> task, Activity activity, int requestCode) {
        task.addOnCompleteListener(activity, done -> {
            Intent data = new Intent();
            int resultCode = RESULT_ERROR;
            if (done.isSuccessful() && done.getResult() != null) {
                done.getResult().putInto(data);
                resultCode = Activity.RESULT_OK;
            }
            try {
                PendingIntent pending = activity.createPendingResult(requestCode, data, PendingIntent.FLAG_ONE_SHOT);
                if (pending != null) {
                    pending.send(activity, resultCode, data);
                } else {
                    // No activity manager to route a pending result (Robolectric): hand it to the activity itself
                    Method onResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    onResult.setAccessible(true);
                    onResult.invoke(activity, requestCode, resultCode, data);
                }
            } catch (PendingIntent.CanceledException | ReflectiveOperationException e) {
                // the activity is gone: nobody is left to take the result
            }
        });
    }
}
