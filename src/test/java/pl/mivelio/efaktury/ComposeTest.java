/*
 * Robolectric tests walk through writing a letter and ordering subscriptions against the stub
 * server, whose mailbox keeps per-user message lists and order statuses. setUp clears the account
 * utilities' cached manager and the database helper's instance through reflection, then registers
 * a test account with a password and a token. The letter steps check both sides: the server's
 * draft through draft() and the local message row through local(). folderRow opens the e-mailbox
 * and clicks a drawer row by its title, pickContact drives the address book picker and hands back
 * its result, and orderFromBiller fills in and sends one biller's form.
 */
package pl.mivelio.efaktury;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.futuremind.payments.activities.PaymentsHomeActivity;
import com.futuremind.payments.activities.Przelewy24Activity;

import pl.cyrelor.addressbook.activties.ContactsActivity;
import pl.dalmevia.mobile.avantispayments.sevice.PaymentsService;
import pl.cyvarix.common.authentication.AccountUtils;
import pl.mivelio.efaktury.activities.CreateMessageActivity;
import pl.mivelio.efaktury.activities.MessagesActivity;
import pl.mivelio.efaktury.activities.SubscriptionsActivity;
import pl.mivelio.efaktury.fragment.UserSubscriptionsListFragment;
import pl.mivelio.efaktury.fragment.CreateMessage2SettingsFragment;
import pl.mivelio.efaktury.fragment.MailboxFoldersDrawerFragment;
import pl.mivelio.efaktury.fragment.CreateMessage3SummaryFragment;
import pl.mivelio.efaktury.fragment.CreateMessage5SuccessFragment;
import pl.mivelio.efaktury.rest.models.MailboxOrderProcess;
import pl.mivelio.efaktury.database.MailboxProvider;
import pl.renririo.cyvarix.AppRun;
import stubserver.StubServer;

/** Writing a letter: content with an attachment, recipient, settings, price, shop cart and payment. */
@RunWith(RobolectricTestRunner.class)
public class ComposeTest {

    /**
     * The stub server shared with AppRun; its mailbox is read to check what the app uploaded.
     */
    private StubServer server;
    private Application app;

    @Before
    public void setUp() {
        server = AppRun.server();
        server.reset();
        AppRun.bindSpiceServices();
        app = RuntimeEnvironment.getApplication();
        // Static fields outlive a single test in one process, so both are cleared and get rebuilt
        // against this test's application.
        ReflectionHelpers.setStaticField(AccountUtils.class, "accountManager", null);
        ReflectionHelpers.setStaticField(pl.mivelio.efaktury.database.DbHelper.class, "mInstance", null);
        AccountManager manager = AccountManager.get(app);
        String type = app.getString(R.string.authenticator_account_type);
        Account account = new Account("jkowalski", type);
        manager.addAccountExplicitly(account, "Tajne123", null);
        // The stored token starts as "stale"; the cart step sets this same value again, which per
        // its comment makes the price requests answer 401 and be asked again after signing in.
        manager.setAuthToken(account, type, "stale");
    }

    /**
     * Returns the first message in the account's server mailbox whose id begins with "d", which is
     * taken as the draft, or null while none exists; the waits below poll it until an upload
     * lands.
     */
    private JsonObject draft() {
        for (JsonObject m : server.mailbox.box("jkowalski")) {
            if (m.get("id").getAsString().startsWith("d")) return m;
        }
        return null;
    }

