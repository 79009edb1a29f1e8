/*
 * Shows one office's details, opening hours and ratings, and lets the user add, change or delete
 * their own rating. newInstance puts the office id in the arguments. onActivityCreated finds the
 * views and starts three cursor loaders on the offices provider: the office row, its hours, and
 * the user's stored rating. onLoadFinished routes their results to printDetails, printHours and
 * printRating. A rating change recomputes the average locally, writes it to the office row, stores
 * the user's rating with an action code, and sends a request through the SpiceManager started in
 * onAttach. The local writes use query handlers given the URIs that the loaded cursors watch.
 */
package pl.renririo.cyvarix.modules.offices;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.SpannableString;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.octo.android.robospice.SpiceManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.dalmevia.mobile.neokartka.NeoKartkaApp;
import pl.cyvarix.common.CyvarixApp;
import pl.cyvarix.common.dbutils.NotifyingQueryHandler;
import pl.cyvarix.common.utils.CommonUtils;
import pl.renririo.cyvarix.R;
import pl.renririo.cyvarix.modules.offices.rest.OfficesSpiceService;
import pl.renririo.cyvarix.modules.offices.rest.RatingResponseListener;
import pl.renririo.cyvarix.modules.offices.rest.comunication.RatingRequest;
import pl.renririo.cyvarix.modules.offices.rest.models.RatingRequestHolder;
import pl.renririo.cyvarix.utils.Globals;
import pl.renririo.cyvarix.utils.Utils;

/**
 * Acts as the loader callback for all three loaders, which are told apart by id.
 */
