/*
 * Holds constants shared across the app: push identifiers, extra and key names, fixed output image
 * dimensions, an install-referrer preference key and a fixed string value.
 */
package pl.cyvarix.common.utils;

public class Globals {
    // push ids
    public static final String ENV_INFO = "env_info";
    public static final String ENV_MARKETING = "env_marketing";
    public static final String ENV_PARCEL = "env_parcel_";
    /**
     * These two ids are deprecated, so the compiler warns at each use.
     */
    @Deprecated
    public static final String ENV_GENERAL = "env_general";
    @Deprecated
    public static final String ENV_CARD = "env_card";

    public static final String EXTRA_SETTINGS_BUTTON = "extraSettingsButton";

    public static final String IMAGE_ID = "IMAGE_ID";

    public static final int OUTPUT_IMAGE_WIDTH = 2676;
    public static final int OUTPUT_IMAGE_HEIGHT = 1947;

    public static final String PUSH_CATEGORY_ID = "PUSH_CATEGORY_ID";

    public static final String PREFS_INSTALL_REFERRER = "install_referrer";

    public static final String BOGUS_VALUE_FOR_ONE_SIGNAL = "true";
}
