/*
 * Wraps Android's AccountManager for the single account type named by the
 * authenticator_account_type resource. getAccount picks the first such account and the other
 * methods build on it: isLogged tests that it exists, blockingGetAuthToken reads its token, and
 * performLogout removes it, sends a logout request and notifies the application.
 */
package pl.cyvarix.common.authentication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;

import com.octo.android.robospice.SpiceManager;

import java.io.IOException;

import pl.cyvarix.common.R;
import pl.cyvarix.common.authentication.rest.requests.GetLogoutRequest;

public class AccountUtils {

    /**
     * Filled by getAccountManager from the first context passed in and reused afterwards.
     */
    private static AccountManager accountManager;
    public static final String ENV_GENERAL = "env_general";
    public static final String ENV_CARD = "env_card";
    private static final String LOGIN_TYPE_EMAIL = "EMAIL";
    private static final String LOGIN_TYPE_CYVARIX_ID = "CYVARIX_ID";

    /**
     * Returns the first account of the type, or null when there is none.
     */
    public static Account getAccount(Context context) {
        AccountManager accountManager = getAccountManager(context);
        Account[] accounts = accountManager.getAccountsByType(context.getString(R.string.authenticator_account_type));
        if (accounts != null && accounts.length > 0) {
            return accounts[0];
        } else {
            return null;
        }
    }

    /**
     * Returns null without an account; otherwise asks AccountManager for the token stored under
     * the account type as token type, which is the type LoginActivity.finishLogin stores it under,
     * with no failure notification. It blocks, so it must not run on the main thread.
     */
    public static String blockingGetAuthToken(Context context) throws AuthenticatorException, OperationCanceledException, IOException {
        Account account = getAccount(context);
        if (account == null) {
            return null;
        }
        AccountManager accountManager = getAccountManager(context);
        return accountManager.blockingGetAuthToken(
                account,
                context.getString(R.string.authenticator_account_type),
                false);
    }

    private static AccountManager getAccountManager(Context context) {
        if (accountManager == null) {
            accountManager = AccountManager.get(context);
        }
        return accountManager;
    }

    /**
     * Does nothing, not even calling callback, when no account exists. removeAccount runs
     * asynchronously and reports to callback; the application must implement LoginAware or the
     * cast fails.
     */
    public static void performLogout(final Activity activity, SpiceManager spiceManager, AccountManagerCallback<Boolean> callback) {
        final Account account = getAccount(activity);
        if (account != null) {
            // Created first: it reads the account's token, which the removal drops.
            GetLogoutRequest request = new GetLogoutRequest(activity);
            AccountManager accountManager = AccountManager.get(activity);
            accountManager.removeAccount(account, callback, null);

            spiceManager.execute(request, null);

            ((LoginAware) activity.getApplication()).performLogout();
        }
    }

    public static boolean isLogged(Context context){
        return getAccount(context) != null;
    }

    /**
     * Any login containing "@" counts as an email: "a@b" gives EMAIL, "12345" gives CYVARIX_ID.
     */
    public static String getLoginType(String login){
        return login.contains("@")? LOGIN_TYPE_EMAIL : LOGIN_TYPE_CYVARIX_ID;
    }

}
