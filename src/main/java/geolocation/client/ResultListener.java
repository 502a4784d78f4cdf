package geolocation.client;

/**
 * Set on the scanner's callback handler in applySettings to receive scan outcomes.
 */
public interface ResultListener {

    /**
     * Called after the library successfully made a scan
     * 
     * @param result
     *            containing the scan result
     */
    public void onSuccess(String result);

    /**
     * Called when an error occurred
     * 
     * @param error
     *            Error that occurred
     * @param details
     *            details about the error
     */
    public void onError(ErrorCode error, String details);
}
