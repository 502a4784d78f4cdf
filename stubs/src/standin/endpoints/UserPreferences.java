package standin.endpoints;

import java.util.Map;
import com.google.gson.Gson;
import standin.Accounts;
import standin.Endpoint;
import standin.StandInServer;

/**
 * Stand-in backend (not the app's code): /userpreferencesapi/update (POST form, from
 * gen6.util.UserPreferencesRemote). Stores the form's fields for the session named by the pstk
 * cookie and answers all the session's stored preferences as JSON; 401 when logged out.
 */
public class UserPreferences implements Endpoint {
    @Override
    public Response handle(Request request, StandInServer server) {
        if (server.accounts().session(request) == null) return Response.status(401, "Not logged in");
        Map<String, String> stored = server.accounts().preferences(request.cookies.get(Accounts.SESSION_COOKIE));
        synchronized (stored) {
            stored.putAll(request.form());
            return Response.json(new Gson().toJson(stored));
        }
    }
}
