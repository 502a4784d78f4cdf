/*
 * Process-wide list of advertisement parsers, one per BeaconType except UNKNOWN, each set to that
 * type's layout; BleScanner creates the single instance lazily under lock and tries parsers in
 * BeaconType declaration order.
 */
package beacon;

import parser.AdvertisementParser;

import java.util.concurrent.CopyOnWriteArrayList;

public final class ParserRegistry {
    public static final Object lock = new Object();
    public static ParserRegistry instance = null;
    public CopyOnWriteArrayList parsers = new CopyOnWriteArrayList();

    public ParserRegistry() {
        synchronized (this) {
            for (BeaconType beaconType : BeaconType.values()) {
                if (beaconType != BeaconType.UNKNOWN) {
                    AdvertisementParser parser = new AdvertisementParser();
                    parser.setLayout(beaconType.layout);
                    this.parsers.add(parser);
                }
            }
        }
    }
}
