/*
 * Shows one tracked shipment and its event history inside a fragment. Two cursor loaders query the
 * content provider with the "_id" argument: one fetches the package row with its latest progress
 * level, the other fetches its events in time order, and onLoadFinished routes each result to
 * updatePackageInfo or updateEventsInfo. The name and id fields can be edited in place. Losing
 * focus sends the edits to ServiceUpdatePackage, and an id change also rewrites the "_id" argument
 * and restarts both loaders. The isPackage, isNeostamp and isManuallyAdded fields are shared by
 * both update methods to pick icons, and events with either post code get a button that opens
 * ActivityOffices.
 */
package pl.renririo.cyvarix.modules.tracking;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Locale;

import pl.dalmevia.mobile.neokartka.NeoKartkaApp;
import pl.cyvarix.common.utils.CommonUtils;
import pl.renririo.cyvarix.R;
import pl.renririo.cyvarix.data.CyvarixProvider;
import pl.renririo.cyvarix.modules.offices.ActivityOffices;
import pl.renririo.cyvarix.ui.ChunkedProgressBar;
import pl.renririo.cyvarix.utils.Utils;

public class FragmentTrackingDetails extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Event codes compared in updateEventsInfo: a level-3 event with either code gets the
     * destination icon instead of the car, and any event with either code gets a show-on-map
     * button.
     */
    public final String DELIVERED_TO_POST_DDP = "P_DDP";
    public final String DELIVERED_TO_POST_KWD = "P_KWD";

    private static final String TAG = "FragmentTrackingDetails";

    /**
     * Loader ids told apart in onCreateLoader and onLoadFinished; any id other than LOADER_PACKAGE
     * is treated as the events loader.
     */
    private static final int LOADER_PACKAGE = 20;
    private static final int LOADER_EVENTS = 21;
    /**
     * Intent extra key carrying the edited tracking id to ServiceUpdatePackage, next to "_id"
     * which carries the old one.
     */
    public static final String COL_NEW_ID = "new_id";
	/**
	 * Type flags filled from query results and read when choosing icons; updateEventsInfo may
	 * overwrite the values set by updatePackageInfo, depending on which loader finishes last.
	 */
	public boolean isPackage;
	public boolean isNeostamp;
	public boolean isManuallyAdded;
	

    /**
     * Stores the id under "_id", the key both loaders use as their selection argument and the id
     * listener later rewrites.
     */
    public static FragmentTrackingDetails newInstance(String packageId) {
        FragmentTrackingDetails fragment = new FragmentTrackingDetails();

        Bundle args = new Bundle();
        args.putString("_id", packageId);

        fragment.setArguments(args);

        return fragment;
    }

    public FragmentTrackingDetails() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_package_details, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports a screen view to the application's analytics tracker each time the fragment
        // starts.
        NeoKartkaApp application = (NeoKartkaApp) getActivity().getApplication();
        Tracker t = application.getTracker();
        t.setScreenName(getString(R.string.fragment_tracking_details));
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both loaders get the same arguments bundle, so a later putString on it changes what
        // restarted loaders query; their results arrive in onLoadFinished, which needs getView(),
        // already available here.
        getLoaderManager().initLoader(LOADER_PACKAGE, getArguments(), this);
        getLoaderManager().initLoader(LOADER_EVENTS, getArguments(), this);
        // Only "_id" is put by newInstance, so these read false unless the caller added the flags;
        // updatePackageInfo replaces them with database values.
        this.isNeostamp = getArguments().getBoolean("is_neostamp");
        this.isManuallyAdded = getArguments().getBoolean("is_manually_added");
        ImageView sharePackageButton = (ImageView) getView().findViewById(R.id.share_package_button);

