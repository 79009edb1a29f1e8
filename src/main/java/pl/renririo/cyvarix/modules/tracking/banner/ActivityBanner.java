/*
 * Shows a banner's target page in a WebView. onCreate inflates the layout and loads the URL from
 * the EXTRA_BANNER_URL intent extra, with JavaScript turned on.
 */
package pl.renririo.cyvarix.modules.tracking.banner;

import android.os.Bundle;
import android.webkit.WebView;

import pl.cyvarix.common.activity.CommonBaseActivity;
import pl.renririo.cyvarix.R;

public class ActivityBanner extends CommonBaseActivity {

  public static final String EXTRA_BANNER_URL = "extra_url";
  
  private WebView webView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_banner);
    
    webView = (WebView) findViewById(R.id.banner_webview);
    // Without the extra, the WebView stays blank.
    if (getIntent().hasExtra(EXTRA_BANNER_URL)) {
      loadUrl(getIntent().getStringExtra(EXTRA_BANNER_URL));
    }
  }

  private void loadUrl(String url) {
    webView.getSettings().setJavaScriptEnabled(true);
    webView.loadUrl(url);
  }
}
