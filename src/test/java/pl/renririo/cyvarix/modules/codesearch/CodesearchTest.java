/*
 * Tests the postcode search screen, opened from its dashboard tile, through the real UI and the
 * server AppRun starts. It covers the city suggestions and picking one, searches by typed name
 * with house numbers, running a search again from history, the empty-city and no-result messages,
 * and how far the history is trimmed. Every test calls open first, which sets screen. search fills
 * the form and submits, and results waits for the search to end and reads back each sticky-header
 * row.
 */
package pl.renririo.cyvarix.modules.codesearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.net.Uri;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pl.renririo.cyvarix.AppRun;
import pl.renririo.cyvarix.R;
import pl.renririo.cyvarix.data.CyvarixProvider;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Postcode search from the dashboard tile: city autocomplete, codes under headers, history. */
@RunWith(RobolectricTestRunner.class)
public class CodesearchTest {

    /**
     * The postcode screen set by open; every helper reads it.
     */
    private Activity screen;

    @Test
    public void searchPickedCityStreetThenRepeatFromHistory() {
        open();
        AutoCompleteTextView city = screen.findViewById(R.id.city);
        city.setText("kra");
        // Typing three letters starts the lookup on a background thread; the wait ends when the
        // adapter holds exactly two suggestions.
        AppRun.idleUntil(() -> city.getAdapter().getCount() == 2);
        ListAdapter suggestions = city.getAdapter();
        assertEquals("Kraków", ((TwoItemEntry) suggestions.getItem(0)).title);
        assertEquals("Krasnystaw", ((TwoItemEntry) suggestions.getItem(1)).title);
        // The item click listener is called directly with a ListView holding the suggestions as
        // its parent, as the dropdown passes it, picking position 0 with its item id.
        ListView popup = new ListView(screen);
        popup.setAdapter(suggestions);
        city.getOnItemClickListener().onItemClick(popup, null, 0, suggestions.getItemId(0));
        // Gdańsk has a Długa street too: the picked city's id keeps it out.
        List<String> expected = List.of(
                "Długa | małopolskie, Kraków | 31-146 | 1–29, strona nieparzysta\r\nod 31 do końca, strona nieparzysta",
                "Długa | małopolskie, Kraków | 31-147 | od 2 do końca, strona parzysta");
        // A null city leaves the picked suggestion in the field, so the search uses its id.
        assertEquals(expected, search(null, "Długa", ""));

        // Back leaves the results and returns to the form, where the history list shows.
        screen.onBackPressed();
        AppRun.idle();
        ListView history = screen.findViewById(R.id.history_list);
        // The new history row shows only the city and street, since no house number was given.
        AppRun.idleUntil(() -> historyRow(history, List.of("Kraków", "Długa")) >= 0);
        int position = historyRow(history, List.of("Kraków", "Długa"));
        // The field is changed before the history tap, so the unchanged results prove the history
        // entry carries its own city.
        city.setText("Gdańsk");
        history.performItemClick(history.getAdapter().getView(position, null, history), position, 0);
        AppRun.idle();
        // No submit here: the history tap starts the search, and results waits for it.
        assertEquals(expected, results());
        // Back on the form, the city it shows is searched, not the history's.
        screen.onBackPressed();
        AppRun.idle();
        // With a null city, the field still holds the city typed before the history tap.
        assertEquals(List.of("Długa | pomorskie, Gdańsk | 80-827 | od 1 do końca, obie strony"), search(null, "Długa", ""));
    }

    @Test
    public void houseNumberPicksItsRange() {
        open();
        // A typed city name (nothing picked) is searched by name.
        assertEquals(List.of("Marszałkowska | mazowieckie, Warszawa | 00-626 | 2–40, strona parzysta"),
                search("Warszawa", "Marszałkowska", "24"));
        assertEquals(List.of("Marszałkowska | mazowieckie, Warszawa | 00-581 | od 23 do końca, strona nieparzysta"),
                search("Warszawa", "Marszałkowska", "45"));
        assertEquals(List.of("Nowy Świat | mazowieckie, Warszawa | 00-373 | 1"),
                search("Warszawa", "Nowy Świat", "1"));
        // A village without streets: one code for all numbers, commune and city both shown.
        assertEquals(List.of(" | śląskie, Miedźna, Wola | 43-225 | wszystkie numery",
                        " | mazowieckie, Mszczonów, Wola | 96-320 | wszystkie numery"),
                search("Wola", "", "7"));
    }

