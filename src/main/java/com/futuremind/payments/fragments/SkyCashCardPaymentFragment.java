/*
 * Pays an order with a card already saved on the user's account, in two server steps.
 * onActivityCreated normalizes the phone number, and initUi fills a spinner of saved cards from
 * the host's account-info JSON and preselects the card used last. On submit, after a CVV check,
 * DalmeviaBiling.orderBySkyCashCreditCard places the order. Its result reaches onReceiveResult,
 * which on ORDER_ACCEPTED authorizes the payment with the selected card and CVV. The authorization
 * result then finishes the activity with RESULT_OK and the updated order, while detected failures
 * go through handleError.
 */
package com.futuremind.payments.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.futuremind.payments.R;
import com.futuremind.payments.activities.PaymentsBaseActivity;
import com.futuremind.payments.activities.SkycashActivity;
import com.futuremind.payments.models.CyvarixOrder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.dalmevia.mobile.avantispayments.entities.DalmeviaBiling;
import pl.dalmevia.mobile.avantispayments.parser.entities.OrderGetResponse;
import pl.dalmevia.mobile.avantispayments.receivers.Receiver;
import pl.dalmevia.mobile.avantispayments.sevice.PaymentsService;
import pl.cyvarix.common.views.ProgressDialog;

public class SkyCashCardPaymentFragment extends Fragment implements Receiver{

    private TextView cvvEt;

    /**
     * Filled in initUi and read again in onReceiveResult to find the selected card. It stays null
     * when the account has no cards.
     */
    private ArrayAdapter<CreditCard> cardAdapter;
    private Spinner cardNumberSp;

    /**
     * Progress dialog shown while a billing request runs. It is created on result code 0, and
     * dismissed and cleared on codes 1 and 2.
     */
    private Dialog dialog;

