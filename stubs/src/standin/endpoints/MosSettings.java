package standin.endpoints;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.Map;
import standin.Accounts;
import standin.Endpoint;
import standin.StandInServer;

/**
 * Stand-in backend (not the app's code): the members menu settings of /moswrapperapi/
 * (setlanguage {languageId}, setoddspreference {oddsPreferenceId}, settimezone {timezoneId},
 * setmaximuminactivitytime {maximumInactivityTime}). Each JSON field of the body is stored with the
 * session's preferences (pstk cookie) and the reply is {"Status":1} with the stored values; 401
 * when logged out, 400 when the body holds none of the setting's field.
 */
public class MosSettings implements Endpoint {
    @Override
    public Response handle(Request request, StandInServer server) {
        if (server.accounts().session(request) == null) return Response.status(401, "Not logged in");
        String action = request.path.substring(request.path.lastIndexOf('/') + 1).toLowerCase();
        String field;
        switch (action) {
            case "setlanguage": field = "languageId"; break;
            case "setoddspreference": field = "oddsPreferenceId"; break;
            case "settimezone": field = "timezoneId"; break;
            case "setmaximuminactivitytime": field = "maximumInactivityTime"; break;
            default: return Response.status(404, "Not found");
        }
        JsonObject body = request.body.length == 0 ? new JsonObject() : JsonParser.parseString(request.bodyText()).getAsJsonObject();
        JsonElement value = body.get(field);
        if (value == null || value.isJsonNull()) return Response.status(400, "Missing " + field);
        Map<String, String> stored = server.accounts().preferences(request.cookies.get(Accounts.SESSION_COOKIE));
        synchronized (stored) {
            stored.put(field, value.getAsString());
            JsonObject reply = new JsonObject();
            reply.addProperty("Status", 1);
            reply.addProperty(field, value.getAsString());
            return Response.json(reply.toString());
        }
    }
}
