/*
 * Starts a bank-transfer payment order as soon as the fragment is created, and shows only a titled
 * layout. onCreate reads the order, payment point id and partner token from the hosting
 * PaymentsBaseActivity. It passes them, with fixed return values, to DalmeviaBiling.orderByP24 and
 * registers this fragment as the Receiver for the results. Because the instance is retained,
 * onCreate, and with it the order request, runs when the fragment is created but not again when
 * the activity is re-created on a configuration change.
 */
package com.futuremind.payments.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.futuremind.payments.R;
import com.futuremind.payments.activities.PaymentsBaseActivity;
import com.futuremind.payments.models.CyvarixOrder;

import pl.dalmevia.mobile.avantispayments.entities.DalmeviaBiling;
import pl.dalmevia.mobile.avantispayments.receivers.Receiver;

public class Przelewy24Fragment extends Fragment implements Receiver{

    /**
     * Passed to the billing call as the success return value, next to FAILURE_URL for the failure
     * case.
     */
    private static final String SUCCESS_URL = "paymentCompleteFinal";
    private static final String FAILURE_URL = "http://testsrv.dalmevia.pl/directpay/rest/p24/failed/";

    /**
     * Set in onCreate. makeOrder reads its id, name, selected payment method price and customer
     * info, so it must be set before makeOrder runs.
     */
    private CyvarixOrder order;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_przelewy24, null);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.payments_p24_title);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Keeps this instance and its order field across activity re-creation, so rotating the
        // screen does not place the order a second time.
        setRetainInstance(true);

        // Must come before makeOrder, which dereferences order.
        order = ((PaymentsBaseActivity)getActivity()).getCyvarixOrder();

        int paymentId = ((PaymentsBaseActivity)getActivity()).getPaymentPointId();
        String partnerToken = ((PaymentsBaseActivity)getActivity()).getPartnerToken();
        makeOrder(paymentId, partnerToken);
    }

    private void makeOrder(int paymentId, String partnerToken) {
        DalmeviaBiling dalmeviaBiling = DalmeviaBiling.getInstance("https://payments.example/scipg/directpayPaymentProvider");
        // The order description is built from the order id. This fragment is passed as the
        // receiver, so results come back through onReceiveResult.
        dalmeviaBiling.orderByP24(getActivity(),
                                 order.id,
                                 paymentId,
                                 order.name,
                                 "Kartka: "+order.id,
                                 partnerToken,
                                 SUCCESS_URL,
                                 FAILURE_URL,
                                 997,
                                 order.selectedPaymentMethod.getDalmeviaBillingPrice(),
                                 order.p24CustomerInfo,
                                 this);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
    }
}
