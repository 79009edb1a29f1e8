/*
 * Robolectric tests drive the postcard ordering flow against the test server reached through
 * AppRun.server(). The flow runs from the collage creator's "next" through the card back, the
 * preview with its consent and sending date, the payment list and the order summary, and it also
 * covers the history screen. The helpers chain the screens: creator() starts the creator,
 * reverse() follows "next", and payments() fills the back and reaches the payment list. Each step
 * idles through AppRun and follows the last started intent. The steps share the history kept in
 * SharedUserData, keyed by each screen's "historyId" extra, which stored() reads back.
 */
package pl.dalmevia.mobile.neokartka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.futuremind.payments.activities.PaymentsHomeActivity;
import com.futuremind.payments.activities.Przelewy24Activity;
import com.futuremind.payments.models.CyvarixOrder;
import com.google.gson.JsonObject;

import com.google.gson.Gson;
import com.squareup.timessquare.CalendarPickerView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import pl.cyrelor.addressbook.activties.ContactsActivity;
import pl.cyrelor.addressbook.rest.entities.Address;
import pl.cyvarix.common.authentication.AccountUtils;
import pl.cyvarix.common.authentication.LoginActivity;
import pl.cyvarix.common.db.countries.Country;
import pl.cyvarix.common.utils.SharedPreferencesHelper;
import pl.dalmevia.mobile.avantispayments.sevice.PaymentsService;
import pl.dalmevia.mobile.neokartka.activities.CollageCreatorActivity;
import pl.dalmevia.mobile.neokartka.activities.HistoryActivity;
import pl.dalmevia.mobile.neokartka.activities.OrderSummaryActivity;
import pl.dalmevia.mobile.neokartka.activities.PreviewSummaryActivity;
import pl.dalmevia.mobile.neokartka.activities.ReverseActivity;
import pl.dalmevia.mobile.neokartka.cardmodels.Collage;
import pl.dalmevia.mobile.neokartka.cardmodels.CollagesHelper;
import pl.dalmevia.mobile.neokartka.data.HistoryElement;
import pl.dalmevia.mobile.neokartka.data.SharedUserData;
import pl.dalmevia.mobile.neokartka.rest.entities.Order;
import pl.dalmevia.mobile.neokartka.fragment.GreetingsFragment;
import pl.dalmevia.mobile.neokartka.rest.entities.PredefinedImageItem;
import pl.dalmevia.mobile.neokartka.rest.entities.Recipient;
import pl.dalmevia.mobile.neokartka.rest.entities.Sender;
import pl.dalmevia.mobile.neokartka.rest.requests.OrderStatusRequest;
import pl.renririo.cyvarix.AppRun;
import pl.renririo.neokartka.R;
import stubserver.Cards;

/**
 * The postcard back, preview, order, order summary and history, from the creator's "next".
 */
@RunWith(RobolectricTestRunner.class)
public class CardOrderTest {

