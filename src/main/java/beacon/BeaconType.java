package beacon;

import android.util.SparseArray;

/**
 * The beacon kinds the scanner recognises. code is the type number a Beacon carries (parcel,
 * "code@identifier" keys), layout the advertisement layout its parser matches (m: matching bytes,
 * s: service uuid, i: identifiers, p: power, d: data fields), resultKey the entry the scanner's
 * results file the kind's beacons under.
 */
public enum BeaconType {
    UNKNOWN(0, "", "unknown_beacons"),
    EDDYSTONE_UID(1, "s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19", "eddystone_uid_beacons"),
    SAMSUNG(2, "m:2-3=0203,i:4-19,i:20-21,i:22-23,p:24-24", "samsung_beacons"),
    IBEACON(3, "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24", "ibeacons"),
    KONTAKT(4, "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25", "kontakt_beacons"),
    ALTBEACON(5, "m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25", "altbeacons");

    public static final SparseArray<BeaconType> byCode = new SparseArray<>();

    static {
        for (BeaconType type : values()) {
            byCode.put(type.code, type);
        }
    }

    public final int code;
    public final String layout;
    public final String resultKey;

    BeaconType(int code, String layout, String resultKey) {
        this.code = code;
        this.layout = layout;
        this.resultKey = resultKey;
    }
}
