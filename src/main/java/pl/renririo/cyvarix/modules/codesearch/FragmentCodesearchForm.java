/*
 * Search form for postal codes: the user types a city (with autocomplete suggestions), a street
 * and a house number, and submitting replaces the container with a results fragment that receives
 * them as arguments. The shared cityId field holds the id of a picked suggestion; any edit of the
 * city text resets it to -1, so an id is only sent while the text still matches the picked entry.
 * A loader reads past searches from the content provider into the history list, and tapping a row
 * runs that search again through the same showResults path. initForm must run before the loader
 * starts because the loader callbacks use historyList.
 */
package pl.renririo.cyvarix.modules.codesearch;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import pl.cyvarix.common.utils.CommonUtils;
import pl.renririo.cyvarix.R;
import pl.renririo.cyvarix.data.CyvarixProvider;

public class FragmentCodesearchForm extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = FragmentCodesearchResults.class
	        .getSimpleName();
	
	private AutoCompleteTextView cityEt;
	private EditText streetEt;
	private EditText streetNoEt;
	private Button submitBtn;
	private ListView historyList;
	
	/**
	 * Id of the chosen city suggestion, or -1 when none is chosen; showResults only passes it on
	 * when it is above zero.
	 */
	private long cityId = -1; 
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_codesearch, container,
		        false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initForm();
		
		// initForm runs first so historyList exists when onLoadFinished attaches the adapter to
		// it.
		getLoaderManager().initLoader(342, null, this);
	}

	private void initForm() {
		cityEt = (AutoCompleteTextView) getView().findViewById(R.id.city);
		streetEt = (EditText) getView().findViewById(R.id.street);
		streetNoEt = (EditText) getView().findViewById(R.id.street_no);
		submitBtn = (Button) getView().findViewById(R.id.submit);
		historyList = (ListView) getView().findViewById(R.id.history_list);
		
		CitiesAdapter adapter = new CitiesAdapter(getActivity());
		cityEt.setAdapter(adapter);
		cityEt.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				cityEt.setText("");
				cityEt.append(((TwoItemEntry) parent.getAdapter().getItem(position)).title);
				// Must come after setText and append: both fire afterTextChanged, which sets
				// cityId to -1, so setting the id earlier would be wiped out.
				cityId = parent.getAdapter().getItemId(position);
            }
		});
		cityEt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				cityId = -1;
			}
		});
		submitBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				submit();
			}
		});
		// Any editor action on the number field submits, whatever the actionId, and returning true
		// marks the action as handled.
		streetNoEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
				submit();
				return true;
			}
		});
		historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				
	            // The adapter returns its cursor already moved to this row, so the column reads
	            // below take this entry's values.
	            Cursor item = (Cursor) historyAdapter.getItem(position);
	            // cityId is set from the entry before showResults reads it, then put back. The text
	            // fields are not touched, so the form keeps the id that matches what it shows.
	            final long formCityId = cityId;
	            cityId = item.getLong(item.getColumnIndex("city_id"));
	            showResults(item.getString(item.getColumnIndex("city_name")),
	            		item.getString(item.getColumnIndex("street_name")),
	            		item.getString(item.getColumnIndex("street_number")));
	            cityId = formCityId;
            }
		});
	}

	private void submit() {
		showResults(cityEt.getText().toString(),
				streetEt.getText().toString(),
				streetNoEt.getText().toString());
	}

	/**
	 * Checks run in order: no connection gives a toast and stops, then the keyboard is hidden,
	 * then the city check can still stop it before anything is committed.
	 */
	private void showResults(final String city, final String street, final String no) {
		
		if (!CommonUtils.isOnline(getActivity())) {
			Toast.makeText(getActivity(), R.string.codesearch_no_connection, Toast.LENGTH_SHORT).show();			
			return;
		}

		hideKeyboard();
		
		FragmentTransaction ft = getFragmentManager()
				.beginTransaction();
		Fragment resultsFrag = new FragmentCodesearchResults();
		Bundle args = new Bundle();
		// A city must be known by id or by name: with cityId -1 and city "" the error toast shows
		// and no results fragment is added.
		if (cityId <= 0 && (city == null || city.length() <= 0)) {
			Toast.makeText(getActivity(), R.string.codesearch_error_select_city, Toast.LENGTH_SHORT).show();
			return;
		}
		if (street != null && street.length() > 0){
			args.putString(FragmentCodesearchResults.ARG_STREET_NAME, street);
		}
		if (no != null && no.length() > 0){
			args.putString(FragmentCodesearchResults.ARG_STREET_NO, no);
		}
		// Id and name can both be sent; when no id is put, the results fragment falls back to its
		// own default.
		if (cityId > 0) {
			args.putLong(FragmentCodesearchResults.ARG_CITY_ID, cityId);
		}
		if (city != null && city.length() > 0) {
			args.putString(FragmentCodesearchResults.ARG_CITY_NAME, city);
		}
		resultsFrag.setArguments(args);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.replace(R.id.container, resultsFrag, FragmentCodesearchResults.class.getSimpleName());
		ft.commit();
	}
	

	/**
	 * Hides the soft keyboard through the focused view's window token; when no view has focus it
	 * does nothing.
	 */
	private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		View currentFocusedView = getActivity().getCurrentFocus();

		if (currentFocusedView != null && inputManager != null) {
			inputManager.hideSoftInputFromWindow(
					currentFocusedView.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**
	 * Created on the first finished load and kept for later loads.
	 */
	CodesearchHistoryAdapter historyAdapter;

	@Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
	    // datetime is aliased to _id because cursor adapters need an _id column, and sorting on it
	    // descending lists the latest searches first.
	    return new CursorLoader(getActivity(),
	            Uri.parse(CyvarixProvider.CONTENT_URI + "/103"), new String[]{
		            "datetime AS _id",
		            "city_id",
		            "city_name",
		            "street_name",
		            "street_number"
	            }, null, null, "_id DESC");
    }


	@Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Tying the cursor to the history URI lets the loader reload when that URI reports a
		// change, such as a new search being stored.
		cursor.setNotificationUri(getActivity().getContentResolver(),
                Uri.parse(CyvarixProvider.CONTENT_URI + "/103"));
	    
		if (historyAdapter == null) {

			// create new adapter once 
			if (getActivity() != null) {
				// If the fragment is detached no adapter is made, and the next finished load tries
				// again.
				historyAdapter = new CodesearchHistoryAdapter(getActivity(),
				        cursor, 0);
				historyList.setAdapter(historyAdapter);
			}		
		} else {
			// in case of each update's load finished swap cursor
			historyAdapter.swapCursor(cursor);
		}
	    
    }


	@Override
    public void onLoaderReset(Loader<Cursor> loader) { }
}
