/*
 * Home screen with three horizontal thumbnail lists (predefined images, active cards and
 * collages), each opening CollageCreatorActivity with a keyed extra and then closing itself.
 * onCreate sets up the toolbar, then initLists builds the two server-backed lists before starting
 * one ItemsRequest per list, whose listeners fill the matching adapter. The collages list is built
 * only once READ_EXTERNAL_STORAGE is granted, or straight away on older SDKs. The permission
 * subscription is kept in permissionDisposable and disposed in onDestroy, and onStart reports a
 * screen view to the analytics tracker.
 */
package pl.dalmevia.mobile.neokartka.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.inmobi.adtracker.androidsdk.IMAdTracker;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.disposables.Disposable;

import it.sephiroth.android.library.widget.HListView;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

import pl.dalmevia.mobile.neokartka.NeoKartkaApp;
import pl.dalmevia.mobile.neokartka.adapters.ActiveCardsThumbAdapter;
import pl.dalmevia.mobile.neokartka.adapters.CollageThumbAdapter;
import pl.dalmevia.mobile.neokartka.adapters.PredefinedImagesThumbAdapter;
import pl.dalmevia.mobile.neokartka.cardmodels.Collage;
import pl.dalmevia.mobile.neokartka.cardmodels.CollagesHelper;
import pl.dalmevia.mobile.avantispayments.log.DalmeviaLog;
import pl.dalmevia.mobile.neokartka.rest.entities.PredefinedImageItem;
import pl.dalmevia.mobile.neokartka.rest.requests.ItemsRequest;
import pl.renririo.neokartka.R;

public class HomeActivity extends BaseActivity {

    private PredefinedImagesThumbAdapter predefinedImagesAdapter;
    /**
     * Declared with the base adapter type but holds an ActiveCardsThumbAdapter, so that class must
     * extend PredefinedImagesThumbAdapter.
     */
    private PredefinedImagesThumbAdapter activeImagesAdapter;
    private Disposable permissionDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.home_activity_ab_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // initLists must run before the requests below, because their listeners call setData on
        // the adapters it creates.
        initLists();

