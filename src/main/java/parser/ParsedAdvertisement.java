package parser;

import java.util.ArrayList;
import java.util.List;

/**
 * A beacon advertisement an AdvertisementParser recognised: its type code (the matching bytes),
 * the service uuid (service-data beacons), identifiers, data fields, calibrated power, the
 * received signal, the manufacturer id and the advertisement's bytes as hex.
 */
public final class ParsedAdvertisement {
    public int beaconTypeCode;
    public int serviceUuid = -1;
    public int txPower;
    public int rssi;
    public int manufacturerId;
    public String payload;
    public final List<Identifier> identifiers = new ArrayList<>();
    public final List<Long> dataFields = new ArrayList<>();

    public Identifier getFirstId() {
        return identifiers.get(0);
    }

    public Identifier getSecondId() {
        return identifiers.get(1);
    }

    public Identifier getThirdId() {
        return identifiers.get(2);
    }

    public List<Long> getDataFields() {
        return dataFields;
    }
}
