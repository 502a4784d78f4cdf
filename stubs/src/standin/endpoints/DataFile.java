package standin.endpoints;

import java.io.File;
import java.nio.file.Files;
import standin.Endpoint;
import standin.StandInServer;

/**
 * Stand-in backend (not the app's code): serves the data file named by its endpoints.txt
 * argument, for endpoints whose request carries nothing that decides the answer (e.g. the
 * custom urls list). Content type from the file's extension; 404 when the file is missing.
 */
public class DataFile implements Endpoint {
    @Override
    public Response handle(Request request, StandInServer server) throws Exception {
        File file = server.dataFile(request.argument);
        if (!file.isFile()) return Response.status(404, "No data file " + request.argument);
        String type = request.argument.endsWith(".json") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8";
        return new Response(200, type, Files.readAllBytes(file.toPath()));
    }
}
