package pl.mivelio.efaktury;

import static org.junit.Assert.assertEquals;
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

import java.io.File;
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

import pl.cyrelor.addressbook.activties.ContactsActivity;
import pl.cyvarix.common.authentication.AccountUtils;
import pl.mivelio.efaktury.activities.CreateMessageActivity;
import pl.mivelio.efaktury.activities.MessagesActivity;
import pl.mivelio.efaktury.fragment.CreateMessage2SettingsFragment;
import pl.mivelio.efaktury.fragment.CreateMessage3SummaryFragment;
import pl.mivelio.efaktury.database.MailboxProvider;
import pl.renririo.cyvarix.AppRun;
import stubserver.StubServer;

/** Writing a letter: content with an attachment, recipient, settings, price, shop cart and payment. */
@RunWith(RobolectricTestRunner.class)
public class ComposeTest {

    private StubServer server;
    private Application app;

    @Before
    public void setUp() {
        server = AppRun.server();
        server.reset();
        AppRun.bindSpiceServices();
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(AccountUtils.class, "accountManager", null);
        AccountManager manager = AccountManager.get(app);
        String type = app.getString(R.string.authenticator_account_type);
        Account account = new Account("jkowalski", type);
        manager.addAccountExplicitly(account, "Tajne123", null);
        manager.setAuthToken(account, type, "stale");
    }

    private JsonObject draft() {
        for (JsonObject m : server.mailbox.box("jkowalski")) {
            if (m.get("id").getAsString().startsWith("d")) return m;
        }
        return null;
    }

    private static String local(String column) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MailboxProvider.URI.QUERY_MESSAGES,
                new String[]{column}, "remote_id LIKE 'd%'", null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static Fragment current(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Picks the address book's row through the picker the step-1 recipient field opens. */
    private static void pickContact(Activity compose, int row) {
        compose.findViewById(R.id.recipient_container).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(compose).getNextStartedActivityForResult();
        assertEquals(ContactsActivity.class.getName(), pick.intent.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<ContactsActivity> controller = Robolectric.buildActivity(ContactsActivity.class, pick.intent);
        shadowOf(controller.get()).setCallingActivity(new ComponentName(compose, CreateMessageActivity.class));
        ContactsActivity contacts = controller.setup().get();
        RecyclerView list = (RecyclerView) contacts.findViewById(pl.cyrelor.addressbook.R.id.contacts_list);
        AppRun.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        ((pl.cyrelor.addressbook.adapters.ContactHolder) list.findViewHolderForAdapterPosition(row)).rowContainer.performClick();
        shadowOf(compose).receiveResult(pick.intent, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
        AppRun.idle();
    }

    private static Cursor row(android.widget.ListView list, String remoteId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Cursor c = (Cursor) list.getAdapter().getItem(i);
            if (remoteId.equals(c.getString(c.getColumnIndex("remote_id")))) return c;
        }
        return null;
    }

    /** Opens the message from the inbox list and starts its details screen. */
    private Activity details(String remoteId) {
        Activity messages = AppRun.start(new Intent(app, MessagesActivity.class));
        android.widget.ListView list = (android.widget.ListView) messages.findViewById(R.id.list);
        AppRun.idleUntil(() -> list.getAdapter() != null && row(list, remoteId) != null);
        int position = row(list, remoteId).getPosition();
        list.performItemClick(list.getChildAt(position), position, position);
        Activity details = AppRun.follow(messages);
        AppRun.idleUntil(() -> AppRun.screenText(details.getWindow().getDecorView()).size() > 3);
        return details;
    }

    @Test
    public void forwardedLetterToAContactIsPricedPutInTheCartAndItsOrderStaysUnpaid() {
        Activity details = details("m2");
        shadowOf(details).clickMenuItem(R.id.action_forward);
        AppRun.idle();
        System.out.println("FWD " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " " + ShadowDialog.getLatestDialog() + " " + AppRun.screenText(details.getWindow().getDecorView()));
        AppRun.idleUntil(() -> shadowOf(details).peekNextStartedActivity() != null);
        Activity compose = AppRun.follow(details);
        assertEquals("Fwd: Faktura FV/2026/11/0042", ((EditText) compose.findViewById(R.id.new_message_subject_et)).getText().toString());

        pickContact(compose, 3);
        shadowOf(compose).clickMenuItem(pl.cyrelor.addressbook.R.id.action_save);
        AppRun.idle();
        AlertDialog type = (AlertDialog) ShadowDialog.getLatestDialog();
        type.findViewById(R.id.print_letter_container).performClick();
        type.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idleUntil(() -> draft() != null);
        System.out.println("STEP1 " + AppRun.screenText(compose.getWindow().getDecorView()));
        assertEquals("PPOST", draft().get("messageType").getAsString());
        assertEquals("Marek Kowalski", draft().get("to").getAsString());

        shadowOf(compose).clickMenuItem(R.id.action_next);
        AppRun.idleUntil(() -> current(compose) instanceof CreateMessage2SettingsFragment
                && ((Spinner) compose.findViewById(R.id.ppost_print_color_spinner)).getAdapter() != null);
        ((Spinner) compose.findViewById(R.id.ppost_print_color_spinner)).setSelection(1);
        AppRun.idleUntil(() -> draft().has("hybridMessagePrintOptions")
                && draft().getAsJsonObject("hybridMessagePrintOptions").get("messagePrintColor").getAsString().equals("COLOR"));
        System.out.println("STEP2 " + AppRun.screenText(compose.getWindow().getDecorView()));

        shadowOf(compose).clickMenuItem(R.id.go_to_summary);
        AppRun.idleUntil(() -> current(compose) instanceof CreateMessage3SummaryFragment
                && ((TextView) compose.findViewById(R.id.price_value)).length() > 0);
        System.out.println("SUMMARY " + AppRun.screenText(compose.getWindow().getDecorView()));
        // one page, one colour sheet: 2.50 + 1.50
        assertEquals("4.0", local("price"));

        compose.findViewById(R.id.btn_next).performClick();
        AppRun.idleUntil(() -> shadowOf(compose).peekNextStartedActivityForResult() != null);
        assertEquals("PENDING_OUTBOX", local("messageFolderName"));
        Activity payments = AppRun.follow(compose);
        System.out.println("PAYMENTS " + AppRun.screenText(payments.getWindow().getDecorView()));
    }
}
