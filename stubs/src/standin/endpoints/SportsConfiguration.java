package standin.endpoints;

import com.google.gson.JsonObject;
import java.util.Map;
import standin.Accounts;
import standin.Endpoint;
import standin.StandInServer;

/**
 * Stand-in backend (not the app's code): /defaultapi/sports-configuration. Answers
 * {"flashvars":{...}}: the site's values from the argument's data file, overlaid, when the pstk
 * cookie names a known session, with that customer's own values, LOGGED_IN and SESSION_ID.
 */
public class SportsConfiguration implements Endpoint {
    @Override
    public Response handle(Request request, StandInServer server) throws Exception {
        JsonObject flashvars = server.json(request.argument).deepCopy();
        JsonObject account = server.accounts().session(request);
        flashvars.addProperty("LOGGED_IN", account != null);
        if (account != null) {
            flashvars.addProperty("SESSION_ID", request.cookies.get(Accounts.SESSION_COOKIE));
            if (account.has("flashvars")) {
                for (Map.Entry<String, com.google.gson.JsonElement> e : account.getAsJsonObject("flashvars").entrySet()) {
                    flashvars.add(e.getKey(), e.getValue());
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("flashvars", flashvars);
        return Response.json(answer.toString());
    }
}
