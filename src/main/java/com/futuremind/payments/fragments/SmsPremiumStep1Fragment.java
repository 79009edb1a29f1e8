/*
 * First step of the SMS premium flow: shows the price of the selected payment method and the phone
 * number held by the activity, and moves on from the "next" menu item. The number in the field is
 * checked by the activity, and only a valid one is handed to step two, which replaces this
 * fragment in the container.
 */
package com.futuremind.payments.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.futuremind.payments.R;
import com.futuremind.payments.activities.SmsPremiumActivity;
import com.futuremind.payments.models.CyvarixOrder;

public class SmsPremiumStep1Fragment extends Fragment {

	private TextView phoneNumberView;
	private String product;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_sms_premium_step1, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Needed for the "next" item from onCreateOptionsMenu to appear.
		setHasOptionsMenu(true);
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.sms_premium_title_step1);

		initUi(((SmsPremiumActivity) getActivity()).getCyvarixOrder());
	}

	/**
	 * Builds the HTML amount text from the order's gross price and currency, then fills the number
	 * field.
	 */
	private void initUi(CyvarixOrder order) {
		phoneNumberView = (TextView) getView().findViewById(R.id.phone_number);
		String phoneNumber = ((SmsPremiumActivity) getActivity()).getPhoneNumber();

		((TextView) getView().findViewById(R.id.amount_to_pay)).setText(Html.fromHtml(
				getString(R.string.sms_premium_amount_to_pay, order.selectedPaymentMethod.getDalmeviaBillingPrice().getPriceGross() + " " +
						order.selectedPaymentMethod.getDalmeviaBillingPrice().getPriceCurrency())));

		phoneNumberView.setText(phoneNumber);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.next, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_next) {
			goToStep2();
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * An invalid number sets an error on the field and stays on this step. A valid one clears the
	 * error, hides the keyboard and swaps in step two with the entered text.
	 */
	private void goToStep2() {
		if (((SmsPremiumActivity) getActivity()).validateMSISDN(phoneNumberView.getText().toString())) {
			phoneNumberView.setError(null);
			hideKeyboard();
			// The new fragment is tagged "current_fragment_tag", and the transaction is not added
			// to the back stack.
			getActivity().getFragmentManager().beginTransaction().replace(R.id.container,
					SmsPremiumStep2Fragment.newInstance(phoneNumberView.getText().toString()), "current_fragment_tag").commit();
		} else {
			phoneNumberView.setError(getString(R.string.error_wrong_phone_number));
		}
	}

	private void hideKeyboard() {
		// Without a focused view there is no window token to hide the keyboard from.
		View focused = getActivity().getCurrentFocus();
		if (focused == null) {
			return;
		}
		InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(focused.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
}
