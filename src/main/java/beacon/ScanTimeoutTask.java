/*
 * Ends a timed scan after its period. It stops the platform scan when Bluetooth is on, except in
 * background-only mode. It then marks the scanner idle, so later results are ignored, and hands
 * the final grouping to the listener.
 */
package beacon;

public final class ScanTimeoutTask implements Runnable {
    public final BleScanner scanner;

    public ScanTimeoutTask(BleScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public final void run() {
        if (this.scanner.background) {
            if (this.scanner.foreground && this.scanner.adapter.isEnabled()) {
                this.scanner.stopScan();
            }
        } else if (this.scanner.adapter.isEnabled()) {
            this.scanner.stopScan();
        }
        this.scanner.scanning = false;
        ScanListener scanListener = this.scanner.getListener();
        if (scanListener != null) {
            scanListener.onBeaconsFound(this.scanner.buildResults());
        }
    }
}
