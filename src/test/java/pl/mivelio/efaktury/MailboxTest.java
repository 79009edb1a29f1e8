/*
 * Exercises the app's e-mailbox end to end under Robolectric against the server returned by
 * AppRun.server(): folders, list order, paging, search, message details, attachments, read
 * marking, trash and registered letters. Each test signs in, or logs in through the UI, opens
 * MessagesActivity through mailbox(), and drives it by taps on list and drawer rows. It then waits
 * with AppRun.idleUntil for server-side message state, rows in MailboxProvider or screen text.
 * Every controller that mailbox() builds is kept in opened so tearDown can take it down after
 * pending requests are finished.
 */
package pl.mivelio.efaktury;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import pl.cyvarix.common.authentication.AccountUtils;
import pl.cyvarix.common.authentication.LoginActivity;
import pl.mivelio.efaktury.activities.MessageDetailsActivity;
import pl.mivelio.efaktury.rest.entities.MessageAddress;
import pl.mivelio.efaktury.activities.MessagesActivity;
import pl.mivelio.efaktury.database.DbHelper;
import pl.mivelio.efaktury.database.MailboxProvider;
import pl.renririo.cyvarix.AppRun;
import stubserver.StubServer;

/** The e-mailbox: folders, list, paging, details, attachments, read marking, trash and registered letters. */
@RunWith(RobolectricTestRunner.class)
public class MailboxTest {

    /**
     * Reset in setUp; tests edit its per-account message list before opening the mailbox, and read
     * it back through serverMessage to check what the app sent.
     */
    private StubServer server;
    /**
     * Only controllers built by mailbox() land here, in opening order, so opened.get(0) is the
     * test's MessagesActivity controller.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        server = AppRun.server();
        // Undoes the previous test's changes to the server's messages, such as trashed, deleted or
        // added ones.
        server.reset();
        AppRun.bindSpiceServices();
        // Statics of the app outlive Robolectric's per-test application.
        ReflectionHelpers.setStaticField(AccountUtils.class, "accountManager", null);
        // Clearing the singleton field forces the next getInstance to open a database on this
        // test's application.
        ReflectionHelpers.setStaticField(DbHelper.class, "mInstance", null);
        // Made now, so a late call of the previous test can't make it on that test's database.
        DbHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Pending requests are finished before the activities are destroyed, so none completes
        // against a destroyed activity.
        AppRun.finishRequests();
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        // Runs whatever the destroy calls posted, so it does not spill into the next test.
        AppRun.idle();
    }

    /** Signed in as the account of the stand-in, with a stale token: the first call answers 401 and the request signs in again. */
    private void signIn() {
        AccountManager manager = AccountManager.get(RuntimeEnvironment.getApplication());
        String type = RuntimeEnvironment.getApplication().getString(R.string.authenticator_account_type);
        Account account = new Account("jkowalski", type);
        // The password is kept, so the request can sign in again once the stale token is refused.
        manager.addAccountExplicitly(account, "Tajne123", null);
        manager.setAuthToken(account, type, "stale");
    }

    private ActivityController<MessagesActivity> mailbox(Intent intent) {
        // setup() takes the activity through create, start and resume in one call.
        ActivityController<MessagesActivity> controller = Robolectric.buildActivity(MessagesActivity.class, intent).setup();
        opened.add(controller);
        // Lets the first folder and message loads run before the caller inspects the list.
        AppRun.idle();
        return controller;
    }

    private MessagesActivity openMailbox() {
        signIn();
        return mailbox(new Intent(RuntimeEnvironment.getApplication(), MessagesActivity.class)).get();
    }

