/*
 * Adds a payment card to a SkyCash account with two requests sent in order. The first is an
 * addCard call carrying the card fields and session id. The second is a confirmPayment call
 * carrying the card message from CreditCardHelper and the user credentials. The base task posts
 * them one by one and stops early if a reply is not Ok.
 */
package com.futuremind.payments.skycashtasks;

import com.futuremind.payments.activities.PaymentsBaseActivity;
import com.futuremind.payments.utils.CreditCardHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SkyCashAddCcTask extends SkyCashAsyncTask {

    private static final Object TAG = SkyCashAddCcTask.class.getSimpleName();

    public SkyCashAddCcTask(PaymentsBaseActivity activity,
                            SkyCashResponseListener listener, int requestTypeId) {
        super(activity, listener, requestTypeId);
    }

    //phone, number, expireMonth, expireYear, cvv, sessionId, credentials
    @Override
    protected List<String> createRequests(String... input) {

        List<String> requests = new ArrayList<String>();

        // The first input is always treated as a bare phone number, so "123456789" becomes
        // "phone:48123456789".
        String phone = createSkyCashId(input[0], false);
        String number = input[1];
        String month = input[2];
        String year = input[3];
        String cvv = input[4];
        String sessionId = input[5];
        String credentials = input[6];

        long requestTime = System.currentTimeMillis();
        // Built once from the raw card fields and sent only in the confirmPayment request.
        String cardNumber = CreditCardHelper.createCardMessage(activity, number, month, year, cvv);

        JSONObject jsonObjectInitCard = new JSONObject();

        try {
            jsonObjectInitCard.put("skyCashId", phone);
            jsonObjectInitCard.put("merchantId", merchantId);

            // The hash is computed from this exact time string, so the field and the hash come
            // from one call.
            String formattedRequestTime = getFormattedRequestTime();
            jsonObjectInitCard.put("requestTime", formattedRequestTime);

            jsonObjectInitCard.put("cardNr", number);
            jsonObjectInitCard.put("month", month);
            jsonObjectInitCard.put("year", year);
            // The cvv value is sent under the name key.
            jsonObjectInitCard.put("name", cvv);
            jsonObjectInitCard.put("appType", appType);
            jsonObjectInitCard.put("sessionId", sessionId);

            jsonObjectInitCard.put("hash", calcHash(phone, merchantId, formattedRequestTime, key));
            jsonObjectInitCard.put("procedureName", "addCard");
        } catch (JSONException e) {
            e.printStackTrace();
            // A null return leaves both builder methods null, so doInBackground throws
            // IllegalStateException.
            return null;
        }

        JSONObject jsonObjectConfirmPayment = new JSONObject();
        try {
            jsonObjectConfirmPayment.put("paymentReference", "---");
            jsonObjectConfirmPayment.put("cmessage", cardNumber);
            jsonObjectConfirmPayment.put("credentials", credentials);
            jsonObjectConfirmPayment.put("appType", appType);
            jsonObjectConfirmPayment.put("merchantId", merchantId);

            // A fresh time is taken here, so the two requests may carry different times and
            // hashes.
            String requestTimeConfirm = getFormattedRequestTime();
            jsonObjectConfirmPayment.put("requestTime", requestTimeConfirm);

            jsonObjectConfirmPayment.put("hash", calcHash(phone, merchantId, requestTimeConfirm, key));
            jsonObjectConfirmPayment.put("sessionId", sessionId);
            jsonObjectConfirmPayment.put("procedureName", "confirmPayment");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        // Order matters: the base loop sends confirmPayment only after addCard answers with result
        // Ok.
        requests.add(jsonObjectInitCard.toString());
        requests.add(jsonObjectConfirmPayment.toString());

        return requests;
    }
}
