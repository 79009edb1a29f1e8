/*
 * Holds constants shared by the app's modules. CODES is a plain HashMap filled once by the static
 * block when the class is first used, and it is read by exact string key. Looking up a code that
 * is not listed returns null, so callers must handle a tracking event with no matching
 * description.
 */
package pl.renririo.cyvarix.utils;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.Map;

import pl.renririo.cyvarix.R;

/**
 * Constants shared by the app's modules.
 */
public class Globals {

    /** Where the maps start when no position was saved. */
    public static final LatLng POLAND_CENTER = new LatLng(52.0693, 19.4803);

    /** Day names indexed by java.util.Calendar's day numbers, Sunday (1) to Saturday (7). */
    public static final int[] LOCALIZED_DAYS = {0, R.string.day_sunday, R.string.day_monday,
            R.string.day_tuesday, R.string.day_wednesday, R.string.day_thursday, R.string.day_friday,
            R.string.day_saturday};

    /** Tracking event codes mapped to the string resources that describe them. */
    public static final Map<String, Integer> CODES = new HashMap<>();

    static {
        // Keys are matched exactly and case-sensitively. Putting the same key twice would silently
        // replace the earlier resource, so each code appears only once.
        CODES.put("P_A", R.string.event_p_a);
        CODES.put("P_AK", R.string.event_p_ak);
        CODES.put("P_D", R.string.event_p_d);
        CODES.put("P_NAD", R.string.event_p_nad);
        CODES.put("P_ND", R.string.event_p_nd);
        CODES.put("P_NDPD", R.string.event_p_ndpd);
        CODES.put("P_NDPJ", R.string.event_p_ndpj);
        CODES.put("P_NDK", R.string.event_p_ndk);
        CODES.put("P_NDZAP", R.string.event_p_ndzap);
        CODES.put("P_OWU", R.string.event_p_owu);
        CODES.put("P_OWUWPP", R.string.event_p_owuwpp);
        CODES.put("P_OWUWPW", R.string.event_p_owuwpw);
        CODES.put("P_OWUK", R.string.event_p_owuk);
        CODES.put("P_PA", R.string.event_p_pa);
        CODES.put("P_S", R.string.event_p_s);
        CODES.put("P_PCWY", R.string.event_p_pcwy);
        CODES.put("P_WEOC", R.string.event_p_weoc);
        CODES.put("P_WEPL", R.string.event_p_wepl);
        CODES.put("P_PZL", R.string.event_p_pzl);
        // P_REJ and P_REJ_KN further down are separate keys, and each maps to its own description.
        CODES.put("P_REJ", R.string.event_p_rej);
        CODES.put("P_RUD", R.string.event_p_rud);
        CODES.put("P_SDUNKP", R.string.event_p_sdunkp);
        CODES.put("P_KWD", R.string.event_p_kwd);
        CODES.put("P_KOD", R.string.event_p_kod);
        CODES.put("P_WD", R.string.event_p_wd);
        CODES.put("P_WUPD", R.string.event_p_wupd);
        CODES.put("P_DDP", R.string.event_p_ddp);
        CODES.put("P_OWP", R.string.event_p_owp);
        CODES.put("P_ADR", R.string.event_p_adr);
        CODES.put("P_ZPUCPP", R.string.event_p_zpucpp);
        CODES.put("P_ZWC", R.string.event_p_zwc);
        CODES.put("P_CZDKN", R.string.event_p_czdkn);
        CODES.put("P_ZDUN", R.string.event_p_zdun);
        CODES.put("P_BRAKN", R.string.event_p_brakn);
        // The underscore inside this key is part of the code, so lookups must use the full code
        // string.
        CODES.put("P_REJ_KN", R.string.event_p_rej_kn);
    }
}
