package standin.endpoints;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import standin.Endpoint;
import standin.StandInServer;

/**
 * Stand-in backend (not the app's code): /moswrapperapi/processquickdepositasync and
 * /moswrapperapi/querypayment (ARGUMENT "query"). A deposit is checked against the "card" block
 * of the session's account: a wrong CV2 or an amount under the minimum fails; otherwise it is
 * accepted as pending with a new DepositId. The first querypayment for that id settles it: an
 * amount over threeDSecureAbove asks for 3-D Secure (SecureRetry: the card issuer's challenge,
 * nothing credited); any other completes, adding the amount to the account's balance and
 * available funds.
 */
public class QuickDeposit implements Endpoint {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1000);
    /** Pending deposits: id to {session token, amount}. */
    private static final Map<Integer, Object[]> PENDING = new ConcurrentHashMap<>();

    @Override
    public Response handle(Request request, StandInServer server) {
        String token = request.cookies.get("pstk");
        JsonObject account = server.accounts().session(request);
        if (account == null || !account.has("card")) return Response.status(401, "Not logged in");
        JsonObject body = JsonParser.parseString(request.bodyText()).getAsJsonObject();
        if ("query".equals(request.argument)) {
            int id = Integer.parseInt(body.get("DepositId").getAsString());
            Object[] pending = PENDING.remove(id);
            if (pending == null || !token.equals(pending[0])) return answer(-1, "Failed", "Unknown deposit");
            if (((BigDecimal) pending[1]).compareTo(new BigDecimal(MosUserData.str(account.getAsJsonObject("card"), "threeDSecureAbove"))) > 0) {
                return answer(-1, "SecureRetry", "Authentication required");
            }
            credit(account, (BigDecimal) pending[1]);
            return answer(-1, "Success", "Deposit complete");
        }
        JsonObject card = account.getAsJsonObject("card");
        JsonObject transaction = body.getAsJsonObject("Transaction");
        BigDecimal amount = transaction.get("Amount").getAsBigDecimal();
        String cv2 = transaction.get("CV2").getAsString();
        if (!cv2.equals(MosUserData.str(card, "cvv"))) return answer(-1, "Failed", "Card security code mismatch");
        if (amount.compareTo(new BigDecimal(MosUserData.str(card, "minimumDeposit"))) < 0) {
            return answer(-1, "Failed", "Amount under the minimum");
        }
        int id = NEXT_ID.incrementAndGet();
        PENDING.put(id, new Object[] {token, amount});
        return answer(id, null, null);
    }

    private static synchronized void credit(JsonObject account, BigDecimal amount) {
        JsonObject balance = account.getAsJsonObject("balance");
        for (String field : new String[] {"balance", "available", "withdrawable"}) {
            BigDecimal now = new BigDecimal(balance.get(field).getAsString());
            balance.addProperty(field, now.add(amount).toPlainString());
        }
    }

    private static Response answer(int depositId, String resultCode, String description) {
        JsonObject token = new JsonObject();
        token.addProperty("DepositId", depositId);
        JsonObject response = new JsonObject();
        response.add("AsyncPaymentToken", token);
        if (resultCode != null) {
            JsonObject result = new JsonObject();
            result.addProperty("ResultCode", resultCode);
            result.addProperty("ResultDescription", description);
            response.add("ProcessDepositResponse", result);
        }
        JsonObject out = new JsonObject();
        out.addProperty("Success", "true");
        out.add("Response", response);
        return Response.json(out.toString());
    }
}
