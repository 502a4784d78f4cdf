/*
 * Holds one beacon sighting: its type, identifiers, signal readings and distance calibration. It
 * is built either from a parsed advertisement or from a raw scan record. The identifier it reports
 * depends on which constructor ran. Mean RSSI and distance are derived from rssiSum and
 * sampleCount, which a grouping step may overwrite after construction. Instances pass between
 * components as Parcelables, with writeToParcel and the Parcel constructor kept in the same field
 * order.
 */
package beacon;

import android.os.Parcel;
import android.os.Parcelable;

import app.location.report.ByteEncoder;

public final class Beacon implements Parcelable {
    public boolean parsedFromScan;
    public String payload;
    public String uniqueId;
    public BeaconType type = BeaconType.UNKNOWN;
    public String uuid = null;
    public String major = null;
    public String minor = null;
    public int txPower = 0;
    public int manufacturerId = 0;
    public int rssi;
    public int rssiSum = 0;
    public int sampleCount = 0;
    /**
     * Coefficients for the distance curve in getDistance, which is scale times the ratio raised to
     * the exponent, plus the offset; setCalibration replaces all three.
     */
    public double accuracyScale = 0.42093d;
    public double accuracyExponent = 6.9476d;
    public double accuracyOffset = 0.54992d;
    /**
     * A negative value means not yet computed; getDistance stores its result here and returns it
     * unchanged on later calls while it is non-negative.
     */
    public double distance;
    public static final Parcelable.Creator<Beacon> CREATOR = new Parcelable.Creator<Beacon>() {
        @Override
        public final Beacon[] newArray(int size) {
            return new Beacon[size];
        }

        @Override
        public final Beacon createFromParcel(Parcel parcel) {
            return new Beacon(parcel);
        }
    };

    /**
     * Builds a sample from an advertisement that no parser recognized: the type stays UNKNOWN,
     * txPower defaults to -64, and parsedFromScan is set true last so getIdentifier returns the
     * encoded scan record.
     */
    public Beacon(int scanReponseRssi, byte[] scanRecord) {
        this.parsedFromScan = false;
        this.rssi = scanReponseRssi;
        this.rssiSum = this.rssi;
        this.sampleCount = 1;
        this.txPower = -64;
        this.distance = -1.0d;
        this.uniqueId = ByteEncoder.encode(scanRecord);
        this.parsedFromScan = true;
    }

    /**
     * Builds a sample from parsed fields; parsedFromScan ends false, so getIdentifier yields the
     * major#minor form, for example major 1 and minor 7 give 1#7.
     */
    public Beacon(BeaconType type, String uuid, String majorValue, String minorValue, int txPower, int rssi, String payload, int manufacturerId, byte[] scanRecord) {
        this.parsedFromScan = false;
        this.type = type;
        this.uuid = uuid;
        this.major = majorValue;
        this.minor = minorValue;
        this.rssi = rssi;
        this.rssiSum = rssi;
        this.sampleCount = 1;
        this.txPower = txPower;
        this.payload = payload;
        this.manufacturerId = manufacturerId;
        this.distance = -1.0d;
        this.uniqueId = ByteEncoder.encode(scanRecord);
        this.parsedFromScan = false;
    }

    public final void setCalibration(double scale, double exponent, double offset, int txPower) {
        this.accuracyOffset = offset;
        this.accuracyExponent = exponent;
        this.accuracyScale = scale;
        // The value 32767 means keep the current txPower; any other value replaces it.
        if (txPower != 32767) {
            this.txPower = txPower;
        }
    }

    public final String getTypeCode() {
        return "" + this.type.code;
    }

    public final String getIdentifier() {
        // Raw samples have null major and minor, so they are told apart by their encoded scan
        // record instead.
        if (this.parsedFromScan) {
            return this.uniqueId;
        }
        return String.format("%s#%s", this.major, this.minor);
    }

    public final String getUuid() {
        return this.uuid;
    }

    public final String getMajor() {
        return this.major;
    }

    public final String getMinor() {
        return this.minor;
    }

    public final int getTxPower() {
        return this.txPower;
    }

    public final int getMeanRssi() {
        if (this.sampleCount == 0) {
            return 0;
        }
        // Integer division truncates toward zero, so a sum of -131 over 2 samples gives -65; with
        // no samples the result is 0.
        return this.rssiSum / this.sampleCount;
    }

    public final double getDistance() {
        if (this.distance < 0.0d) {
            double a = this.accuracyScale;
            double n = this.accuracyExponent;
            double k = this.accuracyOffset;
            int power = this.txPower;
            // The same truncated integer mean is widened to double. A mean of exactly 0 counts as
            // no reading and leaves distance at -1, so it is computed again on the next call.
            double meanRssi = this.rssiSum / this.sampleCount;
            if (meanRssi == 0.0d) {
                this.distance = -1.0d;
            } else {
                // With RSSI and txPower both negative, the ratio is positive. For example, a mean
                // of -80 against txPower -64 gives 1.25, which takes the curve branch and yields
                // about 2.53 with the default coefficients. A mean of -48 gives 0.75, and 0.75 to
                // the tenth power is about 0.056.
                double rssiRatio = (meanRssi * 1.0d) / power;
                if (rssiRatio < 1.0d) {
                    this.distance = Math.pow(rssiRatio, 10.0d);
                } else {
                    this.distance = (a * Math.pow(rssiRatio, n)) + k;
                }
            }
        }
        return this.distance;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dst, int flags) {
        // The write order must match the read order in Beacon(Parcel). parsedFromScan and uniqueId
        // are written last, so a parceled copy keeps its identifier.
        dst.writeInt(this.type.code);
        dst.writeString(this.uuid);
        dst.writeString(this.major);
        dst.writeString(this.minor);
        dst.writeDouble(this.distance);
        dst.writeInt(this.rssi);
        dst.writeInt(this.rssiSum);
        dst.writeInt(this.sampleCount);
        dst.writeInt(this.txPower);
        dst.writeDouble(this.accuracyScale);
        dst.writeDouble(this.accuracyExponent);
        dst.writeDouble(this.accuracyOffset);
        dst.writeString(this.payload);
        dst.writeInt(this.manufacturerId);
        dst.writeInt(this.parsedFromScan ? 1 : 0);
        dst.writeString(this.uniqueId);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; an unrecognized type code falls
     * back to UNKNOWN.
     */
    public Beacon(Parcel in) {
        BeaconType unknownType = BeaconType.UNKNOWN;
        this.parsedFromScan = false;
        int beaconTypeCode = in.readInt();
        BeaconType bt = BeaconType.byCode.get(beaconTypeCode);
        if (bt == null) {
            bt = unknownType;
        }
        this.type = bt;
        this.uuid = in.readString();
        this.major = in.readString();
        this.minor = in.readString();
        this.distance = in.readDouble();
        this.rssi = in.readInt();
        this.rssiSum = in.readInt();
        this.sampleCount = in.readInt();
        this.txPower = in.readInt();
        this.accuracyScale = in.readDouble();
        this.accuracyExponent = in.readDouble();
        this.accuracyOffset = in.readDouble();
        this.payload = in.readString();
        this.manufacturerId = in.readInt();
        this.parsedFromScan = in.readInt() != 0;
        this.uniqueId = in.readString();
    }
}
