package app.location.report;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Follows the USB state broadcasts (android.hardware.usb.action.USB_STATE) while a request runs
 * and keeps LocationXml.usbConnected, written into the engine request, up to date.
 */
public final class UsbStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LocationXml.usbConnected = intent != null && intent.getBooleanExtra("connected", false);
    }
}
