package errors;

import android.util.SparseArray;

/**
 * Built-in messages of the location library's error codes: code -> {message, retry} where retry
 * is a number, above zero when the call may be retried. ErrorCode reads its messages here when it
 * loads, LocationSettings applies the table before the server's overrides, and the transaction
 * log writes the message of a failed transaction.
 */
public final class ErrorCatalog {
    public static final SparseArray<String[]> messages = new SparseArray<>();

    static {
        messages.put(600, new String[]{"Unexpected error.", "1"});
        messages.put(602, new String[]{"No network connection.", "1"});
        messages.put(603, new String[]{"Communication with the location server failed.", "1"});
        messages.put(604, new String[]{"The client is suspended.", "0"});
        messages.put(605, new String[]{"The location solution is disabled.", "0"});
        messages.put(606, new String[]{"The license has an invalid format.", "0"});
        messages.put(607, new String[]{"The client license is not authorized.", "0"});
        messages.put(608, new String[]{"The license has expired.", "0"});
        messages.put(609, new String[]{"Invalid custom fields.", "0"});
        messages.put(611, new String[]{"The request was canceled.", "0"});
        messages.put(614, new String[]{"A geolocation is already in progress.", "1"});
        messages.put(615, new String[]{"Required permissions are not granted.", "0"});
        messages.put(616, new String[]{"Google Play services not found.", "0"});
        messages.put(617, new String[]{"The device callback was not found.", "0"});
        messages.put(630, new String[]{"The location is being updated.", "1"});
        messages.put(631, new String[]{"Indoor geolocation is disabled.", "0"});
        messages.put(632, new String[]{"Bluetooth is disabled.", "0"});
        messages.put(633, new String[]{"Bluetooth is not supported.", "0"});
        messages.put(635, new String[]{"Invalid user input.", "0"});
        messages.put(640, new String[]{"Invalid HMAC.", "0"});
        messages.put(650, new String[]{"Required XML data was omitted.", "0"});
    }
}