// the share button in the details panel is shown only in the two-pane layout
        if (CommonUtils.hasTwoPanes(getActivity())) {
            getView().findViewById(R.id.shadow).setVisibility(View.VISIBLE);
            sharePackageButton.setVisibility(View.VISIBLE);
        } else {
            sharePackageButton.setVisibility(View.GONE);
        }

        // The cast assumes the host is ActivityTracking; the button is hidden in single-pane
        // layouts, so this only fires in two-pane mode.
        sharePackageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ActivityTracking) getActivity()).showShareParcelIdIntent();
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

    	Log.i(TAG, "id in details: " + args.getString("_id"));
    	
    	// The package query selects one row by _id; its progress_level column is a subquery taking
    	// the level of the newest event (ORDER BY datetime DESC LIMIT 1) joined to event_status by
    	// code.
    	if (id == LOADER_PACKAGE) {
    		return new CursorLoader(
        			getActivity(),
        			Uri.parse(CyvarixProvider.CONTENT_URI + "/101"),
        			new String[] {
        					"_id", 
        					"name",
        					"type",
        					"country_start",
        					"country_end",
        					"mass",
        					"status",
        					"date_start",
        					"created",
        					"is_neostamp",
        					"is_package",
        					"is_manually_added",
                            "(SELECT progress_level FROM event_status JOIN package_event ON event_status.code=package_event.code WHERE package_id=_id ORDER BY datetime DESC LIMIT 1) AS progress_level"
        			},
        			"_id=?", 
        			new String[] { args.getString("_id") }, 
        			null);    		
    	} else {
        	// The events query returns every event of the package oldest first; each row repeats
        	// the package flags through correlated subqueries, which lets updateEventsInfo read
        	// them from any row.
        	return new CursorLoader(
        			getActivity(),
        			Uri.parse(CyvarixProvider.CONTENT_URI + "/102"),
        			new String[] {
        					"name",
        					"office_details",
        					"code",
        					"datetime",
        					"office_lat",
        					"office_lng",
                            "(SELECT progress_level FROM event_status WHERE event_status.code=package_event.code) AS progress_level",
                            "(SELECT is_neostamp FROM package WHERE package._id=package_event.package_id) AS is_neostamp",
                            "(SELECT is_package FROM package WHERE package._id=package_event.package_id) AS is_package",
                            "(SELECT is_manually_added FROM package WHERE package._id=package_event.package_id) AS is_manually_added"
        			},
        			"package_id=?", 
        			new String[] { args.getString("_id") }, 
        			"datetime ASC");    		
    	}
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == LOADER_PACKAGE) {
            // Ties the cursor to the provider path ending in 101, so a change notified on that URI
            // makes the loader deliver a fresh cursor.
            data.setNotificationUri(getActivity().getContentResolver(), Uri.parse(CyvarixProvider.CONTENT_URI + "/101"));
            // An empty result means the package row no longer exists; in two-pane mode the details
            // pane removes itself, and commitAllowingStateLoss avoids an exception if the activity
            // state is already saved. In single-pane mode the view is left as it is.
            if (data.getCount() == 0) {
                if (CommonUtils.hasTwoPanes(getActivity())) {
                    FragmentTransaction mt = getFragmentManager().beginTransaction();
                    mt.remove(this);
                    mt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                    mt.commitAllowingStateLoss();
                }
            } else {
                // The query selects by primary key, so only the first row is used.
                data.moveToFirst();
                updatePackageInfo(data);
            }
        } else {
            data.setNotificationUri(getActivity().getContentResolver(), Uri.parse(CyvarixProvider.CONTENT_URI + "/101"));
            updateEventsInfo(data);
        }
    }

    private void updatePackageInfo(Cursor data) {
        final EditText name = (EditText) getView().findViewById(R.id.name);
        final EditText id = (EditText) getView().findViewById(R.id.id);
        TextView date = (TextView) getView().findViewById(R.id.package_date);
        TextView status = (TextView) getView().findViewById(R.id.package_status);
        TextView type = (TextView) getView().findViewById(R.id.type);
        TextView countryStart = (TextView) getView().findViewById(R.id.country_start);
        TextView countryEnd = (TextView) getView().findViewById(R.id.country_end);
        TextView mass = (TextView) getView().findViewById(R.id.mass);
        ChunkedProgressBar progressBar = (ChunkedProgressBar) getView().findViewById(R.id.progress);
        ImageView progressImage = (ImageView) getView().findViewById(R.id.img_origin);
        String nameString = data.getString(data.getColumnIndex("name"));
        int statusInt = data.getInt(data.getColumnIndex("status"));
        long createdAtLong = data.getLong(data.getColumnIndex("created"));
        // Stored as integers in the database; only exactly 1 counts as true.
        isPackage = data.getInt(data.getColumnIndex("is_package")) == 1 ? true : false;
        isNeostamp = data.getInt(data.getColumnIndex("is_neostamp")) == 1 ? true : false;
        isManuallyAdded = data.getInt(data.getColumnIndex("is_manually_added")) == 1 ? true : false;
        progressBar.setProgress(data.getInt(data.getColumnIndex("progress_level")));

        // The name is only filled when the field is empty, so a reload triggered while the user is
        // editing does not overwrite the typed text.
        if (name.getText() == null || name.getText().length() == 0) {
            name.setText(nameString);
        }

        // Icon priority: manually added wins, then neostamp, then package, else printed letter.
        // For example, flags manual=0, neostamp=0, package=1 give ic_neoparcel.
        if (isManuallyAdded) {
            progressImage.setImageResource(R.drawable.ic_package_tracking_package);            
        } else {
            progressImage.setImageResource(isNeostamp ? R.drawable.ic_neoznaczek : (isPackage ? R.drawable.ic_neoparcel : R.drawable.ic_neoletter_printed));
        }
        id.setText(data.getString(data.getColumnIndex("_id")));
        type.setText(data.getString(data.getColumnIndex("type")));
        countryStart.setText(data.getString(data.getColumnIndex("country_start")));
        countryEnd.setText(data.getString(data.getColumnIndex("country_end")));
        // The sent date is hidden when missing rather than shown with an empty value.
        if (data.getString(data.getColumnIndex("date_start")) != null) {
            date.setVisibility(View.VISIBLE);
            date.setText(getString(R.string.package_sent_date, data.getString(data.getColumnIndex("date_start"))));
        } else {
            date.setVisibility(View.GONE);
        }
        // With no mass the previous text of the view is kept unchanged.
        if (data.getString(data.getColumnIndex("mass")) != null) {
            mass.setText(getString(R.string.package_mass_kg, data.getString(data.getColumnIndex("mass"))));
        }
        // Statuses -1, 100 and -2 are special states; offline, each of them shows the no-internet
        // text instead. For -1 the message depends on whether the creation time counts as overdue
        // per Utils.isDateOverdue: not overdue shows the id-not-present text, overdue shows the
        // awaiting text.
        if (statusInt == -1) {
        	boolean isLongDueDate = Utils.isDateOverdue(createdAtLong);
            if (!isLongDueDate) {
            	status.setText(CommonUtils.isOnline(getActivity()) ? R.string.package_id_not_present : R.string.package_no_internet);	
            } else {
            	status.setText(CommonUtils.isOnline(getActivity()) ? R.string.package_awaiting : R.string.package_no_internet);	
            }
        } else if (statusInt == 100) {
            status.setText(CommonUtils.isOnline(getActivity()) ? R.string.package_loading : R.string.package_no_internet);
            
        } else if (statusInt == -2) {
        	status.setText(CommonUtils.isOnline(getActivity()) ? R.string.package_wrong_id : R.string.package_no_internet);

        } else {
        	// Any other status falls back to the latest event's progress level; level 4 turns the
        	// destination icon green, levels 1 to 3 keep it grey, and other levels leave status
        	// text and icon untouched.
        	int progressLevel = data.getInt(data.getColumnIndex("progress_level"));
    		switch (progressLevel) {
    			case 1:
    				status.setText(R.string.progress_ext_1);
    	            ( (ImageView) getView().findViewById(R.id.img_dest)).setImageResource(R.drawable.ic_package_tracking_home_grey);
    				break;
    			case 2:
    				status.setText(R.string.progress_ext_2);
    				( (ImageView) getView().findViewById(R.id.img_dest)).setImageResource(R.drawable.ic_package_tracking_home_grey);
    				break;
    			case 3:
    				status.setText(R.string.progress_ext_3);
                    ( (ImageView) getView().findViewById(R.id.img_dest)).setImageResource(R.drawable.ic_package_tracking_home_grey);
    				break;
    			case 4:
    				status.setText(R.string.progress_ext_4);
    				( (ImageView) getView().findViewById(R.id.img_dest)).setImageResource(R.drawable.ic_package_tracking_home_green);
    				break;
   				default:
   					break;
    		}
        }

        // Listeners are set again on every load; each setter replaces the previous listener, so
        // they do not pile up.
        id.setOnEditorActionListener(new DefocusDoneEditorAction());
        name.setOnEditorActionListener(new DefocusDoneEditorAction());

        name.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Saving happens on focus loss, which Done in DefocusDoneEditorAction and the
                // label toggle both trigger by clearing focus. The id sent is the current id field
                // text.
                if (!hasFocus) {
                    String nowName = ((EditText) v).getText().toString();
                    Intent intent = new Intent(getActivity(), ServiceUpdatePackage.class);
                    intent.putExtra("_id", id.getText().toString());
                    intent.putExtra("name", nowName);
                    getActivity().startService(intent);
                }
            }
        });

        id.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Normalized with Locale.US so uppercasing does not vary with device locale;
                    // for example " ab12x " becomes "AB12X". This runs on every focus loss, even
                    // if the id is unchanged.
                    String nowId = ((EditText) v).getText().toString().trim().toUpperCase(Locale.US);
                    
                    Intent intent = new Intent(getActivity(), ServiceUpdatePackage.class);
                    // The old id comes from the arguments, since the field already holds the new
                    // text; it is read before the argument is overwritten below.
                    intent.putExtra("_id", FragmentTrackingDetails.this.getArguments().getString("_id"));
                    intent.putExtra(COL_NEW_ID, nowId);
                    intent.putExtra("name", name.getText().toString());
                    
                    // Overwriting the shared argument makes the restarted loaders query the new
                    // id; the loaders are destroyed first so no stale result for the old id is
                    // delivered.
                    FragmentTrackingDetails.this.getArguments().putString("_id", nowId);
                    getLoaderManager().destroyLoader(LOADER_EVENTS);
                    getLoaderManager().destroyLoader(LOADER_PACKAGE);
                    getLoaderManager().restartLoader(LOADER_PACKAGE, getArguments(), FragmentTrackingDetails.this);
                    getLoaderManager().restartLoader(LOADER_EVENTS, getArguments(), FragmentTrackingDetails.this);
                    // The service gets the old id, new id and current name.
                    getActivity().startService(intent);
                }
            }
        });

        // Tapping the label toggles editing: it either drops focus and hides the keyboard, or
        // focuses the field and shows it.
        getView().findViewById(R.id.id_label).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (id.hasFocus()) {
                    id.clearFocus();
                    hideKeyboard();
                } else {
                    id.requestFocusFromTouch();
                    showKeyboard(id);

                    //move cursor to end of text
                    id.setSelection(id.getText().length());
                }

            }
        });

        getView().findViewById(R.id.name_label).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (name.hasFocus()) {
                    name.clearFocus();
                    hideKeyboard();
                } else {
                    name.requestFocusFromTouch();
                    showKeyboard(name);

                    //move cursor to end of text
                    name.setSelection(name.getText().length());
                }
            }
        });
    }


    /**
     * Rebuilds the event list from scratch on every load, so removeAllViews is needed to avoid
     * duplicating rows.
     */
    private void updateEventsInfo(Cursor data) {
        LinearLayout events = (LinearLayout) getView().findViewById(R.id.events_container);
        View eventsTitle = getView().findViewById(R.id.events_container_title);
        events.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        if (data.getCount() > 0) {
            eventsTitle.setVisibility(View.VISIBLE);
        } else {
            eventsTitle.setVisibility(View.GONE);
        }
        Log.i(TAG, "events: " + data.getCount());
        // Rows carry identical package flags, so the first row is enough; with no rows the flags
        // keep their earlier values.
        data.moveToFirst();
        // package type flags are taken from the first event
        if (!data.isAfterLast()) {
            isNeostamp = data.getInt(data.getColumnIndex("is_neostamp")) == 1 ? true : false;
            isPackage = data.getInt(data.getColumnIndex("is_package")) == 1 ? true : false;        		
        }
        // The cursor is consumed to the end here; events are shown in query order, oldest first.
        for (; !data.isAfterLast(); data.moveToNext()) {
        	Log.i(TAG, "event: " + data.getString(data.getColumnIndex("progress_level")) + "/" + data.getString(data.getColumnIndex("code")));
            // Each row is inflated without a parent and attached below by addView.
            View mView = inflater.inflate(R.layout.row_event_layout, null);
            if (((TextView) mView.findViewById(R.id.name)).getText() == null || ((TextView) mView.findViewById(R.id.name)).getText().length() == 0) {
                ((TextView) mView.findViewById(R.id.name)).setText(data.getString(data.getColumnIndex("name")));
            }
            ((TextView) mView.findViewById(R.id.date)).setText(data.getString(data.getColumnIndex("datetime")));
            ((TextView) mView.findViewById(R.id.office)).setText(data.getString(data.getColumnIndex("office_details")));
            // Levels not listed in the switch leave drawable null, which removes any top icon from
            // the date view.
            Drawable drawable = null;
            switch (data.getInt(data.getColumnIndex("progress_level"))) {
                case -1:
                	// Unlike the type flags, the manual flag is read per row.
                	if (data.getInt(data.getColumnIndex("is_manually_added")) == 1) {
                		drawable = getResources().getDrawable(R.drawable.ic_package_tracking_package);
                	} else {
                		drawable = getResources().getDrawable(isNeostamp ? R.drawable.ic_neoznaczek : (isPackage ? R.drawable.ic_neoparcel : R.drawable.ic_neoletter_printed));
                	}               	
                    break;
                case 1:
                	if (data.getInt(data.getColumnIndex("is_manually_added")) == 1) {
                		drawable = getResources().getDrawable(R.drawable.ic_package_tracking_package);
                	} else {
                		drawable = getResources().getDrawable(isNeostamp ? R.drawable.ic_neoznaczek : (isPackage ? R.drawable.ic_neoparcel : R.drawable.ic_neoletter_printed));
                	}                      
                    break;
                case 2:
                    drawable = getResources().getDrawable(R.drawable.ic_package_tracking_car);
                    break;
                case 3:
                	// A level-3 event with either post code shows the destination icon, any other
                	// level-3 event the car.
                	if (data.getString(data.getColumnIndex("code")).equals(DELIVERED_TO_POST_DDP) || data.getString(data.getColumnIndex("code")).equals(DELIVERED_TO_POST_KWD)) {
                        drawable = getResources().getDrawable(R.drawable.ic_destination);
                	} else {
                		drawable = getResources().getDrawable(R.drawable.ic_package_tracking_car);
                	}          	
                    break;
                case 4:
                	drawable = getResources().getDrawable(R.drawable.ic_delivered);
                    break;

            }
            ((TextView) mView.findViewById(R.id.date)).setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);

            events.addView(mView);

            // The office coordinates and details travel to the click listener as the button's tag,
            // so one listener class serves every row.
            if (data.getString(data.getColumnIndex("code")).equals(DELIVERED_TO_POST_DDP) || data.getString(data.getColumnIndex("code")).equals(DELIVERED_TO_POST_KWD)) {
                View mapButton = mView.findViewById(R.id.show_on_map);
                mapButton.setVisibility(View.VISIBLE);
                mapButton.setTag(new MapInfoPasser(data.getDouble(data.getColumnIndex("office_lat")), data.getDouble(data.getColumnIndex("office_lng")), data.getString(data.getColumnIndex("office_details"))));
                mapButton.setOnClickListener(new FindOfficeClickListener());
            }
        }
    }

    /**
     * Opens the offices activity centered on the coordinates and title stored in the clicked
     * view's tag; views without a MapInfoPasser tag are ignored.
     */
    private class FindOfficeClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // instanceof is already false for null, so the first check only makes the intent
            // explicit.
            if (v.getTag() != null && v.getTag() instanceof MapInfoPasser) {
                MapInfoPasser position = (MapInfoPasser) v.getTag();
                Intent mapIntent = new Intent(getActivity(), ActivityOffices.class);
                mapIntent.putExtra("extra_latitude", position.latLng.latitude);
                mapIntent.putExtra("extra_longitude", position.latLng.longitude);
                mapIntent.putExtra("extra_title", position.title);
                startActivity(mapIntent);
            }
        }
    }

    /**
     * Treats the keyboard's Done action as leaving the field: clearing focus fires the focus
     * listeners, which save the edit.
     */
    private class DefocusDoneEditorAction implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                v.clearFocus();
                hideKeyboard();
                // Returning true consumes Done; other actions return false and keep their default
                // handling.
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Flag 0 asks for the keyboard without forcing it.
     */
    private void showKeyboard(EditText editText) {
        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mgr != null) {
            mgr.showSoftInput(editText, 0);
        }
    }

    /**
     * The window token comes from whatever view currently holds focus; with no focused view or no
     * token there is nothing to hide, so it returns early.
     */
    private void hideKeyboard() {
        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mgr != null) {
            if (getActivity() == null) {
            	return;
            }
            if (getActivity().getCurrentFocus() == null ) {
            	return;
            }
            if (getActivity().getCurrentFocus().getWindowToken() == null) {
            	return;
            }
            
                // HIDE_NOT_ALWAYS leaves a keyboard that was shown with SHOW_FORCED open.
                mgr.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            
        }
    }

}
