package app.location.report;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Line files in the app's files folder (transaction logs, their metadata, significant
 * locations). Every helper holds the class lock, which callers also take around read-modify-write
 * sequences of their own.
 */
public final class ComparatorUtils {

    private static File file(Context context, String name) {
        return new File(context.getFilesDir(), name);
    }

    public static synchronized boolean fileExists(Context context, String name) {
        return file(context, name).exists();
    }

    public static synchronized boolean deleteFile(Context context, String name) {
        return file(context, name).delete();
    }

    // Empty when the file is missing or unreadable.
    public static synchronized String[] readLines(Context context, String name) {
        try {
            return Files.readAllLines(file(context, name).toPath(), StandardCharsets.UTF_8).toArray(new String[0]);
        } catch (IOException e) {
            return new String[0];
        }
    }

    public static synchronized void overwriteLines(Context context, String name, String[] lines) {
        write(context, name, lines, false);
    }

    public static synchronized void saveLines(Context context, String name, String[] lines) {
        write(context, name, lines, false);
    }

    // Appends to what the file holds.
    public static synchronized void saveStrings(Context context, String name, String[] lines) {
        write(context, name, lines, true);
    }

    public static synchronized List<String> loadList(Context context, String name) {
        return new ArrayList<>(Arrays.asList(readLines(context, name)));
    }

    // Replaces each line of an existing file that is exactly the placeholder.
    public static synchronized void replaceValue(Context context, String name, String placeholder, String value) {
        if (!fileExists(context, name)) {
            return;
        }
        String[] lines = readLines(context, name);
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].equals(placeholder)) lines[i] = value;
        }
        write(context, name, lines, false);
    }

    private static void write(Context context, String name, String[] lines, boolean append) {
        try {
            Files.write(file(context, name).toPath(), Arrays.asList(lines), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE);
        } catch (IOException e) {
            GeoLogger.logThrowable(e, "Can not write file {0}", name);
        }
    }
}
