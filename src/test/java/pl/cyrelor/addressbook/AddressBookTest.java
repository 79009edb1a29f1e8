/*
 * Drives the contacts screen under Robolectric against the stub server, covering the list, the
 * picker, search and group filters, name orders, adding, editing and deleting contacts, and group
 * management. setUp resets the server and clears the app's singletons so nothing leaks from an
 * earlier test. open signs in, when no account exists yet, by writing an account and session token
 * straight into AccountManager. It then builds ContactsActivity and records its controller so
 * tearDown can destroy it. Loaders and requests deliver asynchronously, so every read first waits
 * on the main looper through AppRun.idleUntil, and rows are read through row, which forces a
 * layout pass.
 */
package pl.cyrelor.addressbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.time.Duration;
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
import org.robolectric.util.ReflectionHelpers;

import pl.cyvarix.common.authentication.AccountUtils;
import pl.cyvarix.common.authentication.LoginActivity;
import pl.cyrelor.addressbook.activties.ContactsActivity;
import pl.cyrelor.addressbook.database.AddressDbHelper;
import pl.cyrelor.addressbook.rest.entities.Address;
import pl.renririo.cyvarix.AppRun;
import stubserver.AddressBook;
import stubserver.StubServer;

/**
 * The address book: the list (server refresh, letter headers, search, group filter, name orders),
 * the picker, adding, editing and deleting contacts, and the groups.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressBookTest {

    /**
     * Credentials the stub's account service accepts; the login test types them into the real form
     * and signIn stores them directly.
     */
    private static final String EMAIL = "jan.kowalski@example.com";
    private static final String PASSWORD = "Tajne123";

    /**
     * Shared with AppRun and reset before every test, so each test starts from the stub's default
     * contacts and groups.
     */
    private StubServer server;
    private ContactsActivity activity;
    /**
     * Holds every screen a test opens, including ones replaced by a later open call, so tearDown
     * can end each of them.
     */
    private final List<ActivityController<ContactsActivity>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        server = AppRun.server();
        // Clears what earlier tests added or deleted, so the expected five contacts and two groups
        // hold in every test.
        server.reset();
        AppRun.bindSpiceServices();
        // Android does not call onServiceDisconnected on unbind; RoboSpice fails if it is called.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        // Statics of the app outlive Robolectric's per-test application.
        ReflectionHelpers.setStaticField(AccountUtils.class, "accountManager", null);
        // Both statics are nulled so their next use builds fresh instances against this test's
        // application instead of reusing the previous one.
        ReflectionHelpers.setStaticField(AddressDbHelper.class, "mInstance", null);
    }

    /** Ends the screens, so their loaders don't deliver into the next test. */
    @After
    public void tearDown() {
        for (ActivityController<ContactsActivity> controller : opened) {
            // The calls follow Android's lifecycle order; destroying each screen stops loaders
            // that would otherwise post results into the next test.
            controller.pause().stop().destroy();
        }
        // Runs whatever the teardown itself posted to the main looper before the next test begins.
        AppRun.idle();
    }

    /** Signs in as the login screen does, with a session of the sign-in stand-in. */
    private void signIn() {
        // Registers an account of the app's authenticator type and stores a session the stub
        // issued as its auth token, so the contacts screen finds a signed-in user without passing
        // through the login screen.
        AccountManager manager = AccountManager.get(RuntimeEnvironment.getApplication());
        String type = RuntimeEnvironment.getApplication().getString(R.string.authenticator_account_type);
        Account account = new Account(EMAIL, type);
        manager.addAccountExplicitly(account, PASSWORD, null);
        manager.setAuthToken(account, type, server.account.session(EMAIL));
    }

    private AddressBook.Book book() {
        // The signed-in user's address book as the stub server holds it, used to check what the
        // screens actually sent.
        return server.addressBook.book("jkowalski");
    }

    private void open(boolean picker) {
        open(picker, false);
    }

    /**
     * When mailboxCalled is true, the picker test shows the add button becomes visible and returns
     * an empty result instead of a contact.
     */
    private void open(boolean picker, boolean mailboxCalled) {
        // Only signs in when no account exists, so a second open in the same test reuses the first
        // session.
        if (AccountUtils.getAccount(RuntimeEnvironment.getApplication()) == null) {
            signIn();
        }
        open(new Intent(RuntimeEnvironment.getApplication(), ContactsActivity.class).putExtra(Globals.MAILBOX_CALLED, mailboxCalled), picker);
    }

    private void open(Intent intent, boolean picker) {
        ActivityController<ContactsActivity> controller = Robolectric.buildActivity(ContactsActivity.class, intent);
        opened.add(controller);
        if (picker) {
            // Set before setup so the activity already has a caller while it is created, which the
            // picker test relies on to get a result back.
            shadowOf(controller.get()).setCallingActivity(new ComponentName(RuntimeEnvironment.getApplication(), "pl.Caller"));
        }
        // setup runs create, start and resume, then the idle lets the first load from the server
        // arrive.
        activity = controller.setup().get();
        AppRun.idle();
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.contacts_list);
    }

    /** The shown names, once the list has that many rows. */
    private List<String> names(int count) {
        // Waits for exactly count rows, so names(0) waits for an empty list; names(5) then returns
        // the five names in adapter order.
        AppRun.idleUntil(() -> list() != null && list().getAdapter().getItemCount() == count);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            names.add(row(i).name.getText().toString());
        }
        return names;
    }

    private pl.cyrelor.addressbook.adapters.ContactHolder row(int position) {
        RecyclerView list = list();
        // Robolectric lays nothing out by itself, so the list is measured and laid out at 480 by
        // 4000 pixels; findViewHolderForAdapterPosition returns holders only for rows placed by
        // this pass.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return (pl.cyrelor.addressbook.adapters.ContactHolder) list.findViewHolderForAdapterPosition(position);
    }

    private <T extends Fragment> T fragment(String tag) {
        // Waits until the transaction adding the tagged fragment has run; the unchecked cast takes
        // its type from the caller's assignment.
        AppRun.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        @SuppressWarnings("unchecked")
        T fragment = (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment;
    }

    private AlertDialog dialog(String tag) {
        DialogFragment fragment = fragment(tag);
        // A DialogFragment creates its dialog only after being added, so this waits until the
        // dialog exists and is showing.
        AppRun.idleUntil(() -> fragment.getDialog() != null && fragment.getDialog().isShowing());
        return (AlertDialog) fragment.getDialog();
    }

    private void confirm() {
        // The confirmation dialog shown before deletions; its positive button carries out the
        // delete.
        AlertDialog confirm = dialog("AcceptDeclineDialog");
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
    }

    @Test
    public void listShowsServerContactsWithLetterHeaders() {
        // the drawer row without an account: the login screen first, then the address book
        Activity login = AppRun.openDrawerRow(AppRun.launchAccepted(), R.string.drawer_address_book);
        assertTrue(login instanceof LoginActivity);
        ((EditText) login.findViewById(R.id.act_login_login)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.act_login_password)).setText(PASSWORD);
        login.findViewById(R.id.login_btn).performClick();
        // The login screen finishes after a successful login, and follow returns the activity it
        // started, here the contacts screen.
        AppRun.idleUntil(login::isFinishing);
        activity = (ContactsActivity) AppRun.follow(login);
        // With default settings the list sorts by the displayed first-then-last name.
        assertEquals(List.of("Anna Zielińska", "Biuro Rachunkowe Nowak", "Hans Becker", "Marek Kowalski", "Piotr Adamski"), names(5));
        pl.cyrelor.addressbook.adapters.ContactsAdapter adapter = (pl.cyrelor.addressbook.adapters.ContactsAdapter) list().getAdapter();
        // Section titles are the first letter of the sort key, so the first row's header is A.
        assertEquals("A", adapter.getSectionTitle(0));
        assertEquals("Lipowa 5/2, Kraków", row(0).address.getText().toString());
        assertEquals(View.VISIBLE, row(0).cyvarixId.getVisibility());
        assertEquals(View.GONE, row(1).cyvarixId.getVisibility());
        // The empty-state panel is hidden whenever the list has rows.
        assertEquals(View.GONE, activity.findViewById(R.id.empty_container).getVisibility());
    }

    @Test
    public void pickerReturnsTheTappedContact() {
        open(true);
        names(5);
        // In picker mode a tap on a row ends the screen instead of opening the contact form.
        row(3).rowContainer.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The chosen contact comes back as a serialized Address under the result_contact extra.
        Address picked = (Address) shadowOf(activity).getResultIntent().getSerializableExtra("result_contact");
        assertEquals("Kowalski", picked.lastName);
        assertEquals("00-950", picked.zipCode);
        // A plain picker hides the add button; only the compose form's picker, opened below,
        // offers it.
        assertEquals(View.GONE, activity.findViewById(R.id.add_contact_btn).getVisibility());

        // the e-mailbox compose form's picker offers "add", which returns no contact
        open(true, true);
        // The second open replaced activity, while the first controller stays in opened for
        // tearDown.
        activity.findViewById(R.id.add_contact_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent().getSerializableExtra("result_contact"));
    }

    @Test
    public void searchAndGroupFilterNarrowTheList() {
        open(false);
        names(5);
        SearchView search = (SearchView) activity.getToolbar().getMenu().findItem(R.id.action_search).getActionView();
        // Filtering runs as the query is typed, without submitting, and matches
        // case-insensitively: the lowercase query finds the capitalised surname.
        search.setQuery("kowal", false);
        assertEquals(List.of("Marek Kowalski"), names(1));
        search.setQuery("zzz", false);
        names(0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_container).getVisibility());
        // With no match the empty panel shows the nothing_found text rather than the empty-book
        // one.
        assertEquals(activity.getString(R.string.nothing_found), ((TextView) activity.findViewById(R.id.outcome)).getText().toString());
        // An empty query restores all five rows.
        search.setQuery("", false);
        names(5);

        shadowOf(activity).clickMenuItem(R.id.action_filters);
        AlertDialog filters = dialog("FiltersDialogFragment");
        ListView groups = (ListView) filters.findViewById(R.id.filters_container);
        // The group rows load asynchronously, so the test waits for both before ticking one.
        AppRun.idleUntil(() -> groups.getAdapter().getCount() == 2);
        // groups sorted by name: Praca, Rodzina
        groups.performItemClick(groups.getAdapter().getView(0, null, groups), 0, 0);
        // The positive button applies the ticked group; three of the five contacts belong to it.
        filters.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(List.of("Biuro Rachunkowe Nowak", "Marek Kowalski", "Piotr Adamski"), names(3));

        // a filter change keeps the search shown
        search.setQuery("kowal", false);
        assertEquals(List.of("Marek Kowalski"), names(1));
        shadowOf(activity).clickMenuItem(R.id.action_filters);
        AlertDialog again = dialog("FiltersDialogFragment");
        ListView groups2 = (ListView) again.findViewById(R.id.filters_container);
        AppRun.idleUntil(() -> groups2.getAdapter().getCount() == 2);
        // Ticking the second group as well still leaves one row, since the search query stays
        // applied on top of the filter.
        groups2.performItemClick(groups2.getAdapter().getView(1, null, groups2), 1, 1);
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(List.of("Marek Kowalski"), names(1));
    }

    @Test
    public void nameOrdersChangeSortingAndDisplay() {
        open(false);
        names(5);
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Fragment settings = fragment("SettingsFragment");
        // Lets the settings fragment build its view before its rows are clicked.
        AppRun.idle();
        settings.getView().findViewById(R.id.sorting_container).performClick();
        dialog("address_sort_order").findViewById(R.id.order_last_first_name).performClick();
        AppRun.idle();
        // The sorting row shows the label of the chosen order once the dialog closes.
        assertEquals(activity.getString(R.string.settings_order_last_first_name),
                ((TextView) settings.getView().findViewById(R.id.sorting_value)).getText().toString());
        // Back pops the settings fragment and the list reloads in the new order.
        activity.onBackPressed();
        // Sorting is now by last name while display stays first-then-last; the business entry
        // keeps its full name and sorts under B.
        assertEquals(List.of("Piotr Adamski", "Hans Becker", "Biuro Rachunkowe Nowak", "Marek Kowalski", "Anna Zielińska"), names(5));
        // The first section header now comes from the last name that leads the sort.
        assertEquals("A", ((pl.cyrelor.addressbook.adapters.ContactsAdapter) list().getAdapter()).getSectionTitle(0));

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        settings = fragment("SettingsFragment");
        AppRun.idle();
        settings.getView().findViewById(R.id.display_container).performClick();
        dialog("address_display_order").findViewById(R.id.order_last_first_name).performClick();
        AppRun.idle();
        activity.onBackPressed();
        // Display order now flips every personal name to last-then-first, while the business entry
        // reads the same as before.
        assertEquals(List.of("Adamski Piotr", "Becker Hans", "Biuro Rachunkowe Nowak", "Kowalski Marek", "Zielińska Anna"), names(5));
    }

    @Test
    public void addAndEditContact() {
        open(false);
        names(5);
        activity.findViewById(R.id.add_contact_btn).performClick();
        Fragment form = fragment("AddEditContactFragment");
        // The form fills the country field once its data loads, so a non-empty country shows the
        // form is ready for typing.
        AppRun.idleUntil(() -> form.getView() != null
                && ((TextView) form.getView().findViewById(R.id.country)).getText().length() > 0);
        ((EditText) form.getView().findViewById(R.id.first_name)).setText("Ewa");
        ((EditText) form.getView().findViewById(R.id.last_name)).setText("Nowicka");
        ((EditText) form.getView().findViewById(R.id.city)).setText("Lublin");
        EditText zip = form.getView().findViewById(R.id.zipcode);
        // deleting the hyphen takes the digit before it; typing in the middle adds no second hyphen
        zip.setText("12-345");
        // Removing the hyphen at index 2 of 12-345 also removes the digit 2 before it, leaving
        // 1345.
        zip.getText().delete(2, 3);
        assertEquals("1345", zip.getText().toString());
        zip.setText("12-3");
        // Deleting the 2 of 12-3 and typing 9 in its place gives 19-3, with the hyphen kept
        // single.
        zip.getText().delete(1, 2);
        zip.getText().insert(1, "9");
        assertEquals("19-3", zip.getText().toString());
        zip.setText("20-001");
        shadowOf(activity).clickMenuItem(R.id.action_save);
        // The new contact sorts by first name into the third row.
        assertEquals(List.of("Anna Zielińska", "Biuro Rachunkowe Nowak", "Ewa Nowicka", "Hans Becker", "Marek Kowalski", "Piotr Adamski"), names(6));
        // The server receives the postcode in its hyphenated form.
        assertTrue(book().contacts.values().stream().anyMatch(c -> c.get("lastName").getAsString().equals("Nowicka")
                && c.get("zipCode").getAsString().equals("20-001")));

        // edit Anna Zielińska: her form comes filled, her group ticked; the changed city reaches
        // the server, her e-mail (not on the form) stays
        row(0).rowContainer.performClick();
        Fragment edit = fragment("AddEditContactFragment");
        AppRun.idleUntil(() -> edit.getView() != null
                && ((EditText) edit.getView().findViewById(R.id.last_name)).getText().toString().equals("Zielińska"));
        // Group names load separately from the contact's fields, so this waits again for the
        // ticked group to appear.
        AppRun.idleUntil(() -> ((TextView) edit.getView().findViewById(R.id.groups)).getText().toString().equals("Rodzina"));
        ((EditText) edit.getView().findViewById(R.id.city)).setText("Tarnów");
        shadowOf(activity).clickMenuItem(R.id.action_save);
        // Waits until the edited row shows the new city, which happens only after the save
        // round-trip and reload.
        AppRun.idleUntil(() -> list() != null && "Lipowa 5/2, Tarnów".equals(row(0).address.getText().toString()));
        // c1 is the stub's key for the contact edited here.
        JsonObject anna = book().contacts.get("c1");
        assertEquals("Tarnów", anna.get("city").getAsString());
        // Fields absent from the form survive the save, so the update does not blank them on the
        // server.
        assertEquals("anna@mail.example", anna.get("email").getAsString());
        assertEquals(1, anna.getAsJsonArray("groups").size());
    }

    @Test
    public void multiDeleteRemovesMarkedContactsOnServerAndList() {
        open(false);
        names(5);
        // The long press starts selection mode and marks the first row; in that mode a plain tap
        // on the second row marks it instead of opening it.
        longPress(row(0).rowContainer);
        row(1).rowContainer.performClick();
        // Marked rows show as activated views.
        assertTrue(row(0).rowContainer.isActivated());
        assertTrue(row(1).rowContainer.isActivated());
        // The fragment keeps its action mode in a private field, read here by reflection to reach
        // its delete item.
        ActionMode mode = ReflectionHelpers.getField(fragment("ContactsListFragment"), "actionMode");
        mode.getMenu().performIdentifierAction(R.id.delete, 0);
        confirm();
        // The two marked contacts leave the list at once, while the server deletion may finish
        // later, hence the separate wait.
        assertEquals(List.of("Hans Becker", "Marek Kowalski", "Piotr Adamski"), names(3));
        AppRun.idleUntil(() -> book().contacts.size() == 3);
        assertFalse(book().contacts.containsKey("c1"));

        // the next opening refreshes from the server and keeps them gone
        open(false);
        assertEquals(List.of("Hans Becker", "Marek Kowalski", "Piotr Adamski"), names(3));
    }

    @Test
    public void groupsAreAddedRenamedAndDeleted() {
        open(false);
        names(5);
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Fragment settings = fragment("SettingsFragment");
        AppRun.idle();
        settings.getView().findViewById(R.id.groups_container).performClick();
        Fragment groupsFragment = fragment("GroupsManagementFragment");
        AppRun.idle();
        ListView groups = (ListView) groupsFragment.getView().findViewById(R.id.groups_list);
        // The group list loads asynchronously; the stub starts with two groups.
        AppRun.idleUntil(() -> groups.getAdapter().getCount() == 2);

        groupsFragment.getView().findViewById(R.id.add_group_btn).performClick();
        AlertDialog add = dialog("GroupOperationsDialogFragment");
        ((EditText) add.findViewById(R.id.group_name_et)).setText("Sąsiedzi");
        add.findViewById(R.id.right_btn).performClick();
        AppRun.idleUntil(() -> groups.getAdapter().getCount() == 3);
        // The new group appears third, after the two existing ones in name order.
        assertEquals("Sąsiedzi", groupName(groups, 2));

        // a second group of the same name is refused
        groupsFragment.getView().findViewById(R.id.add_group_btn).performClick();
        AlertDialog again = dialog("GroupOperationsDialogFragment");
        ((EditText) again.findViewById(R.id.group_name_et)).setText("praca");
        // The lowercase name matches an existing group regardless of case, and the server refuses
        // it.
        again.findViewById(R.id.right_btn).performClick();
        // The confirm button becomes visible again once the refused request returns, and the
        // dialog stays open.
        AppRun.idleUntil(() -> again.findViewById(R.id.right_btn).getVisibility() == View.VISIBLE);
        assertEquals(3, book().groups.size());
        // The left button closes the dialog without a further request.
        again.findViewById(R.id.left_btn).performClick();
        AppRun.idle();

        // rename Praca
        groups.getAdapter().getView(0, null, groups).findViewById(R.id.edit_btn).performClick();
        AlertDialog rename = dialog("GroupOperationsDialogFragment");
        ((EditText) rename.findViewById(R.id.group_name_et)).setText("Biuro");
        rename.findViewById(R.id.right_btn).performClick();
        AppRun.idleUntil(() -> "Biuro".equals(groupName(groups, 0)));
        // g2 is the stub's key for the renamed group.
        assertEquals("Biuro", book().groups.get("g2").get("name").getAsString());

        // delete Rodzina
        groups.getOnItemLongClickListener().onItemLongClick(groups, groups.getAdapter().getView(1, null, groups), 1, 1);
        android.support.v7.view.ActionMode mode = ReflectionHelpers.getField(groupsFragment, "deleteActionMode");
        mode.getMenu().performIdentifierAction(R.id.delete, 0);
        confirm();
        AppRun.idleUntil(() -> groups.getAdapter().getCount() == 2);
        AppRun.idleUntil(() -> book().groups.get("g1") == null);
        // Deleting the group also removes it from the contacts that belonged to it.
        assertEquals(0, book().contacts.get("c1").getAsJsonArray("groups").size());
    }

    /** A press held past the long-press timeout, then released. */
    private static void longPress(View view) {
        // Both events share this down time, so they form one gesture.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Advancing the main looper past the long-press timeout lets the view's posted long-press
        // check fire before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 300));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        AppRun.idle();
    }

    private static String groupName(ListView groups, int position) {
        // Builds a fresh row view from the adapter, so it reflects the adapter's current data
        // without a layout pass.
        return ((TextView) groups.getAdapter().getView(position, null, groups).findViewById(R.id.group_name)).getText().toString();
    }
}
