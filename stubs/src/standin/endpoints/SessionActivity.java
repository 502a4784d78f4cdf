package standin.endpoints;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import standin.Endpoint;
import standin.StandInServer;

/**
 * Stand-in backend (not the app's code): /sessionactivityapi/ for the session named by the pstk
 * cookie.
 * - getlastactiontime: whole seconds since the session's last recorded action (the first request
 *   of a session records one), or -1 when the session is unknown;
 * - setlastactiontime: records an action now;
 * - activityalert?action=continue|alert: continue records an action; both answer the seconds left
 *   before the next reality check, from the session's flashvars ACTIVITY_ALERT_SECONDS (default
 *   3600).
 */
public class SessionActivity implements Endpoint {

    private static final Map<String, Long> LAST_ACTION = new ConcurrentHashMap<>();

    @Override
    public Response handle(Request request, StandInServer server) {
        String token = request.cookies.get("pstk");
        var account = server.accounts().session(token);
        String action = request.path.substring(request.path.lastIndexOf('/') + 1).toLowerCase();
        if (account == null) return Response.text(200, "text/plain; charset=utf-8", "-1");
        long now = System.currentTimeMillis();
        switch (action) {
            case "getlastactiontime": {
                long last = LAST_ACTION.computeIfAbsent(token, t -> now);
                return Response.text(200, "text/plain; charset=utf-8", Long.toString((now - last) / 1000));
            }
            case "setlastactiontime":
                LAST_ACTION.put(token, now);
                return Response.text(200, "text/plain; charset=utf-8", "0");
            case "activityalert": {
                if ("continue".equals(request.query.get("action"))) LAST_ACTION.put(token, now);
                var flashvars = account.getAsJsonObject("flashvars");
                String seconds = flashvars.has("ACTIVITY_ALERT_SECONDS") ? flashvars.get("ACTIVITY_ALERT_SECONDS").getAsString() : "3600";
                return Response.text(200, "text/plain; charset=utf-8", seconds);
            }
            default:
                return Response.status(404, "Not found");
        }
    }
}
