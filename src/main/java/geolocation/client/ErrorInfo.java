/*
 * Carries one error: its ErrorCode category, plus a detail text and ErrorCode2 status when the
 * three-argument constructor is used.
 */
package geolocation.client;

public final class ErrorInfo {
    public ErrorCode category;
    public String detail;
    public ErrorCode2 errorCode;

    public ErrorInfo(ErrorCode paramErrorCode) {
        this.category = paramErrorCode;
    }

    public ErrorInfo(ErrorCode paramErrorCode, String paramString, ErrorCode2 paramErrorCode2) {
        this.category = paramErrorCode;
        this.detail = paramString;
        this.errorCode = paramErrorCode2;
    }
}
