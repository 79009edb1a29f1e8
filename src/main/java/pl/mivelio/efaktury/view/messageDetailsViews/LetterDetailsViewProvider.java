/*
 * Shows a letter-type message. createView inflates the letter layout into the container, and
 * initView reads the messageContent column and loads it as UTF-8 HTML into the layout's WebView.
 */
package pl.mivelio.efaktury.view.messageDetailsViews;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import pl.mivelio.efaktury.R;

/**
 * Class is responsible for fetching and apply correct data for letter type of message
 */
public class LetterDetailsViewProvider extends MessageDetailsViewProvider {
    public LetterDetailsViewProvider(Context cxt, ViewGroup container) {
        super(cxt, container);
    }

    //inflates initial view. This is first step.
    @Override
    protected View createView(Context cxt, ViewGroup container) {
        View layout = LayoutInflater.from(cxt).inflate(R.layout.include_message_details_content_letter, container);
        return layout;
    }

    @Override
    public void initView(Cursor messageDetailsCursor) {
        String messageContent = messageDetailsCursor.getString(messageDetailsCursor.getColumnIndex("messageContent"));
        setWebWithWithHtmlData(messageContent);
    }


    /**
     * Looks the WebView up in the content view, which is the container returned by inflate. It
     * sets a default font size of 14, makes the WebView visible and loads the HTML with no base
     * URL, so relative links have nothing to resolve against.
     */
    private void setWebWithWithHtmlData(String messageContent) {
        WebView webView = (WebView) getContentView().findViewById(R.id.message_details_webview);
        webView.getSettings().setDefaultFontSize(14);
        webView.setVisibility(View.VISIBLE);
        webView.loadDataWithBaseURL(null, messageContent, "text/html", "UTF-8", null);
    }
}
