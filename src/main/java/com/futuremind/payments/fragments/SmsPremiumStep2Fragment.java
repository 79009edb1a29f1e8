/*
 * Places the order at most once per fragment state, keeps the server's answer across recreation
 * and ends the activity with a result. onActivityCreated either restores a saved accepted order
 * and shows it at once, or calls makeOrder, which hands this fragment to the billing library as
 * its Receiver. onReceiveResult then routes the reply either to handleOrderSuccess, which shows
 * the instructions and buttons, or to handleOrderError, which finishes with RESULT_CANCELED.
 */
package com.futuremind.payments.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.futuremind.payments.R;
import com.futuremind.payments.activities.PaymentsBaseActivity;
import com.futuremind.payments.activities.SmsPremiumActivity;
import com.futuremind.payments.models.CyvarixOrder;
import com.futuremind.payments.models.PaymentMethodModel;

import pl.dalmevia.mobile.avantispayments.entities.DalmeviaBiling;
import pl.dalmevia.mobile.avantispayments.parser.entities.OrderGetResponse;
import pl.dalmevia.mobile.avantispayments.parser.entities.Price;
import pl.dalmevia.mobile.avantispayments.receivers.Receiver;
import pl.dalmevia.mobile.avantispayments.sevice.PaymentsService;

/**
 * Second SMS premium step. It places the order with Dalmevia and, once it is accepted, shows which
 * SMS to send. Results come back through onReceiveResult.
 */
public class SmsPremiumStep2Fragment extends Fragment implements Receiver {

	private String product;
	private TextView infoTv;
	private View proceedBtn, prepareSmsBtn;
	private String phoneNumber;

	/**
	 * Set only from an accepted reply or from saved state; saving it keeps a recreated fragment
	 * from placing a second order.
	 */
	private CyvarixOrder orderAfterDalmeviaResponse;

	/**
	 * Puts the number in the arguments so it survives recreation.
	 */
	public static SmsPremiumStep2Fragment newInstance(String phoneNumber) {
		SmsPremiumStep2Fragment fragment = new SmsPremiumStep2Fragment();
		Bundle args = new Bundle();
		args.putString("phoneNumber", phoneNumber);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_sms_premium_step2, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.sms_premium_title_step2);
		phoneNumber = getArguments().getString("phoneNumber");

		initUi(((SmsPremiumActivity) getActivity()).getCyvarixOrder());

		// A saved order means the reply already arrived, so its instructions are shown again
		// without a new request.
		if (savedInstanceState != null && savedInstanceState.getSerializable("orderAfterDalmeviaResponse") != null) {
			orderAfterDalmeviaResponse = (CyvarixOrder) savedInstanceState.getSerializable("orderAfterDalmeviaResponse");
			handleOrderSuccess(orderAfterDalmeviaResponse);
		} else {
			makeOrder();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (orderAfterDalmeviaResponse != null) {
			outState.putSerializable("orderAfterDalmeviaResponse", orderAfterDalmeviaResponse);
		}
	}

	private void makeOrder() {
		final CyvarixOrder order = ((SmsPremiumActivity) getActivity()).getCyvarixOrder();
		final Price dalmeviaPrice = order.selectedPaymentMethod.getDalmeviaBillingPrice();
		// An 11-digit number is sent as it is; any other length gets 48 in front, so "123456789"
		// becomes "48123456789". The order id, name and price go with the payment point, partner
		// token, SIM flag and a fresh customer token.
		DalmeviaBiling.getInstance("https://www.cyvarix.pl/scipg/directpayPaymentProvider").orderBySMSPremium(getActivity(), phoneNumber.length() == 11 ?
						phoneNumber :
						"48" + phoneNumber, order.id, ((SmsPremiumActivity) getActivity()).getPaymentPointId(), order.name, dalmeviaPrice,
				((SmsPremiumActivity) getActivity()).getPartnerToken(), ((SmsPremiumActivity) getActivity()).isSimAvailable(),
				makeCustomerToken(), this);
	}

	private void initUi(CyvarixOrder order) {
		// Picks the product text by whether the order name contains "list"; it is later inserted
		// into the instructions.
		product = getString(order.name.contains("list") ? R.string.sms_neoletter_text : R.string.sms_neocard_text);

		infoTv = (TextView) getView().findViewById(R.id.sms_info);
		proceedBtn = getView().findViewById(R.id.proceed);
		prepareSmsBtn = getView().findViewById(R.id.prepare_sms);

		((TextView) getView().findViewById(R.id.amount_to_pay)).setText(Html.fromHtml(
				getString(R.string.sms_premium_amount_to_pay, order.selectedPaymentMethod.getDalmeviaBillingPrice().getPriceGross() + " " +
						order.selectedPaymentMethod.getDalmeviaBillingPrice().getPriceCurrency())));

		((PaymentsBaseActivity) getActivity()).prepareConsumerInfo(getView().findViewById(R.id.consumer_info));
	}