    @Before
    public void setUp() {
        // The reset comes first so that projects().get(0) and orders().get(0) in a test refer to
        // the requests that test made, not to those of an earlier test.
        AppRun.server().reset();
        AppRun.bindSpiceServices();
        // Statics of the app outlive Robolectric's per-test application.
        ReflectionHelpers.setStaticField(AccountUtils.class, "accountManager", null);
        // Granted before any activity starts, so every screen opened later in the test already
        // sees the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void cardBackTakesGreetingsLocationSenderAndRecipients() {
        // Walks the four sections of the card back in turn and then checks what was kept in the
        // stored order. The greetings are cut to the limit, and the GPS location survives a
        // cancelled second lookup. The sender is saved, and the recipients are added, renamed and
        // deleted.
        ReverseActivity reverse = reverse(creator(false));

        reverse.findViewById(R.id.reverse_first_wishes).performClick();
        AppRun.idle();
        // sub() returns whichever fragment the card back currently shows in its container, here
        // the greetings form.
        View greetings = sub(reverse).getView();
        StringBuilder longText = new StringBuilder();
        // The loop adds "Wszystkiego " (12 characters) 40 times, which makes 480 characters. The
        // expected "300/300" therefore shows that the field keeps only the first 300.
        for (int i = 0; i < 40; i++) {
            longText.append("Wszystkiego ");
        }
        ((EditText) greetings.findViewById(R.id.greetings)).setText(longText);
        assertEquals("300/300", text(greetings, R.id.counter));
        shadowOf(reverse).clickMenuItem(R.id.accept);
        AppRun.idle();
        // After accept, the back shows the greetings that were kept, so their length must be
        // exactly the 300 the counter allowed.
        assertEquals(300, text(reverse.getWindow().getDecorView(), R.id.reverse_first_wishes_text).length());

        // The device position named by the geocoder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) reverse.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.2297);
        here.setLongitude(21.0122);
        here.setTime(System.currentTimeMillis());
        // The provider is enabled before the fix is simulated, so the position is delivered to the
        // app when it asks for it.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(here);
        reverse.findViewById(R.id.reverse_location).performClick();
        AppRun.idle();
        View location = ((DialogFragment) reverse.getSupportFragmentManager().findFragmentByTag("location")).getView();
        location.findViewById(R.id.get_from_gps).performClick();
        // The geocoder answers asynchronously, so the test idles until the field holds the
        // expected place instead of idling once.
        AppRun.idleUntil(() -> text(location, R.id.edit_text_input_singleline).equals("Warszawa, Polska"));
        location.findViewById(R.id.done_btn).performClick();
        AppRun.idle();
        assertEquals("Warszawa, Polska", text(reverse.getWindow().getDecorView(), R.id.reverse_location_text));
        // the dialog closed before a failed geocoding answer (held behind a waiting task; no proxy answers)
        reverse.findViewById(R.id.reverse_location).performClick();
        AppRun.idle();
        // From here on, async tasks are held until release runs. This lets the cancel click below
        // close the dialog while the GPS lookup is still pending.
        Runnable release = AppRun.holdAsyncTasks();
        View again = ((DialogFragment) reverse.getSupportFragmentManager().findFragmentByTag("location")).getView();
        again.findViewById(R.id.get_from_gps).performClick();
        // The dialog is closed before any geocoding result exists, which is the case under test.
        again.findViewById(R.id.cancel_btn).performClick();
        AppRun.idle();
        // These properties are JVM-wide, so they are set only around release and cleared right
        // after it. Later requests in this and other tests must not go through them.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9");
        release.run();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        AppRun.idle();
        // The late, failed answer arrives after the dialog is gone and must leave the location
        // from the first lookup in place.
        assertEquals("Warszawa, Polska", text(reverse.getWindow().getDecorView(), R.id.reverse_location_text));

        reverse.findViewById(R.id.reverse_sender).performClick();
        AppRun.idle();
        View sender = sub(reverse).getView();
        // fill() takes id/text pairs, so the arguments must alternate between a view id and the
        // text for it.
        fill(sender, R.id.first_name, "Jan", R.id.last_name, "Nowak", R.id.email, "jan@example.com",
                R.id.street, "Długa", R.id.bld_no, "5", R.id.zipcode, "00-950", R.id.city, "Warszawa");
        shadowOf(reverse).clickMenuItem(R.id.accept);
        AppRun.idle();
        // A guest is asked whether to keep the data in the profile.
        ((DialogFragment) reverse.getSupportFragmentManager().findFragmentByTag("ShouldSaveSenderDialog"))
                .getDialog().findViewById(android.R.id.button1).performClick();
        AppRun.idle();
        // The text is read only after the save-to-profile dialog is confirmed, because the summary
        // row is checked once that dialog is gone.
        assertEquals("Jan Nowak", text(reverse.getWindow().getDecorView(), R.id.reverse_sender_text));

        // An empty list opens the form for the first recipient; the header row adds the next.
        reverse.findViewById(R.id.reverse_recipients).performClick();
        AppRun.idle();
        // The list is empty at this point, so the click above opened the form for the first
        // recipient, and addRecipient fills and accepts it.
        addRecipient(reverse, "Anna", "Kowalska");
        ListView list = sub(reverse).getView().findViewById(R.id.recipients_list);
        shadowOf(list).performItemClick(0);
        AppRun.idle();
        // The next one from the address book, which asks a guest to sign in first.
        sub(reverse).getView().findViewById(R.id.add_from_contacts).performClick();
        // getNextStartedActivity removes the intent it returns, so the next call sees the contacts
        // intent started after the sign-in result.
        Intent login = shadowOf(reverse).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The account is added before the result is delivered, so the card back sees a signed-in
        // user when it handles that result.
        signIn();
        shadowOf(reverse).receiveResult(login, Activity.RESULT_OK, null);
        Intent contacts = shadowOf(reverse).getNextStartedActivity();
        assertEquals(ContactsActivity.class.getName(), contacts.getComponent().getClassName());
        Address contact = new Address();
        contact.firstName = "Piotr";
        contact.lastName = "Zieliński";
        contact.street = "Łęczycka";
        contact.houseNo = "10";
        contact.zipCode = "99-120";
        contact.city = "Piątek";
        contact.countryCode = "PL";
        // The chosen address reaches the back under the "result_contact" extra, as a contacts
        // screen result would.
        shadowOf(reverse).receiveResult(contacts, Activity.RESULT_OK, new Intent().putExtra("result_contact", contact));
        AppRun.idle();
        shadowOf(reverse).clickMenuItem(R.id.accept);
        AppRun.idle();
        // The list is looked up again after each accept because the fragment in the container may
        // have been replaced.
        list = sub(reverse).getView().findViewById(R.id.recipients_list);
        // Row 0 is the header, so row 1 is the first recipient added. Its form is reopened and
        // only the first name is changed.
        shadowOf(list).performItemClick(1);
        AppRun.idle();
        fill(sub(reverse).getView(), R.id.first_name, "Agnieszka");
        shadowOf(reverse).clickMenuItem(R.id.accept);
        AppRun.idle();
        list = sub(reverse).getView().findViewById(R.id.recipients_list);
        // Row 2 is the recipient from the address book. A long click on it starts the delete
        // action mode.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 0);
        // The action mode is read from the fragment's field by reflection, so its delete item can
        // be run directly.
        android.support.v7.view.ActionMode deleteMode = ReflectionHelpers.getField(sub(reverse), "deleteActionMode");
        deleteMode.getMenu().performIdentifierAction(R.id.delete, 0);
        AppRun.idle();
        shadowOf(reverse).clickMenuItem(R.id.accept);
        AppRun.idle();

        // Of three recipients, one was deleted and one was renamed, so a single recipient must
        // remain with the new first name. The recipient also carries the first greetings, and the
        // buyer's email comes from the sender form.
        Order order = stored(reverse).getOrder();
        assertEquals(1, order.recipients.size());
        Recipient recipient = order.recipients.get(0);
        assertEquals("Agnieszka", recipient.firstName);
        assertEquals(order.getFirstGreetings(), recipient.cardGreetings);
        assertEquals("Warszawa, Polska", order.mGeo);
        assertEquals("jan@example.com", order.buyer.email);
        assertEquals("Agnieszka Kowalska", text(reverse.getWindow().getDecorView(), R.id.reverse_recipients_text));
    }

