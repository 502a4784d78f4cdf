package standin.endpoints;

import standin.Endpoint;
import standin.StandInServer;

/**
 * Stand-in backend (not the app's code): the location check's validity poll
 * (POST <endpoint>/validate/<number>). A known session (pstk cookie) is still valid: 200 with
 * {"valid":true,"poll":<number>}; an unknown one, or a path without a number, fails (401/400), which
 * the app takes for an IP change.
 */
public class GeoComplyValidate implements Endpoint {
    @Override
    public Response handle(Request request, StandInServer server) {
        String poll = request.path.substring(request.path.lastIndexOf('/') + 1);
        if (!poll.matches("\\d+")) return Response.status(400, "No poll number");
        if (server.accounts().session(request) == null) return Response.status(401, "Unknown session");
        return Response.json("{\"valid\":true,\"poll\":" + poll + "}");
    }
}
