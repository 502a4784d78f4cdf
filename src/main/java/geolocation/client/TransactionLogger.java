/*
 * Tracks one geolocation transaction at a time and wraps the result listener. startTransaction
 * creates a new random id, marks it pending, turns on file logging for it and schedules
 * MetadataStoreTask to save a metadata file of placeholder values. On onSuccess or onError,
 * pushLog calls finishTransaction, which deletes the transaction's files or fills the placeholders
 * with the outcome, clears the pending mark and schedules a background upload of every finished
 * log. pendingIds, read by background tasks through isPending, keeps the files of unfinished
 * transactions from being uploaded or pruned.
 */
package geolocation.client;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.location.report.AppContext;
import app.location.report.ComparatorUtils;
import app.location.report.GeoLogger;
import errors.ErrorCatalog;
import network.ApiClient;
import tasks.BackgroundTask;
import tasks.TaskExecutor;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("LongLogTag")
public final class TransactionLogger implements ResultListener {
    public String clientKey;
    public GeolocationClient config;
    /**
     * Read together with serverError by onError to build the pushed ErrorInfo, and cleared
     * afterwards so the next error does not reuse it.
     */
    public ErrorCode2 errorCategory = ErrorCode2.NONE;
    public ResultListener listener;
    public String logUrl;
    /**
     * Ids of transactions that were started but not yet finished; only touched inside methods
     * synchronized on this logger.
     */
    public ArrayList pendingIds = new ArrayList();
    public String serverError;
    /**
     * -1 while a transaction is open and 1 once finishTransaction has run; startTransaction reads
     * it to tell whether the previous transaction ever finished.
     */
    public int state = -1;
    public String transactionId;
    public String updatedUrl;

    public TransactionLogger(GeolocationClient geolocationClient) {
        this.config = geolocationClient;
    }

    public final synchronized String startTransaction(String str, String str2, String clientKey, String logUrl, int i) {
        // An earlier transaction that never reached finishTransaction still has its id pending,
        // and dropping it lets later uploads and pruning handle its files. Example: two starts
        // with no finish between them remove the first id here.
        if (!(this.state == 1 || this.transactionId == null || !this.pendingIds.contains(this.transactionId))) {
            this.pendingIds.remove(this.transactionId);
        }
        this.state = -1;
        this.transactionId = UUID.randomUUID().toString();
        this.clientKey = clientKey;
        // Cleared so the new metadata records NA as its URL until updateUrls supplies one.
        this.updatedUrl = null;
        this.logUrl = logUrl;
        if (TextUtils.isEmpty(logUrl)) {
            this.logUrl = "https://logger.vendor.example/logs";
        }
        // Marked pending before the store task runs, so that task's pruning never deletes this
        // transaction's log.
        this.pendingIds.add(this.transactionId);
        GeoLogger.setFileLogging(true, this.transactionId);
        GeoLogger.logInfo("Start transaction " + this.transactionId);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        TaskExecutor executor = TaskExecutor.getInstance();
        // Metadata lines in order: id, the first argument or the text null, the second argument, a
        // fixed client label, UTC start time, client key, NA, then the placeholders -1,
        // ERROR_MSG_N_A and RETRY_N_A, the integer argument, SERVER_ERR_N_A and ERR_SUB_CAT_N_A.
        // finishTransaction swaps the placeholders by exact value, and the upload reads these
        // thirteen lines by index.
        BackgroundTask metadataStoreTask = new MetadataStoreTask(this, this.transactionId, str == null ? "null" : str, str2, "Android 2.5.0", simpleDateFormat.format(Long.valueOf(System.currentTimeMillis())), this.clientKey, this.updatedUrl == null ? "NA" : this.updatedUrl, "-1", "ERROR_MSG_N_A", "RETRY_N_A", String.valueOf(i), "SERVER_ERR_N_A", "ERR_SUB_CAT_N_A");
        metadataStoreTask.setName("storeMetadata@" + toString());
        executor.execute(metadataStoreTask);
        return this.transactionId;
    }

