package standin.endpoints;

import com.google.gson.JsonObject;
import standin.Endpoint;
import standin.StandInServer;

/**
 * Stand-in backend (not the app's code): /balancedataapi/pullbalance. Answers the balance of the
 * session named by the pstk cookie, '$'-separated as gen6.util.BalanceService parses it, or 401
 * when logged out.
 */
public class PullBalance implements Endpoint {
    @Override
    public Response handle(Request request, StandInServer server) {
        JsonObject account = server.accounts().session(request);
        if (account == null) return Response.status(401, "Not logged in");
        return Response.text(200, "text/plain; charset=utf-8", server.accounts().balancePayload(account));
    }
}
