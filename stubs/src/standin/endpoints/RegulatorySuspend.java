package standin.endpoints;

import java.util.Map;
import standin.Accounts;
import standin.Endpoint;
import standin.StandInServer;

/**
 * Stand-in backend (not the app's code): the header's hold-to-suspend request (GET
 * /regulatoryapi/suspend, the path the #HE# stem names). The session's account (pstk cookie) is
 * marked suspended in its preferences ("suspended" = "1") and the reply is {"Status":1}; 401 when
 * logged out.
 */
public class RegulatorySuspend implements Endpoint {
    @Override
    public Response handle(Request request, StandInServer server) {
        if (server.accounts().session(request) == null) return Response.status(401, "Not logged in");
        Map<String, String> stored = server.accounts().preferences(request.cookies.get(Accounts.SESSION_COOKIE));
        synchronized (stored) {
            stored.put("suspended", "1");
        }
        return Response.json("{\"Status\":1}");
    }
}
