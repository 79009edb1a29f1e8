/*
 * Thank-you screen shown after an order is paid: it stamps the payment time on the order's history
 * entry, shows the ordered image and asks the server for the order's status. onCreate loads the
 * history map from SharedUserData, picks the entry named by the "historyId" extra, saves the
 * timestamp and may show a rating dialog. It then calls init, buildView and refreshOrderStatus in
 * that order. StatusesCallback writes the returned statuses into the same shared map, saves it and
 * updates the progress text. onPause and onResume release and reload the displayed bitmap.
 */
package pl.dalmevia.mobile.neokartka.activities;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.util.HashMap;

import pl.dalmevia.mobile.neokartka.NeoKartkaApp;
import pl.dalmevia.mobile.neokartka.data.HistoryElement;
import pl.dalmevia.mobile.neokartka.data.SharedUserData;
import pl.dalmevia.mobile.neokartka.entities.GalleryElement;
import pl.dalmevia.mobile.neokartka.entities.NeokartkaAppRate;
import pl.dalmevia.mobile.neokartka.fragment.RatingDialogFragment;
import pl.dalmevia.mobile.avantispayments.log.DalmeviaLog;
import pl.dalmevia.mobile.neokartka.memory.ImageLoader;
import pl.dalmevia.mobile.neokartka.rest.entities.Status;
import pl.dalmevia.mobile.neokartka.rest.listeners.IListenerCallback;
import pl.dalmevia.mobile.neokartka.rest.listeners.StatusRequestListener;
import pl.dalmevia.mobile.neokartka.rest.requests.StatusRequest;
import pl.dalmevia.mobile.neokartka.utils.ScreenHelper;
import pl.dalmevia.mobile.neokartka.utils.Transformer;
import pl.dalmevia.mobile.neokartka.utils.Utils;
import pl.dalmevia.mobile.neokartka.views.FontTextView;
import pl.renririo.neokartka.R;

public class OrderSummaryActivity extends BaseActivity {

    private static final String TAG = "OrderSummaryActivity";
    private Button nextButton;
    private Toolbar toolbar;
    private HistoryElement historyElement;
    private ImageView mainImageView;
    private ImageLoader imageLoader;
    private RatingDialogFragment ratingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_realization_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        historyElements = SharedUserData.getInstance(this).getHistoryElements();
        // The intent must carry a historyId that exists in the stored map, because the next line
        // dereferences the result.
        historyElement = historyElements
                .get(getIntent().getStringExtra("historyId"));

        // setting payment timestamp
        historyElement.paymentTimestamp = System.currentTimeMillis();
        // Saved at once so the timestamp persists even if the status request never answers.
        SharedUserData.getInstance(this).saveHistoryElements(historyElements);

