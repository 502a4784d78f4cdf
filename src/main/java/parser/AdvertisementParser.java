package parser;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Recognises one kind of beacon in a BLE scan record by a layout of comma-separated terms, offsets
 * counted from the start of an advertising structure's data (a manufacturer structure starts with
 * its 2-byte company id, a 16-bit service-data structure with its service uuid):
 * "m:a-b=hex" bytes that must match (their value is the beacon type code), "s:a-b=hex" the
 * service uuid of a service-data beacon, "i:a-b" an identifier, "p:a-b[:offset]" the signed
 * calibrated power (plus offset), "d:a-b" a data field.
 */
public final class AdvertisementParser {
    private static final int MANUFACTURER_DATA = 0xff;
    private static final int SERVICE_DATA_16 = 0x16;

    private int[] matchRange;
    private String matchHex;
    private int[] serviceRange;
    private String serviceHex;
    private int[] powerRange;
    private int powerOffset;
    private final List<int[]> identifierRanges = new ArrayList<>();
    private final List<int[]> dataRanges = new ArrayList<>();

    public void setLayout(String layout) {
        identifierRanges.clear();
        dataRanges.clear();
        matchRange = serviceRange = powerRange = null;
        for (String term : layout.split(",")) {
            String[] parts = term.trim().split(":");
            if (parts.length < 2) {
                continue;
            }
            String[] rangeAndValue = parts[1].split("=");
            String[] bounds = rangeAndValue[0].split("-");
            int[] range = {Integer.parseInt(bounds[0]), Integer.parseInt(bounds[1])};
            switch (parts[0]) {
                case "m":
                    matchRange = range;
                    matchHex = rangeAndValue[1].toLowerCase();
                    break;
                case "s":
                    serviceRange = range;
                    serviceHex = rangeAndValue[1].toLowerCase();
                    break;
                case "p":
                    powerRange = range;
                    powerOffset = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
                    break;
                case "i":
                    identifierRanges.add(range);
                    break;
                case "d":
                    dataRanges.add(range);
                    break;
                default:
                    break;
            }
        }
    }

    /** The advertisement in the scan record that fits the layout, or null when none does. */
    public ParsedAdvertisement parse(byte[] scanRecord, int rssi, BluetoothDevice device) {
        if (scanRecord == null || matchRange == null) {
            return null;
        }
        int index = 0;
        while (index + 1 < scanRecord.length) {
            int length = scanRecord[index] & 0xff;
            if (length == 0 || index + length >= scanRecord.length) {
                break;
            }
            int type = scanRecord[index + 1] & 0xff;
            int start = index + 2;
            int dataLength = length - 1;
            if (type == (serviceRange != null ? SERVICE_DATA_16 : MANUFACTURER_DATA)) {
                ParsedAdvertisement parsed = parseStructure(scanRecord, start, Math.min(dataLength, scanRecord.length - start), rssi);
                if (parsed != null) {
                    return parsed;
                }
            }
            index += length + 1;
        }
        return null;
    }

    private ParsedAdvertisement parseStructure(byte[] record, int start, int length, int rssi) {
        if (!fits(matchRange, length) || !hex(record, start, matchRange).equals(matchHex)) {
            return null;
        }
        ParsedAdvertisement parsed = new ParsedAdvertisement();
        if (serviceRange != null) {
            // 16-bit service uuids are sent least significant byte first.
            if (!fits(serviceRange, length) || !reversedHex(record, start, serviceRange).equals(serviceHex)) {
                return null;
            }
            parsed.serviceUuid = Integer.parseInt(serviceHex, 16);
        } else if (length >= 2) {
            parsed.manufacturerId = (record[start] & 0xff) | ((record[start + 1] & 0xff) << 8);
        }
        for (int[] range : identifierRanges) {
            if (!fits(range, length)) {
                return null;
            }
        }
        for (int[] range : dataRanges) {
            if (!fits(range, length)) {
                return null;
            }
        }
        if (powerRange != null && !fits(powerRange, length)) {
            return null;
        }
        parsed.beaconTypeCode = Integer.parseInt(matchHex, 16);
        for (int[] range : identifierRanges) {
            byte[] bytes = new byte[range[1] - range[0] + 1];
            System.arraycopy(record, start + range[0], bytes, 0, bytes.length);
            parsed.identifiers.add(new Identifier(bytes));
        }
        for (int[] range : dataRanges) {
            long value = 0;
            for (int i = range[0]; i <= range[1]; i++) {
                value = (value << 8) | (record[start + i] & 0xff);
            }
            parsed.dataFields.add(value);
        }
        if (powerRange != null) {
            parsed.txPower = record[start + powerRange[0]] + powerOffset;
        }
        parsed.rssi = rssi;
        parsed.payload = hex(record, start, new int[]{0, length - 1});
        return parsed;
    }

    private static boolean fits(int[] range, int length) {
        return range[1] < length;
    }

    private static String hex(byte[] record, int start, int[] range) {
        StringBuilder hex = new StringBuilder();
        for (int i = range[0]; i <= range[1]; i++) {
            hex.append(String.format("%02x", record[start + i] & 0xff));
        }
        return hex.toString();
    }

    private static String reversedHex(byte[] record, int start, int[] range) {
        StringBuilder hex = new StringBuilder();
        for (int i = range[1]; i >= range[0]; i--) {
            hex.append(String.format("%02x", record[start + i] & 0xff));
        }
        return hex.toString();
    }
}
