package pl.cyvarix.common.utils;

import java.util.regex.Pattern;

/**
 * Checks of the login field: it takes an e-mail address or a Cyvarix ID (AccountUtils.getLoginType
 * tells them apart by the "@").
 */
public class ValidationHelper {

    private static final Pattern EMAIL = Pattern.compile(
            "[a-zA-Z0-9+._%\\-]{1,256}@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
    private static final Pattern CYVARIX_ID = Pattern.compile("[a-zA-Z0-9._\\-]{3,64}");

    /**
     * A login with "@" must be a whole e-mail address; one without it must be a Cyvarix ID:
     * letters, digits, dots, dashes or underscores, no spaces.
     */
    public static boolean validateEmail(String login) {
        if (login == null) {
            return false;
        }
        return login.contains("@") ? EMAIL.matcher(login).matches() : CYVARIX_ID.matcher(login).matches();
    }
}
