/*
 * Saves the given metadata lines for the logger's current transaction off the calling thread, then
 * trims stored transaction logs. Files are matched by name prefix, and the transaction id is the
 * text after the first underscore. Logs whose id is still pending are skipped, and the rest are
 * sorted oldest first by LogFile's modification-time order, so the oldest log and its metadata
 * file are removed first.
 */
package geolocation.client;

import app.location.report.AppContext;
import app.location.report.ComparatorUtils;
import tasks.BackgroundTask;

import java.io.File;
import java.util.TreeSet;

public final class MetadataStoreTask extends BackgroundTask<String> {
    public final TransactionLogger logger;

    public MetadataStoreTask(TransactionLogger logger, String... metadata) {
        super(metadata);
        this.logger = logger;
    }

    @Override
    public final void doInBackground() {
        if (AppContext.get() != null) {
            // Saving and pruning are in separate try blocks, so a failed save does not stop old
            // logs from being trimmed.
            try {
                ComparatorUtils.saveLines(AppContext.get(), "geocomplymetadata_" + this.logger.transactionId, this.params);
            } catch (Exception e) {
            }
            try {
                File[] listFiles = AppContext.get().getFilesDir().listFiles();
                TreeSet treeSet = new TreeSet();
                for (File file : listFiles) {
                    String name = file.getName();
                    if (name.contains("geocomplylog_") && !this.logger.isPending(name.split("_")[1])) {
                        treeSet.add(new TransactionLogger.LogFile(name));
                    }
                }
                // Keep at most ten stored logs, dropping the oldest first
                while (treeSet.size() > 10) {
                    File file = (TransactionLogger.LogFile) treeSet.first();
                    String name = file.getName();
                    ComparatorUtils.deleteFile(AppContext.get(), name);
                    ComparatorUtils.deleteFile(AppContext.get(), name.replace("geocomplylog_", "geocomplymetadata_"));
                    treeSet.remove(file);
                }
            } catch (Exception e) {
            }
        }
    }
}
