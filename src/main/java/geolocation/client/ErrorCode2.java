/*
 * Lists the client-side error statuses, each with a numeric code from 0 to 12 and a readable
 * message. Every constant but NONE also has a name string equal to its constant name; NONE has an
 * empty name and message. code and name are fixed, but message is a public non-final field that
 * can be replaced at run time, and getMessage returns its current value.
 */
package geolocation.client;

public enum ErrorCode2 {

    NONE(0, "", ""),
    NO_INTERNET(1, "NO_INTERNET", "No internet connection when start geolocating"),
    CONNECTION_TIMEOUT(2, "CONNECTION_TIMEOUT", "No internet connection when submit data to engine"),
    INVALID_URL(3, "INVALID_URL", "Invalid url"),
    INVALID_CERT(4, "INVALID_CERT", "Invalid certificate"),
    CANNOT_UPDATE_CONFIG(5, "CANNOT_UPDATE_CONFIG", "Can not update the configuration changes"),
    SERVER_NOT_RESPONDING(6, "SERVER_NOT_RESPONDING", "Server is not responding or timeout"),
    INVALID_USER_ID(7, "INVALID_USER_ID", "Input user ID is invalid"),
    INVALID_PHONE(8, "INVALID_PHONE", "Input user phone number is invalid"),
    INVALID_REASON(9, "INVALID_REASON", "Input geolocation reason is invalid"),
    INVALID_CUSTOM_FIELDS(10, "INVALID_CUSTOM_FIELDS", "Input custom fields is invalid"),
    CANNOT_ESTABLISH_CONNECTION(11, "CANNOT_ESTABLISH_CONNECTION", "Can not establish connection to server"),
    LOCATION_DATA_EXPIRED(12, "LOCATION_DATA_EXPIRED", "Location data expired");

    public final int code;
    public final String name;
    public String message;

    ErrorCode2(int paramInt, String paramString1, String paramString2) {
        this.code = paramInt;
        this.name = paramString1;
        this.message = paramString2;
    }

    public final String getMessage() {
        return this.message;
    }
}
