package pl.cyvarix.common.authentication;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

import pl.cyvarix.common.R;
import pl.cyvarix.common.authentication.rest.requests.AuthRequest;
import pl.cyvarix.common.authentication.rest.responses.AuthResponse;
import pl.cyvarix.common.rest.CyvarixClientHttpRequestFactory;

/**
 * The account authenticator of the authenticator_account_type accounts that LoginActivity adds
 * (action android.accounts.AccountAuthenticator, @xml/authenticator). A missing token is fetched
 * again with the stored password; without a password the login screen is offered.
 */
public class AuthenticatorService extends Service {

    private Authenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }

    static class Authenticator extends AbstractAccountAuthenticator {

        private final Context context;

        Authenticator(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
            AccountManager accountManager = AccountManager.get(context);
            String token = accountManager.peekAuthToken(account, authTokenType);
            String password = accountManager.getPassword(account);
            if (token == null && password != null) {
                try {
                    AuthRequest request = new AuthRequest(context, account.name, password);
                    RestTemplate restTemplate = new RestTemplate();
                    restTemplate.setRequestFactory(new CyvarixClientHttpRequestFactory(context));
                    restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
                    request.setRestTemplate(restTemplate);
                    AuthResponse res = request.loadDataFromNetwork();
                    token = res.getToken();
                    if (token != null) {
                        accountManager.setAuthToken(account, authTokenType, token);
                    }
                } catch (Exception e) {
                    token = null;
                }
            }
            Bundle result = new Bundle();
            if (token != null) {
                result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                result.putString(AccountManager.KEY_AUTHTOKEN, token);
            } else {
                result.putParcelable(AccountManager.KEY_INTENT, loginIntent(response));
            }
            return result;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                                 String[] requiredFeatures, Bundle options) {
            Bundle result = new Bundle();
            result.putParcelable(AccountManager.KEY_INTENT, loginIntent(response));
            return result;
        }

        @Override
        public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) {
            Bundle result = new Bundle();
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
            return result;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            return context.getString(R.string.app_name);
        }

        private Intent loginIntent(AccountAuthenticatorResponse response) {
            Intent intent = new Intent(context, LoginActivity.class);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            return intent;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            Bundle result = new Bundle();
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            return result;
        }
    }
}
