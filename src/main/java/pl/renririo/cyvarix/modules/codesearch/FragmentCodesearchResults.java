/*
 * Shows postal-code search results for the city, street and number passed in its arguments.
 * onActivityCreated reads the arguments, turns a missing city id into null and starts
 * CodesearchTask with the four values. setResults then either fills the sticky-header list or
 * hides the progress bar and shows a no-results message. onStart reports a screen view to Google
 * Analytics each time the fragment starts.
 */
package pl.renririo.cyvarix.modules.codesearch;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import pl.dalmevia.mobile.neokartka.NeoKartkaApp;
import pl.cyvarix.common.utils.CommonUtils;
import pl.renririo.cyvarix.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class FragmentCodesearchResults extends Fragment {

	/**
	 * Argument keys the form fragment uses when it builds this fragment's Bundle.
	 */
	protected static final String ARG_CITY_ID = "city_id";
	protected static final String ARG_CITY_NAME = "city_name";
	protected static final String ARG_STREET_NAME = "street_name";
	protected static final String ARG_STREET_NO = "street_no";

	private static final String TAG = "pl.renririo.cyvarix.modules.codesearch.FragmentCodesearchResults";
    

	private StickyListHeadersListView list;
	private LinearLayout empty;
	private ProgressBar progress;
	private TextView msg;
	
	private long cityId;
	private String cityName;
	private String streetName;
	private String streetNo;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_codesearch_result, container,
		        false);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		Tracker tracker = ((NeoKartkaApp)getActivity().getApplication()).getTracker();
		tracker.setScreenName(getString(R.string.fragment_codesearch_results));
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The shadow view is made visible only when the activity uses a two-pane layout.
		if (CommonUtils.hasTwoPanes(getActivity())) {
			getView().findViewById(R.id.shadow).setVisibility(View.VISIBLE);
		}
		
		list = (StickyListHeadersListView) getView().findViewById(R.id.results);
		empty = (LinearLayout) getView().findViewById(R.id.empty);
		progress = (ProgressBar) getView().findViewById(R.id.progress);
		msg = (TextView) getView().findViewById(R.id.msg);
		
		list.setEmptyView(empty);
		
		// -100 stands for "no id"; any negative value becomes a null loadCityId below, so a search
		// sent without an id reaches the task with null.
		cityId = getArguments().getLong(ARG_CITY_ID, -100);
		cityName = getArguments().getString(ARG_CITY_NAME, "");
		streetName = getArguments().getString(ARG_STREET_NAME, "");
		// The street number defaults to null, while city and street names default to an empty
		// string.
		streetNo = getArguments().getString(ARG_STREET_NO, null);
		
		String loadCityId = null;
		if (cityId >= 0) {
			loadCityId = String.valueOf(cityId);
		} 
		
		// The task gets its values in this order: city id, city name, street name, street number.
		new CodesearchTask(this).execute(loadCityId, cityName, streetName , streetNo); 
	}

	/**
	 * A null list is ignored and leaves the view as it is; an empty list hides the progress bar
	 * and sets the message; otherwise the adapter is set only while still attached.
	 */
	public void setResults(ArrayList<ResultItem> results) {
		if (results == null) {
			return;
		}
		if (results.size() > 0) {
			
			if (getActivity() != null) {
				CodesearchResultsAdapter adapter = new CodesearchResultsAdapter(getActivity(), results);
				list.setAdapter(adapter);
			}
			
		} else {
			progress.setVisibility(View.GONE);
			msg.setText(R.string.codesearch_no_results);
		}
	}

}
