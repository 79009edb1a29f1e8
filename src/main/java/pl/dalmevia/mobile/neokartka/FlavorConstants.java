package pl.dalmevia.mobile.neokartka;

/**
 * Switches that differ between the app's build flavours; this build is the store one.
 */
public class FlavorConstants {

    /** Test builds print each collage's id on its thumbnail. */
    public static final boolean SHOW_COLLAGE_ID = false;
}
