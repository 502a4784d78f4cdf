package standin.endpoints;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import standin.Endpoint;
import standin.StandInServer;

/**
 * Stand-in backend (not the app's code): /api/1/clienterrors/android (POST {"errors":[...]}, from
 * gen6.util.ErrorBatcher) and its sub-paths (appcrash). Answers {"received":n}, the count of
 * reports in the body (1 for a body without an errors list), or 400 when the body is not JSON.
 * The reports themselves stay in the server's records.
 */
public class ClientErrors implements Endpoint {
    @Override
    public Response handle(Request request, StandInServer server) {
        int count;
        try {
            JsonElement body = JsonParser.parseString(request.bodyText());
            count = body.isJsonObject() && body.getAsJsonObject().has("errors")
                    ? body.getAsJsonObject().getAsJsonArray("errors").size() : 1;
        } catch (RuntimeException e) {
            return Response.status(400, "Body is not JSON");
        }
        return Response.json("{\"received\":" + count + "}");
    }
}
