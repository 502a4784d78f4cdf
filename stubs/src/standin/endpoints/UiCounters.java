package standin.endpoints;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.Map;
import java.util.TreeMap;
import standin.Endpoint;
import standin.StandInServer;

/**
 * Stand-in backend (not the app's code): gen6.util.CounterLogger's /uicountersapi/increment (GET,
 * one query value per counter code with an "a" suffix, e.g. usa=3) and /uicountersapi/group (POST
 * {"n":"<code>","kv":{...}}). Both answer the totals so far as JSON: increments add up per code,
 * a group replaces the code's last blob; 400 for a count that is not a number or a bad body.
 * One instance serves both paths (one line, /uicountersapi/*, in endpoints.txt), so they share totals.
 */
public class UiCounters implements Endpoint {
    private final Map<String, Long> totals = new TreeMap<>();
    private final JsonObject groups = new JsonObject();

    @Override
    public synchronized Response handle(Request request, StandInServer server) {
        if (request.path.endsWith("/group")) {
            try {
                JsonObject body = JsonParser.parseString(request.bodyText()).getAsJsonObject();
                groups.add(body.get("n").getAsString(), body.get("kv"));
            } catch (RuntimeException e) {
                return Response.status(400, "Body is not {\"n\":..., \"kv\":...}");
            }
        } else {
            for (Map.Entry<String, String> e : request.query.entrySet()) {
                try {
                    totals.merge(e.getKey(), Long.parseLong(e.getValue()), Long::sum);
                } catch (NumberFormatException ex) {
                    return Response.status(400, "Count of " + e.getKey() + " is not a number");
                }
            }
        }
        JsonObject answer = new JsonObject();
        JsonObject counts = new JsonObject();
        totals.forEach(counts::addProperty);
        answer.add("counters", counts);
        answer.add("groups", groups);
        return Response.json(answer.toString());
    }
}
