/*
 * Tests the offices screen against the seeded server and local databases. The tests cover the
 * marker and details of an office passed in through extras, and the user's own rating stored
 * through OfficesProvider and synced to the server. They also cover the opening-hours text,
 * grouping of offices at lower zoom, filters, address search and the database update. setUp resets
 * state through MapRun.fresh and fixes the device id, which the server uses as the key for
 * ratings. The helpers start the activity directly, open the details for an office id and read the
 * rating row back through the provider.
 */
package pl.renririo.cyvarix.modules.offices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import pl.cyvarix.common.utils.CommonUtils;
import pl.renririo.cyvarix.AppRun;
import pl.renririo.cyvarix.R;
import stubserver.StubServer;

/**
 * The offices map (dashboard tile "map", tracking details' map button), the office details with
 * the user's rating, and the database update.
 */
@RunWith(RobolectricTestRunner.class)
public class OfficesTest {

    /**
     * Provider URI that ratingRow queries and that the office-by-id test inserts through, for the
     * rating rows.
     */
    private static final Uri RATINGS = Uri.parse(OfficesProvider.CONTENT_URI + "/111");
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = MapRun.fresh();
        // The rating tests look up "device-1" in the server's rating maps, so it is saved before
        // any screen starts.
        CommonUtils.saveDeviceId(RuntimeEnvironment.getApplication(), "device-1");
    }

    private ActivityOffices start(Intent intent) {
        // Starts ActivityOffices directly rather than through the dashboard; setClassName sets the
        // target on the given intent and keeps its extras.
        return (ActivityOffices) AppRun.start(intent.setClassName(RuntimeEnvironment.getApplication(), ActivityOffices.class.getName()));
    }

    private static String text(ActivityOffices activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private ActivityOffices details(int officeId) {
        ActivityOffices activity = start(new Intent());
        activity.showDetailsFragment(officeId);
        // Details count as ready only once the content view is shown and both name and hours have
        // text, as they fill in after the fragment appears.
        AppRun.idleUntil(() -> activity.findViewById(R.id.content) != null && activity.findViewById(R.id.content).isShown()
                && text(activity, R.id.name).length() > 0 && text(activity, R.id.opened).length() > 0);
        return activity;
    }

    /** The user drags the rating bar to a value. */
    private static void rate(ActivityOffices activity, float rating) {
        RatingBar bar = activity.findViewById(R.id.user_rating_bar);
        bar.setRating(rating);
        // The listener is called again with fromUser true, so the change is reported as the user's
        // own, as a drag would report it.
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, rating, true);
    }

    /**
     * Returns the rating and sent_status of the first row for the office, or null when there is
     * none.
     */
    private static int[] ratingRow(int officeId) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(RATINGS,
                new String[]{"wystawiona_ocena", "sent_status"}, "office_id=" + officeId, null, null)) {
            // The tests treat sent_status 0 as synced and 1 as waiting to be sent, as
            // unsentRatingIsSentOnTheMapsNextStart shows.
            return c.moveToFirst() ? new int[]{c.getInt(0), c.getInt(1)} : null;
        }
    }

    @Test
    public void officeFromTrackingIsMarkedAndItsInfoWindowOpensDetails() {
        // The extras carry coordinates and a title; the screen marks that office, opens its info
        // window and zooms to 16.
        ActivityOffices activity = start(new Intent().putExtra("extra_latitude", 52.0697)
                .putExtra("extra_longitude", 19.4795).putExtra("extra_title", "UP Piątek"));
        GoogleMap map = MapRun.map(activity);
        AppRun.idleUntil(() -> map.getMarkerShowingInfoWindow() != null);

        assertEquals(16f, map.getCameraPosition().zoom, 0);
        // The info window shows the title, then the average with the rating count: 4.0 from 2
        // ratings.
        assertEquals(Arrays.asList("UP Piątek", "4.0 (2)"), AppRun.screenText(map.getInfoWindowView()));
        map.clickInfoWindow();
        AppRun.idleUntil(() -> activity.findViewById(R.id.content) != null && text(activity, R.id.opened).length() > 0);

        assertEquals("UP Piątek", text(activity, R.id.name));
        assertEquals("ul. Łęczycka 10\r\n99-120 Piątek\r\n", text(activity, R.id.street));
        assertEquals(Arrays.asList("722-11-22", "722-11-23"), AppRun.screenText(activity.findViewById(R.id.phone_layout)));
        // Non-breaking spaces become plain spaces and the text is trimmed before the comparison.
        assertEquals("poniedziałek - piątek   08:00 - 16:00\nsobota   09:00 - 12:00\nniedziela   nieczynne",
                text(activity, R.id.opened).replace('\u00a0', ' ').trim());
        assertTrue(activity.findViewById(R.id.services_atm).isShown());
        assertTrue(activity.findViewById(R.id.services_handicapped).isShown());
        // Only the services this office offers are shown; services_tez stays hidden.
        assertFalse(activity.findViewById(R.id.services_tez).isShown());
        assertEquals("4.0", text(activity, R.id.avg_rating_number_text));

        activity.findViewById(R.id.navi).performClick();
        Intent navi = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navi.getAction());
        // Same daddr format as the letter boxes: coordinates, then the street in parentheses.
        assertEquals("52.0697, 19.4795(ul. Łęczycka 10)", navi.getData().getQueryParameter("daddr"));
    }

    @Test
    public void ownRatingIsAddedChangedAndDeletedLocallyAndOnTheServer() {
        ActivityOffices activity = details(1);
        // The server's live map for office 1, from device id to rating, so later reads see each
        // update.
        Map<String, Integer> onServer = server.offices.ratings.get(1);

        rate(activity, 5);
        // sent_status returning to 0 shows the local row was marked synced after the server stored
        // 5.
        AppRun.idleUntil(() -> Integer.valueOf(5).equals(onServer.get("device-1")) && ratingRow(1)[1] == 0);
        AppRun.idleUntil(() -> text(activity, R.id.ratings_count_text).endsWith(" 3"));
        // Worked: 2 ratings averaging 4.0 sum to 8; adding 5 gives 13 / 3 = 4.33, shown as 4.3.
        assertEquals("4.3", text(activity, R.id.avg_rating_number_text));
        assertEquals(activity.getString(R.string.user_rating_title_my_rating), text(activity, R.id.user_rating_title));

        rate(activity, 3);
        AppRun.idleUntil(() -> Integer.valueOf(3).equals(onServer.get("device-1")) && ratingRow(1)[1] == 0);
        // Changing the rating to 3 keeps the count at 3: (8 + 3) / 3 = 3.67, shown as 3.7.
        AppRun.idleUntil(() -> text(activity, R.id.avg_rating_number_text).equals("3.7"));

        activity.findViewById(R.id.popup_menu_btn).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The remove item is taken from the popup's menu and passed to its listener, as a tap on
        // it would be.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.remove_rank));
        // Removal deletes both the server entry and the local row.
        AppRun.idleUntil(() -> !onServer.containsKey("device-1") && ratingRow(1) == null);
        AppRun.idleUntil(() -> text(activity, R.id.ratings_count_text).endsWith(" 2"));
        // Back to the original 8 / 2 = 4.0.
        assertEquals("4.0", text(activity, R.id.avg_rating_number_text));
    }

    @Test
    public void deletingTheOnlyRatingLeavesNoAverage() {
        ActivityOffices activity = details(2);
        rate(activity, 4);
        AppRun.idleUntil(() -> text(activity, R.id.ratings_count_text).endsWith(" 1"));
        // A rating of 0 acts as deletion; since it was office 2's only rating, the average is
        // replaced by no_rating_text.
        rate(activity, 0);
        AppRun.idleUntil(() -> activity.findViewById(R.id.no_rating_text).isShown());
        assertFalse(activity.findViewById(R.id.rating_info_container).isShown());
        AppRun.idleUntil(() -> ratingRow(2) == null);
        assertTrue(server.offices.ratings.get(2).isEmpty());
        // The office row keeps an average of 0 with 0 ratings, and isNull checks that the average
        // is stored as a number, not NULL.
        try (Cursor office = activity.getContentResolver().query(Uri.parse(OfficesProvider.CONTENT_URI + "/102"),
                new String[]{"up.ocena", "up.liczba_ocen"}, "up.id=2", null, null)) {
            office.moveToFirst();
            assertFalse(office.isNull(0));
            assertEquals(0, office.getFloat(0), 0);
            assertEquals(0, office.getInt(1));
        }
    }

    @Test
    public void unsentRatingIsSentOnTheMapsNextStart() {
        ContentValues row = new ContentValues();
        row.put("office_id", 4);
        row.put("wystawiona_ocena", 2);
        // sent_status 1 marks the row as not yet sent to the server.
        row.put("sent_status", 1);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse(OfficesProvider.CONTENT_URI + "/108"), row);

        start(new Intent());
        // Starting the map alone sends pending ratings; the row flips to 0 once the server has the
        // value.
        AppRun.idleUntil(() -> ratingRow(4)[1] == 0);
        assertEquals(Integer.valueOf(2), server.offices.ratings.get(4).get("device-1"));
    }

    @Test
    public void openingHoursJoinEqualDaysAndShowRoundTheClock() {
        // Office 2 shows only the open_24_7 string; office 4 joins equal weekdays into one range
        // and lists its two periods joined by a comma.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.open_24_7), text(details(2), R.id.opened));
        assertEquals("poniedziałek - piątek   08:00 - 12:00, 13:00 - 18:00\nsobota   nieczynne\nniedziela   nieczynne",
                text(details(4), R.id.opened).replace('\u00a0', ' ').trim());
    }

    @Test
    public void zoomingOutGroupsOfficesByCityCommuneCountyAndVoivodeship() {
        // Launched from the dashboard so the map opens with its default camera.
        Activity home = AppRun.launchAccepted();
        home.findViewById(R.id.btn_map).performClick();
        ActivityOffices activity = (ActivityOffices) AppRun.follow(home);
        GoogleMap map = MapRun.map(activity);
        AppRun.idleUntil(() -> !map.getMarkers().isEmpty());
        // zoom 13 over Piątek: its three offices, two of them close enough to be clustered
        assertEquals(3, map.getMarkers().size());
        // 3 markers, 2 of them clustered into 1, gives 2 displayed.
        assertEquals(2, map.getDisplayedMarkers().size());

        // Each lower zoom replaces offices with group markers: 10.5 city, 9.5 commune, 8.5 county,
        // 7.5 voivodeship; containsAll allows other groups in view.
        MapRun.moveTo(map, 52.0693, 19.4803, 10.5f);
        AppRun.idleUntil(() -> MapRun.titles(map).equals(Arrays.asList("Piątek")));
        MapRun.moveTo(map, 52.0, 19.6, 9.5f);
        AppRun.idleUntil(() -> MapRun.titles(map).containsAll(Arrays.asList("gm. Piątek", "gm. Łódź")));
        MapRun.moveTo(map, 51.9, 19.4, 8.5f);
        AppRun.idleUntil(() -> MapRun.titles(map).containsAll(Arrays.asList("ŁĘCZYCKI", "ŁÓDŹ")));
        MapRun.moveTo(map, 52.0, 20.0, 7.5f);
        AppRun.idleUntil(() -> MapRun.titles(map).containsAll(Arrays.asList("łódzkie", "mazowieckie")));
        // At voivodeship level exactly two groups remain in the seed's view.
        assertEquals(2, map.getMarkers().size());

        // a group's info window zooms in to its offices
        map.clickMarker(MapRun.marker(map, "mazowieckie"));
        map.clickInfoWindow();
        // Clicking the group's info window moves the camera, so settle lets the reload run.
        MapRun.settle();
        AppRun.idleUntil(() -> MapRun.titles(map).contains("UP Warszawa 1"));
    }

    @Test
    public void filtersNarrowTheOfficesShown() {
        ActivityOffices activity = start(new Intent());
        GoogleMap map = MapRun.map(activity);
        AppRun.idleUntil(() -> map.getMarkers().size() == 3);

        // Filters are chosen by list position, so these numbers depend on the dialog's item order:
        // 3 is ATM and 0 is open now.
        setFilter(activity, 3); // ATM
        AppRun.idleUntil(() -> MapRun.titles(map).equals(Arrays.asList("UP Piątek")));
        // Tapping ATM again clears it before open now is set, so the two filters are not combined.
        setFilter(activity, 3);
        setFilter(activity, 0); // open now: the round-the-clock Orlen, never the agency without hours
        AppRun.idleUntil(() -> MapRun.titles(map).contains("Orlen Piątek"));
        assertFalse(MapRun.titles(map).contains("UP Piątek Agencja"));
    }

    /** Opens the filter dialog, taps one filter and closes it. */
    private static void setFilter(ActivityOffices activity, int position) {
        shadowOf(activity).clickMenuItem(R.id.action_filter);
        AppRun.idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("OfficeFilterDialog");
        // The list is found by type inside the dialog's decor view.
        ListView list = MapRun.find(dialog.getDialog().getWindow().getDecorView(), ListView.class);
        // performItemClick needs an item view, so the adapter builds one for the position, which
        // also serves as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        dialog.dismiss();
        AppRun.idle();
    }

    @Test
    public void addressSearchMovesTheMapToTheOfficesThere() throws Exception {
        ActivityOffices activity = start(new Intent());
        GoogleMap map = MapRun.map(activity);
        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        SearchView searchView = (SearchView) search.getActionView();
        // With submit false the query only fills the text and triggers suggestions; the test waits
        // for exactly one.
        searchView.setQuery("Piotrkowska Łódź", false);
        AppRun.idleUntil(() -> searchView.getSuggestionsAdapter() != null && searchView.getSuggestionsAdapter().getCount() == 1);

        // The suggestion listener is private in SearchView; reading it by reflection lets the test
        // pick suggestion 0 without a dropdown.
        Field listener = SearchView.class.getDeclaredField("mOnSuggestionListener");
        listener.setAccessible(true);
        ((SearchView.OnSuggestionListener) listener.get(searchView)).onSuggestionClick(0);
        MapRun.settle();
        AppRun.idleUntil(() -> MapRun.titles(map).contains("UP Łódź 2"));
        // Picking an address centres the map at zoom 14.
        assertEquals(14f, map.getCameraPosition().zoom, 0);
    }

    @Test
    public void newerDatabaseIsOfferedDownloadedAndShown() {
        ActivityOffices activity = start(new Intent());
        GoogleMap map = MapRun.map(activity);
        AppRun.idleUntil(() -> map.getMarkers().size() == 3);
        // On this screen the banner is placed inside R.id.crouton_container.
        MapRun.acceptDatabaseUpdate(activity, R.id.crouton_container);

        AppRun.idleUntil(() -> activity.getString(R.string.database_updated).equals(ShadowToast.getTextOfLatestToast()));
        AppRun.idleUntil(() -> MapRun.titles(map).contains("UP Piątek Nowa"));
        // The database opened by the helper must report the updated version number.
        assertEquals(1500000000, OfficesDbHelper.getInstance(activity).getReadableDatabase().getVersion());
        // After the reload no info window is left open.
        assertNull(map.getMarkerShowingInfoWindow());
    }
}
