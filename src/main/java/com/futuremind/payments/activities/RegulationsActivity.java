/*
 * Shows a terms page in a WebView and returns the user's decision to the caller as an activity
 * result. init checks mobile and Wi-Fi connectivity once and loads the URL from the "url" extra
 * only when a network is connected or connecting; otherwise it swaps the WebView for an offline
 * view. The mConnected flag set there decides what the accept button does, while a WebViewClient
 * keeps a single progress dialog open while a page loads. Accepting while online returns
 * RESULT_OK, and the decline button asks for confirmation through a CustomDialog before finishing.
 */
package com.futuremind.payments.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.futuremind.payments.R;
import com.futuremind.payments.utils.CustomDialog;
import com.futuremind.payments.utils.OnDialogExitListener;

import pl.dalmevia.mobile.avantispayments.log.DalmeviaLog;
import pl.cyvarix.common.views.ProgressDialog;

@Deprecated
public class RegulationsActivity extends Activity{

    private final static String TAG = RegulationsActivity.class.getSimpleName();

    public final static String EXTRA_KEY_URL = "url";

    private Button acceptButton;
    private Button notaccebtButton;
    private Context mContext;
    /**
     * Set only in init from the connectivity check and read later by the accept button, so it is
     * not refreshed if the network changes while the page is shown.
     */
    boolean mConnected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.regulations_layout);
        // Kept so the anonymous listeners in init can pass this activity to CustomDialog.
        mContext = this;
        init();
    }

    private void init(){

        NetworkInfo mobile;
        NetworkInfo wifi;
        // Both states start as UNKNOWN, so a missing ConnectivityManager or missing network info
        // counts as not connected.
        State mobileState = State.UNKNOWN;
        State wifiState = State.UNKNOWN;
        final ConnectivityManager conManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conManager != null) {
            mobile = conManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if(mobile != null)
                mobileState = mobile.getState();
            else
                mobileState = State.UNKNOWN;

            wifi = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifi != null)
                wifiState = wifi.getState();
            else
                wifiState = State.UNKNOWN;

            DalmeviaLog.w(TAG, "wifi: " + wifiState + ", mobile: " + mobileState);
        }
        // The wide viewport together with overview mode fits the page to the screen width when it
        // loads, and zoom support lets the user enlarge it.
        final WebView wbView = (WebView)findViewById(R.id.reg_webview);
        wbView.getSettings().setUseWideViewPort(true);
        wbView.getSettings().setLoadWithOverviewMode(true);
        wbView.getSettings().setSupportZoom(true);
        LinearLayout noWifiView = (LinearLayout)findViewById(R.id.reg_no_wifi);
        acceptButton = (Button)findViewById(R.id.reg_accept_btn);
        notaccebtButton = (Button)findViewById(R.id.reg_not_accept_btn);
        // The page counts as reachable when either network is CONNECTED or CONNECTING. For
        // example, Wi-Fi DISCONNECTED with mobile CONNECTING loads the URL, while both UNKNOWN
        // shows the offline view.
        if ((mobileState != null && wifiState != null )&&
                ( mobileState == State.CONNECTED || mobileState == State.CONNECTING) ||
                        (wifiState == State.CONNECTED || wifiState == State.CONNECTING)) {
            mConnected = true;
            wbView.loadUrl(getIntent().getStringExtra(EXTRA_KEY_URL));
        } else {
            wbView.setVisibility(View.GONE);
            noWifiView.setVisibility(View.VISIBLE);
        }

        wbView.setWebViewClient(new WebViewClient() {
            // Holds the progress dialog for the page currently loading, or null when none is
            // shown.
            Dialog dialog;
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A redirect or new navigation can start another page before the previous one
                // finishes, so the old dialog is closed first to keep only one on screen.
                if (dialog != null)
                    dialog.dismiss();
                dialog = new ProgressDialog(RegulationsActivity.this);
                dialog.show();
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                try{
                    // The dialog is cleared after dismissing, so whichever of onReceivedError and
                    // onPageFinished runs second finds nothing to close. Exceptions thrown by
                    // dismiss are swallowed.
                    if(dialog!= null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                }catch(Exception e){
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                try{
                    if(dialog!= null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                }catch(Exception e){
                }
            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepting returns RESULT_OK only when the page could be loaded at startup.
                if(mConnected){
                    setResult(Activity.RESULT_OK);
                    finish();
                }else{
                    // Offline, the dialog's button only finishes with no result set, so the
                    // caller receives RESULT_CANCELED.
                    CustomDialog cd = new CustomDialog(mContext);
                    cd.setOnDialogExitListener(new OnDialogExitListener() {
                        @Override
                        public void onInsertTextExit(int dialogType, String result, int buttonPressed) {
                            if(buttonPressed == 1)
                                finish();
                            else
                                finish();
                        }

                        @Override
                        public void onInsertTextExit(int dialogType, String result) {}
                        @Override
                        public void onSetFromEditText(int dialogType, String[] edittext, int buttonPressed) {}
                        @Override
                        public void onChooseColorExit(int dialogType, int color, int buttonPressed) {
                        }
                    });
                    cd.showTextDialog(R.string.payments_dialog_warn_title, 0, R.string.ok, R.string.no_internet_connection);
                }
            }
        });

        notaccebtButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining always shows a confirmation dialog, online or offline, and the
                // activity finishes only from its listener.
                CustomDialog cd = new CustomDialog(mContext);
                cd.setOnDialogExitListener(new OnDialogExitListener() {
                    @Override
                    public void onInsertTextExit(int dialogType, String result, int buttonPressed) {
                        // Button code 1 finishes with RESULT_OK. Any other code finishes without a
                        // result, which reaches the caller as RESULT_CANCELED.
                        if(buttonPressed == 1){
                            setResult(Activity.RESULT_OK);
                            finish();
                        }else{
                            finish();
                        }
                    }

                    @Override
                    public void onInsertTextExit(int dialogType, String result) {}
                    @Override
                    public void onSetFromEditText(int dialogType, String[] edittext, int buttonPressed) {}
                    @Override
                    public void onChooseColorExit(int dialogType, int color, int buttonPressed) {}
                });
                cd.showTextDialog(R.string.terms_title, R.string.no, R.string.yes, R.string.payments_regulations_decline);
            }

        });

    }
}
