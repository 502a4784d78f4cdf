/*
 * Holds the last message and three counters, all starting empty or zero, and attaches a message
 * callback in its constructor.
 */
package app.location;

import android.os.Handler;
import android.os.Message;

import geolocation.client.GeolocationClient;
import network.ApiClient;

import java.lang.ref.WeakReference;

public final class ServiceState {
  public String lastMessage;
  public int m_pendingCount;
  public int m_attemptCount;
  public int m_maxAttempts;

  public ServiceState(WeakReference<GeolocationClient> observer) {
    this.lastMessage = null;
    this.m_pendingCount = 0;
    this.m_attemptCount = 0;
    this.m_maxAttempts = 0;
    // A Handler built without a Looper binds to the calling thread's looper.
    new Handler(new Handler.Callback() {
      @Override
      public final boolean handleMessage(Message msg) {
        // Only messages with what == 0 are handled here; returning false passes the others to the
        // Handler's own handleMessage.
        if (msg.what != 0) {
          return false;
        }
        RegionObserver observer = new RegionObserver(ServiceState.this);
        ApiClient apiClient = new ApiClient(observer);
        throw null;
      }
    });
  }
}
