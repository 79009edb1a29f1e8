/*
 * Drives the payments screens under Robolectric against the server from AppRun, which records the
 * gateway orders and card orders that the assertions read back. Each test builds an entry intent
 * through home or postcardHome, taps a method row, follows the screen it starts, and checks the
 * toast, dialog, result code and recorded order. Robolectric neither runs started services nor
 * passes results between activities, so waitFor runs each queued PaymentsService command by hand
 * and the tests hand results back with receiveResult.
 */
package com.futuremind.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.futuremind.payments.activities.PaymentsHomeActivity;
import com.futuremind.payments.activities.SkycashActivity;
import com.futuremind.payments.activities.SmsPremiumActivity;
import com.futuremind.payments.models.CyvarixOrder;
import com.futuremind.payments.models.PaymentMethodModel;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import pl.dalmevia.mobile.avantispayments.sevice.PaymentsService;
import pl.dalmevia.mobile.neokartka.activities.PreviewSummaryActivity;
import pl.dalmevia.mobile.neokartka.data.HistoryElement;
import pl.dalmevia.mobile.neokartka.data.SharedUserData;
import pl.mivelio.efaktury.rest.entities.MailboxPaymentMethod;
import pl.mivelio.efaktury.rest.models.MailboxOrderProcess;
import pl.przelewy24.p24lib.transfer.TransferActivity;
import pl.renririo.cyvarix.AppRun;
import stubserver.Payments;
import stubserver.StubServer;