	/**
	 * Joins the device id with the current time in hex and keeps at most 20 characters. A
	 * 16-character id plus 11 hex digits makes 27, which is cut to the first 20, so part of the
	 * time is dropped.
	 */
	private String makeCustomerToken() {
		String customerToken = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID) +
				Long.toHexString(System.currentTimeMillis());
		if (customerToken.length() > 20) {
			return customerToken.substring(0, 20);
		}
		return customerToken;
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		// The reply can arrive after the fragment has left its activity; it is then ignored.
		if (getActivity() == null) {
			return;
		}

		// 1: response data arrived, 2: the order failed
		switch (resultCode) {
			case 1:
				// Only a reply of type 2 that carries the data extra is handled. Another type, or
				// a reply without the extra, changes nothing and leaves the progress showing.
				final int paymentResponseType = resultData.getInt("getFromServer", -1);
				if (2 == paymentResponseType) {
					if (resultData.containsKey(PaymentsService.BUNDLE_DATA_EXTRA)) {
						orderAfterDalmeviaResponse = ((SmsPremiumActivity) getActivity()).getCyvarixOrder();
						OrderGetResponse responseData = (OrderGetResponse) resultData.getSerializable(PaymentsService.BUNDLE_DATA_EXTRA);
						// The reply's status and id are written onto the order. Success needs
						// ORDER_ACCEPTED and a non-null id; anything else ends in
						// handleOrderError.
						orderAfterDalmeviaResponse.orderStatus = responseData.getOrderStatus();
						orderAfterDalmeviaResponse.orderId = responseData.getOrderId();
						if ("ORDER_ACCEPTED".equals(orderAfterDalmeviaResponse.orderStatus) && orderAfterDalmeviaResponse.orderId != null) {
							handleOrderSuccess(orderAfterDalmeviaResponse);
						} else {
							handleOrderError();
						}
					}
				}

				break;
			case 2:
				handleOrderError();
				break;
		}
	}

	/**
	 * Hides the progress, shows the instructions and the proceed button, and wires both buttons.
	 */
	private void handleOrderSuccess(final CyvarixOrder order) {
		getView().findViewById(R.id.progress).setVisibility(View.GONE);
		infoTv.setVisibility(View.VISIBLE);
		proceedBtn.setVisibility(View.VISIBLE);

		final PaymentMethodModel paymentMethodModel = order.selectedPaymentMethod;
		// The SMS text is the method's prefix followed by the order id, so prefix "AB" and id "77"
		// give "AB77". It is sent to the number in the method's la field.
		final String smsContent = paymentMethodModel.prefix + order.orderId;

		// Without a SIM the SMS button stays hidden and the no-SIM text is used; both texts take
		// the SMS text, the target number, the phone number and the product.
		if (((SmsPremiumActivity) getActivity()).isSimAvailable()) {
			prepareSmsBtn.setVisibility(View.VISIBLE);
			infoTv.setText(Html.fromHtml(
					getString(R.string.sms_premium_instructions, smsContent, paymentMethodModel.la, phoneNumber, product)));
		} else {
			infoTv.setText(Html.fromHtml(
					getString(R.string.sms_premium_instructions_no_sim, smsContent, paymentMethodModel.la, phoneNumber, product)));
		}

		prepareSmsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the SMS app and finishes with RESULT_OK but no order extra. Proceed
				// instead returns the order under "extra_cyvarix_order".
				goToSMSApp(paymentMethodModel.la, smsContent);
				getActivity().setResult(Activity.RESULT_OK);
				getActivity().finish();
			}
		});

		proceedBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.putExtra("extra_cyvarix_order", order);
				getActivity().setResult(Activity.RESULT_OK, intent);
				getActivity().finish();
			}
		});
	}

	/**
	 * Any failure ends the flow with a long toast, then RESULT_CANCELED and finish.
	 */
	private void handleOrderError() {
		Toast.makeText(getActivity(), R.string.sms_premium_order_error, Toast.LENGTH_LONG).show();

		getActivity().setResult(Activity.RESULT_CANCELED);
		getActivity().finish();
	}

	/**
	 * Opens the messaging app addressed to the given number with the text filled into sms_body. An
	 * ActivityNotFoundException propagates when no app handles smsto.
	 */
	protected void goToSMSApp(String phone, String data) throws ActivityNotFoundException {
		final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
		intent.putExtra("sms_body", data);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Started from the fragment, and the caller finishes the activity right after this
		// returns.
		startActivityForResult(intent, 346);
	}

}
