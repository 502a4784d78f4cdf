package app.location;

/**
 * One GSM cell seen by CellSignalListener: its identity, when it was recorded (timestamp, ms)
 * and its last signal strength in dBm (0 until a signal update arrives for the cell).
 */
public final class CellInfo {
    public final int cid;
    public final int lac;
    public final int mcc;
    public final int mnc;
    public final long timestamp;
    public int signal;

    public CellInfo(int cid, int lac, int mcc, int mnc, long timestamp) {
        this.cid = cid;
        this.lac = lac;
        this.mcc = mcc;
        this.mnc = mnc;
        this.timestamp = timestamp;
    }

    public int getCid() {
        return cid;
    }

    public int getLac() {
        return lac;
    }

    public int getMcc() {
        return mcc;
    }

    public int getMnc() {
        return mnc;
    }

    public int getSignalStrength() {
        return signal;
    }

    // Milliseconds since the cell was recorded.
    public long getAge() {
        return System.currentTimeMillis() - timestamp;
    }
}
