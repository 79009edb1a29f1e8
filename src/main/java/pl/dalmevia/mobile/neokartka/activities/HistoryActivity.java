package pl.dalmevia.mobile.neokartka.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import pl.dalmevia.mobile.neokartka.adapters.HistoryListAdapter;
import pl.dalmevia.mobile.neokartka.data.HistoryElement;
import pl.dalmevia.mobile.neokartka.data.SharedUserData;
import pl.renririo.neokartka.R;

/**
 * The saved cards and orders. A card still in project opens in the creator again (and back from
 * there returns here), a pre-ordered one whose payment was left opens its order to pay, an ordered
 * card opens its order summary. The row's menu button deletes it.
 */
public class HistoryActivity extends BaseActivity {

	private HashMap<String, HistoryElement> historyElements;
	private HistoryListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.history_title);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		ListView list = (ListView) findViewById(R.id.history_list);
		list.setEmptyView(findViewById(R.id.history_empty));
		adapter = new HistoryListAdapter(this, new ArrayList<HistoryElement>());
		list.setAdapter(adapter);
		adapter.setOnListButtonClickListener((position, v, viewId) -> {
			HistoryElement element = (HistoryElement) adapter.getItem(position);
			if (viewId == R.id.hl_button_menu) {
				confirmDelete(element);
			} else {
				open(element);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		historyElements = SharedUserData.getInstance(this).getHistoryElements();
		adapter.setElements(new ArrayList<>(historyElements.values()));
	}

	private void open(HistoryElement element) {
		Intent intent;
		if (element.isInProjectState()) {
			intent = CollageCreatorActivity.intentFromHistory(this, element).putExtra("run_from_history", true);
		} else if ("pre_payment".equals(element.getOrderResponse().status)) {
			// Pre-ordered but not paid (the payment was left): back to the order, to pay again.
			intent = PreviewSummaryActivity.intentFromHistory(this, element);
		} else {
			intent = new Intent(this, OrderSummaryActivity.class).putExtra("historyId", element.getId());
		}
		startActivity(intent);
		finish();
	}

	private void confirmDelete(HistoryElement element) {
		new AlertDialog.Builder(this)
				.setMessage(R.string.history_delete_question)
				.setPositiveButton(R.string.delete, (dialog, which) -> {
					historyElements.remove(element.getId());
					SharedUserData.getInstance(this).saveHistoryElements(historyElements);
					adapter.setElements(new ArrayList<>(historyElements.values()));
				})
				.setNegativeButton(R.string.payments_dialog_exit_warn_btn_cancel, null)
				.show();
	}
}
