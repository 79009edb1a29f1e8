/*
 * Loads the history map once in onCreate and keeps the chosen element and its Order as mutable
 * state. Sub-fragments call back into the public setters, and each setter edits the Order in place
 * and then calls save. Sub-fragments sit on the fragment back stack, whose depth decides what Up,
 * Back and the Next item do. Next needs a sender and at least one recipient. With a collage, it
 * first runs GenerateOriginalCollageTask on the base class's spiceManager and stores the produced
 * file name. Leaving goes back to CollageCreatorActivity with the same history id.
 */
package pl.dalmevia.mobile.neokartka.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.cyvarix.common.authentication.ProfileHelper;
import pl.cyvarix.common.views.ProgressDialog;
import pl.dalmevia.mobile.neokartka.cardmodels.CollagesHelper;
import pl.dalmevia.mobile.neokartka.data.HistoryElement;
import pl.dalmevia.mobile.neokartka.data.SharedUserData;
import pl.dalmevia.mobile.neokartka.fragment.GreetingsFragment;
import pl.dalmevia.mobile.neokartka.fragment.LocationFragment;
import pl.dalmevia.mobile.neokartka.fragment.RecipientsListFragment;
import pl.dalmevia.mobile.neokartka.fragment.SenderFragment;
import pl.dalmevia.mobile.neokartka.rest.entities.Buyer;
import pl.dalmevia.mobile.neokartka.rest.entities.Order;
import pl.dalmevia.mobile.neokartka.rest.entities.Recipient;
import pl.dalmevia.mobile.neokartka.rest.entities.Sender;
import pl.dalmevia.mobile.neokartka.tasks.GenerateOriginalCollageTask;
import pl.renririo.neokartka.R;

/**
 * The card back: greetings, location, sender (also the buyer) and recipients of the card saved in
 * the history under "historyId". Each part is edited in a sub-fragment; every change is saved to
 * the history at once. "Next" renders the full card image of a collage (the preview shows it and
 * the order uploads it), then goes on to the preview and order.
 */
public class ReverseActivity extends BaseActivity implements RecipientsListFragment.RecipientsListProvider {

	/**
	 * Used both as the fragment tag and as the back-stack entry name.
	 */
	private static final String SUB_FRAGMENT = "reverseSubFragment";

	private HashMap<String, HistoryElement> historyElements;
	private HistoryElement historyElement;
	private Order order;
	private ProgressDialog progressDialog;