        // Make a robo spice request and fill the lists
        spiceManager.execute(new ItemsRequest(this, 124, null), predefinedImagesListener);
        spiceManager.execute(new ItemsRequest(this, 125, null), activeImagesListener);
    }

    private void initLists() {
        HListView predefinedList = (HListView) findViewById(R.id.predefined_list);
        HListView activeList = (HListView) findViewById(R.id.active_list);
        // footer view for each list
        View footerPredefined = LayoutInflater.from(this).inflate(R.layout.footer_collages, null);
        // A footer tap opens the creator with the "item" key and a null value, so no image is
        // preselected.
        footerPredefined.setOnClickListener(v -> goToCollage("item", null));
        predefinedList.addFooterView(footerPredefined);

        View footerActive = LayoutInflater.from(this).inflate(R.layout.footer_collages, null);
        footerActive.setOnClickListener(v -> goToCollage("active_card", null));
        activeList.addFooterView(footerActive);

        predefinedImagesAdapter = new PredefinedImagesThumbAdapter(this);
        predefinedList.setAdapter(predefinedImagesAdapter);
        // The tapped entry is passed as the Serializable extra under the same "item" key the
        // footer uses.
        predefinedList.setOnItemClickListener((parent, view, position, id) -> {
            goToCollage("item", predefinedImagesAdapter.getItem(position));
        });
        activeImagesAdapter = new ActiveCardsThumbAdapter(this);
        activeList.setAdapter(activeImagesAdapter);
        activeList.setOnItemClickListener((parent, view, position, id) -> {
            goToCollage("active_card", activeImagesAdapter.getItem(position));
        });

        // Requested from here so the collages list is set up only after the other two lists exist.
        requestReadExternalStoragePermission();
    }

    private void requestReadExternalStoragePermission() {
        int sdk = Build.VERSION.SDK_INT;
        // READ_EXTERNAL_STORAGE is a runtime-requestable permission from Jelly Bean on. Older
        // devices skip the prompt and show the collages at once.
        if (sdk >= Build.VERSION_CODES.JELLY_BEAN) {
            permissionDisposable = new RxPermissions(this).request(Manifest.permission.READ_EXTERNAL_STORAGE)
                    .subscribe(granted -> {
                        // When the permission is refused, only a rationale toast appears and
                        // initCollagesList never runs, so this code never makes the collage views
                        // visible.
                        if (granted)
                            initCollagesList();
                        else
                            Toast.makeText(this, getString(R.string.read_external_storage_permission_rationale), Toast.LENGTH_LONG).show();
                    });
        } else {
            initCollagesList();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Tracker tracker = ((NeoKartkaApp) getApplication()).getTracker();
        tracker.setScreenName(getString(R.string.activity_neocard));
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    /**
     * Only runs after the permission check passes. It makes the title, price and list visible,
     * then adds a footer that opens an empty collage.
     */
    private void initCollagesList() {
        HListView collagesList = (HListView) findViewById(R.id.collages_list);
        TextView collagesTitle = (TextView) findViewById(R.id.collages_title);
        TextView collagesPrice = (TextView) findViewById(R.id.collages_price);
        collagesList.setVisibility(View.VISIBLE);
        collagesTitle.setVisibility(View.VISIBLE);
        collagesPrice.setVisibility(View.VISIBLE);
        // footer view
        View footer = LayoutInflater.from(this).inflate(R.layout.footer_collages, null);
        footer.setOnClickListener((v) -> {
            goToCollage("collage", null);
        });
        collagesList.addFooterView(footer);

        CollageThumbAdapter collagesAdapter = new CollageThumbAdapter(this, CollagesHelper.getCollages());

        collagesList.setAdapter(collagesAdapter);
        collagesList.setOnItemClickListener((parent, itemView, position, id) -> {
            // The creator receives what Collage.getCleanCollage returns for the tapped entry, not
            // the adapter item itself.
            goToCollage("collage", Collage.getCleanCollage(collagesAdapter.getItem(position)));
        });
    }

    @Override
    public void onButtonHome(View v) {
        // unused - overriding to kill functionality
    }

    @Override
    public void onBackPressed() {
        // When this activity is the only one in its task, the manifest parent is started first so
        // Back does not leave the app. It finishes in both cases.
        if (isTaskRoot()) {
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            startActivity(upIntent);
        }
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so no menu items are added here.
        return true;
    }

    /**
     * A failed request leaves the active-cards adapter as it was. On success the array is copied
     * into a new ArrayList before it is handed to the adapter.
     */
    RequestListener<PredefinedImageItem[]> activeImagesListener = new RequestListener<PredefinedImageItem[]>() {

        @Override
        public void onRequestFailure(final SpiceException e) {

        }

        @Override
        public void onRequestSuccess(final PredefinedImageItem[] imageItems) {
            activeImagesAdapter.setData(new ArrayList<>(Arrays.asList(imageItems)));
        }

    };

    /**
     * Same handling as the active-cards listener, but it fills the predefined-images adapter.
     */
    RequestListener<PredefinedImageItem[]> predefinedImagesListener = new RequestListener<PredefinedImageItem[]>() {

        @Override
        public void onRequestFailure(final SpiceException e) {

        }

        @Override
        public void onRequestSuccess(final PredefinedImageItem[] imageItems) {
            predefinedImagesAdapter.setData(new ArrayList<>(Arrays.asList(imageItems)));
        }

    };

    /**
     * Acts only on the Play Store INSTALL_REFERRER action. The "referrer" extra is URL-encoded as
     * UTF-8, passed to IMAdTracker and stored under "install_referrer" in the default shared
     * preferences. If encoding throws, the error is logged and nothing is stored.
     */
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
            String referrer = intent.getExtras().getString("referrer");
            String encodeReferrer = null;
            try {
                encodeReferrer = URLEncoder.encode(referrer, "utf-8");

                IMAdTracker.getInstance().setReferrer(context.getApplicationContext(), encodeReferrer);

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                prefs.edit().putString("install_referrer", encodeReferrer).apply();

            } catch (UnsupportedEncodingException e) {
                DalmeviaLog.e("IMAdTrackerExternalReferrer", "Exception setting referrer" + e);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (permissionDisposable != null) {
            permissionDisposable.dispose();
        }
    }

    /**
     * The key tells the creator which kind of source it gets ("item", "active_card" or "collage"),
     * and the value may be null when a footer was tapped. finish() removes this screen from the
     * back stack.
     */
    private void goToCollage(String key, Serializable value) {
        Intent collageCreatorActivityIntent = new Intent(this, CollageCreatorActivity.class);
        collageCreatorActivityIntent.putExtra(key, value);
        startActivity(collageCreatorActivityIntent);
        finish();
    }
}
