// Stand-in for Play services Wallet (not served): a payments client that, unless the stand-in is
// switched to paid (Wallet.standInPaid, tests only), answers not ready and refuses payment data.
package com.google.android.gms.wallet;

import android.content.Context;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentsClient {
    private final Context context;
    private final Wallet.WalletOptions options;

    PaymentsClient(Context context, Wallet.WalletOptions options) {
        this.context = context;
        this.options = options;
    }

    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        return Tasks.forResult(Wallet.standInPaid);
    }

    /**
     * Paid: a PAYMENT_GATEWAY token made from the request's total and currency. Otherwise the
     * task fails, as the service does when no payment can be made.
     */
    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        if (!Wallet.standInPaid) {
            return Tasks.forException(new IllegalStateException("Google Pay is not available"));
        }
        try {
            JSONObject transaction = new JSONObject(request.toJson()).optJSONObject("transactionInfo");
            String total = transaction == null ? "" : transaction.optString("totalPrice");
            String currency = transaction == null ? "" : transaction.optString("currencyCode");
            JSONObject tokenization = new JSONObject()
                    .put("type", "PAYMENT_GATEWAY")
                    .put("token", "{\"amount\":\"" + total + "\",\"currency\":\"" + currency + "\"}");
            JSONObject result = new JSONObject()
                    .put("apiVersion", 2)
                    .put("apiVersionMinor", 0)
                    .put("paymentMethodData", new JSONObject().put("type", "CARD").put("tokenizationData", tokenization));
            return Tasks.forResult(new PaymentData(result.toString()));
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
    }
}
