/*
 * Collects BLE advertisements, turns them into Beacon samples and groups the samples into result
 * lists for a weakly held listener. startScanning validates the adapter, permissions, location
 * services and UUID filter, loads the shared parser list, lets the subclass prepare hardware,
 * clears old samples and starts the platform scan. processScanRecord tries the parsers, filters
 * through parseBeacon and stores each sample in deviceMap under a type@identifier key.
 * buildResults collapses those samples per beacon and per type, after every record when scanPeriod
 * is 0, or from ScanTimeoutTask when the period ends.
 */
package beacon;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import app.location.report.CompatCheck;
import geolocation.client.ErrorCode;
import parser.AdvertisementParser;
import parser.ParsedAdvertisement;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

@TargetApi(18)
public abstract class BleScanner {
    public boolean background;
    public boolean backgroundScanning;
    public BluetoothAdapter adapter;
    public boolean collectUnparsed;
    public Context context;
    /**
     * Maps typeCode@identifier keys to vectors of Beacon samples; access is guarded by this
     * object's monitor in processScanRecord, buildResults and the clear in startScanning.
     */
    public HashMap deviceMap;
    public boolean foreground;
    /**
     * When non-empty, parseBeacon keeps only beacons whose trimmed, lowercase major is in this
     * set.
     */
    public HashSet instanceIds;
    /**
     * Held weakly, so a listener that nothing else references can be collected; getListener then
     * returns null and callbacks are skipped.
     */
    public WeakReference<ScanListener> listener;
    /**
     * Parsers are tried in list order by processScanRecord; startScanning replaces this list with
     * the shared registry list.
     */
    public CopyOnWriteArrayList parsers;
    public boolean scanning;
    /**
     * Milliseconds until ScanTimeoutTask ends the scan; 0 means results are delivered after every
     * record instead.
     */
    public int scanPeriod;
    /**
     * Lowercase UUIDs allowed through parseBeacon; a null or empty set lets no parsed beacon
     * through and makes startScanning refuse to start.
     */
    public HashSet uuidFilter;

    public abstract void startScan();

    public abstract void stopScan();

    public BleScanner(Context context) {
        this.parsers = null;
        this.scanPeriod = 0;
        this.deviceMap = null;
        HashMap hashMap = new HashMap();
        this.deviceMap = hashMap;
        this.listener = null;
        this.collectUnparsed = false;
        this.scanning = false;
        this.uuidFilter = null;
        this.instanceIds = null;
        this.background = false;
        this.backgroundScanning = false;
        hashMap.clear();
        this.parsers = new CopyOnWriteArrayList();
        this.context = context;
        this.uuidFilter = null;
        this.background = false;
        this.foreground = true;
        this.backgroundScanning = false;
        this.instanceIds = new HashSet();
        BluetoothManager bluetoothManager = (BluetoothManager) this.context.getSystemService("bluetooth");
        // A failure while getting the adapter leaves it null, which startScanning reports as
        // unsupported Bluetooth.
        try {
            this.adapter = bluetoothManager.getAdapter();
        } catch (Exception e) {
        }
    }

    public final ScanListener getListener() {
        WeakReference<ScanListener> weakReference = this.listener;
        if (weakReference == null) {
            return null;
        }
        return weakReference.get();
    }

