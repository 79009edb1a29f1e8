/*
 * Shows a success screen whose text depends on the WebviewAction passed to getInstance.
 * Registration and password reminder each map to their own HTML-formatted string, and any other
 * action gets empty text. An extra registration label is visible only for REGISTER. The single
 * button finishes the host activity. Missing arguments or a missing action count as no action,
 * giving empty text and a hidden label.
 */
package pl.cyvarix.common.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pl.cyvarix.common.R;
import pl.cyvarix.common.activity.ActionWebviewActivity;

public class ActionSuccessFragment extends Fragment {

    private static String ACTION = "text_res_id";
    private static String EMPTY_VALUE = "";

    public static ActionSuccessFragment getInstance(ActionWebviewActivity.WebviewAction action) {
        final ActionSuccessFragment instance = new ActionSuccessFragment();
        final Bundle args = new Bundle();
        args.putSerializable(ACTION, action);
        instance.setArguments(args);
        return instance;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.register_success_fragment, container, false);
        v.findViewById(R.id.back_to_login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the whole activity rather than popping this fragment, so the user
                // leaves the flow entirely.
                getActivity().finish();
            }
        });
        ((TextView) v.findViewById(R.id.register_success_tv)).setVisibility(isActionRegister() ? View.VISIBLE : View.GONE);
        ((TextView) v.findViewById(R.id.text)).setText(Html.fromHtml(getInfoText()));

        return v;
    }

    private String getInfoText() {
        // This guard keeps a null action out of the switch below, which would otherwise throw a
        // NullPointerException.
        if (argsNotValid()) {
            return EMPTY_VALUE;
        }
        return getTextBasedOnAction((ActionWebviewActivity.WebviewAction) getArguments().getSerializable(ACTION));
    }

    private String getTextBasedOnAction(ActionWebviewActivity.WebviewAction action) {
        // Only REGISTER and REMIND_PASSWORD have text; every other constant reaches the default
        // branch and returns an empty string.
        switch (action) {
            case REGISTER:
                return getString(R.string.register_success_screen_txt);
            case REMIND_PASSWORD:
                return getString(R.string.login_action_remind_success_text);
            default:
                return EMPTY_VALUE;
        }
    }

    private boolean isActionRegister() {
        if (argsNotValid()) {
            return false;
        }
        // Identity comparison is enough because a deserialized enum resolves to the existing
        // constant instance.
        return getArguments().getSerializable(ACTION) == ActionWebviewActivity.WebviewAction.REGISTER;
    }

    private boolean argsNotValid() {
        return getArguments() == null || getArguments().getSerializable(ACTION) == null;
    }

}