    /** A folder's message count as the app stored it from the folder list. */
    private static int folderCount(String folder) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(MailboxProvider.URI.QUERY_FOLDERS, null, "folderName=?", new String[]{folder}, null)) {
            // Yields -1 when the folder has no stored row, so a wait on a count cannot pass before
            // the folder list has arrived.
            return c.moveToFirst() ? c.getInt(c.getColumnIndex("messagesCount")) : -1;
        }
    }

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.list);
    }

    /** The remote ids of the list's rows once it holds {@code n}. */
    private static List<String> rows(Activity activity, int n) {
        ListView list = list(activity);
        // Footer views are subtracted so a loading footer does not count as a message. Waiting for
        // the exact count lets a caller pass 0 to wait for an emptied list.
        AppRun.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getFooterViewsCount() == n);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // The adapter's items are cursors positioned on each row, so the id comes from the
            // remote_id column.
            Cursor c = (Cursor) list.getAdapter().getItem(i);
            ids.add(c.getString(c.getColumnIndex("remote_id")));
        }
        return ids;
    }

    private static void tap(Activity activity, List<String> rows, String id) {
        // The id must come from rows() in the list's current order, because position and id are
        // the same index here.
        int position = rows.indexOf(id);
        list(activity).performItemClick(null, position, position);
        AppRun.idle();
    }

    /** The drawer row of a folder: its count as shown ("" when hidden); clicks it when asked. */
    private static String drawerRow(Activity activity, int title, boolean click) {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        AppRun.idle();
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.mailbox_drawer_recycler);
        // Only the RecyclerView's laid-out children are searched; a folder row that is not
        // attached fails with the AssertionError below.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            TextView titleView = (TextView) row.findViewById(R.id.mailbox_folder_title);
            if (titleView != null && activity.getString(title).contentEquals(titleView.getText())) {
                if (click) {
                    row.performClick();
                    AppRun.idle();
                }
                TextView count = (TextView) row.findViewById(R.id.mailbox_folder_count);
                // A hidden count view is reported as "", so waits compare against the shown
                // number, e.g. "3" for the inbox.
                return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
            }
        }
        throw new AssertionError("no drawer row " + activity.getString(title));
    }

    private static int count(String where) {
        // The caller's where clause goes in raw, with no selection arguments, and COUNT(*) is the
        // only column read.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(MailboxProvider.URI.QUERY_MESSAGES, new String[]{"COUNT(*)"}, where, null, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private JsonObject serverMessage(String id) {
        for (JsonObject m : server.mailbox.box("jkowalski")) {
            if (m.get("id").getAsString().equals(id)) return m;
        }
        // Null means the message is gone from the server's list, which the permanent-delete check
        // relies on.
        return null;
    }

    private static String screen(Activity activity) {
        return AppRun.screenText(activity.getWindow().getDecorView()).toString();
    }

    @Test
    public void drawerRowLogsInListsOpensReadsAndDownloads() throws Exception {
        Activity home = AppRun.launchAccepted();
        ListView drawer = (ListView) home.findViewById(pl.renririo.cyvarix.R.id.left_drawer);
        // Every drawer entry is checked, and the one whose text equals the mailbox label is
        // clicked.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (home.getString(R.string.drawer_mailbox).equals(drawer.getAdapter().getItem(i))) {
                drawer.performItemClick(null, i, i);
            }
        }
        Activity login = AppRun.follow(home);
        assertTrue(login instanceof LoginActivity);
        ((EditText) login.findViewById(R.id.act_login_login)).setText("jan.kowalski@example.com");
        ((EditText) login.findViewById(R.id.act_login_password)).setText("Tajne123");
        login.findViewById(R.id.login_btn).performClick();
        // Login finishing marks success; the intent it started next is the one that opens the
        // mailbox.
        AppRun.idleUntil(login::isFinishing);
        ActivityController<MessagesActivity> controller = mailbox(shadowOf(login).getNextStartedActivity());
        MessagesActivity activity = controller.get();

        // the inbox, newest received first; the locked letters show no content
        List<String> rows = rows(activity, 4);
        assertEquals(List.of("m1", "m3", "m2", "m4"), rows);
        // The locked letters' hidden content must not leak into the list text.
        assertFalse(screen(activity).contains("7 dni"));
        AppRun.idleUntil(() -> "3".equals(drawerRow(activity, R.string.mailbox_inbox, false)));

        tap(activity, rows, "m1");
        Activity details = AppRun.follow(activity);
        assertTrue(details instanceof MessageDetailsActivity);
        // Opening details has to report the read to the server before the attachment list is
        // checked.
        AppRun.idleUntil(() -> serverMessage("m1").has("readDate"));
        AppRun.idleUntil(() -> screen(details).contains("taryfa.txt"));
        assertTrue(screen(details).contains("Zawiadomienie o zmianie taryfy"));

        // the attachment is downloaded, then opened through the FileProvider with its own type
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        View attachment = details.findViewById(R.id.message_details_invoice_attachments);
        ((android.view.ViewGroup) attachment).getChildAt(0).performClick();
        AppRun.idleUntil(() -> {
            Intent next = shadowOf(details).peekNextStartedActivity();
            return next != null && Intent.ACTION_VIEW.equals(next.getAction());
        });
        Intent view = shadowOf(details).getNextStartedActivity();
        // The file is exposed through the content provider authority rather than a raw file path.
        assertEquals("pl.renririo.neokartka.provider", view.getData().getAuthority());
        assertEquals("text/plain", view.getType());
        // (not closed: Robolectric's descriptor close needs java.io opened to it)
        InputStream in = details.getContentResolver().openInputStream(view.getData());
        assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).startsWith("Taryfa 2027"));

        // back in the list, the inbox counts one unread less
        controller.pause().resume();
        // The resume reloads folder counts, so the inbox badge drops from 3 to 2 after m1 was
        // read.
        AppRun.idleUntil(() -> "2".equals(drawerRow(activity, R.string.mailbox_inbox, false)));

        // a scanned letter opens
        drawerRow(activity, R.string.mailbox_scanned, true);
        // The scanned folder holds one message, m10.
        tap(activity, rows(activity, 1), "m10");
        Activity scanned = AppRun.follow(activity);
        AppRun.idleUntil(() -> screen(scanned).contains("Skan: zawiadomienie o przesyłce"));
    }

    @Test
    public void replyAndForwardFromDetailsOpenTheComposer() {
        // the invoice falls due in 30 days
        JsonObject m2 = serverMessage("m2");
        // The due date is moved to today plus 30 days so the screen shows "(30 dni do terminu)",
        // which the regex below matches.
        m2.addProperty("messageContent", m2.get("messageContent").getAsString().replace("2026-12-31", java.time.LocalDate.now().plusDays(30).toString()));
        MessagesActivity activity = openMailbox();
        List<String> rows = rows(activity, 4);

        // a reply goes to the sender's mailbox once the message has loaded
        tap(activity, rows, "m2");
        Activity invoice = AppRun.follow(activity);
        // The menu actions need the loaded message, so the test waits until the progress bar is
        // gone.
        AppRun.idleUntil(() -> !invoice.findViewById(R.id.content_progress_bar).isShown());
        assertTrue(screen(invoice).matches("(?s).*\\d \\(\\d+ dni do terminu\\).*"));
        shadowOf(invoice).clickMenuItem(R.id.action_reply);
        Intent reply = shadowOf(invoice).getNextStartedActivity();
        // The reply's recipient is the mailbox id of the sender of m2.
        assertEquals("ENERGA-MIEJSKA", ((MessageAddress) reply.getSerializableExtra("extra_recipient")).mailboxId);
        Activity replying = AppRun.start(reply);
        assertTrue(((EditText) replying.findViewById(R.id.new_message_subject_et)).getText().toString().endsWith("Faktura FV/2026/11/0042"));

        // forwarding first downloads the attachments, then hands their files on with the content
        tap(activity, rows, "m1");
        Activity notice = AppRun.follow(activity);
        AppRun.idleUntil(() -> screen(notice).contains("taryfa.txt") && !notice.findViewById(R.id.content_progress_bar).isShown());
        shadowOf(notice).clickMenuItem(R.id.action_forward);
        // Forwarding starts its activity only after the attachment download, so the wait is on the
        // next started activity.
        AppRun.idleUntil(() -> shadowOf(notice).peekNextStartedActivity() != null);
        Intent forward = shadowOf(notice).getNextStartedActivity();
        assertTrue(forward.getStringExtra("extra_content").contains("taryf"));
        List<String> files = forward.getStringArrayListExtra("extra_attachment_filepath");
        // One downloaded file is passed on, named after the attachment.
        assertEquals(1, files.size());
        assertTrue(new java.io.File(files.get(0)).getName().endsWith("taryfa.txt"));
    }

    @Test
    public void pagingFetchesTheNextPageInDateOrder() {
        List<JsonObject> box = server.mailbox.box("jkowalski");
        // Adds 75 copies of the second message, p0 to p74, one second apart: p0 at 1700000000000
        // and p74 at 1700000074000.
        for (int i = 0; i < 75; i++) {
            JsonObject m = box.get(1).deepCopy();
            m.addProperty("id", "p" + i);
            m.addProperty("receivedDate", 1700000000000L + i * 1000L);
            box.add(m);
        }
        MessagesActivity activity = openMailbox();
        ListView list = list(activity);
        // Waits for at least 70 rows, then scrolls to the last one so the list asks for the next
        // page.
        AppRun.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 70);
        list.setSelection(list.getAdapter().getCount() - 1);
        List<String> rows = rows(activity, 79);
        // 4 original messages plus 75 copies give 79 rows. Newest first puts p74 right after the
        // four originals and p0 last, at index 78.
        assertEquals(List.of("m1", "m3", "m2", "m4", "p74"), rows.subList(0, 5));
        assertEquals("p0", rows.get(78));
    }

    @Test
    public void searchNarrowsTheList() {
        MessagesActivity activity = openMailbox();
        rows(activity, 4);
        android.support.v7.widget.SearchView search = (android.support.v7.widget.SearchView)
                activity.getToolbar().getMenu().findItem(R.id.action_search).getActionView();
        // Passing false only sets the query text without submitting; the list must still narrow to
        // m1.
        search.setQuery("taryf", false);
        assertEquals(List.of("m1"), rows(activity, 1));
    }

    @Test
    public void aSearchKeepsTheStoredTrash() {
        MessagesActivity activity = openMailbox();
        rows(activity, 4);
        drawerRow(activity, R.string.mailbox_trash, true);
        assertEquals(List.of("m8"), rows(activity, 1));
        drawerRow(activity, R.string.mailbox_inbox, true);
        rows(activity, 4);
        ((android.support.v7.widget.SearchView) activity.getToolbar().getMenu().findItem(R.id.action_search).getActionView()).setQuery("taryf", false);
        assertEquals(List.of("m1"), rows(activity, 1));
        // the trash is then asked with the phrase, which finds none of it; its stored rows stay
        drawerRow(activity, R.string.mailbox_trash, true);
        // A footer count of 0 means the trash request with the phrase has finished.
        AppRun.idleUntil(() -> list(activity).getFooterViewsCount() == 0);
        // The stored trash row is still in the database after the search found nothing.
        assertEquals(1, count("trash=1"));
        assertEquals(List.of("m8"), rows(activity, 1));
    }

    @Test
    public void trashRestoreAndDeleteForGoodWithFolderCounts() {
        MessagesActivity activity = openMailbox();
        tap(activity, rows(activity, 4), "m2");
        Activity details = AppRun.follow(activity);
        AppRun.idleUntil(() -> screen(details).contains("Faktura FV/2026/11/0042"));
        shadowOf(details).clickMenuItem(R.id.action_move_to_trash);
        // The server must mark m2 as trashed and the details screen must close before the counts
        // are checked.
        AppRun.idleUntil(() -> serverMessage("m2").has("trash") && details.isFinishing());
        // Pausing and resuming the mailbox makes it reload the folder counts.
        opened.get(0).pause().resume();
        // Moving m2 takes the inbox from 4 to 3 and the trash from 1 to 2.
        AppRun.idleUntil(() -> folderCount("INBOX") == 3 && folderCount("TRASH") == 2);

        drawerRow(activity, R.string.mailbox_trash, true);
        List<String> trash = rows(activity, 2);
        assertTrue(trash.containsAll(List.of("m2", "m8")));
        tap(activity, trash, "m2");
        Activity trashed = AppRun.follow(activity);
        AppRun.idleUntil(() -> screen(trashed).contains("Faktura FV/2026/11/0042"));
        shadowOf(trashed).clickMenuItem(R.id.action_recover);
        AppRun.idleUntil(() -> !serverMessage("m2").has("trash") && trashed.isFinishing());
        // Restoring m2 takes it out of the trash list, leaving only m8.
        assertEquals(List.of("m8"), rows(activity, 1));

        tap(activity, List.of("m8"), "m8");
        Activity old = AppRun.follow(activity);
        AppRun.idleUntil(() -> screen(old).contains("Stara reklama"));
        shadowOf(old).clickMenuItem(R.id.action_delete_permanently);
        AppRun.idle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idleUntil(() -> serverMessage("m8") == null && old.isFinishing());
        // Passing 0 waits until the trash list is empty.
        assertEquals(List.of(), rows(activity, 0));
    }

    @Test
    public void pendingOutboxAsksThePaymentStatus() {
        MessagesActivity activity = openMailbox();
        rows(activity, 4);
        drawerRow(activity, R.string.mailbox_pending_outbox, true);
        assertEquals(List.of("m7"), rows(activity, 1));
        AppRun.idleUntil(() -> {
            try (Cursor c = activity.getContentResolver().query(MailboxProvider.URI.QUERY_MESSAGES,
                    new String[]{"paymentStatus"}, "remote_id=?", new String[]{"m7"}, null)) {
                // The payment status lookup result is stored in the local message row.
                return c.moveToFirst() && "pending".equals(c.getString(0));
            }
        });

        // the lookup leaves the e-mailbox's own calls able to read a plain-text answer
        drawerRow(activity, R.string.mailbox_inbox, true);
        // m3 awaits accept or reject, so tapping it shows a dialog whose fragment is tagged "".
        tap(activity, rows(activity, 4), "m3");
        ((AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("")).getDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting must still start an activity, showing that the mailbox calls work after the
        // payment lookup.
        AppRun.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
    }

    @Test
    public void registeredLetterRules() {
        // a second letter awaiting accept/reject
        JsonObject second = serverMessage("m3").deepCopy();
        // The copy of m3 gets its own id and receivedDate so it is a fifth, separate letter
        // awaiting a decision.
        second.addProperty("id", "m9");
        second.addProperty("receivedDate", 1767000000000L);
        server.mailbox.box("jkowalski").add(second);
        MessagesActivity activity = openMailbox();
        List<String> rows = rows(activity, 5);

        // past the deadline: only a notice
        tap(activity, rows, "m4");
        // An expired letter only shows a toast and starts no activity.
        assertEquals(activity.getString(R.string.message_expired_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // rejected: it stays locked, and tapping it again only tells so
        tap(activity, rows, "m9");
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("")).getDialog();
        // The negative button rejects the letter.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Both the server status and the stored row must change: the local subject becomes the
        // rejected-letter marker, and the letter stays locked.
        AppRun.idleUntil(() -> "INCOMING_REJECTED".equals(serverMessage("m9").get("messageStatus").getAsString())
                && count("remote_id='m9' AND subject='reg_rejected_message_subject'") == 1);
        tap(activity, rows(activity, 5), "m9");
        // A rejected letter only shows a toast when tapped again and starts no activity.
        assertEquals(activity.getString(R.string.message_rejected_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // accepted: unlocked, opened, and a confirmation is filed
        tap(activity, rows(activity, 5), "m3");
        dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("")).getDialog();
        // The positive button accepts the letter, which unlocks it and opens its details.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Activity details = AppRun.follow(activity);
        AppRun.idleUntil(() -> screen(details).contains("Wezwanie do uzupełnienia dokumentów"));
        AppRun.idleUntil(() -> screen(details).contains("wezwanie.txt"));
        drawerRow(activity, R.string.mailbox_confirmation, true);
        // Accepting files exactly one message in the confirmation folder.
        assertEquals(1, rows(activity, 1).size());
    }
}
