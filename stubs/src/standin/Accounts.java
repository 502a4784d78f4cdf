package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in backend (not the app's code): the customer accounts of data/accounts.json, keyed by
 * session token (the value of the pstk cookie). A request whose pstk names no session here is
 * logged out. Each session holds "flashvars" (sports-configuration values of that customer),
 * "balance" (the balance fields, in the order BALANCE_FIELDS) and, in memory, the preferences the
 * app stored through /userpreferencesapi/update.
 */
public class Accounts {

    public static final String SESSION_COOKIE = "pstk";

    /** The '$'-separated order of gen6.util.BalanceService's payload after its first field. */
    public static final String[] BALANCE_FIELDS = {
        "balance", "available", "pending", "bonus", "exposure", "credit", "withdrawable", "openBets", "settled"
    };

    private final JsonObject sessions;
    private final Map<String, Map<String, String>> preferences = new LinkedHashMap<>();

    Accounts(JsonObject data) {
        JsonElement s = data.get("sessions");
        this.sessions = s != null && s.isJsonObject() ? s.getAsJsonObject() : new JsonObject();
    }

    /** The session's account, or null when the token is missing or unknown. */
    public JsonObject session(String token) {
        if (token == null || token.isEmpty()) return null;
        JsonElement account = sessions.get(token);
        return account != null && account.isJsonObject() ? account.getAsJsonObject() : null;
    }

    public JsonObject session(Endpoint.Request request) {
        return session(request.cookies.get(SESSION_COOKIE));
    }

    /** The balance payload: currency code, then BALANCE_FIELDS, '$'-separated. */
    public String balancePayload(JsonObject account) {
        JsonObject balance = account.has("balance") ? account.getAsJsonObject("balance") : new JsonObject();
        JsonObject flashvars = account.has("flashvars") ? account.getAsJsonObject("flashvars") : new JsonObject();
        StringBuilder out = new StringBuilder(flashvars.has("CURRENCY_CODE") ? flashvars.get("CURRENCY_CODE").getAsString() : "");
        for (String field : BALANCE_FIELDS) {
            out.append('$').append(balance.has(field) ? balance.get(field).getAsString() : "0");
        }
        return out.toString();
    }

    public synchronized Map<String, String> preferences(String token) {
        return preferences.computeIfAbsent(token, t -> new LinkedHashMap<>());
    }
}
