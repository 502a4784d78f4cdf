package standin.endpoints;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import standin.Endpoint;
import standin.StandInServer;

/**
 * Stand-in backend (not the app's code): the login part of /moswrapperapi/.
 * - authenticationmethods: {"CountryCode":..} → the methods data/login.json lists for that country
 *   (or "default");
 * - pinvalidationrules: the passcode rules of data/login.json, for a known token and device;
 * - setpin: {pin, DeviceId, StandardAuthenticationToken, AuthenticationMethod "Pin"|"Fingerprint"}
 *   keeps the pin for the user whose token and device these are (in memory) and answers Status 1
 *   with a login token, the aaat cookie's am switched to that method; an unknown token or device
 *   answers Status 0;
 * - revertauthorisationtoken: forgets that user's pins and clears the aaat cookie.
 */
public class MosWrapper implements Endpoint {

    private static final Map<String, String> PINS = new ConcurrentHashMap<>();

    /** The pin set for the user and login method ("1" passcode, "5" biometric), or null. */
    static String pinOf(String username, String method) {
        return PINS.get(username + "/" + method);
    }

    @Override
    public Response handle(Request request, StandInServer server) throws Exception {
        String action = request.path.substring(request.path.lastIndexOf('/') + 1).toLowerCase();
        JsonObject login = server.json("login.json");
        // As a server does, the body is read as JSON only when its Content-Type says so; else it has none of these fields.
        String contentType = request.header("Content-Type");
        JsonObject body = request.body.length == 0 || contentType == null || !contentType.contains("json")
                ? new JsonObject() : JsonParser.parseString(request.bodyText()).getAsJsonObject();
        switch (action) {
            case "authenticationmethods": {
                JsonObject methods = login.getAsJsonObject("authenticationMethods");
                String country = body.has("CountryCode") ? body.get("CountryCode").getAsString() : "";
                JsonObject reply = new JsonObject();
                reply.add("AuthenticationMethods", methods.has(country) ? methods.get(country) : methods.get("default"));
                return Response.json(reply.toString());
            }
            case "pinvalidationrules":
                return Response.json(login.get("pinRules").toString());
            case "setpin": {
                String user = userOf(server, str(body, "StandardAuthenticationToken"), str(body, "DeviceId"));
                String pin = str(body, "pin");
                JsonObject reply = new JsonObject();
                if (user == null || pin.isEmpty()) {
                    reply.addProperty("Status", 0);
                } else {
                    String method = "Fingerprint".equals(str(body, "AuthenticationMethod")) ? "5" : "1";
                    PINS.put(user + "/" + method, pin);
                    JsonObject token = new JsonObject();
                    token.addProperty("Id", "lt-" + user + "-" + method);
                    token.addProperty("Expires", "2099-01-01T00:00:00Z");
                    reply.add("LoginToken", token);
                    reply.addProperty("AuthenticationMethod", str(body, "AuthenticationMethod"));
                    reply.addProperty("Status", 1);
                    // The user's logins now default to the method just set up (aaat am, as the login sets it).
                    JsonObject u = server.json("accounts.json").getAsJsonObject("users").getAsJsonObject(user);
                    return Response.json(reply.toString()).header("Set-Cookie", "aaat=am=" + method + "&di=" + str(u, "deviceId")
                            + "&at=" + str(u, "token") + "&un=" + user + "; Path=/");
                }
                return Response.json(reply.toString());
            }
            case "revertauthorisationtoken": {
                String user = userOf(server, str(body, "AuthenticationToken"), str(body, "DeviceId"));
                if (user == null) return Response.status(401, "Unknown token");
                PINS.remove(user + "/1");
                PINS.remove(user + "/5");
                return Response.json("{\"Status\":1}").header("Set-Cookie", "aaat=; Path=/; Max-Age=0");
            }
            default:
                return Response.status(404, "Not found");
        }
    }

    private static String userOf(StandInServer server, String token, String device) throws Exception {
        JsonObject users = server.json("accounts.json").getAsJsonObject("users");
        for (Map.Entry<String, JsonElement> e : users.entrySet()) {
            JsonObject u = e.getValue().getAsJsonObject();
            if (u.get("token").getAsString().equals(token) && u.get("deviceId").getAsString().equals(device)) return e.getKey();
        }
        return null;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }
}
