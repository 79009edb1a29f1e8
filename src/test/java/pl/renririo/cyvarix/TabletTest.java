/*
 * Drives the whole app on a large landscape screen through AppRun. It stores two parcels, launches
 * past the terms dialog, and opens each dashboard tile, a parcel link and each drawer row,
 * checking the side-by-side panes of tracking, postcode search and the mailbox. setUp resets the
 * server and clears cached singletons, so each test builds them again against its own application;
 * finishLoads runs after the test. The steps must run in this order: later steps reuse the home
 * activity and the account signed in during the drawer pass.
 */
package pl.renririo.cyvarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import pl.cyvarix.common.authentication.AccountUtils;
import pl.cyvarix.common.authentication.LoginActivity;
import pl.cyvarix.common.authentication.ProfileHelper;
import pl.mivelio.efaktury.activities.MessagesActivity;
import pl.renririo.cyvarix.data.CyvarixProvider;
import pl.renririo.cyvarix.data.DbHelper;
import pl.renririo.cyvarix.modules.codesearch.ActivityCodesearch;
import pl.renririo.cyvarix.modules.tracking.ActivityTracking;

/** The app on a large screen: every tile and drawer row, and the two-pane tracking, postcode search and e-mailbox. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw720dp-land")
public class TabletTest {

    /**
     * The dashboard buttons, clicked in this order; each click must start an activity, or
     * AppRun.follow throws an AssertionError.
     */
    private static final int[] TILES = {R.id.btn_map, R.id.btn_codesearch, R.id.btn_tracking, R.id.btn_mailboxes, R.id.btn_calculator};

    @Before
    public void setUp() {
        AppRun.server().reset();
        // Statics of the app outlive Robolectric's per-test application.
        ReflectionHelpers.setStaticField(DbHelper.class, "mInstance", null);
        // A second DbHelper class, in another package, keeps its own singleton in a field of the
        // same name, so it is cleared too.
        ReflectionHelpers.setStaticField(pl.mivelio.efaktury.database.DbHelper.class, "mInstance", null);
        // The account manager and profile helper would otherwise still point at the previous
        // test's application.
        ReflectionHelpers.setStaticField(AccountUtils.class, "accountManager", null);
        ReflectionHelpers.setStaticField(ProfileHelper.class, "sInstance", null);
    }

    @Test
    public void tabletStartOpensEveryScreenAndTheTwoPaneBranches() {
        Application app = RuntimeEnvironment.getApplication();
        // Both rows go through the content provider before launch. The tracking steps below expect
        // CP987654321PL at row 0 and RR123456789PL at row 1.
        insert(app, "RR123456789PL");
        insert(app, "CP987654321PL");
        // Accepting the terms first keeps the dialog from covering the dashboard that the tile
        // clicks need.
        Activity home = AppRun.launchAccepted();
        for (int tile : TILES) {
            home.findViewById(tile).performClick();
            Activity screen = AppRun.follow(home);
            // A screen that finishes itself at once, for example for lack of an account, fails
            // here.
            assertFalse(screen.isFinishing());
            if (screen instanceof ActivityTracking) {
                // The first parcel's details open beside the list; a tap shows another's there.
                AppRun.idleUntil(() -> "CP987654321PL".equals(detailsId(screen)));
                RecyclerView rows = screen.findViewById(R.id.packages);
                // Child 1 is the second laid-out row, RR123456789PL, so the details pane has to
                // switch parcels.
                rows.getChildAt(1).findViewById(R.id.package_row_container).performClick();
                AppRun.idleUntil(() -> "RR123456789PL".equals(detailsId(screen)));
                // The tracking fragment being shown confirms the two-pane branch of the layout.
                assertTrue(screen.findViewById(R.id.fragment_tracking).isShown());
            } else if (screen instanceof ActivityCodesearch) {
                ((TextView) screen.findViewById(R.id.city)).setText("Warszawa");
                ((TextView) screen.findViewById(R.id.street)).setText("Nowy Świat");
                ((TextView) screen.findViewById(R.id.street_no)).setText("1");
                screen.findViewById(R.id.submit).performClick();
                // Only the results container is searched, so the postcode must show up in the
                // results pane and not in the form.
                AppRun.idleUntil(() -> AppRun.screenText(screen.findViewById(R.id.container)).contains("00-373"));
                View form = screen.findViewById(R.id.codesearch_form);
                // A form with positive width that ends at or before the container's left edge
                // shows that both panes are laid out side by side.
                assertTrue(form.isShown() && form.getWidth() > 0 && form.getRight() <= screen.findViewById(R.id.container).getLeft());
            }
        }

        // A parcel link opened on the tablet: its details beside the list, and share sends its number.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://mobile.parcel-app.example/package/CP987654321PL"));
        // The link is resolved through the manifest's intent filters, so this also checks that an
        // activity claims such links; with no match resolveActivity returns null and this line
        // throws.
        link.setClassName(app, app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Activity tracking = AppRun.start(link);
        AppRun.idleUntil(() -> "CP987654321PL".equals(detailsId(tracking)));
        View shareButton = tracking.findViewById(R.id.share_package_button);
        assertTrue(shareButton.isShown());
        shareButton.performClick();
        // The share intent is only recorded by the shadow and never started.
        Intent share = shadowOf(tracking).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The expected text uses the same format resource with the parcel number, so the check
        // does not depend on the wording.
        assertEquals(tracking.getString(R.string.share_package_msg, "CP987654321PL"), share.getStringExtra(Intent.EXTRA_TEXT));

        // Every drawer row; the first that needs an account signs in on the login screen.
        ListView drawer = home.findViewById(R.id.left_drawer);
        MessagesActivity mailbox = null;
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // A null view is passed because the drawer's listener is driven by position here.
            drawer.performItemClick(null, i, i);
            Activity screen = AppRun.follow(home);
            // Once this sign-in succeeds the account exists, so later rows go straight to their
            // screens.
            if (screen instanceof LoginActivity) {
                ((EditText) screen.findViewById(R.id.act_login_login)).setText("jan.kowalski@example.com");
                ((EditText) screen.findViewById(R.id.act_login_password)).setText("Tajne123");
                screen.findViewById(R.id.login_btn).performClick();
                // The login screen finishes after the server's answer comes back on a background
                // thread, and it starts the requested screen, which follow then opens.
                AppRun.idleUntil(screen::isFinishing);
                screen = AppRun.follow(screen);
            }
            assertFalse(screen.isFinishing());
            if (screen instanceof MessagesActivity) {
                // If no row opens the mailbox, this stays null and the block below throws.
                mailbox = (MessagesActivity) screen;
            }
        }

        // The e-mailbox shows a message's details in its pane beside the list.
        ListView list = mailbox.findViewById(R.id.list);
        // The footer views are subtracted from the adapter count, so the wait ends at exactly four
        // message rows.
        AppRun.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getFooterViewsCount() == 4);
        list.performItemClick(null, 0, 0);
        // The loop reassigns mailbox, so the lambda below needs this effectively final copy.
        MessagesActivity messages = mailbox;
        AppRun.idleUntil(() -> AppRun.screenText(messages.findViewById(R.id.fragmentContainer)).contains("Zawiadomienie o zmianie taryfy"));
        // The info text must be hidden once a message fills the pane, while the list stays visible
        // beside it.
        assertFalse(mailbox.findViewById(R.id.info_text).isShown());
        assertTrue(list.isShown());
    }

    /** A list reload still running at the end would deliver into the next test, after the provider is gone. */
    @After
    public void finishLoads() {
        // An AsyncTask finishing on the pool posts its result to the main looper. The condition
        // therefore needs the pool to have no active or queued work and the looper to be idle at
        // the same time.
        ThreadPoolExecutor loads = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        AppRun.idleUntil(() -> loads.getActiveCount() == 0 && loads.getQueue().isEmpty()
                && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** The parcel number in the details pane beside the list, or null when the pane is empty. */
    private static String detailsId(Activity tracking) {
        // In the two-pane layout the details fragment sits in container1.
        Fragment details = tracking.getFragmentManager().findFragmentById(R.id.container1);
        // A missing fragment, a fragment without a view, or a hidden tracking pane all count as
        // empty, so callers keep waiting.
        if (details == null || details.getView() == null || !tracking.findViewById(R.id.fragment_tracking).isShown()) {
            return null;
        }
        return ((TextView) details.getView().findViewById(R.id.id)).getText().toString();
    }

    /**
     * Stores a parcel row with the given number as _id and the current time as created, so the
     * list has rows without the network.
     */
    private static void insert(Application app, String id) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("created", System.currentTimeMillis());
        app.getContentResolver().insert(Uri.parse(CyvarixProvider.CONTENT_URI + "/201"), values);
    }
}
