/*
 * Gives the offices and mailboxes map tests one way to reach a clean state and to reach the
 * extended map inside an activity. It also covers reading that map's markers, moving its camera
 * and running the database update flow. Tests call fresh before launching anything, then look up
 * the map and markers on the activity they started. Every step that depends on time goes through
 * settle, which advances the main looper past the map's reload delay.
 */
package pl.renririo.cyvarix.modules.offices;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import pl.renririo.cyvarix.AppRun;
import pl.renririo.cyvarix.R;
import pl.renririo.cyvarix.modules.mailboxes.MailboxesDbHelper;
import stubserver.StubServer;

/** What the map tests share: a fresh start, the stand-in map, the camera and the database banner. */
public final class MapRun {

    /**
     * Static helpers only; no instances.
     */
    private MapRun() {
    }

    /**
     * Stand-in server back at its seed; the singletons of the database helpers and of the local
     * broadcasts (bound to an earlier test's main looper) dropped, as statics outlive a test.
     */
    public static StubServer fresh() throws Exception {
        StubServer server = AppRun.server();
        server.reset();
        AppRun.bindSpiceServices();
        for (Class<?> helper : new Class<?>[]{OfficesDbHelper.class, MailboxesDbHelper.class, UserRatingsDbHelper.class,
                LocalBroadcastManager.class}) {
            // Each field typed as its own class is taken as the cached instance and set to null,
            // whatever its name, so the next getInstance builds a new one.
            for (Field field : helper.getDeclaredFields()) {
                if (field.getType() == helper) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        return server;
    }

    public static GoogleMap map(FragmentActivity activity) {
        // The fragment with id R.id.map must be the extensions library's SupportMapFragment, whose
        // extended map offers the marker and cluster calls the tests use.
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getExtendedMap();
    }

    /** Moves the camera and lets the 500 ms reload delay pass. */
    public static void moveTo(GoogleMap map, double lat, double lng, float zoom) {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom));
        settle();
    }

    public static void settle() {
        AppRun.idle();
        // 600 ms of looper time covers the 500 ms reload delay with a margin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /**
     * Titles follow getMarkers order; callers comparing against a list rely on it, others compare
     * sets.
     */
    public static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    public static Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        // The failure lists the titles that are present to show what loaded instead.
        throw new AssertionError("no marker " + title + " in " + titles(map));
    }

    /** Runs the update check the map started, then accepts the download banner it shows. */
    public static void acceptDatabaseUpdate(Activity activity, int bannerParent) {
        Intent check;
        do {
            // Robolectric records started services without running them, so the queue is read
            // until the update check is found.
            check = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!check.getComponent().getClassName().equals(ServiceCheckDatabaseUpdate.class.getName()));
        // Runs the recorded intent by hand, with flags 0 and start id 1.
        Robolectric.buildService(ServiceCheckDatabaseUpdate.class, check).create().startCommand(0, 1);
        ViewGroup parent = activity.findViewById(bannerParent);
        // The banner is added to the parent asynchronously, so the test waits until its accept
        // button exists and is shown.
        AppRun.idleUntil(() -> parent.findViewById(R.id.accept) != null && parent.findViewById(R.id.accept).isShown());
        parent.findViewById(R.id.accept).performClick();
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View root, Class<T> type) {
        // Depth-first search that checks the root itself first, then children in index order;
        // returns null when nothing matches.
        if (type.isInstance(root)) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
