/*
 * Application-side hooks that login and logout code calls through a cast.
 */
package pl.cyvarix.common.authentication;

public interface LoginAware {

    public void onLogin(String email);

    public void performLogout();


}
