/*
 * Drives the parcel tracking screens end to end under Robolectric with native graphics, against a
 * shared test server whose tracking endpoint records the list of numbers in each query. Each test
 * opens screens through AppRun and acts on views or menu items. It then runs by hand, through
 * runServices, the IntentServices the screens queued, and polls the main looper with waitFor or
 * AppRun.idleUntil until the expected text or column value appears. Results are read straight from
 * CyvarixProvider: uri(101) for parcel rows, uri(102) for their events, and uri(201) to insert
 * rows. setUp clears the singletons that outlive a test's application, and finishLoads waits for
 * background list loads so none of them reaches the next test.
 */
package pl.renririo.cyvarix.modules.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OSNotificationReceivedResult;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import pl.cyvarix.common.authentication.AccountUtils;
import pl.cyvarix.common.authentication.LoginActivity;
import pl.cyvarix.common.authentication.ProfileHelper;
import pl.cyvarix.common.utils.AppSettingsHelper;
import pl.renririo.cyvarix.AppRun;
import pl.renririo.cyvarix.R;
import pl.renririo.cyvarix.data.CyvarixProvider;
import pl.renririo.cyvarix.data.DbHelper;
import pl.renririo.cyvarix.modules.offices.ActivityOffices;
import pl.renririo.cyvarix.modules.tracking.banner.ActivityBanner;
import pl.renririo.cyvarix.notifications.NotificationExtender;
import pl.renririo.cyvarix.notifications.NotificationOpenedHelper;
import stubserver.StubServer;