public class FragmentOfficeDetails extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader ids that onCreateLoader and onLoadFinished branch on; any id other than the office
     * and hours ids builds the rating query.
     */
    private static final int LOADER_OFFICE = 456;
    private static final int LOADER_HOURS = 765;
    private static final int LOADER_RATING = 666;
    public static final int RATINGS_CHANGED = 845;
    private static final String TAG = FragmentOfficeDetails.class.getCanonicalName();

    private TextView name;
    private TextView street;
    private LinearLayout phone;
    private TextView opened;
    private View navi;
    private ImageView officeIcon;

    private TextView userRatingTxt;
    private RatingBar userRatingBar;

    private TextView ratingsCountTxt;
    private RatingBar avgRatingBar;
    private TextView noRatingTxt;
    private TextView avgRatingTxt;
    /**
     * Average rating and rating count as last read from the office row; the rating actions feed
     * them into the average arithmetic.
     */
    private float avgRating;
    private int ratingsCount;
    /**
     * The user's own rating, where 0 means none; it is set from the rating row and overwritten
     * after each user change, so the next change can tell whether it adds, changes or deletes.
     */
    private float actualUserRating;
    /**
     * Office id from the arguments, or -1 if missing; every local write and network request uses
     * it.
     */
    private int officeId;
    private ImageButton popupMenuButton;
    /**
     * Created and started in onAttach and stopped in onDetach, so requests go through it only
     * while the fragment is attached.
     */
    public SpiceManager spiceManager;
    private LinearLayout avgRatingContainer;
    /**
     * Kept so that repeated taps on an undialable number do not stack messages.
     */
    private Toast toast;
    private View progressBar;
    private View content;

    /**
     * The id must be non-null, because putInt unboxes it; storing it in the arguments lets it
     * survive recreation.
     */
    public static FragmentOfficeDetails newInstance(Integer id){

        FragmentOfficeDetails fragmentOfficeDetails = new FragmentOfficeDetails();
        Bundle args = new Bundle();
        args.putInt("officeId", id);
        fragmentOfficeDetails.setArguments(args);

        return fragmentOfficeDetails;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_office_details, container, false);

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Read into a field for the rating actions, while the loaders read the argument bundle
        // directly.
        officeId = getArguments().getInt("officeId", -1);
        // The views are looked up before any loader starts, because onLoadFinished writes into
        // them.
        uiInit();
        getLoaderManager().initLoader(LOADER_OFFICE, getArguments(),this);
        getLoaderManager().initLoader(LOADER_HOURS, getArguments(),this);
        getLoaderManager().initLoader(LOADER_RATING, getArguments(),this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        // Removes items already placed in the shared options menu, so this screen shows none.
        menu.clear();

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A new manager on each attach; initiateFormRequest needs it started.
        spiceManager = new SpiceManager(OfficesSpiceService.class);
        spiceManager.start(getActivity());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        spiceManager.shouldStop();
    }

    private void uiInit(){
        content = getView().findViewById(R.id.content);
        progressBar = getView().findViewById(R.id.progressBar);

        name = (TextView) getView().findViewById(R.id.name);
        street = (TextView) getView().findViewById(R.id.street);
        phone = (LinearLayout) getView().findViewById(R.id.phone_layout);
        opened = (TextView) getView().findViewById(R.id.opened);
        navi = getView().findViewById(R.id.navi);
        officeIcon = (ImageView) getView().findViewById(R.id.office_icon);

        //starting rating views
        avgRatingContainer = (LinearLayout) getView().findViewById(R.id.rating_info_container);
        avgRatingTxt = (TextView) getView().findViewById(R.id.avg_rating_number_text);
        avgRatingBar = (RatingBar) getView().findViewById(R.id.office_rating);
        ratingsCountTxt = (TextView) getView().findViewById(R.id.ratings_count_text);
        noRatingTxt = (TextView) getView().findViewById(R.id.no_rating_text);

        userRatingTxt = (TextView) getView().findViewById(R.id.user_rating_title);
        userRatingBar = (RatingBar) getView().findViewById(R.id.user_rating_bar);
        popupMenuButton = (ImageButton) getView().findViewById(R.id.popup_menu_btn);
        // Opens a menu whose remove item deletes the user's rating; printRating shows this button
        // only when a rating above 0 is stored.
        popupMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(getActivity(), popupMenuButton);
                popupMenu.getMenuInflater().inflate(R.menu.offices_delete_rank, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Removal is ignored when no rating is stored; the aggregate write runs
                        // first, because its average subtracts the rating still held in
                        // actualUserRating.
                        if (item.getItemId() == R.id.remove_rank && actualUserRating != 0) {
                            // action 3: delete
                            prepareUserRatingInsertWithUpdate(0,ratingsCount, 3);
                            prepareEmbeddedUpdate(0, 3);
                            userRatingTxt.setText(getString(R.string.user_rating_title));
                        }
                        return true;
                    }
                });
                popupMenu.show();
            }
        });

        // On tablets a close button is shown, and it pops this fragment off the back stack.
        if(CommonUtils.isTablet(getActivity())) {
            getView().findViewById(R.id.close).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            });
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Builds one query per loader, each under its own path suffix of CONTENT_URI and filtered
        // by the office id from args (-1 if absent).
        Uri uri;
        CursorLoader loader=null;
        switch (id) {
            case LOADER_OFFICE:
                uri = Uri.parse(OfficesProvider.CONTENT_URI + "/102");
                // The aliases office_name and city_name let printDetails read the two nazwa
                // columns apart.
                loader = new CursorLoader(
                    getActivity(),
                    uri,
                    new String[] {"up.id",
                            "up.nazwa office_name",
                            "up.ulica",
                            "up.kod",
                            "up.telefon",
                            "miasto.nazwa city_name",
                            "up.odbiorwpunkcie",
                            "up.pocztex",
                            "up.doladowanie_tel_kom",
                            "up.bankomat",
                            "up.skrytki",
                            "up.niepelnosprawni",
                            "up.ecommerce",
                            "up.cyvarix",
                            "up.tez",
                            "up.y",
                            "up.x",
                            "up.ocena",
                            "up.liczba_ocen",
                            "up.typ"},
                    "up.id=" + args.getInt("officeId", -1),
                    null,
                    null
                );

                break;
            case LOADER_HOURS:
                uri = Uri.parse(OfficesProvider.CONTENT_URI + "/103");
                // Sorted by day and then by opening time, so printHours joins each day's intervals
                // in time order.
                loader = new CursorLoader(
                        getActivity(),
                        uri,
                        new String[] {
                                "dzien","godzina_otwarcia", "godzina_zamkniecia"
                        },
                        "up_id=" + args.getInt("officeId", -1),
                        null,
                        "dzien ASC, godzina_otwarcia ASC"
                );

                break;
            // Reached for LOADER_RATING; returns the user's stored rating and its sent_status for
            // this office.
            default:
                uri = Uri.parse(OfficesProvider.CONTENT_URI + "/111");
                loader = new CursorLoader(
                        getActivity(),
                        uri,
                        new String[] {
                                "wystawiona_ocena", "sent_status"
                        },
                        "office_id=" + args.getInt("officeId", -1),
                        null,
                        null
                );
        }
        return loader;
    }


    @Override
    public void onLoadFinished(Loader<Cursor> ldr, Cursor cur) {
        // Any finished loader reveals the content, even one that returned no rows.
        content.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        if (ldr.getId() == LOADER_HOURS){
            // With no rows the views keep their layout defaults.
            if(cur.getCount()==0) return;
            printHours(cur);
        }
        else if(ldr.getId() == LOADER_OFFICE){
            if(cur.getCount()==0) return;
            // Registers the cursor on the office URI, so that a change notification on it from the
            // content resolver reloads this loader.
            cur.setNotificationUri(getActivity().getContentResolver(), Uri.parse(OfficesProvider.CONTENT_URI + "/102"));
            printDetails(cur);
        }
        else if(ldr.getId() == LOADER_RATING){
            cur.setNotificationUri(getActivity().getContentResolver(), Uri.parse(OfficesProvider.CONTENT_URI + "/111"));
            // With no rating row, actualUserRating keeps its previous value, which is 0 on the
            // first load.
            if(cur.getCount() > 0) {
                cur.moveToFirst();
                actualUserRating = cur.getFloat(cur.getColumnIndex("wystawiona_ocena"));
            }
            printRating(cur);
        }
    }




    /**
     * Fills the office text, phone links, service icons, average rating and analytics screen from
     * the office row, and wires the rating bar and the navigation button; it runs again on each
     * reload of that row.
     */
    private void printDetails(final Cursor cur) {

        final LayoutInflater inf = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        cur.moveToFirst();
        // telefon separates numbers with '#'; the line breaks keep neighbouring numbers apart for
        // the matcher below.
        SpannableString s = new SpannableString(cur.getString(cur.getColumnIndex("telefon")).replace("#", "\r\n")); //# to \r\n
        name.setText(cur.getString(cur.getColumnIndex("office_name")));
        street.setText(cur.getString(cur.getColumnIndex("ulica")) + "\r\n"
                + cur.getString(cur.getColumnIndex("kod")) + " "
                + cur.getString(cur.getColumnIndex("city_name"))
                + "\r\n"
        );

        // Matches runs of seven or more digits or hyphens, so '22 123-45-67' yields '123-45-67'
        // and the short '22' is dropped.
        Matcher m = Pattern.compile("[[0-9]-]{7,}").matcher(s);
        // Cleared first so that a reload does not duplicate the number views.
        phone.removeAllViews();
        while (m.find())
        {
            final TextView tmpPhone = (TextView) inf.inflate(R.layout.phone_text_view, null);
            tmpPhone.setText(m.toMatchResult().group(0));
            phone.addView(tmpPhone);
            tmpPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" +
                                Uri.encode(tmpPhone.getText().toString())));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Devices that cannot handle the dial intent throw here, and the catch
                        // shows a message instead.
                        startActivity(intent);
                    } catch (Exception e){
                        // A new message is shown only when none is currently visible.
                        if (toast == null || !toast.getView().isShown()) {
                            toast = Toast.makeText(getActivity(), R.string.calls_not_available, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }
            });
        }

        // The separator is hidden when no number matched.
        if(phone.getChildCount() < 1){
            content.findViewById(R.id.phone_separator).setVisibility(View.GONE);
        }

        // Each flag equal to 1 reveals its service icon; only the niepelnosprawni and ecommerce
        // flags also reveal services_container.
        if(cur.getInt(cur.getColumnIndex("odbiorwpunkcie")) == 1) getView().findViewById(R.id.services_collect).setVisibility(View.VISIBLE);
        if(cur.getInt(cur.getColumnIndex("pocztex")) == 1) getView().findViewById(R.id.services_pocztex).setVisibility(View.VISIBLE);
        if(cur.getInt(cur.getColumnIndex("doladowanie_tel_kom")) == 1) getView().findViewById(R.id.services_chargephone).setVisibility(View.VISIBLE);
        if(cur.getInt(cur.getColumnIndex("bankomat")) == 1) getView().findViewById(R.id.services_atm).setVisibility(View.VISIBLE);
        if(cur.getInt(cur.getColumnIndex("skrytki")) == 1) getView().findViewById(R.id.services_pobox).setVisibility(View.VISIBLE);
        if(cur.getInt(cur.getColumnIndex("cyvarix")) == 1) getView().findViewById(R.id.services_cyvarix).setVisibility(View.VISIBLE);
        if(cur.getInt(cur.getColumnIndex("tez")) == 1) getView().findViewById(R.id.services_tez).setVisibility(View.VISIBLE);
        if(cur.getInt(cur.getColumnIndex("niepelnosprawni")) == 1) {
            getView().findViewById(R.id.services_handicapped).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.services_container).setVisibility(View.VISIBLE);
        }
        if(cur.getInt(cur.getColumnIndex("ecommerce")) == 1) {
            getView().findViewById(R.id.services_ecommerce).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.services_container).setVisibility(View.VISIBLE);
        }

        avgRating = cur.getFloat(cur.getColumnIndex("ocena"));
        ratingsCount = cur.getInt(cur.getColumnIndex("liczba_ocen"));
        if(avgRating > 0){
            avgRatingContainer.setVisibility(View.VISIBLE);
            avgRatingTxt.setVisibility(View.VISIBLE);
            // Rounds to one decimal: 4.26 becomes round(42.6) = 43, shown as 4.3.
            avgRatingTxt.setText(Float.toString(Math.round(avgRating*10) / 10.0f));
            avgRatingBar.setRating(avgRating);
            ratingsCountTxt.setText(getString(R.string.rating_count_string) + ratingsCount);
            noRatingTxt.setVisibility(View.GONE);
        } else{
            avgRatingContainer.setVisibility(View.GONE);
            noRatingTxt.setVisibility(View.VISIBLE);
        }

        // The typ column picks both the pin icon and the analytics screen name, and each load
        // sends one screen view.
        Tracker tracker = ((NeoKartkaApp) getActivity().getApplication()).getTracker();
        if(cur.getString(cur.getColumnIndex("typ")).equals("UP")) {
            officeIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.pin_open));
            tracker.setScreenName(getString(R.string.fragment_offices_details));
        }else{
            officeIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_pin_orlen_open));
            tracker.setScreenName(getString(R.string.fragment_offices_details_orlen));
        }
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Set again on each reload; the listener reads ratingsCount, avgRating and
        // actualUserRating at the moment of the change.
        userRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // printRating's setRating also lands here; only the user's own change is stored.
                if(!fromUser) return;
                // actions: 1 = add, 2 = change, 3 = delete
                if(rating != 0) {
                    // An existing rating is changed with action 2, which keeps the count and swaps
                    // the old rating for the new one in the average.
                    if(actualUserRating > 0) {
                        prepareUserRatingInsertWithUpdate(rating, ratingsCount, 2);
                        prepareEmbeddedUpdate(rating, 2);
                        userRatingTxt.setText(getString(R.string.user_rating_title_my_rating));
                    }else if(actualUserRating == 0){
                        // With no rating yet, action 1 raises the count by one.
                        prepareUserRatingInsertWithUpdate(rating, ratingsCount, 1);
                        prepareEmbeddedUpdate(rating, 1);
                        userRatingTxt.setText(getString(R.string.user_rating_title_my_rating));
                    }
                    CommonUtils.pushEventToGoogleAnalytics((CyvarixApp) getActivity().getApplication(), getString(R.string.ga_category_office), getString(R.string.ga_event_action_rate_office), "");
                } else if(actualUserRating > 0){
                    prepareUserRatingInsertWithUpdate(rating, ratingsCount, 3);
                    prepareEmbeddedUpdate(rating, 3);
                    userRatingTxt.setText(getString(R.string.user_rating_title));
                }
                // Set only after the writes, because getAvgRating subtracts the previous rating
                // held here.
                actualUserRating = rating;
            }
        });

        navi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The destination is y, then x, then the street as a label in parentheses.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps/?daddr=" + cur.getString(cur.getColumnIndex("y")) + ", " + cur.getString(cur.getColumnIndex("x")) + "(" + Uri.encode(cur.getString(cur.getColumnIndex("ulica"))) + ")"));

                // If the maps app is installed, the intent targets it directly; otherwise any app
                // that handles the link opens it.
                if (Utils.isAppInstalled("com.google.android.apps.maps",getActivity())){

                    intent.setClassName("com.google.android.apps.maps",
                            "com.google.android.maps.MapsActivity");

                }

                startActivity(intent);
            }
        });
    }

    /**
     * Syncs the user's rating bar, its title and the delete button with actualUserRating; the
     * setRating calls here reach the bar listener with fromUser false.
     */
    private void printRating(Cursor cursor){
        if(actualUserRating > 0) {
            popupMenuButton.setVisibility(View.VISIBLE);
            userRatingBar.setRating(actualUserRating);
            userRatingTxt.setText(getString(R.string.user_rating_title_my_rating));
        } else{
            popupMenuButton.setVisibility(View.GONE);
            userRatingBar.setRating(0);
            userRatingTxt.setText(getString(R.string.user_rating_title));
        }

    }

    /**
     * Builds an HTML summary in which consecutive days with identical hours share one line, from
     * day 2 through day 7, with day 1 always on a line of its own.
     */
    private void printHours(Cursor cur) {
        // Maps each day number to that day's bold intervals joined by commas, such as 08:00 -
        // 12:00, 13:00 - 16:00.
        SparseArray<String> s = new SparseArray<>();

        cur.moveToFirst();
        while( cur.isAfterLast() == false ){
            // Columns are read by position in projection order: day, opening time, closing time.
            int day = cur.getInt(0);

            if (s.get(day) == null){
                s.put(day,"<b>"+cur.getString(1) + " - " + cur.getString(2)+ "</b>");
            } else {
                s.put(day,s.get(day)+", <b>"+cur.getString(1) + " - " + cur.getString(2)+"</b>");
            }
            cur.moveToNext();
        }

        String res = "";
        // lastComputed holds the previous day's hours, and begin holds the first day of the
        // current run.
        String lastComputed="";
        int begin=2;
        // days run Monday (2) to Saturday (7), then wrap around to Sunday (1)
        for(int i=2; ; i++){
            Log.i(TAG, i+"/");
            if(s.get(i) == null){
                // Days without rows count as closed, so they compare and group like any other
                // hours.
                s.put(i,"<b>" + getString(R.string.closed) + "</b>");
            }
            // The day before i; day 1 follows day 7.
            int end = i>1? i-1 : 7;

            // Day 2 only opens the first run; its hours are written when the run ends.
            if(i == 2){
                res += getString(Globals.LOCALIZED_DAYS[i]);
            } else if(i == 1){
                if (begin == end) {
                    res += "&nbsp;&nbsp;&nbsp;"+lastComputed+"<br/>";
                } else {
                    res += " - "+ getString(Globals.LOCALIZED_DAYS[end])+ "&nbsp;&nbsp;&nbsp;"+lastComputed+"<br/>";
                }
                res +=getString(Globals.LOCALIZED_DAYS[i])+ "&nbsp;&nbsp;&nbsp;" +s.get(i)+"<br/>";
            } else {
                // A change of hours closes the run ending at end and starts a new one at i; equal
                // hours just extend the run.
                if(!lastComputed.equals(s.get(i))){
                    if (begin == end) {
                        res += "&nbsp;&nbsp;&nbsp;"+lastComputed+"<br/>";
                    } else {
                        res += " - "+ getString(Globals.LOCALIZED_DAYS[end])+ "&nbsp;&nbsp;&nbsp;"+lastComputed+"<br/>";
                    }
                    res +=getString(Globals.LOCALIZED_DAYS[i]);
                    begin = i;
                }

            }
            lastComputed = s.get(i);
            Log.i(TAG, i+"/"+res);
            // i runs from 2 to 7, is reset to 0 at 7 so that the increment gives 1, and the loop
            // stops after day 1.
            if (i==1)break;
            if (i==7)i=0;
        }
        // Round-the-clock hours every day give "day2 - day7   h<br/>day1   h<br/>".
        String allDay = "&nbsp;&nbsp;&nbsp;<b>00:00 - 24:00</b><br/>";
        // Only that exact string is replaced by the single open-all-week text.
        if ((getString(Globals.LOCALIZED_DAYS[2]) + " - " + getString(Globals.LOCALIZED_DAYS[7]) + allDay + getString(Globals.LOCALIZED_DAYS[1]) + allDay).equals(res)) {
            res = getString(R.string.open_24_7);
        }
        // Trims surrounding whitespace before the HTML conversion.
        res = res.trim();
        opened.setText(Html.fromHtml(res));;
    }



    @Override
    public void onLoaderReset(Loader<Cursor> ldr) {

    }

    /**
     * Writes the recomputed average and the adjusted count to the office row, and sends the
     * matching network request. The count drops by one for action 3, rises by one for action 1 and
     * is unchanged otherwise. The handler is given the office URI that the office cursor watches.
     */
    private void prepareUserRatingInsertWithUpdate(float rating, int ratingsCount, int action){
        Uri uri = Uri.parse(OfficesProvider.CONTENT_URI + "/112");
        ContentValues value = new ContentValues();
        value.put("id", officeId);
        // The rating is cast to int, so a bar value of 3.5 is passed as 3.
        value.put("ocena", getAvgRating(avgRating,ratingsCount,(int) rating, action));
        if(action == 3) {
            value.put("liczba_ocen", ratingsCount - 1);
            initiateFormRequest(new RatingRequestHolder((int) rating, officeId), 3);
        } else if(action == 1) {
            value.put("liczba_ocen", ratingsCount + 1);
            initiateFormRequest(new RatingRequestHolder((int) rating, officeId), 1);
        }else{
            value.put("liczba_ocen", ratingsCount);
            initiateFormRequest(new RatingRequestHolder((int) rating, officeId), 2);
        }
        NotifyingQueryHandler queryHandler = new NotifyingQueryHandler(getActivity(), Uri.parse(OfficesProvider.CONTENT_URI + "/102"), null);
        queryHandler.startUpdate(201, null, uri , value, "id=" + officeId, null);
    }

    /**
     * Inserts the user's rating row with sent_status set to the action code; the handler is given
     * the URI that the rating cursor watches.
     */
    private void prepareEmbeddedUpdate(float rating, int action){
        Uri uri = Uri.parse(OfficesProvider.CONTENT_URI + "/108");
        ContentValues values = new ContentValues();
        values.put("office_id", officeId);
        values.put("wystawiona_ocena", rating);
        values.put("sent_status", action);
        NotifyingQueryHandler queryHandler = new NotifyingQueryHandler(getActivity(), Uri.parse(OfficesProvider.CONTENT_URI + "/111"), null);
        queryHandler.startInsert(202, null, uri, values);

        Log.i("operacje_db", "Info poszlo z detali do embedded: "+action);
    }


    /**
     * Recomputes the average from the stored average and count, without the individual ratings.
     * Example for add: an average of 4.0 over 3 ratings plus a 5 gives (12 + 5) / 4 = 4.25.
     */
    private float getAvgRating(float rate, int ratingCount, int currentRate, int action){

        if(action == 1)    //add mode
            return ((rate*ratingCount)+currentRate)/(ratingCount+1);
        else{
            // Equal to (rate*n - old)/(n - 1). Example: 4.25 over 4, removing 5, gives (4.25 -
            // 1.25) * 4/3 = 4.0. Removing the only rating leaves no average, stored as 0.
            if(action == 3) //delete mode
                return ratingCount > 1 ? ((rate - (actualUserRating/ratingCount))*((float) ratingCount/(ratingCount-1.0f))) : 0;
            else{               // change mode and error only
                // A change swaps the old rating's share for the new one: 4.25 over 4 ratings, with
                // a 5 changed to 1, gives 4.25 - 1.25 + 0.25 = 3.25. With a count of 0, the new
                // rating becomes the average.
                if(ratingCount != 0)
                    return ((rate - (actualUserRating/ratingCount)+(currentRate/(float) ratingCount)));
                else
                    return currentRate;
            }
        }
    }


    /**
     * Sends the rating, office id, action code and device id through the SpiceManager started in
     * onAttach; the response goes to RatingResponseListener.
     */
    public void initiateFormRequest(RatingRequestHolder ratingRequestHolder, int action){
        RatingRequest ratingRequest = new RatingRequest(ratingRequestHolder, action,
                CommonUtils.getDeviceId(getContext()));
        spiceManager.execute(ratingRequest,new RatingResponseListener(getActivity()));
    }

}
