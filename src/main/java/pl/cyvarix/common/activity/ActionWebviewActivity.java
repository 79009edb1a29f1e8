/*
 * Opens the web form of a chosen account action and switches to a success screen when the web view
 * starts loading that action's success page. The action arrives as a serializable enum extra put
 * by startActivity; the enum supplies both the form address and the screen title. Success is
 * detected in the page-start callback. The success fragment, found by its tag, tells a recreated
 * activity not to reload the form.
 */
package pl.cyvarix.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import pl.cyvarix.common.R;
import pl.cyvarix.common.fragment.ActionSuccessFragment;

/**
 * Shows the web form of an account action (registration, password reminder). When the form leads
 * to the action's success page, the web view gives way to ActionSuccessFragment.
 */
public class ActionWebviewActivity extends CommonBaseActivity {

    public static final String EXTRA_ACTION = "webview_action";
    private static final String SUCCESS_TAG = "ActionSuccessFragment";

    /**
     * Each constant pairs the form's address with the string resource of the screen title.
     */
    public enum WebviewAction {
        REGISTER("https://www.service.example/scmobile/web/register", R.string.action_register_title),
        REMIND_PASSWORD("https://www.service.example/scmobile/web/remindPassword", R.string.action_remind_password_title);

        public final String url;
        public final int title;

        WebviewAction(String url, int title) {
            this.url = url;
            this.title = title;
        }

        /** The page the server sends the form to once the action is done. */
        public String successUrl() {
            return url + "/success";
        }
    }

    private WebviewAction action;
    private WebView webView;
    private ProgressBar progress;

    public static void startActivity(Activity activity, WebviewAction action) {
        Intent intent = new Intent(activity, ActionWebviewActivity.class);
        intent.putExtra(EXTRA_ACTION, action);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action_webview);
        // The extra must be set, as startActivity does; the title, the client and the first load
        // all read action.
        action = (WebviewAction) getIntent().getSerializableExtra(EXTRA_ACTION);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(action.title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        progress = (ProgressBar) findViewById(R.id.action_progress);
        webView = (WebView) findViewById(R.id.action_webview);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A prefix match, so the success page with a query string or a longer path also
                // counts. It is checked when a load starts so that the page is stopped before it
                // shows.
                if (url.startsWith(action.successUrl())) {
                    showSuccess();
                } else {
                    // The spinner shows while a form page loads and hides in onPageFinished.
                    progress.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
            }
        });
        // On recreation with the success fragment restored, the form stays hidden and is not
        // reloaded, so the user remains on the success screen.
        if (getSupportFragmentManager().findFragmentByTag(SUCCESS_TAG) != null) {
            webView.setVisibility(View.GONE);
        } else {
            webView.loadUrl(action.url);
        }
    }

    private void showSuccess() {
        // Stops the success page from loading behind the fragment.
        webView.stopLoading();
        webView.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        // The tag check keeps a repeated success callback from adding a second fragment.
        // commitAllowingStateLoss is used because the web callback can arrive after the activity
        // has saved its state, where commit would throw.
        if (getSupportFragmentManager().findFragmentByTag(SUCCESS_TAG) == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.action_container, ActionSuccessFragment.getInstance(action), SUCCESS_TAG)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes this screen instead of navigating to a parent activity.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