    @Test
    public void previewPaysThroughUploadPreOrderAndOrderThenSummaryShowsUnpaidStatus() {
        // Goes through the card back and preview to the payment list with one recipient. It checks
        // the pre-order, the image upload and the order the server received, then the summary when
        // the gateway reports no payment.
        Activity creator = creator(false);
        Activity home = payments(creator);
        Cards.Project project = AppRun.server().cards.projects().get(0);
        // The pre-order names the item under which the collage image is uploaded, so a non-empty
        // upload for that symbol shows the image was sent.
        String guid = project.preOrder.get("itemSymbol").getAsString();
        assertTrue(AppRun.server().cards.upload(guid).length > 0);
        // Only the pre-order's fields go out: no project id, no card texts but the recipients'.
        assertFalse(project.preOrder.has("chosenProjectId") || project.preOrder.has("buyerDetail")
                || project.preOrder.has("cardFirstGreetings"));
        // The first entry of the pre-order's "recipient" array carries the greetings set on the
        // back as its "cardContents". It carries no "country" field.
        JsonObject sent = project.preOrder.getAsJsonArray("recipient").get(0).getAsJsonObject();
        assertEquals("Pozdrowienia z Piątku", sent.get("cardContents").getAsString());
        assertFalse(sent.has("country"));

        CyvarixOrder cyvarixOrder = (CyvarixOrder) home.getIntent().getSerializableExtra("extra_cyvarix_order");
        assertEquals(6, cyvarixOrder.paymentMethods.size());
        assertListsShownPrice(creator, home);
        home.findViewById(R.id.payment_p24_cc).performClick();
        // waitFor also runs the payment service requests. It returns once the card choice has
        // started the gateway screen.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Cards.CardOrder order = AppRun.server().cards.orders().get(0);
        // The order request must hold exactly these five keys, no more and no fewer.
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("shopcode", "buyerDetail", "invoice",
                "termsAcceptance", "orderPrice")), order.order.keySet());
        assertEquals("650", order.order.get("orderPrice").getAsString());

        // The payment screen ends; the gateway has not been paid.
        Intent payment = shadowOf(home).getNextStartedActivity();
        assertEquals(Przelewy24Activity.class.getName(), payment.getComponent().getClassName());
        // A static field, so it keeps its value across tests; the finally block puts it back. With
        // 0 retries, the summary stops polling after the first status answer, "pending" here.
        OrderStatusRequest.max_retries = 0;
        try {
            shadowOf(home).receiveResult(payment, Activity.RESULT_OK, null);
            Activity summary = AppRun.follow(home);
            assertTrue(summary instanceof OrderSummaryActivity);
            AppRun.idleUntil(() -> text(summary.getWindow().getDecorView(), R.id.progressTxtInfo)
                    .equals(summary.getString(R.string.waiting_for_order_payment)));
            // The summary stores the server's order number and status in the history element it
            // was opened for.
            assertEquals(order.orderNr, stored(summary).getOrderResponse().orderNo);
            assertEquals("pending", stored(summary).getOrderResponse().status);
        } finally {
            OrderStatusRequest.max_retries = 5;
        }

        // A booklet of the same size is quoted at its own price, the one its creator shows.
        Activity booklet = creator(true);
        // The same comparison, repeated for a booklet format, checks that the payment list follows
        // the format's price and not a fixed one.
        assertListsShownPrice(booklet, payments(booklet));
    }

    /** Follows the creator's card to the payment list: back, preview with the consent, "pay". */
    private static Activity payments(Activity creator) {
        // The back is filled through the activity's setters rather than its forms, since the form
        // flow is covered by the first test.
        ReverseActivity reverse = reverse(creator);
        reverse.setWishes("Pozdrowienia z Piątku", GreetingsFragment.FIRST_WISHES);
        Sender sender = new Sender();
        sender.firstName = "Jan";
        sender.lastName = "Nowak";
        sender.email = "jan@example.com";
        sender.street = "Długa";
        sender.bldNo = "5";
        sender.code = "00-950";
        sender.city = "Warszawa";
        reverse.setSender(sender);
        Recipient recipient = new Recipient();
        recipient.firstName = "Anna";
        recipient.lastName = "Kowalska";
        recipient.street = "Polna";
        recipient.bldNo = "1";
        recipient.code = "99-120";
        recipient.city = "Piątek";
        recipient.countryCode = "PL";
        recipient.country = Country.getPoland();
        reverse.addRecipient(recipient);
        shadowOf(reverse).clickMenuItem(R.id.action_next);
        // "next" starts the preview only after asynchronous work, so the test idles until an
        // activity has been started.
        AppRun.idleUntil(() -> shadowOf(reverse).peekNextStartedActivity() != null);
        Activity preview = AppRun.follow(reverse);
        assertTrue(preview instanceof PreviewSummaryActivity);
        // A full collage bitmap name in the stored history shows the whole collage was rendered
        // before the preview opened.
        assertNotNull(stored(preview).getCollage().getFullCollageBitmapName());
        assertEquals("1", text(preview.getWindow().getDecorView(), R.id.recipients_text));

        // A guest pays only with the personal data consent.
        preview.findViewById(R.id.pay_button).performClick();
        AppRun.idle();
        // The first "pay" with the consent unchecked only shows the consent error toast. It starts
        // nothing.
        assertEquals(preview.getString(R.string.rodo_not_checked_error), ShadowToast.getTextOfLatestToast());
        preview.findViewById(R.id.basic_processing_consent).performClick();
        preview.findViewById(R.id.pay_button).performClick();
        AppRun.idleUntil(() -> shadowOf(preview).peekNextStartedActivity() != null);
        Activity home = AppRun.follow(preview);
        assertTrue(home instanceof PaymentsHomeActivity);
        // waitFor also runs the service requests, so the card option appears once the payment data
        // has arrived.
        waitFor(() -> home.findViewById(R.id.payment_p24_cc).isShown());
        return home;
    }

    /** The payment list shows the card at the price the creator showed (decimal comma or point). */
    private static void assertListsShownPrice(Activity creator, Activity payments) {
        // Both prices have commas replaced by points, so "6,50" on one screen and "6.50" on the
        // other compare equal.
        assertEquals(text(creator.getWindow().getDecorView(), R.id.card_price_txt).replace(',', '.'),
                text(payments.findViewById(R.id.payment_p24_cc), R.id.payment_price).replace(',', '.'));
    }

    @Test
    public void previewBlocksHolidaysForTheSendingDate() {
        // The first working day after today becomes a holiday at the calendar service.
        Calendar day = Calendar.getInstance();
        // The pattern matches the date strings kept by the server, so format() output can be
        // looked up in its non-working days.
        SimpleDateFormat server = new SimpleDateFormat("yyyy-MM-dd");
        // The loop always moves at least one day ahead. It skips Saturdays, Sundays and days
        // already marked non-working: from a Friday it passes Saturday and Sunday and stops at
        // Monday, unless Monday is listed.
        do {
            day.add(Calendar.DAY_OF_MONTH, 1);
        } while (day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY
                || AppRun.server().cards.nonWorkingDays().contains(server.format(day.getTime())));
        String holiday = server.format(day.getTime());
        AppRun.server().cards.addNonWorkingDay(holiday);

        HistoryElement card = card(null);
        // The preview opens from a history card that has no order response.
        Activity preview = AppRun.start(PreviewSummaryActivity.intentFromHistory(RuntimeEnvironment.getApplication(), card));
        // The default date, first taken before the calendar answered, moves past the new holiday.
        AppRun.idleUntil(() -> Arrays.asList(SharedPreferencesHelper.getInstance(preview).getHolidays()).contains(holiday));
        // The chosen sending date is read from the preview's history element by reflection, since
        // the test has no view that shows it in this form.
        String sending = ReflectionHelpers.<HistoryElement>getField(preview, "historyElement").getOrder().mSendingDate;
        // The dates are in yyyy-MM-dd format, so comparing the strings also compares the dates in
        // time order.
        assertTrue(sending.compareTo(holiday) > 0);

        preview.findViewById(R.id.calendar_icon).performClick();
        AppRun.idle();
        CalendarPickerView picker = ReflectionHelpers.getField(preview, "sendingDatePickerView");
        // The picker refuses the holiday that was added.
        assertFalse(picker.selectDate(day.getTime()));
        // The picker accepts the stored sending date. Parsing with a ParsePosition returns a Date
        // without the checked ParseException of parse(String).
        assertTrue(picker.selectDate(server.parse(sending, new java.text.ParsePosition(0))));
    }

    @Test
    public void historyReopensProjectsInTheCreatorAndOrdersInTheirSummary() {
        // Four cards are built: a plain project, a pending order, a pre-payment order, and one
        // that is deleted below.
        HistoryElement project = card(null);
        HistoryElement ordered = card("pending");
        HistoryElement left = card("pre_payment");
        HistoryElement deleted = card(null);
        HashMap<String, HistoryElement> history = new HashMap<>();
        for (HistoryElement element : new HistoryElement[] {project, ordered, left, deleted}) {
            history.put(element.getId(), element);
        }
        SharedUserData.getInstance(RuntimeEnvironment.getApplication()).saveHistoryElements(history);

        Activity activity = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class));
        ListView list = activity.findViewById(R.id.history_list);
        // The adapter starts with one row for each of the four saved cards.
        assertEquals(4, list.getAdapter().getCount());
        int row = 0;
        // The rows come from a HashMap, so their order is not fixed and the deleted card's row is
        // found by its id. The loop relies on that row being present.
        while (!((HistoryElement) list.getAdapter().getItem(row)).getId().equals(deleted.getId())) {
            row++;
        }
        // getView builds the row, and its menu button opens the confirmation dialog that is
        // accepted below.
        list.getAdapter().getView(row, null, list).findViewById(R.id.hl_button_menu).performClick();
        AppRun.idle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        // Deleting removes the card both from the stored history and from the list on screen.
        assertFalse(SharedUserData.getInstance(activity).getHistoryElements().containsKey(deleted.getId()));
        assertEquals(3, list.getAdapter().getCount());

        HashMap<String, String> opens = new HashMap<>();
        // Each of the three remaining rows is opened in turn. Popping the started intent records
        // which screen each card's id leads to.
        for (int i = 0; i < 3; i++) {
            String id = ((HistoryElement) list.getAdapter().getItem(i)).getId();
            list.getAdapter().getView(i, null, list).findViewById(R.id.hl_body_button).performClick();
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(id, next.getStringExtra("historyId"));
            opens.put(id, next.getComponent().getShortClassName());
        }
        // A card without a response opens in the creator. A "pending" card opens its summary, and
        // a "pre_payment" card opens the preview again.
        assertTrue(opens.get(project.getId()).endsWith("CollageCreatorActivity"));
        assertTrue(opens.get(ordered.getId()).endsWith("OrderSummaryActivity"));
        assertTrue(opens.get(left.getId()).endsWith("PreviewSummaryActivity"));

        // the creator of an untouched card survives a rotation
        HistoryElement untouched = card(null);
        HashMap<String, HistoryElement> kept = SharedUserData.getInstance(activity).getHistoryElements();
        // The card's order is replaced by an empty one and saved, so the creator is opened for a
        // card with no recipients.
        kept.get(untouched.getId()).setOrder(new Order());
        SharedUserData.getInstance(activity).saveHistoryElements(kept);
        // recreate() destroys the activity and rebuilds it as a rotation would. The image
        // container must still be visible afterwards.
        CollageCreatorActivity creator = Robolectric.buildActivity(CollageCreatorActivity.class,
                CollageCreatorActivity.intentFromHistory(activity, untouched)).setup().recreate().get();
        AppRun.idle();
        assertEquals(View.VISIBLE, creator.findViewById(R.id.predefined_images_container).getVisibility());
    }

    /** A catalogue card with a sender and one recipient; with a status, pre-ordered or ordered. */
    private static HistoryElement card(String status) {
        HistoryElement card = new HistoryElement();
        // Gson builds the catalogue image item from the same JSON fields a server response would
        // hold.
        PredefinedImageItem item = new Gson().fromJson("{\"imageGuid\":\"T101\",\"miniURL\":\"cards/mini/T101.png\","
                + "\"largeURL\":\"cards/large/T101.png\"}", PredefinedImageItem.class);
        card.setPredefinedImageItem(item);
        card.setFormatId(0);
        Order order = new Order();
        Recipient recipient = new Recipient();
        recipient.firstName = "Anna";
        recipient.lastName = "Kowalska";
        recipient.countryCode = "PL";
        recipient.country = Country.getPoland();
        order.recipients.add(recipient);
        card.setOrder(order);
        // Only a card with a status gets an order response, and that response is what history uses
        // to choose the summary or the preview.
        if (status != null) {
            Order response = new Order();
            response.status = status;
            card.setOrderResponse(response);
        }
        // Each card is added to the stored history at once, so screens started from its id can
        // find it.
        HashMap<String, HistoryElement> history = SharedUserData.getInstance(RuntimeEnvironment.getApplication()).getHistoryElements();
        history.put(card.getId(), card);
        SharedUserData.getInstance(RuntimeEnvironment.getApplication()).saveHistoryElements(history);
        return card;
    }

    /** Runs the payment gateway requests the payments screen started until the condition holds. */
    private static void waitFor(BooleanSupplier condition) {
        // The payments screen starts its requests as services, which Robolectric only queues. Each
        // started intent is removed and run through a built PaymentsService, and only then is the
        // condition checked. The loop repeats while the condition is false.
        AppRun.idleUntil(() -> {
            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                Robolectric.buildService(PaymentsService.class, started).create().startCommand(0, 1);
            }
            return condition.getAsBoolean();
        });
    }

    /** Starts the creator with an empty collage; a booklet is the A5 of the formats' horizontal booklet page. */
    private static Activity creator(boolean booklet) {
        CollagesHelper.load(RuntimeEnvironment.getApplication());
        // Uses a clean copy of the first loaded collage, so each test begins with an empty card.
        Collage collage = Collage.getCleanCollage(CollagesHelper.getCollages().get(0));
        Activity creator = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), CollageCreatorActivity.class)
                .putExtra("collage", collage));
        if (booklet) {
            shadowOf(creator).clickMenuItem(R.id.action_formats);
            AppRun.idle();
            // The formats dialog shows its pages in a ViewPager. Its third page is made current so
            // that the booklet page gets built.
            ViewPager pages = creator.findViewById(R.id.pager);
            pages.setCurrentItem(2);
            AppRun.idle();
            // The ViewPager's children need not follow page order, so the page is found by its
            // title before its first format is clicked.
            for (int i = 0; i < pages.getChildCount(); i++) {
                if (text(pages.getChildAt(i), R.id.title).equals(creator.getString(R.string.card_horizontal_booklet))) {
                    pages.getChildAt(i).findViewById(R.id.format1).performClick();
                }
            }
            AppRun.idle();
        }
        return creator;
    }

    /** Follows the creator's "next" to the card back. */
    private static ReverseActivity reverse(Activity creator) {
        // "next" may first ask for confirmation in the "AcceptDeclineOnNext" dialog. It is
        // accepted when present, and the started card back is then followed.
        shadowOf(creator).clickMenuItem(R.id.action_next);
        AppRun.idle();
        DialogFragment dialog = (DialogFragment) ((AppCompatActivity) creator).getSupportFragmentManager()
                .findFragmentByTag("AcceptDeclineOnNext");
        if (dialog != null) {
            dialog.getDialog().findViewById(android.R.id.button1).performClick();
            AppRun.idle();
        }
        return (ReverseActivity) AppRun.follow(creator);
    }

    /** Signs in as the login screen does, with a session of the sign-in stand-in. */
    private static void signIn() {
        // The account gets an auth token from the server's session, so the app sees it as signed
        // in without going through the login screen.
        AccountManager manager = AccountManager.get(RuntimeEnvironment.getApplication());
        String type = RuntimeEnvironment.getApplication().getString(R.string.authenticator_account_type);
        Account account = new Account("jan.kowalski@example.com", type);
        manager.addAccountExplicitly(account, "Tajne123", null);
        manager.setAuthToken(account, type, AppRun.server().account.session("jan.kowalski@example.com"));
    }

    private static void addRecipient(ReverseActivity reverse, String firstName, String lastName) {
        // The form currently shown is filled with fixed address fields and accepted, which adds
        // the recipient.
        View form = sub(reverse).getView();
        fill(form, R.id.first_name, firstName, R.id.last_name, lastName, R.id.street, "Polna",
                R.id.bld_no, "1", R.id.zipcode, "99-120", R.id.city, "Piątek");
        shadowOf(reverse).clickMenuItem(R.id.accept);
        AppRun.idle();
    }

    private static HistoryElement stored(Activity activity) {
        // A screen's history element is the one stored under its own "historyId" extra. It is null
        // if the screen was started without that extra.
        HashMap<String, HistoryElement> history = SharedUserData.getInstance(activity).getHistoryElements();
        return history.get(activity.getIntent().getStringExtra("historyId"));
    }

    private static Fragment sub(ReverseActivity reverse) {
        return reverse.getSupportFragmentManager().findFragmentById(R.id.subfragments_container);
    }

    private static void fill(View root, Object... idsAndTexts) {
        // Works on pairs, so an odd number of arguments fails at the last id. A wrong view type
        // fails at the cast.
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((TextView) root.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
    }

    private static String text(View root, int id) {
        // Reads the TextView's current text. The id must belong to a TextView under the given
        // root.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
