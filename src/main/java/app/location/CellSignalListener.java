/*
 * Keeps a table of recently seen GSM cells, keyed by cell ID, fed by the telephony callbacks this
 * object registers for in its constructor. A location change adds an entry with the cell's LAC,
 * the MCC and MNC taken from the network operator string, and the current time. A signal change
 * makes sure the current cell has an entry and writes its signal into it. Both callbacks first
 * drop entries older than maxAgeMs, and one lock guards the table.
 */
package app.location;

import android.annotation.SuppressLint;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import app.location.report.AppContext;
import app.location.report.DeviceInfo;
import app.location.report.GeoLogger;

public final class CellSignalListener extends PhoneStateListener {
    /**
     * Reentrant because onSignalStrengthsChanged calls onCellLocationChanged while it already
     * holds the lock; a non-reentrant lock would block on itself there.
     */
    public ReentrantLock lock = new ReentrantLock();
    @SuppressLint("UseSparseArrays")
    public HashMap cells;
    /**
     * Entry lifetime in milliseconds; the constructor sets 300000, which is five minutes.
     */
    public long maxAgeMs;

    /**
     * Takes no lock itself, so callers must hold lock; both callbacks call it first. An entry
     * stamped at 1,000 with maxAgeMs 300,000 is removed once the clock passes 301,000. Removal
     * goes through the iterator so the map can change during the walk.
     */
    public final void evictStale() {
        Iterator iterator = this.cells.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<Integer, CellInfo> entry = (Map.Entry) iterator.next();
            if (((CellInfo) entry.getValue()).timestamp + this.maxAgeMs < System.currentTimeMillis()) {
                iterator.remove();
            }
        }

    }

    @Override
    public final void onSignalStrengthsChanged(SignalStrength signalStrength) {
        try {
            this.lock.lock();
            this.evictStale();
            TelephonyManager telephonyManager = (TelephonyManager) AppContext.getSystemService("phone");
            CellLocation cellLocation = telephonyManager.getCellLocation();
            if (cellLocation instanceof GsmCellLocation) {
                GsmCellLocation gsmCell = (GsmCellLocation) cellLocation;
                // The current cell is recorded again through onCellLocationChanged if it has
                // expired, then gets the signal value.
                if (!this.cells.containsKey(gsmCell.getCid())) {
                    this.onCellLocationChanged(cellLocation);
                }
                if (this.cells.containsKey(gsmCell.getCid())) {
                    CellInfo cellDetails = (CellInfo) this.cells.get(gsmCell.getCid());
                    // Converts the GSM signal from ASU to dBm as 2 × ASU − 113; for example, 15
                    // becomes −83.
                    cellDetails.signal = signalStrength.getGsmSignalStrength() * 2 - 113;
                    return;
                }
            }
        } finally {
            this.lock.unlock();
        }
    }

    public CellSignalListener() {
        this.cells = new HashMap();
        this.maxAgeMs = 300000L;
        this.cells.clear();
        TelephonyManager telephonyManager = (TelephonyManager) AppContext.getSystemService("phone");

        try {
            // One registration delivers both cell location and signal strength events; without
            // permission, DeviceInfo.onPermissionDenied is called.
            telephonyManager.listen(this, PhoneStateListener.LISTEN_CELL_LOCATION | LISTEN_SIGNAL_STRENGTHS);
        } catch (SecurityException e) {
            DeviceInfo.onPermissionDenied();
            throw null;
        }
    }

    public final List<CellInfo> getCells() {
        // Copies the values under the lock, so callers can iterate the list while callbacks change
        // the map. Nothing is evicted here, so stale entries stay until the next callback.
        ArrayList cells = new ArrayList();

        try {
            this.lock.lock();

            Map.Entry cellDetails;
            for (Iterator iterator = this.cells.entrySet().iterator(); iterator.hasNext(); cells.add((CellInfo) cellDetails.getValue())) {
                cellDetails = (Map.Entry) iterator.next();
            }
        } finally {
            this.lock.unlock();
        }

        return cells;
    }

    public final void setMaxAgeMs(long maxAgeMs) {
        try {
            this.lock.lock();
            this.maxAgeMs = maxAgeMs;
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    public final void onCellLocationChanged(CellLocation cellLocation) {
        try {
            this.lock.lock();
            this.evictStale();
            if (!(cellLocation instanceof GsmCellLocation)) {
                GeoLogger.logWarn("There is only GsmCellLocation supported! You need to extend this callback in order to support CDMA raido!");
                return;
            }

            GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
            // A known cell keeps its first timestamp; only eviction allows a fresh entry for it.
            if (this.cells.containsKey(gsmCellLocation.getCid())) {
                return;
            }

            TelephonyManager telephonyManager = (TelephonyManager) AppContext.getSystemService("phone");
            String networkOperator = telephonyManager.getNetworkOperator();
            // Integer.MAX_VALUE marks an MCC or MNC that is unknown because the operator string is
            // missing, shorter than three characters or does not parse.
            int mcc = 2147483647;
            int mnc = 2147483647;
            if (networkOperator != null && networkOperator.length() >= 3) {
                // The first three digits are the MCC and the rest the MNC; "123456" gives MCC 123
                // and MNC 456.
                String mccString = networkOperator.substring(0, 3);
                String mncString = networkOperator.substring(3);

                try {
                    mcc = Integer.parseInt(mccString);
                } catch (Exception ex) {
                    GeoLogger.logThrowable(ex, "An exception while parsing Mobile Country Code from network operator (MCC+MNC). Value: {0}", GeoLogger.markEmpty(mccString));
                }

                try {
                    mnc = Integer.parseInt(mncString);
                } catch (Exception ex) {
                    GeoLogger.logThrowable(ex, "An exception while parsing Mobile Network Code from network operator (MCC+MNC). Details: {0}", GeoLogger.markEmpty(mncString));
                }
            }

            // The signal is filled in later by onSignalStrengthsChanged.
            CellInfo cellDetails = new CellInfo(gsmCellLocation.getCid(), gsmCellLocation.getLac(), mcc, mnc, System.currentTimeMillis());
            this.cells.put(gsmCellLocation.getCid(), cellDetails);
        } finally {
            this.lock.unlock();
        }

    }
}
