/*
 * Drives the letter-box map through Robolectric, starting each test from the dashboard tile after
 * the reset in setUp. Every test waits until all four boxes are loaded as markers. The tests then
 * check a box's info window and the hand-off to navigation, the filter dialog and zoom limit, and
 * the database update banner. MapRun supplies the map, camera and update helpers, and AppRun
 * supplies the launch and idling helpers.
 */
package pl.renririo.cyvarix.modules.mailboxes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;

import com.androidmapsextensions.GoogleMap;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.renririo.cyvarix.AppRun;
import pl.renririo.cyvarix.R;
import pl.renririo.cyvarix.modules.offices.MapRun;

/** The letter-box map, opened from the dashboard tile "mailboxes". */
@RunWith(RobolectricTestRunner.class)
public class MailboxesTest {

    /**
     * The screen opened by the tile; tests read its menu, fragments and started activities from
     * it.
     */
    private ActivityMailboxes activity;
    private GoogleMap map;

    /**
     * Order matters: MapRun.fresh resets the server and drops cached singletons before the app
     * launches, and waiting for four markers makes each test begin with the full seed loaded
     * rather than a partial first pass.
     */
    @Before
    public void setUp() throws Exception {
        MapRun.fresh();
        Activity home = AppRun.launchAccepted();
        home.findViewById(R.id.btn_mailboxes).performClick();
        activity = (ActivityMailboxes) AppRun.follow(home);
        map = MapRun.map(activity);
        // Runs the main looper past the map's reload delay so the first marker load is actually
        // requested.
        MapRun.settle();
        AppRun.idleUntil(() -> map.getMarkers().size() == 4);
    }

    @Test
    public void boxInfoWindowOpensNavigationToItsAddress() {
        // boxes 2 and 4 stand 15 m apart and are clustered
        assertEquals(3, map.getDisplayedMarkers().size());

        map.clickMarker(MapRun.marker(map, "ul. Łęczycka 1"));
        assertEquals(Arrays.asList("ul. Łęczycka 1", "Wewnątrz budynku", "Opróżnianie: 15:30", "Dostępna dla niepełnosprawnych"),
                AppRun.screenText(map.getInfoWindowView()));
        // The info window first asks for confirmation; the dialog's message is the box's address,
        // and only its positive button starts navigation.
        map.clickInfoWindow();
        AppRun.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("ul. Łęczycka 1", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        Intent navi;
        // Other activities may have been started earlier, so the queue is read until the first
        // ACTION_VIEW intent.
        do {
            navi = shadowOf(activity).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(navi.getAction()));
        assertEquals(Intent.ACTION_VIEW, navi.getAction());
        // The daddr value joins latitude, longitude and the box's address in parentheses.
        assertEquals("52.0693, 19.4803(ul. Łęczycka 1)", navi.getData().getQueryParameter("daddr"));

        // a box without an emptying time shows none
        map.clickMarker(MapRun.marker(map, "ul. Kościelna 3"));
        assertEquals(Arrays.asList("ul. Kościelna 3", "Inne położenie"), AppRun.screenText(map.getInfoWindowView()));
    }

    @Test
    public void filtersAndZoomLimitTheBoxesShown() {
        filter(R.id.filter_handicapped);
        // Markers reload asynchronously after the dialog closes, so the test waits; sets make the
        // check independent of marker order.
        AppRun.idleUntil(() -> new HashSet<>(MapRun.titles(map)).equals(new HashSet<>(Arrays.asList("ul. Łęczycka 1", "ul. Główna 14"))));
        // Check boxes keep their state between openings, so tapping handicapped again clears it
        // while the two position filters are switched on, leaving one box inside a building and
        // one in another position.
        filter(R.id.filter_handicapped, R.id.filter_position_inside, R.id.filter_position_other);
        AppRun.idleUntil(() -> new HashSet<>(MapRun.titles(map)).equals(new HashSet<>(Arrays.asList("ul. Łęczycka 1", "ul. Kościelna 3"))));

        // At zoom 11 no boxes are loaded and a toast asks the user to zoom in.
        MapRun.moveTo(map, 52.0693, 19.4803, 11);
        assertTrue(map.getMarkers().isEmpty());
        assertEquals(activity.getString(R.string.mailboxes_zoom_in), ShadowToast.getTextOfLatestToast());
    }

    /** Opens the filter dialog, taps the given check boxes and closes it. */
    private void filter(int... ids) {
        // The dialog is a DialogFragment found by tag, so the menu click must be processed by
        // idling before the lookup.
        shadowOf(activity).clickMenuItem(R.id.action_filter);
        AppRun.idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("MailboxFilterDialog");
        for (int id : ids) {
            dialog.getDialog().findViewById(id).performClick();
        }
        // Idling after dismissal lets the map react before callers start waiting on markers.
        dialog.dismiss();
        AppRun.idle();
    }

    @Test
    public void newerDatabaseIsOfferedDownloadedAndShown() {
        // On this screen the update banner is placed inside R.id.container.
        MapRun.acceptDatabaseUpdate(activity, R.id.container);
        AppRun.idleUntil(() -> activity.getString(R.string.database_updated).equals(ShadowToast.getTextOfLatestToast()));
        // This title exists only in the newer data, so seeing it proves the download was loaded
        // into the map.
        AppRun.idleUntil(() -> MapRun.titles(map).contains("ul. Nowa 2"));
    }
}