/**
 * Paying for an order against the stand-in gateways, started as the e-mailbox starts the payments
 * (a MailboxOrderProcess; with extra_order_nr and a chosen method, as for a pending message) or as
 * a postcard's preview does: the method list with the gateway's payment points and the SkyCash
 * account, and each method's screen, which ends with the order unpaid. The paid path only with the
 * gateway set to paid here.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {

    private StubServer server;
    private Application app;

    @Before
    public void setUp() {
        // The server is shared through AppRun, so reset clears what earlier tests recorded and
        // onlyOrder can expect exactly one order.
        server = AppRun.server();
        server.reset();
        AppRun.bindSpiceServices();
        app = RuntimeEnvironment.getApplication();
        // The SIM starts absent; the direct-billing test is the one that switches to a ready SIM
        // with an operator code.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(TelephonyManager.SIM_STATE_ABSENT);
    }

    /** Runs the gateway requests the helper started until the condition holds. */
    private static void waitFor(BooleanSupplier condition) {
        AppRun.idleUntil(() -> {
            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                // On every check, each service intent queued by startService is drained here: the
                // service is built, created and given one start command, so the request it carries
                // runs before the condition is read again.
                Robolectric.buildService(PaymentsService.class, started).create().startCommand(0, 1);
            }
            return condition.getAsBoolean();
        });
    }

    private static PaymentMethodModel method(String type) {
        MailboxPaymentMethod method = new MailboxPaymentMethod();
        method.setPaymentType(type);
        // Every method costs "350", which the rows show as 3.50 zł and the postpaid screen as
        // 3.50.
        method.setPrice("350");
        return new PaymentMethodModel(method);
    }

    /** The payments home as the e-mailbox opens it; with a chosen method it pays order "E-7". */
    private Activity home(String chosen, String... types) {
        CyvarixOrder order = new CyvarixOrder();
        order.name = "list1";
        for (String type : types) {
            order.paymentMethods.add(method(type));
        }
        Intent intent = new Intent(app, PaymentsHomeActivity.class);
        if (chosen != null) {
            order.selectedPaymentMethod = method(chosen);
            // The chosen method is also added to the offered list, and only this path sets the
            // order number.
            order.paymentMethods.add(order.selectedPaymentMethod);
            intent.putExtra("extra_order_nr", "E-7");
        }
        intent.putExtra("extra_cyvarix_order", order);
        // The message id "local-1" passed here is what the paid test expects back in the home's
        // result.
        intent.putExtra("extra_order_process", new MailboxOrderProcess("local-1", "cookie-1"));
        Activity home = AppRun.start(intent);
        // Returns once the no-payment-point view is hidden; a later test sees that view shown
        // again after the list loses its payment points.
        waitFor(() -> home.findViewById(R.id.skycash_no_paymentpoint).getVisibility() != android.view.View.VISIBLE);
        return home;
    }

    /** The payments home a catalogue postcard to one recipient opens from its preview's "pay". */
    private Activity postcardHome() {
        HistoryElement card = new Gson().fromJson("{formatId:0,predefinedImageItem:{imageGuid:T101,"
                + "miniURL:'cards/mini/T101.png',largeURL:'cards/large/T101.png'},order:{"
                + "sender:{firstName:Jan,lastName:Nowak,city:Warszawa},"
                + "buyerDetail:{firstName:Jan,lastName:Nowak,email:'jan@example.com'},"
                + "recipient:[{firstName:Anna,lastName:Kowalska,city:Piątek,countryCode:PL,country:{countryId:PL}}]}}",
                HistoryElement.class);
        // The card is saved to history under its own id before the preview is opened from it.
        SharedUserData.getInstance(app).saveHistoryElements(new HashMap<>(Map.of(card.getId(), card)));
        Activity preview = AppRun.start(PreviewSummaryActivity.intentFromHistory(app, card));
        // The consent box is ticked before pay, and the home is the activity that the preview then
        // starts.
        preview.findViewById(R.id.basic_processing_consent).performClick();
        preview.findViewById(R.id.pay_button).performClick();
        AppRun.idleUntil(() -> shadowOf(preview).peekNextStartedActivity() != null);
        Activity home = AppRun.follow(preview);
        waitFor(() -> home.findViewById(R.id.payment_p24_bill).isShown());
        return home;
    }

    /** Taps the method's row and starts the screen it opens. */
    private static Activity choose(Activity home, int row) {
        home.findViewById(row).performClick();
        return AppRun.follow(home);
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(android.view.View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The texts a showing dialog shows. */
    private static List<String> shown(Dialog dialog) {
        // A dismissed dialog yields an empty list, so a contains check on it fails instead of
        // reading a hidden window.
        return dialog.isShowing() ? AppRun.screenText(dialog.getWindow().getDecorView()) : List.of();
    }

    private static void signInSkyCash() {
        // Stores the number and its password, under a key ending with that number, so the tests
        // start signed in without going through the login screen.
        RuntimeEnvironment.getApplication().getSharedPreferences("skycash_sp", Context.MODE_PRIVATE).edit()
                .putString("skycash_msisdn", "600100200").putString("skycash_credentials600100200", "Haslo123").commit();
    }

    private Payments.Order onlyOrder() {
        List<Payments.Order> orders = server.payments.orders();
        assertEquals(1, orders.size());
        return orders.get(0);
    }

    @Test
    public void methodListShowsGatewayPricesAndSkyCashAccountAndBackAsksBeforeCancelling() {
        signInSkyCash();
        Activity home = home(null, "P_SMS", "P24_CARD", "P24_BILL", "SC_PURSE", "SC_CC", "DB_TMOBILE");
        // The balance appears only after the account is fetched, so the rows are checked after it.
        waitFor(() -> text(home, R.id.sc_balance).contains("25.00"));

        // Each of the six rows is visible and shows the price from method(), 3.50 zł.
        for (int row : new int[] {R.id.payment_sms, R.id.payment_p24_cc, R.id.payment_p24_bill,
                R.id.payment_sc_purse, R.id.payment_sc_card, R.id.payment_tmobile}) {
            assertTrue(home.findViewById(row).isShown());
            assertEquals("3.50 zł", ((TextView) home.findViewById(row).findViewById(R.id.payment_price)).getText().toString());
        }
        assertEquals("Przelew bankowy", text(home.findViewById(R.id.payment_p24_bill), R.id.sc_purse_title));
        assertTrue(text(home, R.id.sc_card_number).contains("1111"));

        // Back does not leave at once: it shows a confirmation, and only its positive button
        // finishes the home with RESULT_CANCELED, with no gateway order made.
        home.onBackPressed();
        AppRun.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(home.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertTrue(home.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(home).getResultCode());
        assertTrue(server.payments.orders().isEmpty());
    }

    @Test
    public void przelewy24TransferEndsUnpaidAndTheListIsFetchedAgainForAnotherMethod() {
        Activity home = postcardHome();
        home.findViewById(R.id.payment_p24_bill).performClick();
        // Tapping the row only queues the next screen; it is started by hand with the same intent,
        // which is kept for handing its result back later.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent started = shadowOf(home).getNextStartedActivity();
        Activity p24 = AppRun.start(started);
        waitFor(() -> shadowOf(p24).peekNextStartedActivity() != null);

        Intent transfer = shadowOf(p24).getNextStartedActivity();
        assertEquals(TransferActivity.class.getName(), transfer.getComponent().getClassName());
        // The transfer SDK's own activity is built, and its result is handed to the screen that
        // started it.
        Activity sdk = Robolectric.buildActivity(TransferActivity.class, transfer).setup().get();
        shadowOf(p24).receiveResult(transfer, shadowOf(sdk).getResultCode(), shadowOf(sdk).getResultIntent());

        assertEquals(TransferActivity.ERROR_PAYMENT_UNAVAILABLE, ShadowToast.getTextOfLatestToast());
        assertFalse(p24.isFinishing());
        Payments.Order order = onlyOrder();
        assertEquals("P24_BANK_TRANSFER", order.paymentType);
        // The gateway order carries the first card order's number as its partner transaction id
        // and stays pending.
        assertEquals(server.cards.orders().get(0).orderNr, order.partnerTransactionId);
        assertEquals("ORDER_PENDING", order.status);

        // Back on the list the payment points are gone, rows included, until declining to leave.
        p24.onBackPressed();
        // Back finishes the transfer screen and its result goes to the home, which then shows the
        // no-payment-point notice and hides the four rows that need a payment point.
        shadowOf(home).receiveResult(started, shadowOf(p24).getResultCode(), shadowOf(p24).getResultIntent());
        assertTrue(home.findViewById(R.id.skycash_no_paymentpoint).isShown());
        for (int row : new int[] {R.id.payment_p24_cc, R.id.payment_p24_bill, R.id.payment_sc_purse, R.id.payment_sc_card}) {
            assertFalse(home.findViewById(row).isShown());
        }
        // Back asks again; the negative button keeps the home open, the SMS row returns, and
        // choosing it starts SmsPremiumActivity after a second card order is made.
        home.onBackPressed();
        AppRun.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> home.findViewById(R.id.payment_sms).isShown());
        home.findViewById(R.id.payment_sms).performClick();
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(SmsPremiumActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, server.cards.orders().size());
    }

    @Test
    public void premiumSmsOrderStaysPendingAndTheScreenCancels() {
        Activity home = home("P_SMS");
        Activity sms = choose(home, R.id.payment_sms);
        ((TextView) sms.findViewById(R.id.phone_number)).setText("600100200");
        // The next menu item sends the order; the gateway leaves it pending, so the screen shows
        // its error toast and finishes cancelled.
        shadowOf(sms).clickMenuItem(R.id.action_next);
        waitFor(sms::isFinishing);

        assertEquals(sms.getString(R.string.sms_premium_order_error), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(sms).getResultCode());
        assertEquals("ORDER_PENDING", onlyOrder().status);
    }

    @Test
    public void directBillingTokenFromTheOperatorsSmsIsRefused() {
        ShadowTelephonyManager sim = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // The billing flow here runs with a ready SIM and this operator code, whereas setUp leaves
        // the SIM absent.
        sim.setSimState(TelephonyManager.SIM_STATE_READY);
        sim.setSimOperator("26002");
        // The gateway takes the order; the authorization with the token is refused.
        server.payments.paid = true;
        Activity home = home("DB_TMOBILE");
        Activity billing = choose(home, R.id.payment_tmobile);
        ((TextView) billing.findViewById(R.id.direct_billing_msisdn)).setText("600100200");
        billing.findViewById(R.id.direct_billing_number_ok).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // Paid is switched off once the order has been taken, so the authorization that the
        // incoming SMS triggers is refused.
        server.payments.paid = false;
        // SMS-DELIVER from 80460 with the token "4711"
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {HexFormat.of().parseHex("000405810864F000005210100000000004B45B2C06")}));
        // Idling delivers the SMS_RECEIVED broadcast, with its single PDU, to the app's receivers.
        AppRun.idle();
        // The billing screen starts the next one, which is followed here and checked for its back
        // warning.
        Activity result = AppRun.follow(billing);

        result.onBackPressed();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(shown(warning).contains(result.getString(R.string.payments_dialog_break_warn)));
        // only the buttons the dialog sets: no idle middle "OK"
        assertFalse(shown(warning).contains(result.getString(R.string.b_ok)));
        // After the left button the test keeps using the same screen and starts the transaction,
        // which the server refuses with the bad-request warning; that dialog's right button
        // finishes the screen cancelled.
        warning.findViewById(R.id.left_dialog_btn).performClick();
        result.findViewById(R.id.direct_billing_start_transaction).performClick();
        waitFor(() -> shown(ShadowDialog.getLatestDialog()).contains(result.getString(R.string.payments_dialog_warn_paymentfail_badrequest)));
        ShadowDialog.getLatestDialog().findViewById(R.id.right_dialog_btn).performClick();
        assertTrue(result.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(result).getResultCode());
    }

    @Test
    public void skyCashSignsInTheDataFileAccountOnlyAndItsWalletPaymentEndsUnpaid() {
        Activity login = AppRun.start(new Intent(app, SkycashActivity.class));
        ((TextView) login.findViewById(R.id.phone_number)).setText("600100200");
        ((TextView) login.findViewById(R.id.password)).setText("zle");
        login.findViewById(R.id.submit).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // A wrong password gives the not-authorized toast; the right one finishes the login.
        assertEquals(login.getString(R.string.payments_error_not_authorized), ShadowToast.getTextOfLatestToast());
        ((TextView) login.findViewById(R.id.password)).setText("Haslo123");
        login.findViewById(R.id.submit).performClick();
        waitFor(login::isFinishing);

        Activity home = home("SC_PURSE");
        waitFor(() -> text(home, R.id.sc_balance).contains("25.00"));
        Activity wallet = choose(home, R.id.payment_sc_purse);
        // The wallet screen shows the e-mail of the signed-in account; the PIN then sends the
        // payment, which stays pending.
        assertEquals("jan.kowalski@example.com", text(wallet, R.id.email));
        ((TextView) wallet.findViewById(R.id.pin)).setText("1357");
        wallet.findViewById(R.id.submit).performClick();
        waitFor(wallet::isFinishing);

        assertEquals(Activity.RESULT_CANCELED, shadowOf(wallet).getResultCode());
        assertEquals("SKY_CASH", onlyOrder().paymentType);
        assertEquals("ORDER_PENDING", onlyOrder().status);
    }

    @Test
    public void skyCashCardPaymentEndsUnpaid() {
        signInSkyCash();
        Activity home = home("SC_CC");
        waitFor(() -> text(home, R.id.sc_card_number).contains("1111"));
        Activity card = choose(home, R.id.payment_sc_card);
        ((TextView) card.findViewById(R.id.cvv)).setText("123");
        card.findViewById(R.id.submit).performClick();
        waitFor(card::isFinishing);

        assertEquals(Activity.RESULT_CANCELED, shadowOf(card).getResultCode());
        // The card path records its own payment type, and only the CVV is typed.
        assertEquals("SKY_CASH_CREDIT_CARD", onlyOrder().paymentType);
        assertEquals("ORDER_PENDING", onlyOrder().status);
    }

    @Test
    public void skyCashSettingsShowTheAccountWhileAddingACardAndRegisteringAreRefused() {
        signInSkyCash();
        Activity home = home("SC_PURSE");
        waitFor(() -> text(home, R.id.sc_balance).contains("25.00"));
        // The settings button of the wallet row starts SkycashActivity.
        home.findViewById(R.id.payment_sc).findViewById(R.id.settings).performClick();
        // settings left before their account refresh answers (held behind a task that waits)
        Runnable release = AppRun.holdAsyncTasks();
        // Async tasks are held so that this instance is destroyed before its account refresh
        // answers, and release lets that late answer arrive after destruction;
        // peekNextStartedActivity leaves the intent queued, so follow then starts a second
        // instance from it, whose data is checked.
        Robolectric.buildActivity(SkycashActivity.class, shadowOf(home).peekNextStartedActivity()).setup().pause().stop().destroy();
        release.run();
        AppRun.idle();
        Activity settings = AppRun.follow(home);
        assertEquals("jan.kowalski@example.com", text(settings, R.id.email));
        assertTrue(text(settings, R.id.balance).startsWith("25.00"));
        assertTrue(text(settings, R.id.sc_card_number).contains("1111"));

        settings.findViewById(R.id.add_card).performClick();
        // The card form is filled only after "enckey" appears in the "CCK" preferences.
        waitFor(() -> app.getSharedPreferences("CCK", Context.MODE_PRIVATE).contains("enckey"));
        ((TextView) settings.findViewById(R.id.name)).setText("Jan Kowalski");
        ((TextView) settings.findViewById(R.id.card_number)).setText("4111111111111111");
        ((android.widget.Spinner) settings.findViewById(R.id.expire_year)).setSelection(2);
        ((TextView) settings.findViewById(R.id.pin)).setText("1357");
        ((android.widget.CheckBox) settings.findViewById(R.id.regulations_checkbox)).setChecked(true);
        settings.findViewById(R.id.submit).performClick();
        // The server refuses adding the card, and registering a new number fails too; neither
        // makes a gateway order.
        waitFor(() -> "SkyCash odrzucił operację".equals(ShadowToast.getTextOfLatestToast()));

        Activity register = AppRun.start(new Intent(app, SkycashActivity.class));
        register.findViewById(R.id.register).performClick();
        AppRun.idle();
        ((TextView) register.findViewById(R.id.phone_number)).setText("600999888");
        register.findViewById(R.id.submit).performClick();
        waitFor(() -> register.getString(R.string.error_registering).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.payments.orders().isEmpty());
    }

    @Test
    public void postpaidOrderOpensItsOwnScreenWithThePriceAndNoGatewayOrder() {
        Activity home = home(null, "postpaid");
        // With only a postpaid method and none chosen, the home starts the postpaid screen itself,
        // showing the price without any gateway order.
        Activity postpaid = AppRun.follow(home);
        assertEquals("Do zapłaty: 3.50", text(postpaid, R.id.price));
        assertTrue(server.payments.orders().isEmpty());
    }

    @Test
    public void paidOnlyWhenTheGatewayIsSetToPaid() {
        server.payments.paid = true;
        Activity home = home("P_SMS");
        home.findViewById(R.id.payment_sms).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        Activity sms = AppRun.start(started);
        ((TextView) sms.findViewById(R.id.phone_number)).setText("600100200");
        shadowOf(sms).clickMenuItem(R.id.action_next);
        // The SMS info shows "KP.1" once the accepted order answers.
        waitFor(() -> text(sms, R.id.sms_info).contains("KP.1"));
        assertEquals("ORDER_ACCEPTED", onlyOrder().status);

        sms.findViewById(R.id.proceed).performClick();
        // Proceed finishes the SMS screen with its result, which is handed back so that the home
        // finishes with RESULT_OK and returns the message id from its MailboxOrderProcess.
        shadowOf(home).receiveResult(started, shadowOf(sms).getResultCode(), shadowOf(sms).getResultIntent());
        assertTrue(home.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(home).getResultCode());
        assertEquals("local-1", shadowOf(home).getResultIntent().getStringExtra(MailboxOrderProcess.EXTRA_MSG_ID));
    }
}