    /**
     * Normalized once in onActivityCreated. It is sent with both the order call and the
     * authorization call.
     */
    private String phoneNumber;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_skycash_card_payment, null);

        cardNumberSp = (Spinner) view.findViewById(R.id.card_number);

        cvvEt = (TextView) view.findViewById(R.id.cvv);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        phoneNumber = ((PaymentsBaseActivity)getActivity()).getMsisdnSkyCash();
        // Only an 11-character value is kept unchanged. Any other length, for example 9 digits,
        // gets 48 prepended, which gives 11 characters.
        phoneNumber = phoneNumber.length()==11 ? phoneNumber : "48"+phoneNumber;

        initUi();
    }

    private void initUi() {
        ((AppCompatActivity)getActivity()).getSupportActionBar().setSubtitle(R.string.payments_skycash_cc_subtitle);


        // If the account info fails to parse, the error is printed, the rest of the setup is
        // skipped and the activity is finished.
        try {
            JSONObject accountInfo = new JSONObject(((SkycashActivity)getActivity()).getSkyCashAccountInfo());
            CyvarixOrder order = ((SkycashActivity)getActivity()).getCyvarixOrder();

            TextView priceTv = (TextView) getView().findViewById(R.id.price);
            // The price is shown as the gross amount followed by the currency, both taken from the
            // selected payment method.
            priceTv.setText(order.selectedPaymentMethod.getDalmeviaBillingPrice().getPriceGross()+" "+order.selectedPaymentMethod.getDalmeviaBillingPrice().getPriceCurrency());


            JSONArray cardsData = accountInfo.optJSONArray("cardsData");

            cardAdapter = getCardAdapter(cardsData);
            // A null adapter means getCardAdapter has already reported the error and finished the
            // activity, so no selection is made.
            if(cardAdapter != null){
                cardNumberSp.setAdapter(cardAdapter);
                // The index matches the spinner position because the adapter was filled from
                // cardsData in the same order.
                cardNumberSp.setSelection(getDefaultCardPosition(cardsData));
            }

            getView().findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submit();
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
            handleError(R.string.skycash_error_processing_error);
        }
    }

    private ArrayAdapter<CreditCard> getCardAdapter(JSONArray jsonArrayCards) throws JSONException {
        //card adapter
        if(jsonArrayCards == null || jsonArrayCards.length() < 1) {
            handleError(R.string.error_no_credit_card);
            return null;
        }

        ArrayAdapter<CreditCard> adapter = new ArrayAdapter<>(getActivity(), R.layout.item_spinner_simple, new ArrayList<CreditCard>());

        for (int i = 0; i < jsonArrayCards.length(); i++) {
            JSONObject c = jsonArrayCards.getJSONObject(i);
            CreditCard card = new CreditCard();
            String cardNumber = c.getString("safeCardNumber");
            // The spinner shows this formatted masked number through CreditCard.toString.
            cardNumber = PaymentsBaseActivity.formatCreditCardNumber(cardNumber);
            card.cardNumber = cardNumber;
            card.cardId = c.getLong("lnodeInternalCardId");
            adapter.add(card);
        }

        return adapter;
    }

    /**
     * Compares the last card id stored for this msisdn with each card's id and returns the index
     * of the first match. It returns 0, the first card, when nothing matches.
     */
    private int getDefaultCardPosition(JSONArray jsonArrayCards) throws JSONException {
        String defaultCardId = ((PaymentsBaseActivity)getActivity()).getLastCardId(((PaymentsBaseActivity) getActivity()).getMsisdnSkyCash());

        for(int i =0; i<jsonArrayCards.length();i++){
            JSONObject card = jsonArrayCards.getJSONObject(i);
            // getString returns the id as text, the same form that onReceiveResult stores through
            // String.valueOf.
            String cardId = card.getString("lnodeInternalCardId");
            if(cardId.equals(defaultCardId)){
                return i;
            }
        }

        return 0;
    }

    /**
     * Only the CVV is checked, and the rule comes from the host SkycashActivity.
     */
    private boolean validate(){
        boolean valid = true;

        if(!((SkycashActivity)getActivity()).validateCVV(cvvEt.getText().toString())) {
            cvvEt.setError(getString(R.string.error_invalid_cvv));
            valid = false;
        }

        return valid;
    }

    private void submit(){
        // An invalid CVV stops here, before any network call, with the error shown on the field.
        if(!validate()) return;

        CyvarixOrder order = ((SkycashActivity)getActivity()).getCyvarixOrder();
        int paymentId = ((SkycashActivity)getActivity()).getPaymentPointId();
        String partnerToken = ((SkycashActivity)getActivity()).getPartnerToken();

        DalmeviaBiling dalmeviaBiling = DalmeviaBiling.getInstance("https://payments.example/scipg/directpayPaymentProvider");
        // First server step. The branch for getFromServer 2 in onReceiveResult handles its
        // response and goes on to authorization.
        dalmeviaBiling.orderBySkyCashCreditCard(getActivity(),
                phoneNumber,
                order.id,
                paymentId,
                order.name,
                order.selectedPaymentMethod.getDalmeviaBillingPrice(),
                partnerToken,
                this);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {

        // Results may arrive after the fragment is detached. Without an activity nothing below can
        // run.
        if(getActivity() == null) return;

        CyvarixOrder order = ((PaymentsBaseActivity)getActivity()).getCyvarixOrder();
        // Code 0 shows the progress dialog, code 1 carries a server response and ends the wait,
        // and code 2 only ends the wait.
        switch (resultCode) {
            case 0:
                dialog = new ProgressDialog(getActivity());
                dialog.show();
                break;
            case 1:
                // getFromServer tells the two steps apart: 2 is the order response and 3 the
                // authorization response. A missing value reads as -1, matches neither, and only
                // dismisses the dialog.
                if (2 == resultData.getInt("getFromServer", -1)) {
                    if(resultData.containsKey(PaymentsService.BUNDLE_DATA_EXTRA)) {
                        OrderGetResponse ordersGetResponse = (OrderGetResponse) resultData.getSerializable(PaymentsService.BUNDLE_DATA_EXTRA);
                        order.orderStatus = ordersGetResponse.getOrderStatus();
                        order.orderId = ordersGetResponse.getOrderId();

                        // Authorization needs both an accepted status and an order id from the
                        // server. It then sends the selected card, the CVV and the stored SkyCash
                        // password.
                        if("ORDER_ACCEPTED".equals(order.orderStatus) && order.orderId != null) {
                            String cardPwd = ((PaymentsBaseActivity) getActivity()).getSkyCashPassword(((PaymentsBaseActivity) getActivity()).getMsisdnSkyCash());
                            String cvv = cvvEt.getText().toString();
                            CreditCard selectedCard = cardAdapter.getItem(cardNumberSp.getSelectedItemPosition());
                            String cardId = String.valueOf(selectedCard.cardId);

                            DalmeviaBiling dalmeviaBiling = DalmeviaBiling.getInstance("https://payments.example/scipg/directpayPaymentProvider");
                            // The card id is remembered as the next default right after
                            // authorization starts, before its outcome is known.
                            dalmeviaBiling.authorizeSkyCashCreditCardPayment(getActivity(), phoneNumber, cvv, cardId, cardPwd, order.orderId, order.id, this);

                            ((PaymentsBaseActivity)getActivity()).storeLastCardId(((PaymentsBaseActivity) getActivity()).getMsisdnSkyCash(), cardId);
                        } else if ("BAD_REQUEST".equals(ordersGetResponse.getError())) {
                            // An invalid token gets its own session message; any other bad request
                            // gets the generic processing error.
                            if("invalid token".equals(ordersGetResponse.getErrorDesc())){
                                handleError(R.string.skycash_error_invalid_session);
                            } else {
                                handleError(R.string.skycash_error_processing_error);
                            }
                        } else {
                            handleError(R.string.skycash_error_skycash_processing_error);
                        }
                    }

                } else if (3 == resultData.getInt("getFromServer", -1)) {
                    if (resultData.containsKey(PaymentsService.BUNDLE_DATA_EXTRA)) {
                        OrderGetResponse ordersGetResponse = (OrderGetResponse) resultData.getSerializable(PaymentsService.BUNDLE_DATA_EXTRA);
                        order.orderStatus = ordersGetResponse.getOrderStatus();
                        // Accepted and pending both count as success. The updated order is
                        // returned to the caller under "extra_cyvarix_order".
                        if("ORDER_ACCEPTED".equals(ordersGetResponse.getOrderStatus()) || "ORDER_PENDING".equals(ordersGetResponse.getOrderStatus())) {
                            Intent intent = new Intent();
                            intent.putExtra("extra_cyvarix_order", order);
                            getActivity().setResult(Activity.RESULT_OK, intent);
                            getActivity().finish();
                        } else {
                            handleError(R.string.skycash_error_processing_error);
                        }
                    } else {
                        handleError(R.string.skycash_error_skycash_processing_error);
                    }
                }
                // Dismissed after either step's response, including when the branch above has
                // already finished the activity.
                if (dialog != null) dialog.dismiss();
                dialog = null;
                break;
            case 2:
                if (dialog != null) dialog.dismiss();
                dialog = null;
                break;
        }
    }

    /**
     * Each failure ends the payment screen: a short Toast, then RESULT_CANCELED with an empty
     * intent, then finish.
     */
    private void handleError(int errorStringResId){
        Toast.makeText(getActivity(), errorStringResId, Toast.LENGTH_SHORT).show();
        Intent intent = new Intent();
        getActivity().setResult(Activity.RESULT_CANCELED, intent);
        getActivity().finish();
    }

    /**
     * Spinner item: toString supplies the masked number that is displayed, and cardId is sent for
     * authorization and saved as the next default.
     */
    private class CreditCard{
        public String cardNumber;
        public long cardId;

        @Override
        public String toString() {
            return cardNumber;
        }
    }
}
