/*
 * Shows the logged-in account's email, phone, balance and saved cards, and lets the user pick a
 * default card, add funds, add a card or log out. onCreateView only looks up the views.
 * onActivityCreated fills them from the account JSON the hosting activity already holds, then
 * starts a login task whose response stores fresh account info and a session id on the activity
 * and fills the views again. initUi can run several times (on start, after the refresh, after a
 * card tap), so it clears the card list before rebuilding it. A JSON error while filling the
 * screen finishes the activity.
 */
package com.futuremind.payments.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.futuremind.payments.R;
import com.futuremind.payments.activities.PaymentsBaseActivity;
import com.futuremind.payments.activities.SkycashActivity;
import com.futuremind.payments.skycashtasks.SkyCashLoginAsyncTask;
import com.futuremind.payments.skycashtasks.SkyCashResponseListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SkyCashSettingsFragment extends Fragment {
	/**
	 * Opened in an external browser by the add-funds button.
	 */
	public static final String ADD_FUNDS_URL = "http://skycash.com/moj_skycash.html#/box-2";
	
	private TextView emailTv, phoneTv, balanceTv;

	private View addFundsBtn, addCard;
	/**
	 * Holds one inflated row per card and is emptied at the start of each initUi.
	 */
	private ViewGroup cardsContainer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_skycash_settings, null);

		emailTv = (TextView) view.findViewById(R.id.email);
		phoneTv = (TextView) view.findViewById(R.id.phone_number);
		balanceTv = (TextView) view.findViewById(R.id.balance);
		addFundsBtn = view.findViewById(R.id.add_funds);
		addCard = view.findViewById(R.id.add_card);
		cardsContainer = (ViewGroup) view.findViewById(R.id.cc_container);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Needed so onCreateOptionsMenu is called and the logout item appears.
		setHasOptionsMenu(true);
		initUi();
		// The cached account data is shown first, then refreshed from the server.
		refreshAccountInfo();
	}

	private void initUi() {
		((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(R.string.payments_skycash_settings_subtitle);

		try {
			// Parses the cached account JSON; a missing key such as email or phone throws and ends
			// in handleAccountInfoError.
			JSONObject skyCashAccountInfo = new JSONObject(((SkycashActivity) getActivity()).getSkyCashAccountInfo());

			cardsContainer.removeAllViews();
			// Ticks are ten-thousandths of the unit, so 123400 ticks divide to 12.34, which
			// formats as "12.34" plus the currency suffix; the decimal separator follows the
			// default locale.
			String availableBalance = String.format("%.2f", ((float) skyCashAccountInfo.getLong("availableBalanceInTicks") / 10000)) + " z\u0142";
			emailTv.setText(skyCashAccountInfo.getString("email"));
			phoneTv.setText(skyCashAccountInfo.getString("phone"));
			balanceTv.setText(availableBalance);

			LayoutInflater inflater = LayoutInflater.from(getActivity());
			// optJSONArray gives null when there is no card array, which skips the loop below.
			JSONArray cardData = skyCashAccountInfo.optJSONArray("cardsData");
			JSONObject defaultCard = ((PaymentsBaseActivity) getActivity()).getDefaultCard(cardData);

			if (cardData != null) {
				for (int i = 0; i < cardData.length(); i++) {
					final JSONObject card = cardData.getJSONObject(i);
					inflater.inflate(R.layout.item_credit_card, cardsContainer);
					// inflate with a root attaches the row and returns the root, so the new row is
					// fetched as the container's last child.
					View currentlyInflated = cardsContainer.getChildAt(cardsContainer.getChildCount() - 1);
					initCardLayout(currentlyInflated, card);

					// Marks the row whose internal card id matches the default card's.
					if (defaultCard.getString("lnodeInternalCardId").equals(card.getString("lnodeInternalCardId"))) {
						currentlyInflated.findViewById(R.id.default_card).setVisibility(View.VISIBLE);
					}
				}
			}

			addFundsBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ADD_FUNDS_URL));
					startActivity(browserIntent);
				}
			});

			addCard.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((SkycashActivity) getActivity()).goToAddCreditCard();
				}
			});
		} catch (JSONException e) {
			handleAccountInfoError();
		}
	}

	/**
	 * Fills one card row with the formatted number and logo. A tap on the row stores that card id
	 * as the last card for the current phone number, shows a toast and rebuilds the whole screen.
	 */
	private void initCardLayout(View container, final JSONObject card) throws JSONException {
		((TextView) container.findViewById(R.id.sc_card_number)).setText(PaymentsBaseActivity.formatCreditCardNumber(card.getString("safeCardNumber")));

		// Both logos are hidden first, so a card type other than 1 or 2 shows neither.
		container.findViewById(R.id.card_img_mastercard).setVisibility(View.GONE);
		container.findViewById(R.id.card_img_visa).setVisibility(View.GONE);

		// card type 1 shows the Visa logo, 2 the Mastercard logo
		switch (((PaymentsBaseActivity) getActivity()).getCardType(card)) {
			case 1:
				container.findViewById(R.id.card_img_visa).setVisibility(View.VISIBLE);
				break;
			case 2:
				container.findViewById(R.id.card_img_mastercard).setVisibility(View.VISIBLE);
				break;
		}

		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					((PaymentsBaseActivity) getActivity()).storeLastCardId(((PaymentsBaseActivity) getActivity()).getMsisdnSkyCash(), card.getString("lnodeInternalCardId"));
					Toast.makeText(getActivity(), R.string.payments_you_changed_default_card, Toast.LENGTH_SHORT).show();
					// Rebuilds every row from the cached account info after the stored card id has
					// changed.
					initUi();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void handleAccountInfoError() {
		getActivity().finish();
	}

	/**
	 * Logs in again with the stored phone number and its password, passing the current time in
	 * milliseconds as the third argument, so the callback can replace the cached account info and
	 * session id.
	 */
	private void refreshAccountInfo() {
		SkyCashResponseListener responseListener = new SkyCashResponseListener() {
			@Override
			public void setResponse(JSONObject jsonResponse, int status) {
				// The task can finish after the fragment has left its activity, and then there is
				// nothing to update.
				if (getActivity() == null) return;
				try {
					((SkycashActivity) getActivity()).setSessionId(jsonResponse.getString("sessionId"));
					JSONObject scInfo = jsonResponse.getJSONObject("accountInfo");
					((SkycashActivity) getActivity()).storeSkyCashAccountInfo(scInfo.toString());
					initUi();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};

		String pn = ((SkycashActivity) getActivity()).getMsisdnSkyCash();
		String pass = ((SkycashActivity) getActivity()).getSkyCashPassword(pn);

		String currentTimestamp = String.valueOf(System.currentTimeMillis());

		new SkyCashLoginAsyncTask(((PaymentsBaseActivity) getActivity()), responseListener, 1, false)
				.execute(pn, pass, currentTimestamp);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.skycash_settings, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_logout) {
			((SkycashActivity) getActivity()).logout();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