    @Test
    public void emptyCityAndNoResult() {
        open();
        // Submitting with no city shows a toast and adds no results fragment.
        screen.findViewById(R.id.submit).performClick();
        assertEquals("Podaj miejscowość", ShadowToast.getTextOfLatestToast());
        assertNull(resultsFragment());

        // The returned list is ignored because the no-result message is checked below.
        search("Warszawa", "Nieistniejąca", "");
        TextView msg = resultsFragment().getView().findViewById(R.id.msg);
        AppRun.idleUntil(() -> msg.getText().toString().equals("Nie znaleziono kodów pocztowych"));
        // The progress view is gone once the empty result has been shown.
        assertEquals(View.GONE, resultsFragment().getView().findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void historyKeepsNineNewestBeforeAddingASearch() {
        open();
        // Twelve searches dated after anything stored so far (the history may hold earlier runs').
        long later = System.currentTimeMillis() / 1000 + 1000;
        for (int i = 1; i <= 12; i++) {
            ContentValues values = new ContentValues();
            values.put("datetime", later + i);
            values.put("city_id", "");
            values.put("city_name", "Miasto " + i);
            values.put("street_name", "");
            values.put("street_number", "");
            // Rows go straight through the provider, bypassing the search form.
            screen.getContentResolver().insert(Uri.parse(CyvarixProvider.CONTENT_URI + "/203"), values);
        }
        // The trimming rule: the nine newest of the twelve (Miasto 12 down to Miasto 4) stay, 3 to
        // 1 go, and Pniewy is added. Its datetime is now, older than the inserted ones, so it
        // sorts last, making ten rows.
        search("Pniewy", "", "");
        screen.onBackPressed();
        ListView history = screen.findViewById(R.id.history_list);
        AppRun.idleUntil(() -> history.getAdapter() != null && history.getAdapter().getCount() == 10);
        List<String> cities = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            // The first visible text of each history row is the city.
            cities.add(AppRun.screenText(history.getAdapter().getView(i, null, history)).get(0));
        }
        assertEquals(List.of("Miasto 12", "Miasto 11", "Miasto 10", "Miasto 9", "Miasto 8", "Miasto 7",
                "Miasto 6", "Miasto 5", "Miasto 4", "Pniewy"), cities);
    }

    /**
     * Returns the position of the first row whose visible texts equal texts, or -1 when none
     * matches or the adapter is not set yet.
     */
    private static int historyRow(ListView history, List<String> texts) {
        for (int i = 0; history.getAdapter() != null && i < history.getAdapter().getCount(); i++) {
            if (AppRun.screenText(history.getAdapter().getView(i, null, history)).equals(texts)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Launches with the terms accepted and follows the postcode tile into the search screen.
     */
    private void open() {
        Activity home = AppRun.launchAccepted();
        home.findViewById(R.id.btn_codesearch).performClick();
        screen = AppRun.follow(home);
        assertTrue(screen instanceof ActivityCodesearch);
    }

    /** Fills the form (a null city keeps the field as it is), submits and returns the results. */
    private List<String> search(String city, String street, String number) {
        if (city != null) {
            ((TextView) screen.findViewById(R.id.city)).setText(city);
        }
        ((TextView) screen.findViewById(R.id.street)).setText(street);
        ((TextView) screen.findViewById(R.id.street_no)).setText(number);
        screen.findViewById(R.id.submit).performClick();
        // Idling lets the click run its fragment transaction, so results can find the fragment.
        AppRun.idle();
        return results();
    }

    /** Each result row as "street | place | code | numbers", waiting for the search to end. */
    private List<String> results() {
        // A search that added no results fragment makes this throw.
        View root = resultsFragment().getView();
        StickyListHeadersListView list = root.findViewById(R.id.results);
        TextView msg = root.findViewById(R.id.msg);
        // The wait ends when the adapter arrives or the message no longer shows the searching
        // text, for example after a no-result answer.
        AppRun.idleUntil(() -> list.getAdapter() != null || !msg.getText().toString().startsWith("Szukam"));
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Each position has its own sticky header with the street and place; the row view
            // gives the code and numbers.
            View header = list.getAdapter().getHeaderView(i, null, list);
            String street = ((TextView) header.findViewById(R.id.street)).getText().toString();
            rows.add(street + " | " + ((TextView) header.findViewById(R.id.city)).getText() + " | "
                    + String.join(" | ", AppRun.screenText(list.getAdapter().getView(i, null, list))));
        }
        return rows;
    }

    private Fragment resultsFragment() {
        // The results fragment is added under its class's simple name as tag.
        return screen.getFragmentManager().findFragmentByTag(FragmentCodesearchResults.class.getSimpleName());
    }
}
