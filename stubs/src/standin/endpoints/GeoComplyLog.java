package standin.endpoints;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import standin.Endpoint;
import standin.StandInServer;

/**
 * Stand-in backend (not the app's code): the location check's client error log
 * (POST <endpoint>/log/<session>). The last path segment must be the pstk session cookie sent with
 * the request (else 401); the body must hold {"gcClientError":{"name","value"}} (else 400). The
 * answer echoes the logged code: {"code": value}.
 */
public class GeoComplyLog implements Endpoint {
    @Override
    public Response handle(Request request, StandInServer server) {
        String session = request.path.substring(request.path.lastIndexOf('/') + 1);
        if (session.isEmpty() || !session.equals(request.cookies.get("pstk"))) return Response.status(401, "Unknown session");
        JsonObject error;
        try {
            error = JsonParser.parseString(request.bodyText()).getAsJsonObject().getAsJsonObject("gcClientError");
        } catch (RuntimeException e) {
            error = null;
        }
        if (error == null || !error.has("name")) return Response.status(400, "No gcClientError");
        JsonObject answer = new JsonObject();
        answer.add("code", error.has("value") ? error.get("value") : null);
        return Response.json(answer.toString());
    }
}
