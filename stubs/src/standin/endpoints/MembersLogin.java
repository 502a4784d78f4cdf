package standin.endpoints;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import standin.Endpoint;
import standin.StandInServer;

/**
 * Stand-in backend (not the app's code): the members login form (POST /members/lp/default.aspx)
 * and logout (GET /Members/lp/logout/default.aspx).
 *
 * Login checks the form against "users" in data/accounts.json: AuthenticationMethod 0 or 3 takes
 * txtUsername/txtPassword (the app sends the password URL-encoded), 1 and 5 take Pin with the
 * DeviceId and AuthenticationToken of the aaat cookie and compare the pin set through
 * /moswrapperapi/setpin (see MosWrapper). Accepted: the pstk cookie names the user's session and
 * aaat carries am (method), di (device id), at (token) and un (username); the body is the members
 * JSON with authenticationStatus "Authenticated". Refused: authenticationStatus "NotAuthenticated"
 * and a reason.
 */
public class MembersLogin implements Endpoint {

    @Override
    public Response handle(Request request, StandInServer server) throws Exception {
        if (request.path.toLowerCase().contains("/logout/")) return logout(request);

        Map<String, String> form = request.form();
        String method = form.getOrDefault("AuthenticationMethod", "0");
        JsonObject users = server.json("accounts.json").getAsJsonObject("users");
        String username = null;
        String reason;
        if (method.equals("0") || method.equals("3")) {
            String name = form.getOrDefault("txtUsername", "");
            String password = URLDecoder.decode(form.getOrDefault("txtPassword", ""), StandardCharsets.UTF_8);
            JsonObject user = users.has(name) ? users.getAsJsonObject(name) : null;
            if (user != null && user.get("password").getAsString().equals(password)) username = name;
            reason = "username or password not recognised";
        } else if (method.equals("1") || method.equals("5")) {
            String device = form.getOrDefault("DeviceId", "");
            String token = form.getOrDefault("AuthenticationToken", "");
            String pin = form.getOrDefault("Pin", "");
            for (Map.Entry<String, JsonElement> e : users.entrySet()) {
                JsonObject user = e.getValue().getAsJsonObject();
                if (user.get("deviceId").getAsString().equals(device) && user.get("token").getAsString().equals(token)
                        && pin.equals(MosWrapper.pinOf(e.getKey(), method))) {
                    username = e.getKey();
                }
            }
            reason = "passcode not recognised";
        } else {
            reason = "authentication method " + method + " not offered";
        }

        JsonObject reply = new JsonObject();
        if (username == null) {
            reply.addProperty("authenticationStatus", "NotAuthenticated");
            reply.addProperty("appStatus", reason);
            return Response.json(reply.toString());
        }
        JsonObject user = users.getAsJsonObject(username);
        String session = user.get("session").getAsString();
        reply.addProperty("authenticationStatus", "Authenticated");
        reply.addProperty("sessionId", session);
        reply.addProperty("deviceId", user.get("deviceId").getAsString());
        reply.addProperty("standardAtTkn", user.get("token").getAsString());
        reply.addProperty("notificationsRequired", false);
        reply.addProperty("txtLUN", username);
        // Two cookies: the header map keys differ in case, so both Set-Cookie lines are sent.
        String aaat = "am=" + ("5".equals(method) ? "5" : "1".equals(method) ? "1" : method) + "&di=" + user.get("deviceId").getAsString()
                + "&at=" + user.get("token").getAsString() + "&un=" + username;
        return Response.json(reply.toString())
                .header("Set-Cookie", "pstk=" + session + "; Path=/")
                .header("set-cookie", "aaat=" + aaat + "; Path=/");
    }

    private Response logout(Request request) {
        String session = request.cookies.get("pstk");
        if (session == null || session.isEmpty()) return Response.status(401, "Not logged in");
        return Response.text(200, "text/plain; charset=utf-8", "LoggedOut")
                .header("Set-Cookie", "pstk=; Path=/; Max-Age=0");
    }
}
