package com.futuremind.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.futuremind.calculator.rest.models.CityWithCode;
import com.futuremind.calculator.rest.models.FieldValue;
import com.futuremind.calculator.rest.models.FieldValuesForRequest;
import com.futuremind.calculator.ui.activity.CalcActivity;
import com.futuremind.calculator.ui.customs.views.CalcSwitch;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.renririo.cyvarix.AppRun;

/** The price calculator from the dashboard tile: server-described form, options, price list. */
@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {

    static {
        // Spinners tell their listener of a selection only when it changes, as on a device.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    private AppCompatActivity screen;

    @Test
    public void formOptionsAndPriceList() {
        open();
        select(form(), "Usługa", "Paczka ekonomiczna");
        // A weight above the limit is shown and sent as the limit.
        type(form(), "Waga", "5000");
        assertEquals("30.00 kg", input(form(), "Waga").getText().toString());
        assertEquals("[30.00]", interacted("pWaga()4()number"));
        type(form(), "Waga", "250");
        assertEquals("2.50 kg", input(form(), "Waga").getText().toString());

        // The postcode brings its cities into the spinner, and the first one is sent.
        ViewGroup postcode = field(form(), "Kod pocztowy odbiorcy");
        EditText code = postcode.findViewById(R.id.postAutoComplete);
        // Deleting the dash takes the digit before it; typing in the middle adds no second dash.
        code.setText("62-045");
        code.getText().delete(2, 3);
        assertEquals("6045", code.getText().toString());
        code.setText("12-3");
        code.getText().delete(1, 2);
        code.getText().insert(1, "9");
        assertEquals("19-3", code.getText().toString());
        code.setText("62-045");
        Spinner cities = postcode.findViewById(R.id.citySpinner);
        settle(() -> cities.getCount() == 3 && interacted("pKodOdbiorcy()7()postcode") != null);
        assertEquals("[62045, Pniewy]", interacted("pKodOdbiorcy()7()postcode"));
        assertEquals("Zajączkowo", ((CityWithCode) cities.getItemAtPosition(1)).getCity());

        action(form(), "Ustawienia");
        assertTrue(options().isVisible());
        settle(() -> field(options(), "Ubezpieczenie") != null && idle(options()));
        assertNull(field(options(), "Deklarowana wartość"));
        ((Switch) field(options(), "Ubezpieczenie").findViewById(R.id.switchBox)).performClick();
        settle(() -> field(options(), "Deklarowana wartość") != null && idle(options()));
        type(options(), "Deklarowana wartość", "150000");

        action(options(), "Oblicz");
        assertEquals(List.of("Paczka ekonomiczna", "17.50 zł", "Doręczenie w ciągu 3 dni roboczych. Doręczenie: Pniewy",
                        "Usługi dodatkowe: 4.00 zł", "Ubezpieczenie 4,00 zł", "Zmień opcje"), priceList());
    }

    @Test
    public void weightBandsSizeAndForeignTariff() {
        open();
        type(form(), "Waga", "250");
        // Letters end at 2 kg; both parcels are priced from their 2-5 kg band.
        assertEquals(List.of("Paczka ekonomiczna", "17.50 zł", "Paczka priorytetowa", "20.50 zł"), calculated());

        select(form(), "Gabaryt", "Gabaryt B (większa)");
        assertEquals(List.of("Paczka ekonomiczna", "23.90 zł", "Paczka priorytetowa", "27.90 zł"), calculated());

        type(form(), "Waga", "150");
        select(form(), "Usługa", "List polecony");
        assertEquals(List.of("List polecony", "17.40 zł"), calculated());

        // The foreign tariff trades the receiver's postcode for a country, which scales the price,
        // and its own services for the domestic ones.
        CalcSwitch tariff = field(form(), "Rodzaj cennika").findViewById(R.id.switchView);
        tariff.performClick();
        settle(() -> field(form(), "Kraj przeznaczenia") != null && idle(form()));
        assertNull(field(form(), "Kod pocztowy odbiorcy"));
        assertEquals(List.of("List zagraniczny", "Paczka zagraniczna"), choices("Usługa"));
        select(form(), "Kraj przeznaczenia", "Stany Zjednoczone");
        select(form(), "Usługa", "List zagraniczny");
        assertEquals(List.of("List zagraniczny", "50.40 zł"), calculated());

        tariff.performClick();
        settle(() -> field(form(), "Kod pocztowy odbiorcy") != null && idle(form()));
        assertEquals(List.of("List zwykły", "List polecony", "Paczka ekonomiczna", "Paczka priorytetowa"), choices("Usługa"));
    }

    @Test
    public void serverErrorsShowItsMessage() {
        open();
        action(form(), "Oblicz");
        settle(() -> screenText().contains("Podaj wagę przesyłki."));
        assertFalse(screenText().contains("Paczka ekonomiczna"));

        // The weight field keeps its 30 kg limit after a letter is picked; the server refuses.
        type(form(), "Waga", "500");
        select(form(), "Usługa", "List zwykły");
        action(form(), "Oblicz");
        settle(() -> screenText().contains("Przesyłka jest za ciężka: największa dopuszczalna waga to 2 kg."));
    }

    private void open() {
        // A user taps through the form: touch mode, where leaving a field moves the focus nowhere.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        Activity home = AppRun.launchAccepted();
        home.findViewById(pl.renririo.cyvarix.R.id.btn_calculator).performClick();
        screen = (AppCompatActivity) AppRun.follow(home);
        assertTrue(screen instanceof CalcActivity);
        // The first form, then the same form after both switches were sent as "K".
        settle(() -> interacted("pCennik()1()switch") != null && field(form(), "Waga") != null && idle(form()));
    }

    private Fragment form() {
        return screen.getSupportFragmentManager().findFragmentByTag("calcFormFragment");
    }

    private Fragment options() {
        return screen.getSupportFragmentManager().findFragmentByTag("optionsFragment");
    }

    private boolean idle(Fragment fragment) {
        return fragment.getView().findViewById(R.id.overlapContainer).getVisibility() == View.GONE;
    }

    private String interacted(String id) {
        return ((CalcActivity) screen).getInteractedFields().containsKey(id)
                ? ((CalcActivity) screen).getInteractedFields().get(id).getValues().toString() : null;
    }

    /** The row of the form whose label reads `label`, or null. */
    private ViewGroup field(Fragment fragment, String label) {
        ViewGroup root = fragment.getView().findViewById(R.id.rootView);
        for (int i = 0; i < root.getChildCount(); i++) {
            View row = root.getChildAt(i);
            if (row instanceof ViewGroup && AppRun.screenText(row).contains(label)) {
                return (ViewGroup) row;
            }
        }
        return null;
    }

    private EditText input(Fragment fragment, String label) {
        return field(fragment, label).findViewById(R.id.numberView);
    }

    /** Types into a number field and leaves it, which sends the value. */
    private void type(Fragment fragment, String label, String digits) {
        EditText number = input(fragment, label);
        number.requestFocus();
        number.setText(digits);
        number.clearFocus();
        settle(() -> idle(fragment));
    }

    private void select(Fragment fragment, String label, String option) {
        Spinner spinner = field(fragment, label).findViewById(R.id.selectSpinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (((FieldValue) spinner.getItemAtPosition(i)).getLabel().equals(option)) {
                String value = "[" + ((FieldValue) spinner.getItemAtPosition(i)).getValue() + "]";
                spinner.setSelection(i);
                settle(() -> idle(fragment) && allInteracted().contains(value));
                return;
            }
        }
        throw new AssertionError("no option " + option);
    }

    /** The options of a select of the form, without its empty first one. */
    private List<String> choices(String label) {
        Spinner spinner = field(form(), label).findViewById(R.id.selectSpinner);
        List<String> out = new ArrayList<>();
        for (int i = 1; i < spinner.getCount(); i++) {
            out.add(((FieldValue) spinner.getItemAtPosition(i)).getLabel());
        }
        return out;
    }

    private String allInteracted() {
        StringBuilder all = new StringBuilder();
        for (FieldValuesForRequest field : ((CalcActivity) screen).getInteractedFields().values()) {
            all.append(field.getValues());
        }
        return all.toString();
    }

    private void action(Fragment fragment, String text) {
        ViewGroup root = fragment.getView().findViewById(R.id.rootView);
        ViewGroup actions = (ViewGroup) root.getChildAt(root.getChildCount() - 1);
        for (int i = 0; i < actions.getChildCount(); i++) {
            if (((TextView) actions.getChildAt(i)).getText().toString().equals(text)) {
                actions.getChildAt(i).performClick();
                AppRun.idle();
                return;
            }
        }
        throw new AssertionError("no action " + text);
    }

    /** The texts of the price list once it is shown. */
    private List<String> priceList() {
        settle(() -> screen.getSupportFragmentManager().findFragmentByTag("priceListFragment") != null
                && screen.getSupportFragmentManager().findFragmentByTag("priceListFragment").getView() != null);
        View list = screen.getSupportFragmentManager().findFragmentByTag("priceListFragment").getView();
        return AppRun.screenText(list.findViewById(R.id.rootView));
    }

    /** Calculates, returns the names and prices and goes back to the form. */
    private List<String> calculated() {
        action(form(), "Oblicz");
        List<String> names = names(priceList());
        screen.onBackPressed();
        AppRun.idle();
        return names;
    }

    /** Names and prices only. */
    private static List<String> names(List<String> texts) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < texts.size(); i++) {
            if (texts.get(i).endsWith(" zł") && !texts.get(i).startsWith("Usługi")) {
                out.add(texts.get(i - 1));
                out.add(texts.get(i));
            }
        }
        return out;
    }

    private List<String> screenText() {
        return AppRun.screenText(screen.getWindow().getDecorView());
    }

    /** Runs the main looper with the clock moving (layout passes, posted work) until the condition holds. */
    private static void settle(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
