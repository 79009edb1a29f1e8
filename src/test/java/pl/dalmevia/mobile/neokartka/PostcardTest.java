package pl.dalmevia.mobile.neokartka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import it.sephiroth.android.library.widget.HListView;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.dalmevia.mobile.neokartka.activities.CollageCreatorActivity;
import pl.dalmevia.mobile.neokartka.activities.HomeActivity;
import pl.dalmevia.mobile.neokartka.activities.ReverseActivity;
import pl.dalmevia.mobile.neokartka.cardmodels.Collage;
import pl.dalmevia.mobile.neokartka.cardmodels.CollageTextItem;
import pl.dalmevia.mobile.neokartka.cardmodels.CollagesHelper;
import pl.dalmevia.mobile.neokartka.data.HistoryElement;
import pl.dalmevia.mobile.neokartka.data.SharedUserData;
import pl.renririo.cyvarix.AppRun;
import pl.renririo.neokartka.R;

/**
 * The postcard front: the home lists from the catalogue server, and the creator saving a card
 * with its texts to the history on "next".
 */
@RunWith(RobolectricTestRunner.class)
public class PostcardTest {

    @Before
    public void setUp() {
        AppRun.server().reset();
        AppRun.bindSpiceServices();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void homeListsCatalogueAndCollagesAndPickOpensCreator() {
        Activity home = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        HListView predefined = home.findViewById(R.id.predefined_list);
        HListView active = home.findViewById(R.id.active_list);
        // The first visible category of order 0 holds three templates; two frames exist.
        AppRun.idleUntil(() -> items(predefined) == 3 && items(active) == 2);
        HListView collages = home.findViewById(R.id.collages_list);
        // The home row shows the first five of the eight layouts, then "more".
        assertEquals(5, items(collages));

        row(collages).getChildAt(2).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(CollageCreatorActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3, ((Collage) next.getSerializableExtra("collage")).getCollageItemList().size());
    }

    @Test
    public void creatorNextSavesCardWithTextToHistory() {
        Collage collage = Collage.getCleanCollage(CollagesHelper.getCollages() == null
                ? loadCollages() : CollagesHelper.getCollages().get(0));
        Activity creator = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), CollageCreatorActivity.class)
                .putExtra("collage", collage));
        creator.findViewById(R.id.addTextBtn).performClick();
        AppRun.idle();
        ((EditText) creator.findViewById(R.id.editText)).setText("Pozdrowienia");
        shadowOf(creator).clickMenuItem(R.id.action_next); // closes the text tool
        shadowOf(creator).clickMenuItem(R.id.action_next);
        AppRun.idle();
        // The empty photo field asks first; going on saves the card and opens the card back.
        android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment)
                ((CollageCreatorActivity) creator).getSupportFragmentManager().findFragmentByTag("AcceptDeclineOnNext");
        if (dialog != null) {
            dialog.getDialog().findViewById(android.R.id.button1).performClick();
            AppRun.idle();
        }
        Intent next = shadowOf(creator).getNextStartedActivity();
        assertEquals(ReverseActivity.class.getName(), next.getComponent().getClassName());

        HashMap<String, HistoryElement> history = SharedUserData.getInstance(creator).getHistoryElements();
        HistoryElement saved = history.get(next.getStringExtra("historyId"));
        assertNotNull(saved);
        CollageTextItem text = saved.getCollage().getCollageTextItemList().get(0);
        assertEquals("Pozdrowienia", text.getText());
        assertTrue(text.getTextSize() > 0);
    }

    /** The item views of a horizontal list: its row holds them, then one footer. */
    private static ViewGroup row(HListView list) {
        return (ViewGroup) list.getChildAt(0);
    }

    private static int items(HListView list) {
        return row(list).getChildCount() - 1;
    }

    private static Collage loadCollages() {
        CollagesHelper.load(RuntimeEnvironment.getApplication());
        return CollagesHelper.getCollages().get(0);
    }
}
