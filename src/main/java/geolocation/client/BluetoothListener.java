package geolocation.client;

/**
 * Told when the engine's reply carries a bluetooth_message (the check wants Bluetooth on).
 */
public interface BluetoothListener {
    void onBluetoothDisable();
}
