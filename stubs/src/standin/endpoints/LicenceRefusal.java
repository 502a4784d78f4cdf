package standin.endpoints;

import standin.Endpoint;
import standin.StandInServer;

/**
 * Stand-in backend (not the app's code): the location check's licence download
 * (GET <endpoint>/license.xml). It always refuses: no licence is issued to anyone, so the check
 * stops at its licence step. The answer names the endpoint asked for.
 */
public class LicenceRefusal implements Endpoint {
    @Override
    public Response handle(Request request, StandInServer server) {
        String endpoint = request.path.substring(1, request.path.indexOf('/', 1));
        return Response.text(403, "text/plain; charset=utf-8", "No licence for " + endpoint);
    }
}
