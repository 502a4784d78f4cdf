package standin.endpoints;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.LinkedHashMap;
import java.util.Map;
import standin.Endpoint;
import standin.StandInServer;

/**
 * Stand-in backend (not the app's code): /pushmessagingapi/updatemessage (POST, form or query GI,
 * ST, token; from pushmessagemodule.PushMessageUpdater). ST 2 marks the message GI of the session
 * named by token as read, so the next "getMessage" command no longer sends it. Answers whether a
 * message was changed; 401 for an unknown session.
 */
public class PushMessaging implements Endpoint {
    @Override
    public Response handle(Request request, StandInServer server) {
        Map<String, String> fields = new LinkedHashMap<>(request.query);
        fields.putAll(request.form());
        JsonObject account = server.accounts().session(fields.getOrDefault("token", ""));
        if (account == null) return Response.status(401, "Unknown session");
        boolean changed = false;
        if ("2".equals(fields.get("ST")) && account.has("messages")) {
            synchronized (account) {
                for (JsonElement element : account.getAsJsonArray("messages")) {
                    JsonObject message = element.getAsJsonObject();
                    if (message.get("id").getAsString().equals(fields.get("GI"))) {
                        message.addProperty("read", true);
                        changed = true;
                    }
                }
            }
        }
        return Response.json("{\"Success\":" + changed + "}");
    }
}
