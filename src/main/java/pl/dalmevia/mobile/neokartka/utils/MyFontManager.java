/*
 * Loads three bundled typefaces from assets and serves them by asset file name, loading and
 * caching any other asset font the first time it is asked for. getInstance builds one shared
 * manager from the first Context it receives and ignores later ones.
 */
package pl.dalmevia.mobile.neokartka.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class MyFontManager {
    private static MyFontManager instance;

    /**
     * Kept so getTypeface can load further fonts from assets after construction.
     */
    private Context context;

    private Typeface incised;
    private Typeface liberty;
    private Typeface openSans;
    private Map<String, Typeface> map;

    public static final String FONT_INCISED = "Incised.ttf";
    public static final String FONT_LIBERTY = "Liberty.ttf";
    public static final String FONT_OPEN_SANS = "OpenSans.ttf";

    public MyFontManager(Context context) {
        this.context = context;

        incised = Typeface.createFromAsset(context.getAssets(), FONT_INCISED);
        liberty = Typeface.createFromAsset(context.getAssets(), FONT_LIBERTY);
        openSans = Typeface.createFromAsset(context.getAssets(), FONT_OPEN_SANS);

        map = new HashMap<String, Typeface>();
        map.put(FONT_INCISED, incised);
        map.put(FONT_OPEN_SANS, openSans);
        map.put(FONT_LIBERTY, liberty);
    }

    public static MyFontManager getInstance(Context context) {
        if (instance == null) {
            instance = new MyFontManager(context);
        }
        return instance;
    }

    public Typeface getDefaultTypeface() {
        return openSans;
    }

    /**
     * A null name returns null; any other name not yet cached is loaded once and kept in map.
     */
    public Typeface getTypeface(String assetName) {
        if (assetName == null) return null;

        if (!map.containsKey(assetName)) {
            Typeface tf = Typeface.createFromAsset(context.getAssets(), assetName);
            map.put(assetName, tf);
        }
        return map.get(assetName);
    }
}
