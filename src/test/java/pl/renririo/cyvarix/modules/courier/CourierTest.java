/*
 * Tests the courier pickup order screen, reached from the drawer after the terms are accepted,
 * against the courier part of the server the app calls. The tests read back from it the captcha
 * answer to type and the orders it recorded. The first test sets up a profile and an account, so
 * the form fills itself in and the address book opens. The second runs without an account through
 * a wrong postcode, a wrong captcha and a Sunday refusal before a foreign order goes through. The
 * helpers wait for each piece of background work: the session and first hours, the postcode
 * lookup, and a new day's hours.
 */
package pl.renririo.cyvarix.modules.courier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import pl.cyrelor.addressbook.activties.ContactsActivity;
import pl.cyrelor.addressbook.rest.entities.Address;
import pl.cyvarix.common.authentication.AccountUtils;
import pl.cyvarix.common.authentication.LoginActivity;
import pl.cyvarix.common.authentication.ProfileHelper;
import pl.renririo.cyvarix.AppRun;
import pl.renririo.cyvarix.R;
import stubserver.StubServer;

/**
 * The courier pickup order against the stand-in courier site: tutorial, session and captcha,
 * postcode lookup, pickup hours, profile and address book prefill, sending; and what a wrong
 * captcha, a wrong or incomplete postcode and a refused order show.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CourierTest {

    /**
     * The server the app talks to, read for the current captcha and the recorded orders.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = AppRun.server();
        // Resetting before each test keeps the order list empty, so the size and get(0) checks see
        // only this test's orders.
        server.reset();
        // Both cache what the first test's application gave them.
        ReflectionHelpers.setStaticField(AccountUtils.class, "accountManager", null);
        ReflectionHelpers.setStaticField(ProfileHelper.class, "sInstance", null);
    }

    @Test
    public void orderWithProfileAndContact() {
        // The profile is saved before launch so the form can copy name and e-mail from it.
        ProfileHelper profile = ProfileHelper.getInstance(RuntimeEnvironment.getApplication());
        profile.setFirstName("Jan");
        profile.setLastName("Kowalski");
        profile.setEmail("jan@example.pl");
        profile.setPhone("600100200");
        profile.setRodoConsentAccepted(true); // the dashboard logs out an account without it
        profile.saveProfile(true);
        // An explicit account lets the address book open directly instead of asking for a login,
        // as the second test shows.
        AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(
                new Account("jan@example.pl", RuntimeEnvironment.getApplication().getString(R.string.authenticator_account_type)), "x", null);

        ActivityCourier courier = openCourier();
        // First use: the tutorial covers the form until closed, and stays closed.
        android.app.Fragment tutorial = courier.getFragmentManager().findFragmentByTag("tutorial");
        assertNotNull(tutorial);
        // Closing the tutorial removes its fragment and sets the flag that the second test presets
        // to skip it.
        tutorial.getView().findViewById(R.id.close).performClick();
        AppRun.idle();
        assertNull(courier.getFragmentManager().findFragmentByTag("tutorial"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(courier).getBoolean("prefs_courier_tutorial_shown", false));

        // Waits for the captcha and the first day's hours before reading the prefilled fields.
        View form = waitForCaptcha(courier);
        assertEquals("Jan Kowalski", text(form, R.id.courier_name));
        assertEquals("jan@example.pl", text(form, R.id.courier_email));

        // The address comes from the address book; an over-long street is cut and said so.
        form.findViewById(R.id.add_from_contacts).performClick();
        // The address book is started for a result; the test answers it with receiveResult instead
        // of running that screen.
        Intent contacts = shadowOf(courier).getNextStartedActivityForResult().intent;
        assertEquals(ContactsActivity.class.getName(), contacts.getComponent().getClassName());
        Address address = new Address();
        // The postcode is given without a dash, and the form shows it as 05-090.
        address.zipCode = "05090";
        // This street has more characters than the field allows; the order below carries its first
        // 40 characters.
        address.street = "Aleja Bardzo Długiej Nazwy Ulicy Nadarzyńskiej";
        address.houseNo = "12";
        shadowOf(courier).receiveResult(contacts, Activity.RESULT_OK, new Intent().putExtra("result_contact", address));
        assertEquals("Skrócono pole: ulica", ShadowToast.getTextOfLatestToast());
        assertEquals("05-090", text(form, R.id.courier_code));
        // The postcode lookup fills region, county and the places spinner; the spinner becomes
        // visible once it is done.
        Spinner places = waitForPlaces(form);
        assertEquals("mazowieckie", text(form, R.id.courier_wojewodztwo));
        assertEquals("pruszkowski", text(form, R.id.courier_powiat));
        assertEquals(4, places.getAdapter().getCount());
        // Place 1 is the one sent, as the order's place field shows.
        places.setSelection(1);

        // On a weekday the hours start at 08:00; position 2 is sent as 10:00, consistent with
        // hourly steps 08:00, 09:00, 10:00.
        pickDate(courier, form, nextDay(DayOfWeek.TUESDAY));
        Spinner times = (Spinner) form.findViewById(R.id.courier_time);
        assertEquals("08:00", times.getAdapter().getItem(0));
        times.setSelection(2);
        ((EditText) form.findViewById(R.id.courier_mass)).setText("2,5");
        ((EditText) form.findViewById(R.id.courier_place_destination)).setText("Kraków");
        // The captcha answer last issued by the server is typed, so this send passes the captcha
        // check.
        send(form, server.courier.lastCaptcha());

        // The success fragment is tagged with its full class name and appears after the server
        // accepts the order.
        AppRun.idleUntil(() -> courier.getSupportFragmentManager().findFragmentByTag(FragmentCourierSuccess.class.getName()) != null);
        View success = courier.getSupportFragmentManager().findFragmentByTag(FragmentCourierSuccess.class.getName()).getView();
        assertTrue(text(success, R.id.msg).contains("jan@example.pl"));
        List<Map<String, String>> orders = server.courier.orders();
        assertEquals(1, orders.size());
        assertEquals("Janki", orders.get(0).get("miejscowosc"));
        assertEquals("10:00", orders.get(0).get("P_6_Godzina_odbioru"));
        // The street arrives cut to 40 characters, matching the toast about the shortened field.
        assertEquals("Aleja Bardzo Długiej Nazwy Ulicy Nadarzy", orders.get(0).get("ulica"));
        // A domestic destination is sent with this value, and the foreign order in the next test
        // with another.
        assertEquals("kraj", orders.get(0).get("P_7_Kraj_przeznaczenia"));
        assertEquals("android", orders.get(0).get("zrodlo"));
        success.findViewById(R.id.finish).performClick();
        // Finish on the success screen closes the whole courier activity.
        assertTrue(courier.isFinishing());
    }

    @Test
    public void wrongCaptchaAndRefusedOrderAreShownThenAForeignOrderGoes() {
        // The preset flag is committed before launch, so the tutorial is never added.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("prefs_courier_tutorial_shown", true).commit();
        ActivityCourier courier = openCourier();
        assertNull(courier.getFragmentManager().findFragmentByTag("tutorial"));
        View form = waitForCaptcha(courier);

        // Without an account the address book asks for a login first.
        form.findViewById(R.id.add_from_contacts).performClick();
        // Without an account the address book button starts the login screen for a result.
        assertEquals(LoginActivity.class.getName(),
                shadowOf(courier).getNextStartedActivityForResult().intent.getComponent().getClassName());

        ((EditText) form.findViewById(R.id.courier_name)).setText("Anna Nowak");
        ((EditText) form.findViewById(R.id.courier_phone)).setText("500600700");
        ((EditText) form.findViewById(R.id.courier_email)).setText("anna@example.pl");
        ((EditText) form.findViewById(R.id.courier_street)).setText("Długa");
        ((EditText) form.findViewById(R.id.courier_building_no)).setText("3");
        ((EditText) form.findViewById(R.id.courier_mass)).setText("4");
        EditText code = (EditText) form.findViewById(R.id.courier_code);

        // An unknown code is refused by the lookup; an incomplete one is not looked up and stops the form.
        code.setText("99-999");
        // The error only appears after the server's lookup answer comes back.
        AppRun.idleUntil(() -> code.getError() != null);
        assertEquals(courier.getString(R.string.error_wrong_code), code.getError().toString());
        // The lookup progress is hidden again after the refusal.
        assertEquals(View.GONE, form.findViewById(R.id.courier_code_progress).getVisibility());
        // A code shorter than the full pattern clears the error and starts no lookup.
        code.setText("80-0");
        assertNull(code.getError());
        // Tapped with no field focused, send still checks the form.
        shadowOf(courier).setCurrentFocus(null);
        form.findViewById(R.id.courier_send).performClick();
        // Even without a focused field, send validates the code and sets the error again.
        assertEquals(courier.getString(R.string.error_wrong_code), code.getError().toString());
        send(form, server.courier.lastCaptcha());
        // A correct captcha does not get past the bad code.
        assertEquals(courier.getString(R.string.error_wrong_code), code.getError().toString());

        // A full, known code starts the lookup, which fills the places.
        code.setText("80-001");
        waitForPlaces(form);
        pickDate(courier, form, nextDay(DayOfWeek.WEDNESDAY));
        ((EditText) form.findViewById(R.id.courier_place_destination)).setText("Poznań");
        EditText captcha = (EditText) form.findViewById(R.id.courier_captcha);
        // A leading 0 makes the answer wrong, so the server refuses the captcha.
        send(form, "0" + server.courier.lastCaptcha());
        AppRun.idleUntil(() -> captcha.getError() != null);
        assertEquals(courier.getString(R.string.error_wrong_captcha), captcha.getError().toString());

        // No courier comes on Sundays: no hours are offered and the site refuses the order.
        pickDate(courier, form, nextDay(DayOfWeek.SUNDAY));
        // Clearing earlier toasts lets the wait below see only the toast from this send.
        ShadowToast.reset();
        send(form, server.courier.lastCaptcha());
        AppRun.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(courier.getString(R.string.form_send_error), ShadowToast.getTextOfLatestToast());
        // The refused order is not recorded.
        assertTrue(server.courier.orders().isEmpty());

        // Abroad: a country of the site's list instead of a delivery place.
        pickDate(courier, form, nextDay(DayOfWeek.FRIDAY));
        ((Spinner) form.findViewById(R.id.courier_destination)).setSelection(1);
        AppRun.idle();
        assertEquals(View.VISIBLE, form.findViewById(R.id.courier_country).getVisibility());
        TextView country = (TextView) form.findViewById(R.id.courier_country);
        country.setText("Niemcy");
        send(form, server.courier.lastCaptcha());
        AppRun.idleUntil(() -> !server.courier.orders().isEmpty());
        Map<String, String> order = server.courier.orders().get(0);
        assertEquals("zagranica", order.get("P_7_Kraj_przeznaczenia"));
        assertEquals("Niemcy", order.get("P_Kraj_doreczenia"));
        // No place was picked after this lookup, so the spinner's default place is sent.
        assertEquals("Gdańsk", order.get("miejscowosc"));
    }

    /** Opens the courier screen from the launcher's drawer row. */
    private static ActivityCourier openCourier() {
        // Each call launches a new home activity, accepts the terms and follows the courier drawer
        // row.
        return (ActivityCourier) AppRun.openDrawerRow(AppRun.launchAccepted(), R.string.drawer_courier);
    }

    private static View waitForCaptcha(ActivityCourier courier) {
        // The form is the view of the support fragment in fragment_courier.
        View form = courier.getSupportFragmentManager().findFragmentById(R.id.fragment_courier).getView();
        // The session (captcha) and then the first day's hours arrive.
        AppRun.idleUntil(() -> form.findViewById(R.id.captcha_layout).getVisibility() == View.VISIBLE
                && ((Spinner) form.findViewById(R.id.courier_time)).getAdapter() != null);
        return form;
    }

    private static Spinner waitForPlaces(View form) {
        // The places spinner stays hidden until a postcode lookup succeeds.
        Spinner places = (Spinner) form.findViewById(R.id.courier_place);
        AppRun.idleUntil(() -> places.getVisibility() == View.VISIBLE);
        return places;
    }

    /** Taps the date field and sets the day in the picker; waits for that day's hours. */
    private static void pickDate(ActivityCourier courier, View form, LocalDate day) {
        Spinner times = (Spinner) form.findViewById(R.id.courier_time);
        SpinnerAdapter before = times.getAdapter();
        View date = form.findViewById(R.id.courier_date);
        long now = SystemClock.uptimeMillis();
        // The date field is opened with a single ACTION_UP touch at (0, 0), and idling lets the
        // date picker fragment be added.
        date.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        AppRun.idle();
        FragmentDatePicker picker = (FragmentDatePicker) courier.getSupportFragmentManager().findFragmentByTag("datePicker");
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        // DatePickerDialog counts months from zero, so month 3 is passed as 2.
        dialog.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Compares adapter instances: the wait ends when a new, non-null adapter replaces the old
        // one, meaning the new day's hours were loaded.
        AppRun.idleUntil(() -> times.getAdapter() != before && times.getAdapter() != null);
        // The field shows day-month-year with two-digit day and month, so day 5 of month 3 reads
        // 05-03 followed by the year.
        assertEquals(String.format("%02d-%02d-%d", day.getDayOfMonth(), day.getMonthValue(), day.getYear()),
                text(form, R.id.courier_date));
    }

    private static void send(View form, String captchaAnswer) {
        EditText captcha = (EditText) form.findViewById(R.id.courier_captcha);
        captcha.setText(captchaAnswer);
        // The user typed the answer last, so the field has the focus (Robolectric keeps it apart).
        captcha.requestFocus();
        shadowOf((Activity) captcha.getContext()).setCurrentFocus(captcha);
        ((android.widget.CheckBox) form.findViewById(R.id.courier_policy)).setChecked(true);
        form.findViewById(R.id.courier_send).performClick();
        AppRun.idle();
    }

    private static LocalDate nextDay(DayOfWeek day) {
        // Counting starts tomorrow, so today is never returned; asking for Tuesday on a Tuesday
        // gives the date seven days ahead.
        LocalDate date = LocalDate.now().plusDays(1);
        while (date.getDayOfWeek() != day) {
            date = date.plusDays(1);
        }
        return date;
    }

    private static String text(View root, int id) {
        // Reads the text of the TextView with the given id under root.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
