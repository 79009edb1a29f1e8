package pl.dalmevia.mobile.neokartka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import pl.dalmevia.mobile.neokartka.activities.CollageCreatorActivity;
import pl.dalmevia.mobile.neokartka.activities.ReverseActivity;
import pl.dalmevia.mobile.neokartka.cardmodels.Collage;
import pl.dalmevia.mobile.neokartka.cardmodels.CollagesHelper;
import pl.dalmevia.mobile.neokartka.data.HistoryElement;
import pl.dalmevia.mobile.neokartka.data.SharedUserData;
import pl.dalmevia.mobile.neokartka.rest.entities.Order;
import pl.dalmevia.mobile.neokartka.rest.entities.Recipient;
import pl.renririo.cyvarix.AppRun;
import pl.renririo.neokartka.R;

/**
 * The postcard back, preview, order, order summary and history, from the creator's "next".
 */
@RunWith(RobolectricTestRunner.class)
public class CardOrderTest {

    @Before
    public void setUp() {
        AppRun.server().reset();
        AppRun.bindSpiceServices();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void cardBackTakesGreetingsLocationSenderAndRecipients() {
        ReverseActivity reverse = reverse();

        reverse.findViewById(R.id.reverse_first_wishes).performClick();
        AppRun.idle();
        View greetings = sub(reverse).getView();
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            longText.append("Wszystkiego ");
        }
        ((EditText) greetings.findViewById(R.id.greetings)).setText(longText);
        assertEquals("300/300", text(greetings, R.id.counter));
        shadowOf(reverse).clickMenuItem(R.id.accept);
        AppRun.idle();
        assertEquals(300, text(reverse.getWindow().getDecorView(), R.id.reverse_first_wishes_text).length());

        // The device position named by the geocoder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) reverse.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.2297);
        here.setLongitude(21.0122);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(here);
        reverse.findViewById(R.id.reverse_location).performClick();
        AppRun.idle();
        View location = ((DialogFragment) reverse.getSupportFragmentManager().findFragmentByTag("location")).getView();
        location.findViewById(R.id.get_from_gps).performClick();
        AppRun.idleUntil(() -> text(location, R.id.edit_text_input_singleline).equals("Warszawa, Polska"));
        location.findViewById(R.id.done_btn).performClick();
        AppRun.idle();
        assertEquals("Warszawa, Polska", text(reverse.getWindow().getDecorView(), R.id.reverse_location_text));

        reverse.findViewById(R.id.reverse_sender).performClick();
        AppRun.idle();
        View sender = sub(reverse).getView();
        fill(sender, R.id.first_name, "Jan", R.id.last_name, "Nowak", R.id.email, "jan@example.com",
                R.id.street, "Długa", R.id.bld_no, "5", R.id.zipcode, "00-950", R.id.city, "Warszawa");
        shadowOf(reverse).clickMenuItem(R.id.accept);
        AppRun.idle();
        // A guest is asked whether to keep the data in the profile.
        ((DialogFragment) reverse.getSupportFragmentManager().findFragmentByTag("ShouldSaveSenderDialog"))
                .getDialog().findViewById(android.R.id.button1).performClick();
        AppRun.idle();
        assertEquals("Jan Nowak", text(reverse.getWindow().getDecorView(), R.id.reverse_sender_text));

        // An empty list opens the form for the first recipient; the header row adds the next.
        reverse.findViewById(R.id.reverse_recipients).performClick();
        AppRun.idle();
        addRecipient(reverse, "Anna", "Kowalska");
        ListView list = sub(reverse).getView().findViewById(R.id.recipients_list);
        shadowOf(list).performItemClick(0);
        AppRun.idle();
        addRecipient(reverse, "Piotr", "Zieliński");
        list = sub(reverse).getView().findViewById(R.id.recipients_list);
        shadowOf(list).performItemClick(1);
        AppRun.idle();
        fill(sub(reverse).getView(), R.id.first_name, "Agnieszka");
        shadowOf(reverse).clickMenuItem(R.id.accept);
        AppRun.idle();
        list = sub(reverse).getView().findViewById(R.id.recipients_list);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 0);
        shadowOf(reverse).clickMenuItem(R.id.delete);
        AppRun.idle();
        shadowOf(reverse).clickMenuItem(R.id.accept);
        AppRun.idle();

        Order order = stored(reverse).getOrder();
        assertEquals(1, order.recipients.size());
        Recipient recipient = order.recipients.get(0);
        assertEquals("Agnieszka", recipient.firstName);
        assertEquals(order.getFirstGreetings(), recipient.cardGreetings);
        assertEquals("Warszawa, Polska", order.mGeo);
        assertEquals("jan@example.com", order.buyer.email);
        assertEquals("Agnieszka Kowalska", text(reverse.getWindow().getDecorView(), R.id.reverse_recipients_text));
    }

    /** Starts the creator with an empty collage and follows its "next" to the card back. */
    private static ReverseActivity reverse() {
        CollagesHelper.load(RuntimeEnvironment.getApplication());
        Collage collage = Collage.getCleanCollage(CollagesHelper.getCollages().get(0));
        Activity creator = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), CollageCreatorActivity.class)
                .putExtra("collage", collage));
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

    private static void addRecipient(ReverseActivity reverse, String firstName, String lastName) {
        View form = sub(reverse).getView();
        fill(form, R.id.first_name, firstName, R.id.last_name, lastName, R.id.street, "Polna",
                R.id.bld_no, "1", R.id.zipcode, "99-120", R.id.city, "Piątek");
        shadowOf(reverse).clickMenuItem(R.id.accept);
        AppRun.idle();
    }

    private static HistoryElement stored(Activity activity) {
        HashMap<String, HistoryElement> history = SharedUserData.getInstance(activity).getHistoryElements();
        return history.get(activity.getIntent().getStringExtra("historyId"));
    }

    private static Fragment sub(ReverseActivity reverse) {
        return reverse.getSupportFragmentManager().findFragmentById(R.id.subfragments_container);
    }

    private static void fill(View root, Object... idsAndTexts) {
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((TextView) root.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
