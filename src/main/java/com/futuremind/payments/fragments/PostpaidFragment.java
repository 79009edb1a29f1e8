/*
 * Shows a postpaid payment screen. onCreateView inflates the layout and caches the login, price
 * and pay views, and onActivityCreated, which runs after it, fills them in. The email comes from
 * ProfileHelper and the price from the hosting PostpaidActivity. Tapping pay hands control back to
 * that activity's makeOrder, so the host must be a PostpaidActivity or the casts fail.
 */
package com.futuremind.payments.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.futuremind.payments.R;
import com.futuremind.payments.activities.PostpaidActivity;

import pl.cyvarix.common.authentication.ProfileHelper;

public class PostpaidFragment extends Fragment {

    /**
     * Cached in onCreateView so that onActivityCreated can fill the views without looking them up
     * again.
     */
    private TextView loginTv;
    private TextView priceTv;
    private View payBtn;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_postpaid, null);

        loginTv = (TextView) view.findViewById(R.id.login);
        priceTv = (TextView) view.findViewById(R.id.price);
        payBtn = view.findViewById(R.id.pay);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loginTv.setText(ProfileHelper.getInstance(getActivity()).getEmail());
        // The activity's price is inserted into the postpaid_price_value format string.
        priceTv.setText(getString(R.string.postpaid_price_value, ((PostpaidActivity)getActivity()).getPrice()));


        // The order itself is placed by the activity; this fragment only forwards the tap.
        payBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PostpaidActivity)getActivity()).makeOrder();
            }
        });
    }

}
