package standin.endpoints;

import java.io.File;
import java.nio.file.Files;
import standin.Endpoint;
import standin.StandInServer;

/**
 * Stand-in backend (not the app's code): /applanguageapi/getdata?a=1&lid=<language id>, from
 * gen6.util.LanguageResources. Answers data/language/<lid>.json ({"module":{"key":"text"}}), or
 * 404 for a language the stand-in has no strings for.
 */
public class LanguageStrings implements Endpoint {
    @Override
    public Response handle(Request request, StandInServer server) throws Exception {
        String lid = request.query.getOrDefault("lid", "");
        if (!lid.matches("[0-9A-Za-z_-]+")) return Response.status(400, "Bad lid");
        File file = server.dataFile("language/" + lid + ".json");
        if (!file.isFile()) return Response.status(404, "No strings for language " + lid);
        return new Response(200, "application/json; charset=utf-8", Files.readAllBytes(file.toPath()));
    }
}
