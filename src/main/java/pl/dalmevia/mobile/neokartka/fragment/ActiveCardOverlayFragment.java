/*
 * Overlay that shows the items of category 125 in a grid and, when one is tapped, passes that item
 * to the host CollageCreatorActivity as the active card. onOverlayViewPrepared inflates the layout
 * and keeps the grid, and onActivityCreated then reads the item id from the arguments, attaches an
 * adapter and click handler to that grid, and starts the download. The request runs on the
 * activity's SpiceManager with this fragment as listener. Success fills the adapter, failure shows
 * a toast, and both hide the progress bar. The host must be a CollageCreatorActivity and the
 * application a NeoKartkaApp, because both are cast.
 */
package pl.dalmevia.mobile.neokartka.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.Arrays;

import pl.dalmevia.mobile.neokartka.NeoKartkaApp;
import pl.dalmevia.mobile.neokartka.activities.CollageCreatorActivity;
import pl.dalmevia.mobile.neokartka.adapters.ItemGalleryAdapter;
import pl.dalmevia.mobile.neokartka.rest.entities.PredefinedImageItem;
import pl.dalmevia.mobile.neokartka.rest.requests.ItemsRequest;
import pl.renririo.neokartka.R;

public class ActiveCardOverlayFragment extends OverlayFragment implements
		RequestListener<PredefinedImageItem[]> {

	/**
	 * Argument key that carries the item id from newInstance to onActivityCreated.
	 */
	private static final String IMAGE_ID = "IMAGE_ID";

	private String itemId;

	/**
	 * Reset to null at the start of each download.
	 */
	private PredefinedImageItem selectedActiveCard = null;

	private ItemGalleryAdapter galleryAdapter;

	private ProgressBar gridViewProgress;

	private GridView activeCardsGrid;

	/**
	 * Stores the id in the arguments so it comes back when the fragment is recreated.
	 */
	public static ActiveCardOverlayFragment newInstance(String itemId) {
		ActiveCardOverlayFragment activeCardOverlayFragment = new ActiveCardOverlayFragment();
		Bundle args = new Bundle();
		args.putString(IMAGE_ID, itemId);
		activeCardOverlayFragment.setArguments(args);
		return activeCardOverlayFragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Without arguments itemId stays null, and null is passed to the adapter.
		if (getArguments() != null)
			itemId = getArguments().getString(IMAGE_ID);

		gridViewProgress = (ProgressBar) getView().findViewById(
				R.id.category_gridview_progress);

		galleryAdapter = new ItemGalleryAdapter(getActivity(),
				new ArrayList<PredefinedImageItem>(), itemId);

		// activeCardsGrid was set in onOverlayViewPrepared, which must run before this method.
		activeCardsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> adapterView, View view, int position, long l) {
				((CollageCreatorActivity) getActivity()).setActiveCard(galleryAdapter.getItem(position));
			}
		});

		// The adapter is attached before downloading, so results appear as soon as they arrive.
		activeCardsGrid.setAdapter(galleryAdapter);

		downloadActiveCards();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Reports a screen view each time the fragment starts.
		Tracker tracker = ((NeoKartkaApp) getActivity().getApplication())
				.getTracker();
		tracker.setScreenName(getString(R.string.fragment_overlay_collage_creator_change_card_active_cards));
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	protected View onOverlayViewPrepared(LayoutInflater inflater,
			View rootView) {
		// The rootView passed in is replaced by the inflated layout, which is inflated with no
		// parent.
		rootView = inflater.inflate(R.layout.fragment_overlay_active_cards, null);
		this.activeCardsGrid = (GridView) rootView.findViewById(R.id.active_cards_gridview);
		return rootView;
	}

	@Override
	protected String getActionBarTitle() {
		return getString(R.string.choose_active_card_first);
	}

	private void downloadActiveCards() {
		selectedActiveCard = null;

		// Old items are cleared and the spinner shown before the request goes out.
		galleryAdapter.clear();
		showGridViewProgress(true);
		// 125 is the category of active cards
		((CollageCreatorActivity) getActivity()).getSpiceManager().execute(
				new ItemsRequest(getActivity(), 125,
						null), this);
	}

	private void showGridViewProgress(boolean show) {
		gridViewProgress.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private void onCategoryItemsSuccess(PredefinedImageItem[] result) {
		// Copied into an ArrayList so the adapter gets a resizable list, and a null array would
		// throw here.
		ArrayList<PredefinedImageItem> items = new ArrayList<PredefinedImageItem>(
				Arrays.asList(result));
		galleryAdapter.setGalleryElements(items);
		galleryAdapter.notifyDataSetChanged();
	}

	@Override
	public void onRequestFailure(SpiceException spiceException) {
		showGridViewProgress(false);
		// The fragment may be detached when the callback arrives, in which case only the progress
		// bar is hidden.
		if (getActivity() != null) {
			Toast.makeText(getActivity(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onRequestSuccess(PredefinedImageItem[] result) {
		onCategoryItemsSuccess(result);
		showGridViewProgress(false);
	}
}