    /**
     * Returns a map from list keys to representative beacons. The key beacons holds one entry per
     * identifier, and each type's resultKey holds one entry per identifier of that type. The first
     * sample of each group is reused as its representative, with sampleCount and rssiSum
     * overwritten by the group's count and total, so getMeanRssi on it gives the group mean.
     * Totals are built from each sample's single rssi reading rather than its rssiSum, so repeated
     * calls give the same totals.
     */
    public final synchronized Map<String, List<Beacon>> buildResults() {
        HashMap results = new HashMap();
        HashMap groups = new HashMap();
        // Group the samples by beacon identifier ("A_") and by beacon type code ("S_")
        for (Map.Entry entry : (Set<Map.Entry>) this.deviceMap.entrySet()) {
            try {
                // Keys come from processScanRecord as typeCode@identifier; for example, 3@1#7
                // gives type part 3 and identifier part 1#7. An entry whose key or values break
                // this shape is skipped by the catch below.
                String[] parts = ((String) entry.getKey()).split("@");
                String parsedBeaconKey = "A_" + parts[1];
                String typeKey = "S_" + parts[0];
                List beaconlist = (List) entry.getValue();
                Vector parsedBeacon = (Vector) groups.get(parsedBeaconKey);
                Vector idBeaconList = (Vector) groups.get(typeKey);
                Iterator beaconIterator = beaconlist.iterator();
                while (beaconIterator.hasNext()) {
                    Beacon beacon = (Beacon) beaconIterator.next();
                    // Each sample is checked again against the key parts, case-insensitively,
                    // before it joins a group.
                    if (parts[1].equalsIgnoreCase(beacon.getIdentifier())) {
                        if (parsedBeacon == null) {
                            parsedBeacon = new Vector();
                            parsedBeacon.add(beacon);
                            groups.put(parsedBeaconKey, parsedBeacon);
                        } else {
                            parsedBeacon.add(beacon);
                        }
                    }
                    if (parts[0].equalsIgnoreCase(beacon.getTypeCode())) {
                        if (idBeaconList == null) {
                            idBeaconList = new Vector();
                            idBeaconList.add(beacon);
                            groups.put(typeKey, idBeaconList);
                        } else {
                            idBeaconList.add(beacon);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        for (Map.Entry entry : (Set<Map.Entry>) groups.entrySet()) {
            try {
                String beaconKey = (String) entry.getKey();
                // The prefix before the underscore picks the branch: A for per-identifier groups,
                // S for per-type groups.
                String[] beaconKeyPts = beaconKey.split("_");
                Vector beaconList = (Vector) entry.getValue();
                if (beaconKeyPts[0].equalsIgnoreCase("A")) {
                    int samples = 0;
                    int rssiTotal = 0;
                    Iterator beaconIterator = beaconList.iterator();
                    while (beaconIterator.hasNext()) {
                        Beacon beacon = (Beacon) beaconIterator.next();
                        // rssiSum becomes the sum of the samples' readings, so getMeanRssi yields the
                        // group mean. For example, samples of -60 and -70 give sum -130, count 2,
                        // mean -65.
                        samples++;
                        rssiTotal += beacon.rssi;
                    }
                    Beacon firstBeacon = (Beacon) beaconList.get(0);
                    firstBeacon.sampleCount = samples;
                    firstBeacon.rssiSum = rssiTotal;
                    // Beacons of every type are listed together under the beacons key.
                    List parsedBeacons = (List) results.get("beacons");
                    if (parsedBeacons == null) {
                        parsedBeacons = new ArrayList();
                        parsedBeacons.add(firstBeacon);
                        results.put("beacons", parsedBeacons);
                    } else {
                        parsedBeacons.add(firstBeacon);
                    }
                } else if (beaconKeyPts[0].equalsIgnoreCase("S")) {
                    // Regroups one type's samples by identifier, so each distinct beacon of that
                    // type yields one entry.
                    HashMap uniqBeaconMap = new HashMap();
                    Iterator beaconIterator = beaconList.iterator();
                    while (beaconIterator.hasNext()) {
                        Beacon b = (Beacon) beaconIterator.next();
                        String bid = b.getIdentifier();
                        Vector list = (Vector) uniqBeaconMap.get(bid);
                        if (list == null) {
                            list = new Vector();
                            list.add(b);
                            uniqBeaconMap.put(bid, list);
                        } else {
                            list.add(b);
                        }
                    }
                    for (Map.Entry uniqEntry : (Set<Map.Entry>) uniqBeaconMap.entrySet()) {
                        int uniqSamples = 0;
                        int uniqRssiTotal = 0;
                        Iterator uniqIterator = ((Vector) uniqEntry.getValue()).iterator();
                        while (uniqIterator.hasNext()) {
                            Beacon sample = (Beacon) uniqIterator.next();
                            uniqSamples++;
                            uniqRssiTotal += sample.rssi;
                        }
                        Beacon uniqBeacon = (Beacon) ((Vector) uniqEntry.getValue()).get(0);
                        uniqBeacon.sampleCount = uniqSamples;
                        uniqBeacon.rssiSum = uniqRssiTotal;
                        // The type code is the text after S_. An unparsable code throws and skips
                        // the rest of this group, while an unregistered code files the beacon
                        // under UNKNOWN's resultKey.
                        int typeCode = Integer.parseInt(beaconKeyPts[1]);
                        BeaconType beaconType = BeaconType.byCode.get(typeCode);
                        if (beaconType == null) {
                            beaconType = BeaconType.UNKNOWN;
                        }
                        String key = beaconType.resultKey;
                        List typeBeacons = (List) results.get(key);
                        if (typeBeacons == null) {
                            typeBeacons = new ArrayList();
                            typeBeacons.add(uniqBeacon);
                            results.put(key, typeBeacons);
                        } else {
                            typeBeacons.add(uniqBeacon);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return results;
    }

    /**
     * Converts a parsed advertisement into a Beacon according to its layout's type code, then
     * applies the filters. Returns null for unsupported codes, for codes 16 and 32, for code 0
     * without service UUID 65194, when ID extraction fails, or when a filter rejects the beacon.
     */
    public final Beacon parseBeacon(ParsedAdvertisement beaconManufacturer, byte[] scanRecord) {
        Beacon beacon = null;
        int beaconTypeCode = beaconManufacturer.beaconTypeCode;
        switch (beaconTypeCode) {
            case 0:
                if (beaconManufacturer.serviceUuid != 65194) {
                    return null;
                }
                try {
                    String uuidString = beaconManufacturer.getFirstId().toString();
                    // The second ID's hex text is decoded as a number and split into two 16-bit
                    // halves used as major and minor; for example, 0x12345678 gives 4660 (0x1234)
                    // and 22136 (0x5678).
                    long namespaceId = Long.decode(beaconManufacturer.getSecondId().toHexString());
                    int namespaceIdHigh = ((int) (namespaceId & ~0xffffL)) >> 16;
                    int namespaceIdLow = (int) (namespaceId & 0xffffL);
                    beacon = new Beacon(BeaconType.EDDYSTONE_UID, uuidString, namespaceIdHigh + "", namespaceIdLow + "", beaconManufacturer.txPower, beaconManufacturer.rssi, beaconManufacturer.payload, beaconManufacturer.manufacturerId, scanRecord);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 16:
            case 32:
                break;
            case 515:
                try {
                    String uuidString = beaconManufacturer.getFirstId().toString();
                    String major = beaconManufacturer.getSecondId().toString();
                    String minor = beaconManufacturer.getThirdId().toString();
                    beacon = new Beacon(BeaconType.SAMSUNG, uuidString, major, minor, beaconManufacturer.txPower, beaconManufacturer.rssi, beaconManufacturer.payload, beaconManufacturer.manufacturerId, scanRecord);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 533:
                // Code 533 covers two layouts told apart by data-field count: none gives IBEACON,
                // one gives KONTAKT, and any other count yields no beacon.
                if (beaconManufacturer.getDataFields().size() == 0) {
                    try {
                        String uuidString = beaconManufacturer.getFirstId().toString();
                        String major = beaconManufacturer.getSecondId().toString();
                        String minor = beaconManufacturer.getThirdId().toString();
                        beacon = new Beacon(BeaconType.IBEACON, uuidString, major, minor, beaconManufacturer.txPower, beaconManufacturer.rssi, beaconManufacturer.payload, beaconManufacturer.manufacturerId, scanRecord);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (beaconManufacturer.getDataFields().size() == 1) {
                    try {
                        String uuidString = beaconManufacturer.getFirstId().toString();
                        String major = beaconManufacturer.getSecondId().toString();
                        String minor = beaconManufacturer.getThirdId().toString();
                        beacon = new Beacon(BeaconType.KONTAKT, uuidString, major, minor, beaconManufacturer.txPower, beaconManufacturer.rssi, beaconManufacturer.payload, beaconManufacturer.manufacturerId, scanRecord);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 48812:
                try {
                    String uuidString = beaconManufacturer.getFirstId().toString();
                    String major = beaconManufacturer.getSecondId().toString();
                    String minor = beaconManufacturer.getThirdId().toString();
                    beacon = new Beacon(BeaconType.ALTBEACON, uuidString, major, minor, beaconManufacturer.txPower, beaconManufacturer.rssi, beaconManufacturer.payload, beaconManufacturer.manufacturerId, scanRecord);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                Log.i("b", String.format("Unsupported beacon: [BeaconTypeCode=%s]", Integer.valueOf(beaconTypeCode)));
                break;
        }
        if (beacon != null) {
            // A beacon passes only if the filter is non-empty and contains its trimmed, lowercase
            // UUID.
            if (this.uuidFilter == null || this.uuidFilter.size() <= 0 || !this.uuidFilter.contains(beacon.uuid.trim().toLowerCase())) {
                return null;
            }
            // The instance-ID check applies only when that set has entries; an empty set lets
            // every major through.
            if (this.instanceIds.size() > 0 && !this.instanceIds.contains(beacon.major.trim().toLowerCase())) {
                return null;
            }
        }
        return beacon;
    }

    /**
     * Parses a comma-separated list into lowercase UUIDs, dropping blank items and surrounding
     * spaces; for example, " A, ,b " yields a and b. A null or empty string sets the filter to
     * null.
     */
    public final void setUuidFilter(String uuidFilter) {
        if (this.uuidFilter == null) {
            this.uuidFilter = new HashSet();
        }
        this.uuidFilter.clear();
        if (TextUtils.isEmpty(uuidFilter)) {
            this.uuidFilter = null;
        } else {
            String[] splitUuids = uuidFilter.trim().toLowerCase().split(",");
            int i = 0;
            while (i < splitUuids.length) {
                if (!splitUuids[i].trim().isEmpty()) {
                    this.uuidFilter.add(splitUuids[i].trim());
                }
                i++;
            }
        }
    }

    /**
     * Runs under this object's lock, so it cannot interleave with buildResults or with the map
     * clear in startScanning.
     */
    public final synchronized void processScanRecord(byte[] scanRecord, int rssi, BluetoothDevice device) {
        ParsedAdvertisement beaconManufacturer = null;
        // The first parser that returns a result wins; later parsers are not tried.
        Iterator it = this.parsers.iterator();
        while (it.hasNext()) {
            AdvertisementParser p = (AdvertisementParser) it.next();
            beaconManufacturer = p.parse(scanRecord, rssi, device);
            if (beaconManufacturer != null) {
                break;
            }
        }
        Beacon b = null;
        if (beaconManufacturer == null) {
            if (this.collectUnparsed) {
                b = new Beacon(rssi, scanRecord);
            }
        } else {
            b = parseBeacon(beaconManufacturer, scanRecord);
        }
        if (b != null) {
            String typeCode = b.getTypeCode();
            String majorMinor = b.getIdentifier();
            // buildResults splits this typeCode@identifier key on the @ sign.
            String deviceAddress = typeCode + "@" + majorMinor;
            if (this.deviceMap.containsKey(deviceAddress)) {
                ((Vector) this.deviceMap.get(deviceAddress)).add(b);
            } else {
                Vector samples = new Vector();
                samples.add(b);
                this.deviceMap.put(deviceAddress, samples);
            }
        }
        ScanListener scanListener = getListener();
        // With no scan period, the listener gets a fresh grouping of everything seen so far after
        // each record.
        if ((this.scanPeriod == 0) && scanListener != null) {
            scanListener.onBeaconsFound(buildResults());
        }
    }

    /**
     * Before scanning, checks the adapter, coarse location permission, location services,
     * Bluetooth state and the UUID filter, in that order, reporting a failure through the
     * listener's onScanError. On success it uses the process-wide ParserRegistry, which is created
     * once under its lock. It then prepares the hardware and discards earlier samples.
     */
    public final void startScanning(int scanPeriod, boolean background, boolean foreground) {
        this.background = background;
        this.foreground = foreground;
        ScanListener callback = getListener();
        if (this.adapter == null) {
            if (callback != null) {
                callback.onScanError(ErrorCode.UNSUPPORTED_BLUETOOTH);
                return;
            }
            return;
        } else if (CompatCheck.requiresRuntimePermissions() && this.context.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != 0 && callback != null) {
            callback.onScanError(ErrorCode.PERMISSIONS_NOT_GRANTED);
            return;
        } else if (!CompatCheck.isLocationEnabled(this.context)) {
            if (callback != null) {
                callback.onScanError(ErrorCode.UNEXPECTED);
                Log.w("BLEScanner", "Location Services is off");
                return;
            }
            return;
        } else if (!this.adapter.isEnabled()) {
            if (callback != null) {
                callback.onScanError(ErrorCode.DISABLED_BLUETOOTH);
                return;
            }
            return;
        } else if (this.uuidFilter == null || this.uuidFilter.size() <= 0) {
            if (callback != null) {
                callback.onScanError(ErrorCode.UNEXPECTED);
                Log.w("BLEScanner", "Empty response uuid list");
                return;
            }
            return;
        } else {
            this.collectUnparsed = false;
            this.scanPeriod = scanPeriod;
            Context context = this.context;
            ParserRegistry reg = null;
            synchronized (ParserRegistry.lock) {
                if (ParserRegistry.instance == null) {
                    context.getApplicationContext();
                    ParserRegistry.instance = new ParserRegistry();
                }
                reg = ParserRegistry.instance;
            }
            this.parsers = reg.parsers;
            prepareHw();
            synchronized (this) {
                // Clearing under the lock keeps a concurrent processScanRecord from adding to the
                // map mid-clear; samples from an earlier session are dropped.
                this.deviceMap.clear();
            }
            // If a scan is already running, the new period and flags are stored, but no second
            // platform scan or timeout is started.
            if (!this.scanning) {
                this.scanning = true;
                // In background-only mode, the platform scan starts at most once until
                // stopScanning resets backgroundScanning.
                if (this.background && !foreground) {
                    if (!this.backgroundScanning) {
                        startScan();
                        this.backgroundScanning = true;
                    }
                } else {
                    startScan();
                }
                if (this.scanPeriod > 0) {
                    // Handler() binds to the calling thread's Looper, so this path needs a thread
                    // that has one; the task ends the scan and delivers results after scanPeriod
                    // milliseconds.
                    new Handler().postDelayed(new ScanTimeoutTask(this), this.scanPeriod);
                }
            }
        }
    }

    protected abstract void prepareHw();

    /**
     * Stops the platform scan only if a scan is marked running and Bluetooth is on, and resets the
     * mode flags to foreground in every case.
     */
    public final void stopScanning() {
        if (this.scanning) {
            this.scanning = false;
            if (this.adapter.isEnabled()) {
                stopScan();
            }
        }
        this.background = false;
        this.foreground = true;
        this.backgroundScanning = false;
    }
}