    /**
     * Reads one column of the first local message whose remote id begins with d, the local copy of
     * the draft, or returns null when no such row exists; try-with-resources closes the cursor.
     */
    private static String local(String column) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MailboxProvider.URI.QUERY_MESSAGES,
                new String[]{column}, "remote_id LIKE 'd%'", null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * The fragment shown in the compose screen's container tells which step is on screen.
     */
    private static Fragment current(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Picks the address book's row through the picker the step-1 recipient field opens. */
    private static void pickContact(Activity compose, int row) {
        compose.findViewById(R.id.recipient_container).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(compose).getNextStartedActivityForResult();
        assertEquals(ContactsActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The picker is built by hand from the started intent, with the compose screen set as its
        // caller, so its result can be read and passed back.
        org.robolectric.android.controller.ActivityController<ContactsActivity> controller = Robolectric.buildActivity(ContactsActivity.class, pick.intent);
        shadowOf(controller.get()).setCallingActivity(new ComponentName(compose, CreateMessageActivity.class));
        ContactsActivity contacts = controller.setup().get();
        RecyclerView list = (RecyclerView) contacts.findViewById(pl.cyrelor.addressbook.R.id.contacts_list);
        // Five contacts must load before the list is measured and laid out; without a layout there
        // is no view holder for the row.
        AppRun.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        ((pl.cyrelor.addressbook.adapters.ContactHolder) list.findViewHolderForAdapterPosition(row)).rowContainer.performClick();
        // The picker's result code and intent are delivered to the compose screen's pending
        // request, as if the picker had finished.
        shadowOf(compose).receiveResult(pick.intent, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
        AppRun.idle();
    }

    /** Opens the e-mailbox and taps its drawer row with the given title; returns the e-mailbox. */
    private Activity folderRow(int title) {
        Activity mailbox = AppRun.start(new Intent(app, MessagesActivity.class));
        ((android.support.v4.widget.DrawerLayout) mailbox.findViewById(R.id.drawer_layout)).openDrawer(android.support.v4.view.GravityCompat.START);
        RecyclerView folders = (RecyclerView) mailbox.findViewById(R.id.mailbox_drawer_recycler);
        // The drawer rows arrive asynchronously, so the search repeats; the wait ends only when a
        // row with the title is found and performClick reports the click was handled.
        AppRun.idleUntil(() -> {
            // tall enough for every row
            folders.measure(0, 0);
            folders.layout(0, 0, 1000, 5000);
            for (int i = 0; i < folders.getChildCount(); i++) {
                TextView row = (TextView) folders.getChildAt(i).findViewById(R.id.mailbox_folder_title);
                // contentEquals compares the string with the row's CharSequence text whatever its
                // concrete type.
                if (row != null && mailbox.getString(title).contentEquals(row.getText())) {
                    return folders.getChildAt(i).performClick();
                }
            }
            return false;
        });
        return mailbox;
    }

    @Test
    public void letterToAContactIsPricedPutInTheCartAndItsOrderStaysUnpaid() throws Exception {
        // forwarding a sent letter from its details
        Activity mailbox = folderRow(R.string.mailbox_sent);
        android.widget.ListView messages = (android.widget.ListView) mailbox.findViewById(R.id.list);
        // The wait holds until the sent list's second row is the letter with remote id m6, so
        // nothing is clicked before the list has filled.
        AppRun.idleUntil(() -> {
            Object second = messages.getAdapter() == null || messages.getAdapter().getCount() < 2 ? null : messages.getAdapter().getItem(1);
            return second instanceof Cursor && "m6".equals(((Cursor) second).getString(((Cursor) second).getColumnIndex("remote_id")));
        });
        messages.performItemClick(null, 1, 1);
        AppRun.idle();
        Activity details = AppRun.follow(mailbox);
        AppRun.idleUntil(() -> !details.findViewById(R.id.content_progress_bar).isShown());
        shadowOf(details).clickMenuItem(R.id.action_forward);
        // Forwarding starts a compose screen; the test builds it itself from that intent so its
        // lifecycle can be driven later.
        AppRun.idleUntil(() -> shadowOf(details).peekNextStartedActivity() != null);
        org.robolectric.android.controller.ActivityController<CreateMessageActivity> writing =
                Robolectric.buildActivity(CreateMessageActivity.class, shadowOf(details).getNextStartedActivity()).setup();
        Activity first = writing.get();
        // The forwarded subject is the original subject with the forward prefix.
        assertEquals("Prześlij dalej: Podziękowanie", ((EditText) first.findViewById(R.id.new_message_subject_et)).getText().toString());

        // Row 3 of the address book becomes the recipient, whose name the draft's "to" must then
        // show.
        pickContact(first, 3);
        shadowOf(first).clickMenuItem(pl.cyrelor.addressbook.R.id.action_save);
        AppRun.idle();
        AlertDialog type = (AlertDialog) ShadowDialog.getLatestDialog();
        // Saving asks for the letter type, and the print option is chosen, which the draft records
        // as type PPOST.
        type.findViewById(R.id.print_letter_container).performClick();
        type.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idleUntil(() -> draft() != null);
        // The warning about choosing a recipient first must not be on screen, which shows that the
        // picked contact was taken.
        assertFalse(AppRun.screenText(first.getWindow().getDecorView()).contains(first.getString(R.string.choose_recipient_first)));
        assertEquals("PPOST", draft().get("messageType").getAsString());
        assertEquals("Marek Kowalski", draft().get("to").getAsString());

        // an attachment picked from the device goes up to the draft
        Files.write(new java.io.File(app.getCacheDir(), "faktura.pdf").toPath(), "%PDF-1.4\n1 0 obj << /Type /Page >> endobj\n%%EOF\n".getBytes(StandardCharsets.UTF_8));
        shadowOf(first).clickMenuItem(R.id.action_attachment);
        ShadowActivity.IntentForResult pick = shadowOf(first).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The file's URI comes back as if a picker had chosen it, and the draft must then hold
        // exactly one attachment.
        shadowOf(first).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new java.io.File(app.getCacheDir(), "faktura.pdf"))));
        AppRun.idleUntil(() -> draft().has("attachments") && draft().getAsJsonArray("attachments").size() == 1);

        // once left, the draft opens from Drafts, and "Edytuj" brings back its subject and text
        writing.pause().stop().destroy();
        Activity drafts = folderRow(R.string.mailbox_draft);
        android.widget.ListView draftList = (android.widget.ListView) drafts.findViewById(R.id.list);
        // Footer rows are subtracted, so exactly one draft must be listed.
        AppRun.idleUntil(() -> draftList.getAdapter() != null && draftList.getAdapter().getCount() - draftList.getFooterViewsCount() == 1);
        draftList.performItemClick(null, 0, 0);
        AppRun.idle();
        Activity draftDetails = AppRun.follow(drafts);
        AppRun.idleUntil(() -> !draftDetails.findViewById(R.id.content_progress_bar).isShown());
        // Edit starts a new compose screen, built here so that pause and resume can be called on
        // it.
        shadowOf(draftDetails).clickMenuItem(R.id.action_edit);
        org.robolectric.android.controller.ActivityController<CreateMessageActivity> editing =
                Robolectric.buildActivity(CreateMessageActivity.class, shadowOf(draftDetails).getNextStartedActivity()).setup();
        Activity compose = editing.get();
        AppRun.idleUntil(() -> ((EditText) compose.findViewById(R.id.new_message_subject_et)).getText().toString().equals("Prześlij dalej: Podziękowanie")
                && AppRun.screenText(compose.getWindow().getDecorView()).toString().contains("Dziękuję za pomoc przy przeprowadzce."));

        // while it is written, the draft is saved again every 20 seconds, also after the app was left and came back
        editing.pause().resume();
        ((EditText) compose.findViewById(R.id.new_message_subject_et)).setText("Faktura do zapłaty");
        // Moving the main looper on by twenty seconds reaches the timed save, which must upload
        // the changed subject.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(20));
        AppRun.idleUntil(() -> draft().get("subject").getAsString().equals("Faktura do zapłaty"));

        shadowOf(compose).clickMenuItem(R.id.action_next);
        AppRun.idleUntil(() -> current(compose) instanceof CreateMessage2SettingsFragment
                && ((Spinner) compose.findViewById(R.id.ppost_print_color_spinner)).getAdapter() != null);
        ((Spinner) compose.findViewById(R.id.ppost_print_color_spinner)).setSelection(1);
        AppRun.idleUntil(() -> draft().has("hybridMessagePrintOptions")
                && draft().getAsJsonObject("hybridMessagePrintOptions").get("messagePrintColor").getAsString().equals("COLOR"));

        shadowOf(compose).clickMenuItem(R.id.go_to_summary);
        AppRun.idleUntil(() -> current(compose) instanceof CreateMessage3SummaryFragment
                && ((TextView) compose.findViewById(R.id.price_value)).length() > 0);
        // indexOfSubList finds the four labels and values next to each other in screen order, so
        // each value sits right after its label.
        assertTrue(java.util.Collections.indexOfSubList(AppRun.screenText(compose.getWindow().getDecorView()),
                java.util.List.of("Format", "A4, Kolorowy, Dwustronny", "Liczba kartek", "1")) >= 0);
        // the body's page and the PDF's page, duplex on one colour sheet: 2.50 + 1.50
        assertEquals("4.0", local("price"));

        // Next from the summary starts the payments screen for a result; other started activities
        // are skipped until that one appears.
        compose.findViewById(R.id.btn_next).performClick();
        ShadowActivity.IntentForResult[] paying = new ShadowActivity.IntentForResult[1];
        AppRun.idleUntil(() -> {
            ShadowActivity.IntentForResult next = shadowOf(compose).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() != null
                    && next.intent.getComponent().getClassName().equals(PaymentsHomeActivity.class.getName())) {
                paying[0] = next;
            }
            return paying[0] != null;
        });
        // Before any payment, the local letter already sits in the pending outbox folder.
        assertEquals("PENDING_OUTBOX", local("messageFolderName"));
        // left and come back to once the sign-in went stale: the cart's prices answer 401 and are asked again after signing in
        AccountManager.get(app).setAuthToken(AccountUtils.getAccount(app), app.getString(R.string.authenticator_account_type), "stale");
        compose.findViewById(R.id.btn_next).performClick();
        // The assignment inside the wait keeps the next started request, and the payments screen
        // is then launched from its intent.
        AppRun.idleUntil(() -> (paying[0] = shadowOf(compose).getNextStartedActivityForResult()) != null);
        Activity payments = AppRun.start(paying[0].intent);
        // the gateway's payment points, from the payments service the screen starts
        AppRun.idleUntil(() -> {
            Intent started;
            // Robolectric records started services without running them, so each one is built and
            // started here by hand until none are left.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                Robolectric.buildService(PaymentsService.class, started).create().startCommand(0, 1);
            }
            return payments.findViewById(com.futuremind.payments.R.id.payment_p24_cc).isShown();
        });
        // The price at the card payment point is the summary's 4.0 shown with two decimals.
        assertEquals("4.00 zł", ((TextView) payments.findViewById(com.futuremind.payments.R.id.payment_p24_cc)
                .findViewById(com.futuremind.payments.R.id.payment_price)).getText().toString());
        payments.findViewById(com.futuremind.payments.R.id.payment_p24_cc).performClick();
        // Picking the card point moves on to the gateway screen; the wait only checks that it was
        // started.
        AppRun.idleUntil(() -> {
            Intent started = shadowOf(payments).getNextStartedActivity();
            return started != null && started.getComponent() != null && started.getComponent().getClassName().equals(Przelewy24Activity.class.getName());
        });
        String orderNr = local("order_nr");
        // The order number saved locally is the one the server holds, with status P0 there, and
        // the draft carries it too.
        assertEquals("P0", server.mailbox.orderStatus(orderNr));
        assertEquals(orderNr, draft().get("orderNr").getAsString());
        // the gateway answers unpaid: the letter waits in the pending outbox, the order awaiting payment
        assertEquals("PENDING_OUTBOX", local("messageFolderName"));
        assertEquals("P1", local("order_status"));
        // the pending outbox looks up its payment status beside the seeded letter's
        android.widget.ListView outbox = (android.widget.ListView) folderRow(R.string.mailbox_pending_outbox).findViewById(R.id.list);
        // Both rows of the pending outbox, this letter and the one already on the server, must
        // show the pending status text.
        AppRun.idleUntil(() -> {
            java.util.List<String> rows = new java.util.ArrayList<>();
            for (int i = 0; outbox.getAdapter() != null && i < outbox.getAdapter().getCount() - outbox.getFooterViewsCount(); i++) {
                rows.add(((TextView) outbox.getAdapter().getView(i, null, outbox).findViewById(R.id.bottom)).getText().toString());
            }
            return rows.equals(java.util.List.of(app.getString(R.string.stat_pendig), app.getString(R.string.stat_pendig)));
        });

        // once the payments module reports it paid, the letter's success page shows
        shadowOf(compose).receiveResult(paying[0].intent, Activity.RESULT_OK, new MailboxOrderProcess(local("_id"), null).getSuccessIntent());
        AppRun.idleUntil(() -> current(compose) instanceof CreateMessage5SuccessFragment
                && compose.getString(R.string.success_info_ppost).equals(((TextView) compose.findViewById(R.id.success_info)).getText().toString()));
    }

    @Test
    public void ownSubscriptionsCatalogueAndFormOfABiller() {
        // the pending outbox's payment-status lookup first
        folderRow(R.string.mailbox_pending_outbox);
        // The wait holds until the local row of letter m7 has its payment status set to pending by
        // that lookup.
        AppRun.idleUntil(() -> {
            try (Cursor c = app.getContentResolver().query(MailboxProvider.URI.QUERY_MESSAGES,
                    new String[]{"paymentStatus"}, "remote_id='m7'", null, null)) {
                return c.moveToFirst() && "pending".equals(c.getString(0));
            }
        });
        // the subscriptions row of the e-mailbox's folder drawer
        SubscriptionsActivity subs = (SubscriptionsActivity) AppRun.follow(folderRow(R.string.subscriptions_ab_title));
        android.widget.ListView mine = (android.widget.ListView) subs.findViewById(R.id.list);
        // The own list starts with one subscription.
        AppRun.idleUntil(() -> mine.getAdapter() != null && mine.getAdapter().getCount() == 1);
        orderFromBiller(subs, "WK-1234");
        // back on the own list, which now holds the new, pending subscription
        AppRun.idleUntil(() -> subs.findViewById(R.id.sub_id) == null
                && ((android.widget.ListView) subs.findViewById(R.id.list)).getAdapter() != null
                && ((android.widget.ListView) subs.findViewById(R.id.list)).getAdapter().getCount() == 2);

        // a form left before its order answers: the order is still made, and the answer finds no screen
        orderFromBiller(subs, "WK-5678");
        // Back leaves the form while its order request is still running; finishRequests then
        // completes it with no form left to answer.
        subs.onBackPressed();
        AppRun.finishRequests();
        AppRun.idle();
        // The second back returns to the own list, which must now count three entries.
        subs.onBackPressed();
        AppRun.idleUntil(() -> ((android.widget.ListView) subs.findViewById(R.id.list)).getAdapter() != null
                && ((android.widget.ListView) subs.findViewById(R.id.list)).getAdapter().getCount() == 3);
    }

    /** Opens the catalogue, picks biller p2, fills its form and orders. */
    private static void orderFromBiller(SubscriptionsActivity subs, String clientId) {
        shadowOf(subs).clickMenuItem(R.id.add);
        AppRun.idle();
        android.widget.ListView catalogue = (android.widget.ListView) subs.findViewById(R.id.list);
        // The catalogue lists four billers; the loop finds the row whose product id is p2, reading
        // it from each row's cursor.
        AppRun.idleUntil(() -> catalogue.getAdapter() != null && catalogue.getAdapter().getCount() == 4);
        int position = -1;
        for (int i = 0; i < 4; i++) {
            Cursor c = (Cursor) catalogue.getAdapter().getItem(i);
            if ("p2".equals(c.getString(c.getColumnIndex("product_id")))) position = i;
        }
        catalogue.performItemClick(catalogue.getChildAt(position), position, position);
        AppRun.idle();
        ((EditText) subs.findViewById(R.id.sub_id)).setText(clientId);
        ((EditText) subs.findViewById(R.id.sub_name)).setText("Woda Polna 5");
        // Only the first entry of each pair is used, as the text for the field at the same index
        // in fields.
        String[][] address = {{"Jan", null}, {"Kowalski", null}, {"Kwiatowa", null}, {"12", null}, {"00-950", null}, {"Warszawa", null}};
        int[] fields = {R.id.first_name, R.id.last_name, R.id.street, R.id.bld, R.id.code, R.id.city};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) subs.findViewById(fields[i])).setText(address[i][0]);
        }
        // The consent tap opens a dialog, and its positive button confirms the consent.
        subs.findViewById(R.id.consent).performClick();
        AppRun.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        android.view.View city = subs.findViewById(R.id.city);
        // Robolectric keeps the activity's current focus apart from the view tree
        city.requestFocus();
        shadowOf(subs).setCurrentFocus(city);
        // The order is sent with focus on the city field, as it would be after typing the last
        // part of the address.
        subs.findViewById(R.id.order_btn).performClick();
    }
}
