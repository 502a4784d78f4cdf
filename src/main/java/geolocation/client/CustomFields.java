package geolocation.client;

import java.util.HashMap;

/**
 * The custom fields the app sets for a location check (name to value); checked against the
 * configuration's custom-field pattern and sent in the engine request.
 */
public final class CustomFields {
    public final HashMap<String, String> fields = new HashMap<>();

    public HashMap<String, String> getFieldMap() {
        return fields;
    }
}
