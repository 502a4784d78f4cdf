package standin.endpoints;

import com.google.gson.JsonObject;
import standin.Endpoint;
import standin.StandInServer;

/**
 * Stand-in backend (not the app's code): GET /loginpageredirectapi/redirect?IS=1, the step after
 * the members login. For the session named by the pstk cookie it answers the pipe-separated line
 * True|language|-|odds type|session id|country code|cf|hd|tt|login pins, from that session's
 * flashvars in data/accounts.json; without a known session, False.
 */
public class LoginRedirect implements Endpoint {
    @Override
    public Response handle(Request request, StandInServer server) {
        String token = request.cookies.get("pstk");
        JsonObject account = server.accounts().session(token);
        if (account == null) return Response.text(200, "text/plain; charset=utf-8", "False");
        JsonObject flashvars = account.getAsJsonObject("flashvars");
        String line = String.join("|", "True", value(flashvars, "LANGUAGE_ID"), "", value(flashvars, "ODDS_TYPE"),
                token, value(flashvars, "COUNTRY_CODE"), "0", "0", "0", "true");
        return Response.text(200, "text/plain; charset=utf-8", line);
    }

    private static String value(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }
}
