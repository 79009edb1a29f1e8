/*
 * Shows one string, handed over at creation, in a text view and sets the payments title on the
 * host toolbar. newInstance stores the string under TYPE_PASSER, onCreate reads it back,
 * onCreateView binds the text view, and onActivityCreated puts the string into it.
 */
package pl.cyvarix.common.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pl.cyvarix.common.R;
import pl.cyvarix.common.activity.ClientAccountActivity;

public class PaymentInfoFragment extends Fragment{
    public static final String TYPE_PASSER = "type_passer";

    private String type;
    private TextView paymentInfo;

    public static PaymentInfoFragment newInstance(String type) {
        PaymentInfoFragment fragment = new PaymentInfoFragment();
        Bundle args = new Bundle();
        args.putString(TYPE_PASSER, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host is cast to ClientAccountActivity, so this fragment may only be shown there.
        if (((ClientAccountActivity) getActivity()).getToolbar() != null) {
            ((ClientAccountActivity) getActivity()).getToolbar().setTitle(R.string.payments_toolbar_title);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are assumed present, which holds only for instances built by newInstance.
        type = getArguments().getString(TYPE_PASSER, null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_info, container, false);
        paymentInfo = (TextView) view.findViewById(R.id.payment_value);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstances) {
        super.onActivityCreated(savedInstances);
        // The text can only be set here, because the view exists only after onCreateView has run.
        paymentInfo.setText(type);
    }
}