    /**
     * On success the lock and resources are released first. The significant_locations file is
     * deleted when the settings use a positive maxScanInterval, and the log is pushed before the
     * listener is told.
     */
    @Override
    public final void onSuccess(String result) {
        GeoLogger.logInfo("AT_DID_GEOLOCATION_AVAILABLE");
        this.config.releaseLock();
        this.config.releaseResources();
        LocationSettings locationSettings = this.config.configuration;
        if (locationSettings != null && locationSettings.maxScanInterval > 0) {
            ComparatorUtils.deleteFile(AppContext.get(), "significant_locations");
        }
        try {
            ErrorCode errorCode = ErrorCode.NONE;
            // NONE lets finishTransaction delete the files when logging is off; XML_OMITTED makes
            // it record the code in the metadata instead.
            if (this.config.logCollected) {
                errorCode = ErrorCode.XML_OMITTED;
            }
            pushLog(new ErrorInfo(errorCode));
        } catch (Exception e) {
            GeoLogger.logError(e.toString());
        }
        if (this.listener != null) {
            // For an IndoorScanner the success callback is sent only when performCallback is set
            // or deviceDataFlag is 1. A null configuration throws here and is treated as
            // performCallback true.
            if (this.config instanceof IndoorScanner) {
                boolean performCallback = false;
                try {
                    performCallback = this.config.configuration.performCallback;
                } catch (NullPointerException e) {
                    GeoLogger.logWarn("Null config. Details: " + e.getMessage());
                    performCallback = true;
                }
                if (performCallback || this.config.deviceDataFlag == 1) {
                    GeoLogger.logInfo("AT_PERFORM_CALLBACK_WITH_DATA");
                } else {
                    return;
                }
            }
            this.listener.onSuccess(result);
        }
    }

    /**
     * Follows the same release, push, notify order as onSuccess, with two differences: an
     * IndoorScanner whose location is restricted is stopped first with the same error, and the
     * push also carries the server error and error category.
     */
    @Override
    public final void onError(ErrorCode errorCode, String details) {
        GeoLogger.logInfo("AT_RETURN_ERROR=" + errorCode.code);
        GeoLogger.logError(errorCode.message);
        this.config.releaseLock();
        if ((this.config instanceof IndoorScanner) && this.config.isLocationRestricted()) {
            ((IndoorScanner) this.config).stopUpdating(errorCode, details);
        }
        this.config.releaseResources();
        try {
            pushLog(new ErrorInfo(errorCode, this.serverError, this.errorCategory));
        } catch (Exception e) {
            GeoLogger.logError(e.toString());
        } finally {
            // Cleared in finally, so they are reset even when the push throws.
            this.serverError = null;
            this.errorCategory = null;
        }
        if (this.listener != null) {
            this.listener.onError(errorCode, details);
        }
    }

