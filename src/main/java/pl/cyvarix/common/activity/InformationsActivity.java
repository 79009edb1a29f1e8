package pl.cyvarix.common.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import pl.cyvarix.common.R;

/**
 * Shows one document page (terms, price list, consent texts): extra "extraTitle" is the title,
 * "extraUrlLink" (or else the intent data) the page.
 */
public class InformationsActivity extends CommonBaseActivity {

    public static final String EXTRA_TITLE = "extraTitle";
    public static final String EXTRA_URL_LINK = "extraUrlLink";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_informations);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        String url = getIntent().getStringExtra(EXTRA_URL_LINK);
        if (url == null && getIntent().getData() != null) {
            url = getIntent().getData().toString();
        }
        if (getSupportActionBar() != null) {
            if (title != null) {
                getSupportActionBar().setTitle(title);
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        final ProgressBar progress = (ProgressBar) findViewById(R.id.informations_progress);
        WebView webView = (WebView) findViewById(R.id.informations_webview);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
            }
        });
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
