/*
 * Maps each client error to a numeric code and to the first message that ErrorCatalog.messages
 * holds for that code, read once when the enum class initializes. The message and needRetry fields
 * can be changed on these shared constants, so a change made by one caller is seen by every other
 * caller; toString renders all three values as a JSON object.
 */
package geolocation.client;

import errors.ErrorCatalog;

public enum ErrorCode {
    /**
     * NONE has code 0 and an empty message, and is the only constant not read from the catalog.
     */
    NONE(0, ""),
    /**
     * Each catalog lookup must return a String[] with at least one entry; a null entry makes the
     * index throw a NullPointerException during enum initialization, and then no constant is
     * usable.
     */
    UNEXPECTED(600, ((String[]) ErrorCatalog.messages.get(600))[0]),
    NETWORK_CONNECTION(602, ((String[]) ErrorCatalog.messages.get(602))[0]),
    SERVER_COMMUNICATION(603, ((String[]) ErrorCatalog.messages.get(603))[0]),
    CLIENT_SUSPENDED(604, ((String[]) ErrorCatalog.messages.get(604))[0]),
    DISABLED_SOLUTION(605, ((String[]) ErrorCatalog.messages.get(605))[0]),
    INVALID_LICENSE_FORMAT(606, ((String[]) ErrorCatalog.messages.get(606))[0]),
    CLIENT_LICENSE_UNAUTHORIZED(607, ((String[]) ErrorCatalog.messages.get(607))[0]),
    LICENSE_EXPIRED(608, ((String[]) ErrorCatalog.messages.get(608))[0]),
    INVALID_CUSTOM_FIELDS(609, ((String[]) ErrorCatalog.messages.get(609))[0]),
    REQUEST_CANCELED(611, ((String[]) ErrorCatalog.messages.get(611))[0]),
    GEOLOCATION_IN_PROGRESS(614, ((String[]) ErrorCatalog.messages.get(614))[0]),
    PERMISSIONS_NOT_GRANTED(615, ((String[]) ErrorCatalog.messages.get(615))[0]),
    GOOGLE_PLAY_SERVICE_NOT_FOUND(616, ((String[]) ErrorCatalog.messages.get(616))[0]),
    DEVICE_CALLBACK_NOT_FOUND(617, ((String[]) ErrorCatalog.messages.get(617))[0]),
    IS_UPDATING_LOCATION(630, ((String[]) ErrorCatalog.messages.get(630))[0]),
    DISABLED_INDOOR_GEOLOCATION(631, ((String[]) ErrorCatalog.messages.get(631))[0]),
    DISABLED_BLUETOOTH(632, ((String[]) ErrorCatalog.messages.get(632))[0]),
    UNSUPPORTED_BLUETOOTH(633, ((String[]) ErrorCatalog.messages.get(633))[0]),
    INVALID_USER_INPUT(635, ((String[]) ErrorCatalog.messages.get(635))[0]),
    INVALID_HMAC(640, ((String[]) ErrorCatalog.messages.get(640))[0]),
    XML_OMITTED(650, ((String[]) ErrorCatalog.messages.get(650))[0]);
    
    public final int code;
    public String message;
    public boolean needRetry;

    private ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
        this.needRetry = false;
    }

    public final int getCode() {
        return this.code;
    }

    public final String getMessage() {
        return this.message;
    }

    @Override
    public final String toString() {
        // Example: NONE renders as {"code":0,"needRetry":false,"message":""}; the message is
        // inserted unchanged.
        return "{\"code\":" + this.code + ",\"needRetry\":" + this.needRetry + ",\"message\":\"" + this.message + "\"}";
    }
}
