package standin.endpoints;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.util.Map;
import standin.Endpoint;
import standin.StandInServer;

/**
 * Stand-in backend (not the app's code): the app config of the country lookup
 * (GET appconfigapi/countries?v=VERSION). Answers {default, countries, states, force}: every
 * address is this server's own address (from the request's Host header) joined with the entry's
 * "path" in the data file; entries marked restricted keep no address. No version: 400.
 */
public class AppConfigCountries implements Endpoint {
    @Override
    public Response handle(Request request, StandInServer server) throws Exception {
        if (request.query.getOrDefault("v", "").isEmpty()) return Response.status(400, "No version");
        String base = "http://" + request.header("Host");
        JsonObject data = JsonParser.parseString(
                new String(Files.readAllBytes(server.dataFile(request.argument).toPath()), "UTF-8")).getAsJsonObject();
        JsonObject answer = new JsonObject();
        answer.addProperty("default", base);
        answer.add("countries", entries(data.getAsJsonObject("countries"), base));
        answer.add("states", entries(data.getAsJsonObject("states"), base));
        answer.addProperty("force", false);
        return Response.json(answer.toString());
    }

    private static JsonObject entries(JsonObject source, String base) {
        JsonObject out = new JsonObject();
        if (source == null) return out;
        for (Map.Entry<String, JsonElement> e : source.entrySet()) {
            JsonObject in = e.getValue().getAsJsonObject();
            JsonObject entry = new JsonObject();
            if (in.has("restricted") && in.get("restricted").getAsBoolean()) {
                entry.addProperty("restricted", true);
            } else {
                entry.addProperty("url", base + in.get("path").getAsString());
                if (in.has("page")) entry.addProperty("page", in.get("page").getAsString());
            }
            out.add(e.getKey(), entry);
        }
        return out;
    }
}
