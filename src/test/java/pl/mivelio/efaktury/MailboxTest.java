package pl.mivelio.efaktury;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import pl.cyvarix.common.authentication.AccountUtils;
import pl.mivelio.efaktury.activities.MessageDetailsActivity;
import pl.mivelio.efaktury.activities.MessagesActivity;
import pl.mivelio.efaktury.database.MailboxProvider;
import pl.renririo.cyvarix.AppRun;
import stubserver.StubServer;

/** The e-mailbox: folders, list, details, read marking, trash and registered letters. */
@RunWith(RobolectricTestRunner.class)
public class MailboxTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = AppRun.server();
        server.reset();
        AppRun.bindSpiceServices();
        ReflectionHelpers.setStaticField(AccountUtils.class, "accountManager", null);
        AccountManager manager = AccountManager.get(RuntimeEnvironment.getApplication());
        String type = RuntimeEnvironment.getApplication().getString(R.string.authenticator_account_type);
        Account account = new Account("jkowalski", type);
        manager.addAccountExplicitly(account, "Tajne123", null);
        // A stale token: the first call answers 401 and the request signs in again.
        manager.setAuthToken(account, type, "stale");
    }

    private static int count(String where, String... args) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(MailboxProvider.URI.QUERY_MESSAGES, new String[]{"COUNT(*)"}, where, args, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private JsonObject serverMessage(String id) {
        for (JsonObject m : server.mailbox.box("jkowalski")) {
            if (m.get("id").getAsString().equals(id)) return m;
        }
        return null;
    }

    @Test
    public void inboxListsOpensAndMarksRead() {
        Activity activity = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), MessagesActivity.class));
        ListView list = (ListView) activity.findViewById(R.id.list);
        AppRun.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 4);
        System.out.println("SCREEN " + AppRun.screenText(activity.getWindow().getDecorView()));
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Cursor && "m1".equals(((Cursor) item).getString(((Cursor) item).getColumnIndex("remote_id")))) position = i;
        }
        list.performItemClick(list.getChildAt(position), position, position);
        Activity details = AppRun.follow(activity);
        assertTrue(details instanceof MessageDetailsActivity);
        AppRun.idleUntil(() -> serverMessage("m1").has("readDate"));
        AppRun.idleUntil(() -> AppRun.screenText(details.getWindow().getDecorView()).contains("taryfa.txt"));
        System.out.println("DETAILS " + AppRun.screenText(details.getWindow().getDecorView()));
    }
}
