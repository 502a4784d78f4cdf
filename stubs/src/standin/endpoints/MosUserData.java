package standin.endpoints;

import com.google.gson.JsonObject;
import standin.Endpoint;
import standin.StandInServer;

/**
 * Stand-in backend (not the app's code): /moswrapperapi/v2getuserdata. Answers the fields named
 * in the "ua" query list (plus the 3-D Secure fields) from the "card" block of the session's
 * account in accounts.json, as {Success, Response:{UserDataResults}}; logged out gives
 * Success "false".
 */
public class MosUserData implements Endpoint {
    @Override
    public Response handle(Request request, StandInServer server) {
        JsonObject account = server.accounts().session(request);
        JsonObject out = new JsonObject();
        if (account == null || !account.has("card")) {
            out.addProperty("Success", "false");
            return Response.json(out.toString());
        }
        JsonObject card = account.getAsJsonObject("card");
        String asked = request.query.getOrDefault("ua", "");
        JsonObject results = new JsonObject();
        for (String field : asked.split(",")) {
            String value = null;
            switch (field.trim()) {
                case "MessageCount": value = str(card, "messageCount"); break;
                case "QuickDepositSupported": value = str(card, "quickDeposit"); break;
                case "DisplaySportsMyOffers": value = str(card, "displaySportsMyOffers"); break;
                case "MinimumQuickDepositAmount": value = str(card, "minimumDeposit"); break;
                case "Last4CardDigits": value = str(card, "last4"); break;
                default: break;
            }
            if (value != null) results.addProperty(field.trim(), value);
        }
        results.addProperty("ThreeDSecure2Url", str(card, "threeDSecure2Url"));
        results.addProperty("ThreeDSecure2TrackingGuid", "tg-" + request.cookies.get("pstk"));
        results.addProperty("ThreeDS2CardTypeDescription", str(card, "cardType"));
        results.addProperty("MembersHostUrl", str(card, "membersHostUrl"));
        JsonObject response = new JsonObject();
        response.add("UserDataResults", results);
        out.addProperty("Success", "true");
        out.add("Response", response);
        return Response.json(out.toString());
    }

    static String str(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : null;
    }
}
