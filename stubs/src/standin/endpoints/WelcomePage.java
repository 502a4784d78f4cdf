package standin.endpoints;

import standin.Endpoint;
import standin.StandInServer;

/**
 * Stand-in backend (not the app's code): the welcome page of startupmodule.StartupView
 * (GET <page>?gcc=COUNTRY&lalc=LANGUAGE&a=1, the page address coming from the country's "page" in
 * the app config). Answers the full load of the topic "#WP#" + gcc from data/topics ("F|..."),
 * 404 when the country has no welcome page, 400 without gcc.
 */
public class WelcomePage implements Endpoint {
    @Override
    public Response handle(Request request, StandInServer server) throws Exception {
        String country = request.query.getOrDefault("gcc", "");
        if (country.isEmpty()) return Response.status(400, "gcc missing");
        String snapshot = server.topics().snapshot("#WP#" + country.toUpperCase());
        if (snapshot == null) return Response.status(404, "No welcome page for " + country);
        return Response.text(200, "text/plain; charset=utf-8", snapshot);
    }
}
