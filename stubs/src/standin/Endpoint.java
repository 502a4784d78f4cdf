package standin;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in backend (not the app's code): one HTTP endpoint of the stand-in server. An
 * implementation computes its answer from the request and the server's data files; it is named,
 * with its path, in data/endpoints.txt (see StandInServer).
 */
public interface Endpoint {

    Response handle(Request request, StandInServer server) throws Exception;

    /** What a handler gets: method, path, decoded query and form fields, headers, cookies, body. */
    final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, List<String>> headers;
        public final Map<String, String> cookies;
        public final byte[] body;
        /** The fourth column of the endpoint's line in endpoints.txt (a data file name), or "". */
        public final String argument;

        Request(String method, String path, Map<String, String> query, Map<String, List<String>> headers,
                Map<String, String> cookies, byte[] body, String argument) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.cookies = cookies;
            this.body = body;
            this.argument = argument;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The body read as form fields (a=1&b=2), decoded. */
        public Map<String, String> form() {
            return StandInServer.parseQuery(bodyText());
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }
    }

    /** What a handler answers. */
    final class Response {
        public final int status;
        public final String contentType;
        public final byte[] body;
        public final Map<String, String> headers = new LinkedHashMap<>();

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response text(int status, String contentType, String body) {
            return new Response(status, contentType, body.getBytes(StandardCharsets.UTF_8));
        }

        public static Response json(String body) {
            return text(200, "application/json; charset=utf-8", body);
        }

        public static Response status(int status, String reason) {
            return text(status, "text/plain; charset=utf-8", reason);
        }

        public Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }
}
