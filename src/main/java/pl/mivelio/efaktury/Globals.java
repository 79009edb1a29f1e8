/*
 * Builds four option lists once, in the static initializer when the class loads: delivery types
 * for the two post kinds, print colours and print sides. Each Item gets the string id kept in the
 * message and three string resources. The lists are public final references but ordinary
 * ArrayLists, so any code can still change their contents.
 */
package pl.mivelio.efaktury;

import java.util.ArrayList;

import pl.mivelio.efaktury.adapters.BaseSettingSpinnerAdapter.Item;

/**
 * The options of the letter settings (step 2 of a new message); each item's id is the value
 * stored in the message.
 */
public class Globals {

    public static final ArrayList<Item> epostDeliveryTypes = new ArrayList<>();
    public static final ArrayList<Item> ppostDeliveryTypes = new ArrayList<>();
    public static final ArrayList<Item> ppostPrintColorTypes = new ArrayList<>();
    public static final ArrayList<Item> ppostPrintTypeModes = new ArrayList<>();

    static {
        // Two electronic delivery types; the paper list below has the same two plus ZPO.
        epostDeliveryTypes.add(new Item("STANDARD", R.string.settings_standard, R.string.settings_epost_standard_long, R.string.settings_epost_standard_desc));
        epostDeliveryTypes.add(new Item("REGISTERED", R.string.settings_registered, R.string.settings_epost_registered_long, R.string.settings_epost_registered_desc));

        ppostDeliveryTypes.add(new Item("STANDARD", R.string.settings_standard, R.string.settings_ppost_standard_long, R.string.settings_ppost_standard_desc));
        ppostDeliveryTypes.add(new Item("REGISTERED", R.string.settings_registered, R.string.settings_ppost_registered_long, R.string.settings_ppost_registered_desc));
        ppostDeliveryTypes.add(new Item("ZPO", R.string.settings_zpo, R.string.settings_ppost_zpo_long, R.string.settings_ppost_zpo_desc));

        // The colour options pass one resource three times, so all three texts are the same.
        ppostPrintColorTypes.add(new Item("BW", R.string.settings_bw, R.string.settings_bw, R.string.settings_bw));
        ppostPrintColorTypes.add(new Item("COLOR", R.string.settings_color, R.string.settings_color, R.string.settings_color));

        ppostPrintTypeModes.add(new Item("SIMPLEX", R.string.settings_simplex, R.string.settings_simplex_long, R.string.settings_simplex_desc));
        ppostPrintTypeModes.add(new Item("DUPLEX", R.string.settings_duplex, R.string.settings_duplex_long, R.string.settings_duplex_desc));
    }
}
