/*
 * Tests the launcher screen through Robolectric against the shared server, which is reset before
 * each test. The tests cover the terms dialog and the acceptance stored in SharedPreferences, the
 * consents posted for this device, and the screen each tile opens. They also cover a link
 * delivered to a dashboard that is already running. TILES pairs by index with the screen names in
 * eachTileStartsItsScreen, and print dumps the visible texts and a PNG of the first start.
 */
package pl.renririo.cyvarix.modules.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import pl.cyvarix.common.authentication.ProfileConstants;
import pl.cyvarix.common.authentication.ProfileHelper;
import pl.cyvarix.common.utils.CommonUtils;
import pl.renririo.cyvarix.AppRun;
import pl.renririo.cyvarix.R;
import stubserver.StubServer;

/**
 * The app's start: the launcher shows the dashboard, the terms gate, the consents upload and the
 * five tiles. It also serves as the README's start command, which prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DashboardTest {

    /**
     * Order must match the screens array in eachTileStartsItsScreen, where index i pairs a tile
     * with its activity.
     */
    private static final int[] TILES = {R.id.btn_map, R.id.btn_codesearch, R.id.btn_tracking, R.id.btn_mailboxes, R.id.btn_calculator};

    /**
     * The server is shared through AppRun.server(), so resetting it keeps one test's terms version
     * or consents from leaking into the next.
     */
    @Before
    public void resetServer() {
        AppRun.server().reset();
    }

    @Test
    public void startShowsDashboardAndTermsGate() throws Exception {
        Activity home = AppRun.launch();
        assertTrue(home instanceof ActivityDashboard);
        // Reads below default to -1, which tells "never stored" apart from any stored version.
        SharedPreferences prefs = home.getSharedPreferences(ProfileConstants.Agreement.TERMS_PREFS, Context.MODE_PRIVATE);
        long served = AppRun.server().terms.getVersion();
        // The gate shows at once; accepting waits for the server's terms version to arrive.
        AppRun.idleUntil(() -> termsDialog() != null
                && prefs.getLong(ProfileConstants.Agreement.TERMS_CURRENT_API_TIMESTAMP, -1) == served);
        // Printed while the gate is showing, so the dialog's texts are added to the dashboard's.
        print(home);

        for (int tile : TILES) {
            assertEquals(View.VISIBLE, home.findViewById(tile).getVisibility());
        }
        // Accepting copies the served version into TERMS_ACCEPTED_TIMESTAMP and closes the dialog.
        termsDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertEquals(served,
                prefs.getLong(ProfileConstants.Agreement.TERMS_ACCEPTED_TIMESTAMP, -1));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Accepted terms stay accepted on the next start, until the server serves newer ones.
        ShadowDialog.reset();
        // After ShadowDialog.reset the latest dialog stays null unless this launch shows one, so
        // null means no gate.
        AppRun.launch();
        assertEquals(null, termsDialog());
        // Raising the version by one makes the served terms newer than the accepted ones, which
        // brings the gate back.
        AppRun.server().terms.setVersion(AppRun.server().terms.getVersion() + 1);
        AppRun.launch();
        AppRun.idleUntil(() -> termsDialog() != null);
    }

    @Test
    public void consentsArriveWithTheProfilesValues() {
        StubServer server = AppRun.server();
        Activity home = AppRun.launchAccepted();
        ProfileHelper profile = ProfileHelper.getInstance(home);
        String token = CommonUtils.getDeviceUUID(home);
        // Consents are posted asynchronously and stored under the device UUID; the test waits for
        // at least one post.
        AppRun.idleUntil(() -> server.consents.posts(token) > 0);
        Map<String, Boolean> consents = server.consents.get(token);
        assertEquals(profile.isRodoConsentAccepted(), consents.get(ProfileConstants.Agreement.GDPR_PERSONAL_DATA_CONSENT));
        assertEquals(profile.isMarketingProcessingAccepted(), consents.get(ProfileConstants.Agreement.GDPR_PERSONAL_DATA_MARKETING_CONSENT));
        // The terms acceptance entry arrives as the boolean true, not as a date.
        assertEquals(true, consents.get(ProfileConstants.Agreement.GENERAL_TERMS_ACCEPTANCE_DATE));
    }

    @Test
    public void eachTileStartsItsScreen() {
        String[] screens = {"modules.offices.ActivityOffices", "modules.codesearch.ActivityCodesearch",
                "modules.tracking.ActivityTracking", "modules.mailboxes.ActivityMailboxes", "CalcActivity"};
        Activity home = AppRun.launchAccepted();
        // Each tile starts a screen from the same home activity; follow returns it, and names are
        // matched by suffix so the package prefix is not checked.
        for (int i = 0; i < TILES.length; i++) {
            home.findViewById(TILES[i]).performClick();
            Activity screen = AppRun.follow(home);
            assertTrue(screen.getClass().getName().endsWith(screens[i]));
            assertFalse(screen.isFinishing());
        }
    }

    @Test
    public void aLinkThatReachesTheRunningDashboardIsKeptForItsSession() {
        // The activity is built directly with Robolectric rather than through AppRun.launch, so
        // the server and services are prepared by hand first.
        AppRun.server();
        AppRun.bindSpiceServices();
        ActivityController<ActivityDashboard> controller = Robolectric.buildActivity(ActivityDashboard.class).setup();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://link.example/card?code=A1"));
        // a singleTop screen in the background gets the link through onNewIntent, then starts again
        controller.pause().stop();
        controller.newIntent(link);
        controller.restart().resume();
        // Equal data after the restart shows the dashboard adopted the new intent instead of
        // keeping its launch intent.
        assertEquals(link.getData(), controller.get().getIntent().getData());
    }

    /**
     * Returns the latest dialog only if it is an AlertDialog that is still showing, so a dismissed
     * terms dialog reads as null.
     */
    private static AlertDialog termsDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** Prints the screen's texts and, where native graphics run, saves a screenshot. */
    private static void print(Activity activity) {
        List<String> texts = AppRun.screenText(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.addAll(AppRun.screenText(dialog.getWindow().getDecorView()));
        }
        System.out.println("SCREEN " + activity.getClass().getSimpleName() + ": " + texts);
        try {
            View root = activity.getWindow().getDecorView();
            // Math.max(..., 1) keeps the bitmap size valid when the decor view has not been laid
            // out and measures zero.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new android.graphics.Canvas(bitmap));
            // The path is relative to the working directory; if writing fails, the catch below
            // reports it.
            try (FileOutputStream out = new FileOutputStream("target/screen-dashboard.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Throwable noNativeGraphics) {
            System.out.println("no screenshot: " + noNativeGraphics);
        }
    }
}