	public static Intent intentFromHistory(Context context, HistoryElement historyElement) {
		Intent intent = new Intent(context, ReverseActivity.class);
		intent.putExtra("historyId", historyElement.getId());
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reverse);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.reverse_title);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		historyElements = SharedUserData.getInstance(this).getHistoryElements();
		// The extra must name an element in the saved history. Otherwise historyElement is null
		// and the next line fails.
		historyElement = historyElements.get(getIntent().getStringExtra("historyId"));
		order = historyElement.getOrder();
		// A card without an order gets an empty one attached to it. The order is saved with the
		// element on the first change.
		if (order == null) {
			order = new Order();
			historyElement.setOrder(order);
		}

		findViewById(R.id.reverse_first_wishes).setOnClickListener(v ->
				showSubFragment(GreetingsFragment.newInstance(orEmpty(order.getFirstGreetings()), GreetingsFragment.FIRST_WISHES)));
		View secondWishes = findViewById(R.id.reverse_second_wishes);
		secondWishes.setOnClickListener(v ->
				showSubFragment(GreetingsFragment.newInstance(orEmpty(order.getSecondGreetings()), GreetingsFragment.SECOND_WISHES)));
		// Only a booklet has an inside page for the second greetings.
		boolean booklet = historyElement.getFormatId() != HistoryElement.NO_FORMAT
				&& "carnet".equals(pl.dalmevia.mobile.neokartka.cardmodels.CollagesHelper.getFormat(historyElement.getFormatId(), this).type);
		secondWishes.setVisibility(booklet ? View.VISIBLE : View.GONE);
		findViewById(R.id.reverse_location).setOnClickListener(v ->
				LocationFragment.newInstance(order.mGeo).show(getSupportFragmentManager(), "location"));
		// A new card's sender starts from the profile's data, when there are any.
		findViewById(R.id.reverse_sender).setOnClickListener(v -> showSubFragment(SenderFragment.newInstance(order.sender != null
				? order.sender : Sender.createFromProfileHelper(ProfileHelper.getInstance(this), this))));
		// Opened in the mode for being started from the card back.
		findViewById(R.id.reverse_recipients).setOnClickListener(v -> {
			RecipientsListFragment fragment = RecipientsListFragment.newInstance(true);
			fragment.setStartFromReverse();
			showSubFragment(fragment);
		});
		showValues();
	}

	/** The greetings editor appends the old text, so a card without greetings hands it "". */
	private static String orEmpty(String text) {
		return text == null ? "" : text;
	}

	/**
	 * Each sub-fragment is pushed onto the back stack, so popping it returns to the card back, and
	 * the stack depth tells whether a sub-fragment is open.
	 */
	private void showSubFragment(Fragment fragment) {
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.subfragments_container, fragment, SUB_FRAGMENT)
				.addToBackStack(SUB_FRAGMENT)
				.commit();
	}

	/**
	 * Also resets the toolbar title, which the sub-fragments may have changed, and refreshes the
	 * summary with their edits.
	 */
	public void closeSubFragment() {
		getSupportFragmentManager().popBackStack();
		getSupportActionBar().setTitle(R.string.reverse_title);
		showValues();
	}

	private void showValues() {
		setValue(R.id.reverse_first_wishes_text, order.getFirstGreetings());
		setValue(R.id.reverse_second_wishes_text, order.getSecondGreetings());
		setValue(R.id.reverse_location_text, order.mGeo);
		// The sender row reads as "first last". A null name part would show as the text "null".
		setValue(R.id.reverse_sender_text, order.sender == null ? null : order.sender.firstName + " " + order.sender.lastName);
		List<String> names = new ArrayList<>();
		// Relies on the Order always holding a recipients list, even an empty one.
		for (Recipient recipient : order.recipients) {
			names.add(recipient.getNiceName());
		}
		setValue(R.id.reverse_recipients_text, TextUtils.join(", ", names));
	}

	/**
	 * Null or empty values are shown as "-".
	 */
	private void setValue(int id, String value) {
		((TextView) findViewById(id)).setText(TextUtils.isEmpty(value) ? "-" : value);
	}

	/**
	 * Re-puts the same element under its id and writes the whole map, because the history is
	 * persisted as one map.
	 */
	private void save() {
		historyElements.put(historyElement.getId(), historyElement);
		SharedUserData.getInstance(this).saveHistoryElements(historyElements);
		showValues();
	}

	public void setWishes(String wishes, int which) {
		if (which == GreetingsFragment.SECOND_WISHES) {
			order.setSecondGreetings(wishes);
		} else {
			order.setFirstGreetings(wishes);
		}
		save();
	}

	public void setLocation(String location) {
		order.mGeo = location;
		save();
	}

	/** The sender also pays for the card, so the order's buyer is made from it. */
	public void setSender(Sender sender) {
		order.sender = sender;
		// A new buyer is copied from the sender on every change, so earlier buyer data is
		// overwritten.
		order.buyer = Buyer.copyFromSender(sender);
		save();
	}

	@Override
	public ArrayList<Recipient> getRecipients() {
		return order.recipients;
	}

	/**
	 * The card texts are reapplied before saving, so the new recipient carries them.
	 */
	public void addRecipient(Recipient recipient) {
		order.recipients.add(recipient);
		applyCardTexts();
		save();
	}

	public void updateRecipient(Recipient recipient) {
		for (int i = 0; i < order.recipients.size(); i++) {
			// Entries are compared by identity, so only the recipient object that the list already
			// holds is matched and stored again.
			if (order.recipients.get(i) == recipient) {
				order.recipients.set(i, recipient);
			}
		}
		applyCardTexts();
		save();
	}

	public void removeRecipients(ArrayList<Recipient> recipients) {
		// removeAll matches by equals, and card texts are not reapplied because the remaining
		// recipients already have them.
		order.recipients.removeAll(recipients);
		save();
	}

	/** The card texts are kept on each recipient too, so new recipients get them as well. */
	private void applyCardTexts() {
		order.setFirstGreetings(order.getFirstGreetings());
		order.setSecondGreetings(order.getSecondGreetings());
		if (order.getSignature() != null) {
			order.setSignature(order.getSignature());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, R.id.action_next, Menu.NONE, R.string.next).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The sub-fragments bring their own menu items.
		menu.findItem(R.id.action_next).setVisible(getSupportFragmentManager().getBackStackEntryCount() == 0);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_next) {
			// Example: a sender with no recipients only shows the toast, and nothing is rendered
			// or opened.
			if (order.sender == null || order.recipients.isEmpty()) {
				Toast.makeText(this, R.string.reverse_fill_sender_recipients, Toast.LENGTH_SHORT).show();
			} else if (historyElement.hasCollage()) {
				renderCardAndShowPreview();
			} else {
				startActivity(PreviewSummaryActivity.intentFromHistory(this, historyElement));
			}
			return true;
		}
		if (item.getItemId() == android.R.id.home && getSupportFragmentManager().getBackStackEntryCount() > 0) {
			closeSubFragment();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** The front may have changed in the creator since the last render, so it is drawn anew. */
	private void renderCardAndShowPreview() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setText(getString(R.string.reverse_rendering_card));
		progressDialog.show();
		spiceManager.execute(new GenerateOriginalCollageTask(historyElement.getCollage(),
				CollagesHelper.getFormat(historyElement.getFormatId(), this), getApplicationContext()), new RequestListener<String>() {
			@Override
			public void onRequestSuccess(String fileName) {
				progressDialog.dismiss();
				// A null file name is handled as a failure, so the preview never opens without a
				// rendered image.
				if (fileName == null) {
					onRequestFailure(null);
					return;
				}
				// The file name is saved before the preview opens, so the preview reads the new
				// render from the history.
				historyElement.getCollage().setFullCollageBitmapName(fileName);
				save();
				startActivity(PreviewSummaryActivity.intentFromHistory(ReverseActivity.this, historyElement));
			}

			@Override
			public void onRequestFailure(SpiceException spiceException) {
				progressDialog.dismiss();
				Toast.makeText(ReverseActivity.this, R.string.reverse_rendering_failed, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onBackPressed() {
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			closeSubFragment();
		} else {
			toDoOnExitPopup();
		}
	}

	@Override
	protected Intent getIntentToPreviousStep() {
		// The previous step is the creator for the same card, reopened by its history id.
		return new Intent(this, CollageCreatorActivity.class).putExtra("historyId", historyElement.getId());
	}
}
