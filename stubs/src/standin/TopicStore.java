package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in backend (not the app's code): the topics the stand-in serves, read from
 * data/topics/<topic>.txt (characters other than letters, digits, '_', '-' and '.' written as
 * %XX, e.g. "#AS#B1#" → %23AS%23B1%23.txt) and then kept in memory, so updates change what
 * later loads and deltas carry.
 *
 * A topic file holds one record a line, as gen6.data.TopicMessageParser reads them:
 * {@code <record type>;<key>=<value>;<key>=<value>;} with the 2-letter codes of
 * gen6.data.HashedValue (CL Scope, CT Group, EV Composite, MA Branch, PA Leaf, HA Header; ID Id,
 * NA name, OR order ...). Values hold no ';' or '|'. Lines starting with # are comments.
 */
public class TopicStore {

    /** One record: its 2-letter type and its attributes in file order. */
    public static final class Record {
        public final String type;
        public final Map<String, String> attributes = new LinkedHashMap<>();

        Record(String type) {
            this.type = type;
        }

        public String id() {
            return attributes.get("ID");
        }

        String encode(Map<String, String> only) {
            StringBuilder out = new StringBuilder(type).append(';');
            for (Map.Entry<String, String> e : (only == null ? attributes : only).entrySet()) {
                out.append(e.getKey()).append('=').append(e.getValue()).append(';');
            }
            return out.append('|').toString();
        }
    }

    private final File folder;
    private final Map<String, List<Record>> loaded = new LinkedHashMap<>();

    public TopicStore(File folder) {
        this.folder = folder;
    }

    public static String fileName(String topic) {
        StringBuilder out = new StringBuilder();
        for (byte b : topic.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xFF);
            if (Character.isLetterOrDigit(c) && c < 128 || c == '_' || c == '-' || c == '.') out.append(c);
            else out.append(String.format("%%%02X", b & 0xFF));
        }
        return out.append(".txt").toString();
    }

    /** The topic's records, or null when the stand-in has no data for it. */
    public synchronized List<Record> records(String topic) throws IOException {
        List<Record> records = loaded.get(topic);
        if (records != null) return records;
        File file = new File(folder, fileName(topic));
        if (!file.isFile()) return null;
        records = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) continue;
            records.add(parse(trimmed));
        }
        loaded.put(topic, records);
        return records;
    }

    private static Record parse(String line) {
        String[] fields = line.split(";");
        Record record = new Record(fields[0]);
        for (int i = 1; i < fields.length; i++) {
            int eq = fields[i].indexOf('=');
            if (eq == 2) record.attributes.put(fields[i].substring(0, 2), fields[i].substring(3));
        }
        return record;
    }

    /** Adds a record (one line of the file format) after the record afterId; false when either is unknown. */
    public synchronized boolean insert(String topic, String afterId, String line) throws IOException {
        List<Record> records = records(topic);
        if (records == null) return false;
        for (int i = 0; i < records.size(); i++) {
            if (afterId.equals(records.get(i).id())) {
                records.add(i + 1, parse(line.trim()));
                return true;
            }
        }
        return false;
    }

    /** Removes the record with this id (records below it stay); false when it is unknown. */
    public synchronized boolean delete(String topic, String id) throws IOException {
        List<Record> records = records(topic);
        return records != null && records.removeIf(r -> id.equals(r.id()));
    }

    /** The full load of a topic: "F|" and every record; null when there is no data. */
    public synchronized String snapshot(String topic) throws IOException {
        List<Record> records = records(topic);
        if (records == null) return null;
        StringBuilder out = new StringBuilder("F|");
        for (Record record : records) out.append(record.encode(null));
        return out.toString();
    }

    /**
     * Changes attributes of the record with this id in the topic. Returns the update payload
     * ("U|", the record's type, its ID and the attributes whose value changed), or null when the
     * record is unknown or nothing changed.
     */
    public synchronized String update(String topic, String id, Map<String, String> changes) throws IOException {
        List<Record> records = records(topic);
        if (records == null) return null;
        for (Record record : records) {
            if (!id.equals(record.id())) continue;
            Map<String, String> changed = new LinkedHashMap<>();
            changed.put("ID", id);
            for (Map.Entry<String, String> e : changes.entrySet()) {
                if (!e.getValue().equals(record.attributes.get(e.getKey()))) {
                    record.attributes.put(e.getKey(), e.getValue());
                    changed.put(e.getKey(), e.getValue());
                }
            }
            return changed.size() > 1 ? "U|" + record.encode(changed) : null;
        }
        return null;
    }
}