    /**
     * Finishes the current transaction using a snapshot of the app files directory; any failure,
     * such as a null app context, is logged as a warning instead of being thrown.
     */
    public final void pushLog(ErrorInfo errorInfo) {
        try {
            finishTransaction(errorInfo, AppContext.get().getFilesDir().listFiles(), this.transactionId);
        } catch (Exception e) {
            Log.w("GeoComplyClientListenerWrapper", "Can not push log. Details: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public final synchronized void updateUrls(String url) {
        GeoLogger.getInstance().log(1, false, "updateUrls(): " + url, null);
        // The new URL is kept only when this transaction's metadata file already exists; otherwise
        // the call only logs.
        if (ComparatorUtils.fileExists(AppContext.get(), "geocomplymetadata_" + this.transactionId)) {
            this.updatedUrl = url;
            if (AppContext.get() != null) {
                TaskExecutor executor = TaskExecutor.getInstance();
                // The task reads updatedUrl when it runs, so the value set most recently by then
                // is the one written.
                BackgroundTask<Void> updateTask = new BackgroundTask<Void>(new Void[0]) {
                    @Override
                    public final void doInBackground() {
                        try {
                            Context context = AppContext.get();
                            String fileName = "geocomplymetadata_" + TransactionLogger.this.transactionId;
                            String newUrl = TransactionLogger.this.updatedUrl;
                            // replaceValue holds the ComparatorUtils class lock, the same lock
                            // LogFile.compareTo takes, and rewrites only the "NA" line.
                            ComparatorUtils.replaceValue(context, fileName, "NA", newUrl);
                        } catch (Exception e) {
                        }
                    }
                };
                updateTask.setName("updateUrls@" + toString());
                executor.execute(updateTask);
            }
        }
    }

    /**
     * Closes transaction id: marks the logger finished, settles the transaction's files by
     * outcome, clears the pending mark and schedules the upload of all finished logs. Without an
     * app context, only the state changes.
     */
    public final synchronized void finishTransaction(ErrorInfo errorInfo, final File[] logFiles, String id) {
        this.state = 1;
        Context context = AppContext.get();
        if (context != null) {
            // A clean result with logging disabled leaves nothing behind: both files are deleted
            // and the log is closed.
            if (errorInfo.category == ErrorCode.NONE && !this.config.logEnabled) {
                ComparatorUtils.deleteFile(context, "geocomplylog_" + id);
                ComparatorUtils.deleteFile(context, "geocomplymetadata_" + id);
                GeoLogger.logInfo("End transaction " + this.transactionId);
                GeoLogger.reset();
            } else {
                GeoLogger.logInfo("Transaction error, add error code " + errorInfo.category.code + " to geocomplymetadata_" + id);
                try {
                    // Example: a NETWORK_CONNECTION error with no sub-category and empty detail
                    // turns -1 into 602 and fills the message from the catalog entry for 602. It
                    // then writes the needRetry flag, then 0 for the server error and an empty
                    // string for the sub-category.
                    ComparatorUtils.replaceValue(context, "geocomplymetadata_" + id, "-1", String.valueOf(errorInfo.category.code));
                    // A sub-category message is used when one is present and not NONE; otherwise
                    // the catalog text is used, falling back to the enum's own message when the
                    // catalog has no entry.
                    if (errorInfo.errorCode == null || errorInfo.errorCode == ErrorCode2.NONE) {
                        int code = errorInfo.category.code;
                        if (ErrorCatalog.messages.get(code) != null) {
                            ComparatorUtils.replaceValue(context, "geocomplymetadata_" + id, "ERROR_MSG_N_A", ErrorCatalog.messages.get(code)[0]);
                        } else {
                            ComparatorUtils.replaceValue(context, "geocomplymetadata_" + id, "ERROR_MSG_N_A", errorInfo.category.message);
                        }
                    } else {
                        ComparatorUtils.replaceValue(context, "geocomplymetadata_" + id, "ERROR_MSG_N_A", errorInfo.errorCode.message);
                    }
                    ComparatorUtils.replaceValue(context, "geocomplymetadata_" + id, "RETRY_N_A", String.valueOf(errorInfo.category.needRetry));
                    ComparatorUtils.replaceValue(context, "geocomplymetadata_" + id, "SERVER_ERR_N_A", !TextUtils.isEmpty(errorInfo.detail) ? errorInfo.detail : "0");
                    ComparatorUtils.replaceValue(context, "geocomplymetadata_" + id, "ERR_SUB_CAT_N_A", errorInfo.errorCode != null ? errorInfo.errorCode.name : "");
                } catch (Exception e) {
                    GeoLogger.logThrowable(e, "An exception occurred while parsing error code to string. Details: {0}", e.getMessage());
                }
                // A server communication failure leaves closing the log to PingServerTask, so the
                // reachability results are written before the end line; every other outcome closes
                // the log here.
                if (errorInfo.category == ErrorCode.SERVER_COMMUNICATION) {
                    String[] urls = {"https://www.google.com", "https://www.bing.com"};
                    TaskExecutor executor = TaskExecutor.getInstance();
                    BackgroundTask pingServerTask = new PingServerTask(this, urls, id);
                    pingServerTask.setName("PingServer");
                    pingServerTask.timeout = 30000;
                    executor.execute(pingServerTask);
                } else {
                    GeoLogger.logInfo("End transaction " + this.transactionId);
                    GeoLogger.reset();
                }
            }
            if (this.pendingIds.contains(id)) {
                this.pendingIds.remove(id);
            }
            if (AppContext.get() != null) {
                // Uploads finished logs and removes log or metadata files left without their pair
                BackgroundTask<String> pushLogTask = new BackgroundTask<String>(new String[]{this.transactionId}) {
                    public File[] files = logFiles;

                    @Override
                    public final void doInBackground() {
                        try {
                            Context context = AppContext.get();
                            System.currentTimeMillis();
                            if (this.files != null) {
                                for (File file : this.files) {
                                    String name = file.getName();
                                    if (name.contains(this.params[0])) {
                                        name.contains("geocomply");
                                    }
                                }
                            }
                            for (File file : this.files) {
                                String name = file.getName();
                                if (name.contains("geocomplylog_")) {
                                    String metadataName = name.replace("geocomplylog_", "geocomplymetadata_");
                                    String logId = name.split("_")[1];
                                    // Upload happens only when both files exist and the
                                    // transaction is no longer pending.
                                    if (ComparatorUtils.fileExists(context, metadataName) && ComparatorUtils.fileExists(context, name)
                                            && !TransactionLogger.this.isPending(logId)) {
                                        String[] logLines = ComparatorUtils.readLines(context, name);
                                        // Any placeholders still unfilled are set to 0 and an
                                        // empty string before the metadata is read, so the report
                                        // never carries them.
                                        ComparatorUtils.replaceValue(AppContext.get(), metadataName, "SERVER_ERR_N_A", "0");
                                        ComparatorUtils.replaceValue(AppContext.get(), metadataName, "ERR_SUB_CAT_N_A", "");
                                        String[] metadata = ComparatorUtils.readLines(context, metadataName);
                                        String url = TransactionLogger.this.logUrl;
                                        if (url != null && url.length() > 0) {
                                            // Arguments follow the file lines but in a different
                                            // order: error code, server error and sub-category
                                            // come before message, retry flag and the integer
                                            // argument, and an NA URL is sent as empty.
                                            Object response = new ApiClient(context, null)
                                                    .reportError(TransactionLogger.this.logUrl, metadata[0], metadata[1], metadata[2],
                                                            metadata[3], metadata[4], metadata[5],
                                                            metadata[6].equals("NA") ? "" : metadata[6], metadata[7], metadata[11],
                                                            metadata[12], metadata[8], metadata[9], metadata[10], logLines);
                                            // A null response keeps both files, and so does a
                                            // response whose code is 602 (NETWORK_CONNECTION),
                                            // leaving them for a later run. Any other response,
                                            // including one that is not JSON, deletes both files.
                                            if (response != null) {
                                                try {
                                                    try {
                                                        if (new JSONObject((String) response).optInt("code", -1)
                                                                == ErrorCode.NETWORK_CONNECTION.code) {
                                                            continue;
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                    ComparatorUtils.deleteFile(context, name);
                                                    ComparatorUtils.deleteFile(context, metadataName);
                                                } catch (Exception e) {
                                                    GeoLogger.logError(e.toString());
                                                }
                                            }
                                            continue;
                                        }
                                        // Reached only when no log URL is set. The files stay when
                                        // the metadata has all thirteen lines or its first line is
                                        // a pending id; otherwise the log is deleted here and its
                                        // metadata at the end of the branch.
                                        if (metadata != null && (metadata.length >= 13 || TransactionLogger.this.isPending(metadata[0]))) {
                                            continue;
                                        }
                                        ComparatorUtils.deleteFile(context, name);
                                    } else {
                                        // Handles a missing file or a pending id: a log without
                                        // metadata is deleted, and metadata without a log falls
                                        // through to be deleted below. Anything else, including a
                                        // pending pair, is kept.
                                        if (!ComparatorUtils.fileExists(context, metadataName) && ComparatorUtils.fileExists(context, name)) {
                                            ComparatorUtils.deleteFile(context, name);
                                            continue;
                                        }
                                        if (!ComparatorUtils.fileExists(context, metadataName) || ComparatorUtils.fileExists(context, name)) {
                                            continue;
                                        }
                                    }
                                    ComparatorUtils.deleteFile(context, metadataName);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                pushLogTask.setName("PushLog@" + toString());
                pushLogTask.timeout = 300000;
                TaskExecutor.getInstance().execute(pushLogTask);
            }
        }
    }

    /**
     * Synchronized on the logger, so background tasks read pendingIds under the same lock as the
     * methods that change it.
     */
    synchronized boolean isPending(String id) {
        return this.pendingIds.contains(id);
    }

    // Orders log files by their last modification time
    public static final class LogFile extends File {
        @Override
        public final int compareTo(File file) {
            Context context = AppContext.get();
            String name = getName();
            long lastModified;
            synchronized (ComparatorUtils.class) {
                lastModified = context.getFileStreamPath(name).lastModified();
            }
            Context otherContext = AppContext.get();
            String otherName = file.getName();
            long otherLastModified;
            synchronized (ComparatorUtils.class) {
                otherLastModified = otherContext.getFileStreamPath(otherName).lastModified();
            }
            // Example: 1000 against 2000 returns -1, so older files sort first and TreeSet.first()
            // returns the oldest.
            if (lastModified < otherLastModified) {
                return -1;
            }
            if (lastModified == otherLastModified) {
                return 0;
            }
            return 1;
        }

        public LogFile(String name) {
            super(name);
        }
    }
}