/**
 * Parcel tracking against the stand-in SOAP tracking service, stamps and mailbox: adding (typed
 * and scanned), refreshing in batches, details with rename, renumber and map, long-press delete,
 * search, the account import, the banner, the stamp setting and pushes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrackingTest {

    /**
     * Shared with AppRun; its tracking.queries list holds one entry per query, each being the
     * numbers asked in that query, and several tests read the last entry or all entries.
     */
    private StubServer server;
    private Application app;

    @Before
    public void setUp() {
        server = AppRun.server();
        server.reset();
        app = RuntimeEnvironment.getApplication();
        // Both keep what the previous test's application gave them.
        ReflectionHelpers.setStaticField(DbHelper.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AccountUtils.class, "accountManager", null);
        ReflectionHelpers.setStaticField(ProfileHelper.class, "sInstance", null);
    }

    @Test
    public void addedNumberShowsItsStatusFromTheService() {
        ActivityTracking tracking = open();
        // The typed number has a leading space, a dash, inner spaces and lower case, yet the
        // assertions expect it shown and queried as RR123456789PL, so adding must normalise it
        // before the single-number query.
        add(tracking, " rr-123 456 789pl");
        waitFor(tracking, "Doręczona");
        assertTrue(texts(tracking).contains("RR123456789PL"));
        // The last recorded query must be exactly the one normalised number, not a batch.
        assertEquals(Arrays.asList("RR123456789PL"), server.tracking.queries.get(server.tracking.queries.size() - 1));
        // Offices without coordinates do not stop the update.
        JsonObject copy = JsonParser.parseString(server.readData("tracking.json")).getAsJsonObject()
                .getAsJsonObject("parcels").getAsJsonObject("RR123456789PL");
        copy.getAsJsonArray("zdarzenia").forEach(e -> e.getAsJsonObject().getAsJsonObject("jednostka").remove("szerGeogr"));
        // The edited copy is served under a new number, so the first parcel's entry stays as it
        // was.
        server.tracking.put("RR000000002PL", copy);
        add(tracking, "RR000000002PL");
        // The copy carries the first parcel's delivered state, so delivered=1 shows the update
        // completed even with every office coordinate removed.
        assertEquals(1, intColumn("RR000000002PL", "delivered"));
    }

    @Test
    public void malformedNumberIsShownAsInvalidAndUnknownAsNotFound() {
        ActivityTracking tracking = open();
        add(tracking, "ab-1");
        waitFor(tracking, tracking.getString(R.string.package_wrong_id));
        add(tracking, "ZZ000000000PL");
        waitFor(tracking, tracking.getString(R.string.package_id_not_present));
        // The unknown number still gets a row, with status -1.
        assertEquals(-1, intColumn("ZZ000000000PL", "status"));
    }

    @Test
    public void refreshAsksTheServiceTenNumbersAtATime() {
        // XX0 to XX10 are eleven rows; with CP987654321PL that makes twelve numbers, which the
        // refresh must split into one query of ten and one of two.
        for (int i = 0; i < 11; i++) {
            insert("XX" + i);
        }
        insert("CP987654321PL");
        ActivityTracking tracking = open();
        // Drops what was recorded before the refresh, so the sizes below count only the queries
        // made by the services runServices runs.
        server.tracking.queries.clear();
        runServices();
        List<Integer> sizes = new ArrayList<>();
        server.tracking.queries.forEach(q -> sizes.add(q.size()));
        assertEquals(Arrays.asList(10, 2), sizes);
        assertEquals(0, intColumn("CP987654321PL", "status"));
        assertEquals(-2, intColumn("XX7", "status"));
        // Polled because the list shows the refreshed status only after its reload reaches the
        // main looper.
        waitFor(tracking, "W drodze");
    }

    @Test
    public void eventCodesMapToProgressLevels() {
        insert("CP987654321PL");
        insert("PX000000001PL");
        open();
        runServices();
        // P_WSMS is filtered out; P_NAD, P_PCWY and P_DDP take their levels from event_status.
        Cursor c = app.getContentResolver().query(uri(102), new String[]{"package_id", "code",
                "(SELECT progress_level FROM event_status WHERE event_status.code=package_event.code)"},
                null, null, "package_id, datetime");
        // Rows come in package_id, datetime order and are appended as "id code=level;", so the
        // expected string fixes which events were kept, their order and their levels.
        StringBuilder events = new StringBuilder();
        while (c.moveToNext()) {
            events.append(c.getString(0)).append(' ').append(c.getString(1)).append('=').append(c.getInt(2)).append(';');
        }
        c.close();
        assertEquals("CP987654321PL P_NAD=1;CP987654321PL P_PCWY=2;PX000000001PL P_NAD=1;PX000000001PL P_DDP=3;",
                events.toString());
    }

    @Test
    public void detailsRenameRenumberAndShowOfficeOnMap() {
        ActivityTracking tracking = open();
        add(tracking, "PX000000001PL");
        waitFor(tracking, "Czeka na odbiór");
        // The rows are laid out by rows() first; without that getChildAt(0) would find no row to
        // click.
        rows(tracking).getChildAt(0).findViewById(R.id.package_row_container).performClick();
        Activity details = AppRun.follow(tracking);
        // The office address text, trailing space included, shows the event data has been loaded
        // into the details screen.
        waitFor(details, "Punkt Odbioru Wrocław Rynek Rynek 1 /2 50-101 Wrocław ");
        assertTrue(texts(details).contains("Przesyłka czeka na odbiór lub doręczenie"));

        // Only the P_DDP event (the second) has a map button.
        ((android.view.ViewGroup) details.findViewById(R.id.events_container)).getChildAt(1).findViewById(R.id.show_on_map).performClick();
        // The map button must start the offices screen with the office coordinates as double
        // extras, compared within 1e-6.
        Intent map = shadowOf(details).getNextStartedActivity();
        assertEquals(ActivityOffices.class.getName(), map.getComponent().getClassName());
        assertEquals(51.1099, map.getDoubleExtra("extra_latitude", 0), 1e-6);
        assertEquals(17.032, map.getDoubleExtra("extra_longitude", 0), 1e-6);

        EditText name = (EditText) details.findViewById(R.id.name);
        // The rename is expected to be saved when the field loses focus; runServices then runs
        // whatever that queued before the name is read back.
        name.requestFocus();
        name.setText("Buty");
        name.clearFocus();
        runServices();
        assertEquals("Buty", column("PX000000001PL", "name"));

        EditText id = (EditText) details.findViewById(R.id.id);
        id.requestFocus();
        // Lower case with a trailing space again, so renumbering must normalise the same way as
        // adding.
        id.setText("cp987654321pl ");
        id.clearFocus();
        runServices();
        waitFor(details, "Przesyłka jest w drodze");
        assertEquals("Buty", column("CP987654321PL", "name"));
        // column gives "no row" when nothing matches, so this proves the old row was removed, not
        // just emptied, while the name moved to the new number.
        assertEquals("no row", column("PX000000001PL", "name"));
    }

    @Test
    public void longPressMarksAndDeletesParcels() {
        insert("RR123456789PL");
        insert("CP987654321PL");
        ActivityTracking tracking = open();
        runServices();
        waitFor(tracking, "W drodze");
        View row = rows(tracking).getChildAt(0).findViewById(R.id.package_row_container);
        // A real long press: the release after it must not toggle the mark off again.
        long t = SystemClock.uptimeMillis();
        // Down at (5,5); the looper is then advanced past the long-press timeout so the pending
        // long-press callback fires before the up event.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, java.util.concurrent.TimeUnit.MILLISECONDS);
        // The up keeps down time t, so the view treats it as the end of the same gesture.
        row.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        AppRun.idle();
        FragmentTrackingList list = (FragmentTrackingList) tracking.getFragmentManager().findFragmentById(R.id.fragment_tracking);
        // deleteActionMode is a private field, read by reflection; non-null means the long press
        // opened the selection mode.
        ActionMode mode = ReflectionHelpers.getField(list, "deleteActionMode");
        assertNotNull(mode);
        assertTrue(row.isActivated());
        mode.getMenu().performIdentifierAction(R.id.delete, 0);
        waitFor(tracking, "Doręczona");
        // count excludes rows whose hidden is 1, so exactly one of the two parcels is left in view
        // after the delete.
        assertEquals(1, count("hidden!=1"));
    }

    @Test
    public void searchFiltersByNameOrNumber() {
        insert("RR123456789PL");
        insert("CP987654321PL");
        ActivityTracking tracking = open();
        runServices();
        waitFor(tracking, "W drodze");
        // The search view is the action view of the options menu item, reached through the
        // activity's shadow.
        SearchView search = (SearchView) shadowOf(tracking).getOptionsMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("CP98", false);
        // Filtering is awaited by the other number disappearing, because the list updates
        // asynchronously.
        AppRun.idleUntil(() -> !texts(tracking).contains("RR123456789PL"));
        assertTrue(texts(tracking).contains("CP987654321PL"));
        search.setQuery("nic", false);
        // A query matching neither a name nor a number must show the empty-search text.
        waitFor(tracking, tracking.getString(R.string.no_packages_searched));
    }

    @Test
    public void scannedQrCodeFillsTheAddDialog() throws Exception {
        // The scanner uses the camera, so the permission is granted up front.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityTracking tracking = open();
        shadowOf(tracking).clickMenuItem(R.id.action_add_package_no);
        AppRun.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.qr) != null);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.qr).performClick();
        AppRun.idle();
        // The qr button must start the scan screen for a result; AppRun.start then builds that
        // screen from the same intent.
        Intent scanIntent = shadowOf(tracking).getNextStartedActivityForResult().intent;
        ActivityQRScan scan = (ActivityQRScan) AppRun.start(scanIntent);
        // The test calls surfaceCreated itself and then expects the private camera field to be
        // set.
        scan.surfaceCreated(((android.view.SurfaceView) scan.findViewById(R.id.preview)).getHolder());
        Camera camera = ReflectionHelpers.getField(scan, "camera");
        // The frame is built at the preview size the scanner set, since NV21 data is laid out by
        // width and height.
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frame("RR123456789PL", size.width, size.height));
        // One decodable frame must be enough for the scanner to finish with RESULT_OK.
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        // The result is handed back by hand; the tracking screen must put the scanned number into
        // the open dialog's field.
        shadowOf(tracking).receiveResult(scanIntent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
        assertEquals("RR123456789PL", ((EditText) dialog.findViewById(R.id.edit)).getText().toString());
    }

    @Test
    public void importRevealsSentParcelsAndOnlyWithStampSyncAccountStampsThatHaveAStatus() {
        logIn();
        Activity home = AppRun.launchAccepted();
        home.findViewById(R.id.btn_tracking).performClick();
        Activity tracking = AppRun.follow(home);
        // Stamp sync unchecked: the sent parcel the service knows is revealed as new, no stamp is imported.
        waitFor(tracking, tracking.getString(R.string.new_packages_added));
        assertEquals(0, intColumn("00259007731234567890", "hidden"));
        assertEquals("Paczka do Gdańska", column("00259007731234567890", "name"));
        assertEquals(1, intColumn("00259007731234567890", "is_package"));
        assertEquals("no row", column("00659007734210841438", "hidden"));

        // Clicking this row of the stamp settings drawer turns stamp sync on; opening tracking
        // again runs the import a second time.
        AppRun.openDrawerRow(home, R.string.drawer_neostamp_settings).findViewById(R.id.autoDownloadCheckTxt).performClick();
        home.findViewById(R.id.btn_tracking).performClick();
        AppRun.follow(home);
        // Checked: the stamp the service knows is revealed; the unknown stamp stays hidden.
        AppRun.idleUntil(() -> "0".equals(column("00659007734210841438", "hidden")));
        assertEquals(1, intColumn("00659007734210841445", "hidden"));
        assertEquals(1, intColumn("00659007734210841438", "is_neostamp"));
        assertEquals("Znaczek nr NZ-0001", column("00659007734210841438", "name"));
    }

    @Test
    public void importIsSkippedWhenAutoAddingIsOff() {
        logIn();
        // Turned off after signing in but before tracking opens, so no import may run.
        new AppSettingsHelper(app).setIsAutoPackagesActive(false);
        open();
        runServices();
        // The selection "1" is true for every row, so this counts all parcel rows: none may exist.
        assertEquals(0, count("1"));
    }

    @Test
    public void bannerIsShownAndOpensItsPage() {
        ActivityTracking tracking = open();
        ImageView banner = (ImageView) tracking.findViewById(R.id.banner);
        // Polled because the banner is expected to become visible only some time after the screen
        // opens.
        AppRun.idleUntil(() -> banner.getVisibility() == View.VISIBLE);
        banner.performClick();
        Activity page = AppRun.follow(tracking);
        assertTrue(page instanceof ActivityBanner);
        assertEquals("https://mobile.parcel-app.example/docs/banner.html",
                shadowOf((android.webkit.WebView) page.findViewById(R.id.banner_webview)).getLastLoadedUrl());
    }

    @Test
    public void pushLinkOpensTheParcelsDetails() throws Exception {
        insert("RR123456789PL");
        OSNotificationOpenResult opened = new OSNotificationOpenResult();
        opened.notification = new OSNotification();
        opened.notification.payload = payload("{\"click_action\":\"https://mobile.parcel-app.example/package/RR123456789PL\"}");
        new NotificationOpenedHelper(app).notificationOpened(opened);
        Intent view = shadowOf(app).getNextStartedActivity();
        // The started intent gets the class of the activity that resolves it, so AppRun.start can
        // build that activity.
        view.setClassName(app, app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        AppRun.server();
        AppRun.bindSpiceServices();
        Activity tracking = AppRun.start(view);
        // Opening tracking from the link must at once start details for the number at the end of
        // the link's path.
        Intent details = shadowOf(tracking).getNextStartedActivity();
        assertEquals("RR123456789PL", details.getStringExtra(ActivityTrackingDetails.EXTRA_PACKAGE_ID));
    }

    @Test
    public void marketingPushNeedsConsentAndSetting() throws Exception {
        NotificationExtender extender = Robolectric.buildService(NotificationExtender.class).create().get();
        // Without consent and the setting, a marketing push logs nothing under the tag; a push
        // with no extra data is still processed.
        assertTrue(process(extender, "{\"env_marketing\":true}").isEmpty());
        assertFalse(process(extender, null).isEmpty());
        ProfileHelper.getInstance(app).setMarketingProcessingAccepted(true);
        new AppSettingsHelper(app).setAreMarketingNotificationsActive(true);
        // With both consent and the setting on, the same marketing push is processed.
        assertFalse(process(extender, "{\"env_marketing\":true}").isEmpty());
    }

    /** A list reload still running at the end would deliver into the next test, after the provider is gone. */
    @After
    public void finishLoads() {
        // AsyncTask.THREAD_POOL_EXECUTOR is a ThreadPoolExecutor, so its active count and queue
        // can be read.
        ThreadPoolExecutor loads = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits until no task runs, none is queued and the main looper is idle, so a result posted
        // back by a task is delivered within this test.
        AppRun.idleUntil(() -> loads.getActiveCount() == 0 && loads.getQueue().isEmpty()
                && shadowOf(Looper.getMainLooper()).isIdle());
    }

    // ---- helpers ----

    private static List<ShadowLog.LogItem> process(NotificationExtender extender, String data) throws Exception {
        // Cleared first, so the list returned holds only this call's logs.
        ShadowLog.clear();
        OSNotificationReceivedResult received = new OSNotificationReceivedResult();
        received.payload = payload(data);
        ReflectionHelpers.callInstanceMethod(extender, "onNotificationProcessing",
                ReflectionHelpers.ClassParameter.from(OSNotificationReceivedResult.class, received));
        // The tests read an empty list as the push having been dropped.
        return ShadowLog.getLogsForTag("OneSignalExample");
    }

    private static OSNotificationPayload payload(String data) throws Exception {
        OSNotificationPayload payload = new OSNotificationPayload();
        payload.title = "Przesyłka";
        // null gives a payload with no additional data, as a push without custom fields would
        // have.
        payload.additionalData = data == null ? null : new JSONObject(data);
        return payload;
    }

    /** Signs in on the login screen as the app does, with an account of the sign-in stand-in. */
    private void logIn() {
        AppRun.bindSpiceServices();
        Activity login = AppRun.start(new Intent(app, LoginActivity.class));
        ((EditText) login.findViewById(R.id.act_login_login)).setText("jan.kowalski@example.com");
        ((EditText) login.findViewById(R.id.act_login_password)).setText("Tajne123");
        login.findViewById(R.id.login_btn).performClick();
        // The login screen finishing is taken as a successful sign-in.
        AppRun.idleUntil(login::isFinishing);
    }

    private static ActivityTracking open() {
        Activity home = AppRun.launchAccepted();
        home.findViewById(R.id.btn_tracking).performClick();
        return (ActivityTracking) AppRun.follow(home);
    }

    private void add(ActivityTracking tracking, String number) {
        shadowOf(tracking).clickMenuItem(R.id.action_add_package_no);
        // The menu click opens the dialog asynchronously, so the test waits until it is showing
        // and has its edit field.
        AppRun.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.edit) != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit)).setText(number);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click is a posted message; it starts the add service only when the looper runs.
        AppRun.idle();
        runServices();
    }

    /** Runs the IntentServices the screens started, as Android would, one after another. */
    private void runServices() {
        Intent next;
        // Reads until the queue is empty, so services started by a running service are run in the
        // same call.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            String name = next.getComponent().getClassName();
            if (name.equals(ServiceAddSinglePackage.class.getName())) {
                // onHandleIntent runs on the test thread, so each service finishes before the next
                // one is taken.
                Robolectric.buildService(ServiceAddSinglePackage.class, next).create().get().onHandleIntent(next);
            } else if (name.equals(ServiceDownloadPackages.class.getName())) {
                Robolectric.buildService(ServiceDownloadPackages.class, next).create().get().onHandleIntent(next);
            } else if (name.equals(ServiceUpdatePackage.class.getName())) {
                Robolectric.buildService(ServiceUpdatePackage.class, next).create().get().onHandleIntent(next);
            }
        }
        // Lets the main looper deliver what the services posted, such as list reloads.
        AppRun.idle();
    }

    private static RecyclerView rows(Activity tracking) {
        RecyclerView rows = (RecyclerView) tracking.findViewById(R.id.packages);
        // Measured and laid out by hand at 480x800 so the RecyclerView binds rows; without it the
        // list has no child views to read or click.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        return rows;
    }

    private static List<String> texts(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Only the tracking list is laid out first, so its row texts appear in the result.
        if (activity instanceof ActivityTracking) {
            rows(activity);
        }
        return AppRun.screenText(root);
    }

    private static void waitFor(Activity activity, String text) {
        AppRun.idleUntil(() -> texts(activity).contains(text));
    }

    private void insert(String id) {
        ContentValues values = new ContentValues();
        // Written straight to the provider, skipping the add dialog and its normalisation, so
        // numbers like XX0 are stored as given.
        values.put("_id", id);
        values.put("created", System.currentTimeMillis());
        app.getContentResolver().insert(uri(201), values);
    }

    private String column(String id, String column) {
        try (Cursor c = app.getContentResolver().query(uri(101), new String[]{column}, "_id=?", new String[]{id}, null)) {
            // "no row" lets tests check absence; a matched row with a null value returns null.
            return c.moveToFirst() ? c.getString(0) : "no row";
        }
    }

    private int intColumn(String id, String column) {
        // Integer.parseInt throws on "no row" or null, so call this only when the row surely
        // exists.
        return Integer.parseInt(column(id, column));
    }

    private int count(String selection) {
        // The selection is raw SQL with no arguments; a row whose hidden is NULL fails "hidden!=1"
        // too.
        try (Cursor c = app.getContentResolver().query(uri(101), new String[]{"_id"}, selection, null, null)) {
            return c.getCount();
        }
    }

    private static Uri uri(int code) {
        // Appends the numeric code to the provider's URI; this test uses 101, 102 and 201.
        return Uri.parse(CyvarixProvider.CONTENT_URI + "/" + code);
    }

    /** An NV21 preview frame showing the text as a QR code, black on white. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        // The code is square, its side the smaller of width and height, drawn from the top-left
        // corner.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, Math.min(width, height), Math.min(width, height));
        // NV21 is a full Y plane followed by interleaved chroma at quarter resolution, so
        // width*height*3/2 bytes, for example 640x480 gives 460800.
        byte[] nv21 = new byte[width * height * 3 / 2];
        // 128 leaves the chroma half neutral, so the image has no colour; the Y plane is
        // overwritten in full below.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean black = x < code.getWidth() && y < code.getHeight() && code.get(x, y);
                // Only luma is written: 0 for dark modules, 255 elsewhere, including outside the
                // code square.
                nv21[y * width + x] = (byte) (black ? 0 : 255);
            }
        }
        return nv21;
    }
}
