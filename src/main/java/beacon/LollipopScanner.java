/*
 * Supplies BleScanner's scan hooks for API level 21 using BluetoothLeScanner. prepareHw obtains
 * the scanner and low-latency settings, and startScan and stopScan register and unregister one
 * shared callback. That callback forwards each single result's raw bytes, RSSI and device into
 * processScanRecord.
 */
package beacon;

import android.annotation.TargetApi;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import app.location.report.GeoLogger;

import java.util.ArrayList;
import java.util.List;

@TargetApi(21)
public final class LollipopScanner extends BleScanner {
    public BluetoothLeScanner leScanner;
    /**
     * An empty filter list asks the platform for all advertisements; filtering happens later in
     * parseBeacon.
     */
    public ArrayList scanFilters;
    public ScanSettings scanSettings;

    public LollipopScanner(Context context) {
        super(context);
        this.leScanner = null;
        this.scanSettings = null;
        this.scanFilters = null;
        this.scanFilters = new ArrayList();
    }

    @Override
    protected final void prepareHw() {
        if (this.leScanner == null) {
            this.leScanner = this.adapter.getBluetoothLeScanner();
        }
        if (this.scanSettings == null) {
            // Scan mode 2 is the platform's low-latency mode.
            this.scanSettings = new ScanSettings.Builder().setScanMode(2).build();
        }
    }

    @Override
    public final void startScan() {
        if (this.leScanner == null) {
            // Fetched here too in case startScan runs before prepareHw.
            this.leScanner = this.adapter.getBluetoothLeScanner();
        }
        this.leScanner.startScan(this.scanFilters, this.scanSettings, this.callback);
    }

    @Override
    public final void stopScan() {
        // Must receive the same callback instance that was passed to startScan for the platform to
        // stop that scan.
        this.leScanner.stopScan(this.callback);
    }

    public ScanCallback callback = new ScanCallback() {
        @Override
        public final void onScanResult(int callbackType, ScanResult result) {
            // Results that arrive after scanning is cleared, or that have no scan record, are
            // dropped.
            if (!LollipopScanner.this.scanning || result.getScanRecord() == null) {
                return;
            }
            LollipopScanner.this.processScanRecord(result.getScanRecord().getBytes(), result.getRssi(), result.getDevice());
        }

        @Override
        public final void onBatchScanResults(List<ScanResult> list) {
            // Batched results are only logged, not passed to processScanRecord.
            GeoLogger.logWarnFormatted("e", "BLE onBatchScanResults. Results: " + list);
        }

        @Override
        public final void onScanFailed(int errorCode) {
            if (LollipopScanner.this.scanning) {
                GeoLogger.logWarnFormatted("e", "BLE on scan failed. Error code: " + errorCode);
            }
        }
    };
}