        final NeokartkaAppRate neokartkaAppRate = new NeokartkaAppRate(this);
        // The dialog is not cancelable, so it closes only through a choice. RESULT_OK opens the
        // Play Store page for this package and turns the prompt off. RESULT_RATE keeps the prompt
        // on. Any other result turns it off.
        if (neokartkaAppRate.isShowRate()) {
            ratingDialog = RatingDialogFragment.newInstance();
            ratingDialog.setCancelable(false);
            ratingDialog.setChoiceListener(new RatingDialogFragment.ChoiceListener() {

                @Override
                public void setChoiceResult(int result) {
                    if (result == RatingDialogFragment.RESULT_OK) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                        neokartkaAppRate.setShowRate(false);
                        ratingDialog.dismiss();
                    } else if (result == RatingDialogFragment.RESULT_RATE) {
                        neokartkaAppRate.setShowRate(true);
                        ratingDialog.dismiss();
                    } else {
                        neokartkaAppRate.setShowRate(false);
                        ratingDialog.dismiss();
                    }
                }

            });
            ratingDialog.show(getSupportFragmentManager(), "RatingDialogFragment");
        }

        // init must come first: buildView uses mainImageView and imageLoader, and the status
        // callback writes to progressTxtInfo, all of which init assigns.
        init();
        buildView();
        refreshOrderStatus();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Tracker tracker = ((NeoKartkaApp) getApplication()).getTracker();
        tracker.setScreenName(getString(R.string.activity_neocard_thanks));
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void init() {
        progressTxtInfo = (FontTextView) findViewById(R.id.progressTxtInfo);

        imageLoader = new ImageLoader(this, 1);
        imageLoader.setStubId(R.drawable.throbber);
        mainImageView = (ImageView) findViewById(R.id.ord_current_image);

        nextButton = (Button) findViewById(R.id.orsum_button_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DalmeviaLog.i(TAG, "finish : nextButton");
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        this.finish();
    }

    private void buildView() {
        // A collage is decoded from local storage, scaled to the screen's width and height.
        // Otherwise the predefined item's big URL is loaded through imageLoader.
        if (historyElement.hasCollage()) {
            mainImageView.setImageBitmap(
                    Utils.loadScaledFullBitmap(getApplicationContext(), historyElement
                                    .getCollage().getFullCollageBitmapName(),
                            ScreenHelper.getScreenWidth(this), ScreenHelper.getScreenHeight(this))
            );
        } else {
            GalleryElement element = new GalleryElement(1,
                    historyElement.getPredefinedImageItem().getBigUrl());
            imageLoader.displayImage(element, mainImageView, 1, true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The image is rebuilt only when the view is empty, which after the first start happens
        // because onPause cleared it.
        if (mainImageView != null && mainImageView.getDrawable() == null) {
            buildView();
        }
    }

    @Override
    protected void onPause() {
        // A collage bitmap is recycled, and the view is then cleared so it never draws a recycled
        // bitmap. onResume loads the image again.
        if (mainImageView != null) {
            if (mainImageView.getDrawable() != null) {
                // Assumes the drawable is a BitmapDrawable, which is what both branches of
                // buildView set.
                if (((BitmapDrawable) mainImageView.getDrawable()).getBitmap() != null) {
                    // Only the collage bitmap is recycled. An image from imageLoader is only
                    // detached from the view.
                    if (historyElement.hasCollage()) {
                        ((BitmapDrawable) mainImageView.getDrawable()).getBitmap().recycle();
                    }
                    mainImageView.setImageDrawable(null);
                }
            }
        }
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * historyElements is the map loaded in onCreate. The status callback scans and saves this same
     * instance.
     */
    private HashMap<String, HistoryElement> historyElements;
    private FontTextView progressTxtInfo;

    /**
     * Requires the current entry to already have an order response with its order number. Only
     * that one number is sent.
     */
    private void refreshOrderStatus() {
        String orderNr = historyElement.getOrderResponse().orderNo;
        spiceManager.execute(new StatusRequest(new String[]{orderNr}, true), new StatusRequestListener(this, new StatusesCallback()));
    }

    private class StatusesCallback implements IListenerCallback<Status[]> {

        @Override
        public void onRequestSuccess(Status[] response) {
            // For each returned status, every history entry is checked, not just the current one.
            // Entries with no response or no order number are skipped. A match is updated only
            // when both paymentState and statusCode are non-null, with the payment timestamp
            // passed to Transformer, and the whole map is saved after each update.
            for (Status status : response) {
                for (HistoryElement historyElement : historyElements.values()) {
                    if (historyElement.getOrderResponse() != null) {
                        if (historyElement.getOrderResponse().orderNo != null) {
                            if (historyElement.getOrderResponse().orderNo.equals(status.getOrderNr())) {
                                String paymentState = status.getPaymentState();
                                String statusCode = status.getStatusCode();
                                if (paymentState != null && statusCode != null) {
                                    historyElement.getOrderResponse().status = Transformer.convertResponseCodesToStatus(paymentState, statusCode, historyElement.paymentTimestamp);
                                    SharedUserData.getInstance(OrderSummaryActivity.this).saveHistoryElements(historyElements);
                                }
                            }
                        }
                    }
                }
            }
            // Set once any response arrives, whether or not an entry matched.
            if (progressTxtInfo != null) {
                progressTxtInfo.setText(getString(R.string.successful_order_payment));
            }
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            spiceException.printStackTrace();
            if (progressTxtInfo != null) {
                progressTxtInfo.setText(getString(R.string.waiting_for_order_payment));
            }
        }
    }
}
