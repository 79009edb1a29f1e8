/*
 * Shows the confirmation screen after a courier order is sent. newInstance stores the email in the
 * arguments under "email". onActivityCreated formats it into the success message and renders it as
 * HTML, and the finish button closes the host activity. Each onStart sends a screen view to the
 * application's analytics tracker.
 */
package pl.renririo.cyvarix.modules.courier;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import pl.dalmevia.mobile.neokartka.NeoKartkaApp;
import pl.renririo.cyvarix.R;

public class FragmentCourierSuccess extends Fragment {

	private static final String TAG = FragmentCourierSuccess.class.getCanonicalName();

	/**
	 * Passing the email through arguments lets it survive recreation of the fragment.
	 */
	public static FragmentCourierSuccess newInstance(String email) {
		FragmentCourierSuccess fragment = new FragmentCourierSuccess();
		Bundle args = new Bundle();
		args.putString("email", email);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_courier_success, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The host application must be NeoKartkaApp for this cast to succeed.
		Tracker tracker = ((NeoKartkaApp) getActivity().getApplication()).getTracker();
		tracker.setScreenName(getString(R.string.fragment_courier_success));
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The email is put into the string resource first, then the whole text is parsed as HTML
		// so the markup in the resource is rendered.
		String msg = getString(R.string.courier_success_msg, getArguments().getString("email"));
		((TextView) getView().findViewById(R.id.msg)).setText(Html.fromHtml(msg));
		getView().findViewById(R.id.finish).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
	}

}
