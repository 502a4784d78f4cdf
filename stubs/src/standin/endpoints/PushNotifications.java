package standin.endpoints;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import standin.Endpoint;
import standin.StandInServer;

/**
 * Stand-in backend (not the app's code): /pushnotificationsapi/* (pushnotificationslib
 * DeviceTokenUpdater and AlertsAPI). Keeps per device address (the FCM token + "@ANDFCM") the
 * global alert flag and the match-alert subscriptions by classification, seeded from the data file
 * named in endpoints.txt ({"devices": {address: {"flag": n, "classifications": {id: [subscription,
 * ...]}}}}):
 * - POST updatedeviceid {OldDeviceAddress, NewDeviceAddress}: the old address's state moves to the new one;
 * - GET getglobalalerts?deviceid: {"flag", "hasActiveAlerts"};
 * - POST setglobalalerts {DeviceId, Flag, LanguageId}: stores the flag;
 * - POST getclassificationsubscriptions {deviceId, classifications[]}: the device's subscriptions
 *   of the classifications asked for, as [{"ClassificationId", "Subscriptions"}];
 * - GET geteventalerts?deviceid: {"classifications": [{id, name, subscriptions}], "hasInPlayFixtures"};
 * - GET removealleventalerts?deviceid, POST removeeventalerts {deviceId, classifications: [{id,
 *   subscriberIds}]}: drop subscriptions.
 */
public class PushNotifications implements Endpoint {
    private final Map<String, JsonObject> devices = new ConcurrentHashMap<>();
    private boolean seeded;

    @Override
    public synchronized Response handle(Request request, StandInServer server) throws Exception {
        if (!seeded && !request.argument.isEmpty()) {
            JsonObject data = server.json(request.argument);
            if (data.has("devices")) {
                for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("devices").entrySet()) {
                    devices.put(e.getKey(), e.getValue().getAsJsonObject());
                }
            }
        }
        seeded = true;
        String action = request.path.substring(request.path.lastIndexOf('/') + 1);
        JsonObject body = request.body.length > 0 ? JsonParser.parseString(request.bodyText()).getAsJsonObject() : new JsonObject();
        switch (action) {
            case "updatedeviceid": {
                JsonObject state = devices.remove(body.get("OldDeviceAddress").getAsString());
                devices.put(body.get("NewDeviceAddress").getAsString(), state != null ? state : device(""));
                return Response.json("{\"Success\":true}");
            }
            case "getglobalalerts": {
                JsonObject state = device(request.query.getOrDefault("deviceid", ""));
                JsonObject answer = new JsonObject();
                answer.addProperty("flag", state.get("flag").getAsInt());
                answer.addProperty("hasActiveAlerts", state.getAsJsonObject("classifications").size() > 0);
                return Response.json(answer.toString());
            }
            case "setglobalalerts":
                device(body.get("DeviceId").getAsString()).addProperty("flag", body.get("Flag").getAsInt());
                return Response.json("{\"Success\":true}");
            case "getclassificationsubscriptions": {
                JsonObject classifications = device(body.get("deviceId").getAsString()).getAsJsonObject("classifications");
                JsonArray answer = new JsonArray();
                for (JsonElement id : body.getAsJsonArray("classifications")) {
                    JsonElement subscriptions = classifications.get(id.getAsString());
                    if (subscriptions == null) continue;
                    JsonObject item = new JsonObject();
                    item.addProperty("ClassificationId", id.getAsInt());
                    item.add("Subscriptions", subscriptions);
                    answer.add(item);
                }
                return Response.json(answer.toString());
            }
            case "geteventalerts": {
                JsonArray list = new JsonArray();
                for (Map.Entry<String, JsonElement> e : device(request.query.getOrDefault("deviceid", "")).getAsJsonObject("classifications").entrySet()) {
                    JsonObject item = new JsonObject();
                    item.addProperty("id", Integer.parseInt(e.getKey()));
                    item.addProperty("name", "Classification " + e.getKey());
                    item.add("subscriptions", e.getValue());
                    list.add(item);
                }
                JsonObject answer = new JsonObject();
                answer.add("classifications", list);
                answer.addProperty("hasInPlayFixtures", false);
                return Response.json(answer.toString());
            }
            case "removealleventalerts":
                device(request.query.getOrDefault("deviceid", "")).add("classifications", new JsonObject());
                return Response.json("{\"Success\":true}");
            case "removeeventalerts": {
                JsonObject classifications = device(body.get("deviceId").getAsString()).getAsJsonObject("classifications");
                for (JsonElement c : body.getAsJsonArray("classifications")) {
                    classifications.remove(c.getAsJsonObject().get("id").getAsString());
                }
                return Response.json("{\"Success\":true}");
            }
            default:
                return Response.status(404, "No stand-in for " + action);
        }
    }

    private JsonObject device(String address) {
        return devices.computeIfAbsent(address, a -> {
            JsonObject state = new JsonObject();
            state.addProperty("flag", 0);
            state.add("classifications", new JsonObject());
            return state;
        });
    }
}
