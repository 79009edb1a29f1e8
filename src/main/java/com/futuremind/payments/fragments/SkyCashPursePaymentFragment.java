/*
 * Shows the email, phone and balance of the wallet account, together with the order price, and
 * pays the order from the wallet after a PIN check. The account info arrives as a JSON string from
 * SkycashActivity, and the order, payment point and partner token come from that activity too.
 * Submitting calls orderBySkyCashWallet with this fragment as the Receiver. onReceiveResult opens
 * a progress dialog on code 0 and closes it on codes 1 and 2. On an accepted order it calls
 * authorizeSkyCashWalletPayment with the same receiver. A type-3 result hands the updated order
 * back with RESULT_OK, and every error path shows a toast and finishes with RESULT_CANCELED.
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
import android.widget.TextView;
import android.widget.Toast;

import com.futuremind.payments.R;
import com.futuremind.payments.activities.PaymentsBaseActivity;
import com.futuremind.payments.activities.SkycashActivity;
import com.futuremind.payments.models.CyvarixOrder;

import org.json.JSONException;
import org.json.JSONObject;

import pl.dalmevia.mobile.avantispayments.entities.DalmeviaBiling;
import pl.dalmevia.mobile.avantispayments.parser.entities.OrderGetResponse;
import pl.dalmevia.mobile.avantispayments.receivers.Receiver;
import pl.dalmevia.mobile.avantispayments.sevice.PaymentsService;
import pl.cyvarix.common.views.ProgressDialog;

public class SkyCashPursePaymentFragment extends Fragment implements Receiver {
    private TextView emailTv;
    private TextView phoneTv;
    private TextView balanceTv;
    private TextView pinEt;
    /**
     * Set in onActivityCreated to the normalized number; both billing calls send this value.
     */
    private String phoneNumber;

    /**
     * Progress dialog opened on result code 0 and dismissed on codes 1 and 2; it is null when no
     * dialog is showing.
     */
    private Dialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_skycash_purse, null);
        emailTv = (TextView) mainView.findViewById(R.id.email);
        phoneTv = (TextView) mainView.findViewById(R.id.phone_number);
        balanceTv = (TextView) mainView.findViewById(R.id.balance);
        pinEt = (TextView) mainView.findViewById(R.id.pin);
        return mainView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        phoneNumber = ((PaymentsBaseActivity)getActivity()).getMsisdnSkyCash();
        // Any value whose length is not 11 gets "48" prepended, so "123456789" becomes
        // "48123456789", while an 11-character value is kept as it is. Only the length is tested,
        // so a 10-character value would become 12 characters.
        phoneNumber = phoneNumber.length() == 11 ? phoneNumber : "48" + phoneNumber;
        
        initUi();
    }

    private void initUi() {
        ((AppCompatActivity)getActivity()).getSupportActionBar().setSubtitle(R.string.payments_skycash_purse_subtitle);

        try {
            // The account info string must parse as JSON and hold availableBalanceInTicks, email
            // and phone; any missing key throws into the catch.
            JSONObject response = new JSONObject(((SkycashActivity)getActivity()).getSkyCashAccountInfo());
            CyvarixOrder cyvarixOrder = (((SkycashActivity)getActivity()).getCyvarixOrder());

            ((TextView)getView().findViewById(R.id.price)).setText(cyvarixOrder.selectedPaymentMethod.getDalmeviaBillingPrice().getPriceGross() + " " + cyvarixOrder.selectedPaymentMethod.getDalmeviaBillingPrice().getPriceCurrency());

            // The long value is divided by 10000 as a float and formatted to two decimals, so
            // 125000 becomes "12.50 PLN". String.format uses the default locale, so the decimal
            // separator can be a comma.
            String balance = String.format("%.2f", Float.valueOf(response.getLong("availableBalanceInTicks")/10000F)) + " PLN";

            emailTv.setText(response.getString("email"));
            phoneTv.setText(response.getString("phone"));
            balanceTv.setText(balance);

            getView().findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submit();
                }
            });

        } catch (JSONException e) {
            // On a JSON failure the submit listener is never attached, so the screen closes with an error.
            e.printStackTrace();
            handleError(R.string.skycash_error_processing_error);
        }
    }

    private boolean validate() {
        SkycashActivity activity = (SkycashActivity) getActivity();

        boolean valid;

        String pin = pinEt.getText().toString();
        // The PIN rule lives in the activity and is called here with true. A rejected PIN marks
        // the field and stops submit.
        if(!activity.validatePIN(pin, true)) {
            pinEt.setError(getString(R.string.error_invalid_pin));
            valid = false;
        } else {
            valid = true;
        }

        return valid;
    }

    private void submit() {
        if(!validate()) return;

        CyvarixOrder cyvarixOrder = ((SkycashActivity)getActivity()).getCyvarixOrder();
        int paymentPointId = ((SkycashActivity) getActivity()).getPaymentPointId();
        String partnerToken = ((SkycashActivity) getActivity()).getPartnerToken();

        // The result does not come back from this call; it arrives later in onReceiveResult,
        // because this fragment is passed as the receiver.
        DalmeviaBiling.getInstance("https://billing.example/scipg/directpayPaymentProvider").orderBySkyCashWallet(getActivity(),phoneNumber,
                cyvarixOrder.id, paymentPointId,cyvarixOrder.name, cyvarixOrder.selectedPaymentMethod.getDalmeviaBillingPrice(),
                partnerToken, this);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Results can arrive after the fragment has left its activity, and in that case they are
        // dropped.
        if(getActivity() == null) return;
        CyvarixOrder cyvarixOrder = ((SkycashActivity) getActivity()).getCyvarixOrder();
        switch (resultCode) {
            case 1:
                // The -1 default matches neither branch, so a result without this key only closes
                // the dialog below.
                int type = resultData.getInt("getFromServer", -1);
                if (2 == type) {
                    // A type-2 result without a data extra changes nothing apart from closing the
                    // dialog.
                    if(resultData.containsKey(PaymentsService.BUNDLE_DATA_EXTRA)) {
                        OrderGetResponse response = (OrderGetResponse) resultData.getSerializable(PaymentsService.BUNDLE_DATA_EXTRA);
                        cyvarixOrder.orderStatus = response.getOrderStatus();
                        cyvarixOrder.orderId = response.getOrderId();
                        // The order goes on only when the status is ORDER_ACCEPTED and an orderId
                        // is present; any other case goes to the error mapping below.
                        if("ORDER_ACCEPTED".equals(cyvarixOrder.orderStatus) && cyvarixOrder.orderId != null) {
                            // The password is looked up by the activity's unprefixed number, while
                            // the authorize call sends the prefixed phoneNumber. The PIN is read
                            // from the field now, not copied at submit time.
                            String password = ((PaymentsBaseActivity)getActivity()).getSkyCashPassword(((PaymentsBaseActivity) getActivity()).getMsisdnSkyCash());
                            DalmeviaBiling.getInstance("https://billing.example/scipg/directpayPaymentProvider")
                                    .authorizeSkyCashWalletPayment(getActivity(), phoneNumber,
                                            pinEt.getText().toString(), password, cyvarixOrder.orderId, cyvarixOrder.id, this);
                        } else {
                            // BAD_REQUEST with "invalid token" maps to the session error, any
                            // other BAD_REQUEST maps to the processing error, and any other error
                            // maps to the wallet processing error.
                            if("BAD_REQUEST".equals(response.getError())) {
                                if("invalid token".equals(response.getErrorDesc())) {
                                    handleError(R.string.skycash_error_invalid_session);
                                } else {
                                    handleError(R.string.skycash_error_processing_error);
                                }
                            } else {
                                handleError(R.string.skycash_error_skycash_processing_error);
                            }
                        }
                    }
                } else if (3 == type) {
                    if(resultData.containsKey(PaymentsService.BUNDLE_DATA_EXTRA)) {
                        OrderGetResponse response = (OrderGetResponse) resultData.getSerializable(PaymentsService.BUNDLE_DATA_EXTRA);
                        cyvarixOrder.orderStatus = response.getOrderStatus();

                        // Returns the order with the server's status under "extra_cyvarix_order".
                        // The status value is not checked before finishing.
                        Intent intent = new Intent();
                        intent.putExtra("extra_cyvarix_order", cyvarixOrder);
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                    } else {
                        handleError(R.string.skycash_error_skycash_processing_error);
                    }
                }
                // The dialog is closed after every code-1 result, including ones where handleError
                // has already finished the activity.
                if (dialog != null) {
                    dialog.dismiss();
                }
                dialog = null;
                break;
            // Code 2 only closes the dialog and leaves the screen open.
            case 2:
                if (dialog != null) {
                    dialog.dismiss();
                }
                dialog = null;
                break;
            case 0:
                // The reference is kept in dialog so that later codes 1 and 2 can close it.
                dialog = new ProgressDialog(getActivity());
                dialog.show();
                break;
        }
    }

    /**
     * Every error path ends the screen this way, with a short toast, RESULT_CANCELED and an intent
     * that carries no extras.
     */
    private void handleError(int error) {
        Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
        Intent intent = new Intent();
        getActivity().setResult(Activity.RESULT_CANCELED, intent);
        getActivity().finish();
    }
}
