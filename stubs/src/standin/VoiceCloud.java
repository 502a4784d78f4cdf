// Stand-in (not the app's code): the Twilio Voice SDK's connect on the test JVM. The SDK
// (com.twilio:voice-android, served and in the build) places calls through its native library, an
// Android .so that a desktop JVM cannot load, and through Twilio's cloud, which tests must not reach.
// This Robolectric shadow of Voice.connect does what the SDK does up to there (the RECORD_AUDIO
// check, a Call in CONNECTING for the listener) and then what the SDK reports when the cloud cannot
// be reached: onConnectFailure with its connection error (31005), on the caller's looper.
// Tests that place a call apply it with @Config(shadows = [VoiceCloud::class]).
package standin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.twilio.voice.Call;
import com.twilio.voice.CallException;
import com.twilio.voice.ConnectOptions;
import com.twilio.voice.Voice;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Voice.class)
public class VoiceCloud {

    @Implementation
    protected static Call connect(Context context, ConnectOptions options, Call.Listener listener) throws Exception {
        if (context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != 0) {
            throw new SecurityException("Requires the RECORD_AUDIO permission");
        }
        // The SDK's own Call and connection error (both package-private in the SDK).
        Constructor<Call> newCall = Call.class.getDeclaredConstructor(Context.class, String.class, Call.Listener.class);
        newCall.setAccessible(true);
        Call call = newCall.newInstance(context.getApplicationContext(), options.getAccessToken(), listener);
        Field unreachable = CallException.class.getDeclaredField("CallConnectionErrorException");
        unreachable.setAccessible(true);
        CallException error = (CallException) unreachable.get(null);
        new Handler(Looper.myLooper()).post(() -> listener.onConnectFailure(call, error));
        return call;
    }
}
