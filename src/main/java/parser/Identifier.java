package parser;

/**
 * One identifier field of a beacon advertisement, kept as its bytes (most significant first).
 * toString gives a UUID for 16 bytes, the decimal number for 1 or 2 bytes, else "0x" and hex.
 */
public final class Identifier {
    private final byte[] value;

    public Identifier(byte[] value) {
        this.value = value;
    }

    public String toHexString() {
        StringBuilder hex = new StringBuilder("0x");
        for (byte b : value) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    public int toInt() {
        int result = 0;
        for (byte b : value) {
            result = (result << 8) | (b & 0xff);
        }
        return result;
    }

    @Override
    public String toString() {
        if (value.length == 1 || value.length == 2) {
            return Integer.toString(toInt());
        }
        if (value.length == 16) {
            String hex = toHexString().substring(2);
            return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
                    + hex.substring(16, 20) + "-" + hex.substring(20);
        }
        return toHexString();
    }
}
