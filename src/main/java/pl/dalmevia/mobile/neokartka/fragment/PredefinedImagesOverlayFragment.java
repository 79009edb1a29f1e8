/*
 * Shows a horizontal strip of image categories and a grid of predefined images for the chosen
 * category, so the user can pick one for the collage. onActivityCreated starts the categories
 * request through the activity's spice manager. CategoryCallback then builds the strip with
 * showCategories and loads a default category: the one whose symbol matches the pushed argument,
 * or else the first one shown. getDataForCategory cancels any pending items request, clears the
 * grid, shows the progress bar and moves the selection dot, and CategoryItemsCallback fills the
 * adapter when items arrive. Only categories whose channel is "ALL" or "MOBILE" are shown, and the
 * host activity must be a CollageCreatorActivity because every request and pick goes through that
 * cast.
 */
package pl.dalmevia.mobile.neokartka.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;

import java.util.ArrayList;
import java.util.Arrays;

import pl.dalmevia.mobile.neokartka.NeoKartkaApp;
import pl.dalmevia.mobile.neokartka.activities.CollageCreatorActivity;
import pl.dalmevia.mobile.neokartka.adapters.ItemGalleryAdapter;
import pl.dalmevia.mobile.neokartka.rest.entities.Category;
import pl.dalmevia.mobile.neokartka.rest.entities.PredefinedImageItem;
import pl.dalmevia.mobile.neokartka.rest.listeners.CategoryItemsRequestListener;
import pl.dalmevia.mobile.neokartka.rest.listeners.CategoryRequestListener;
import pl.dalmevia.mobile.neokartka.rest.listeners.IListenerCallback;
import pl.dalmevia.mobile.neokartka.rest.requests.CategoriesRequest;
import pl.dalmevia.mobile.neokartka.rest.requests.ItemsRequest;
import pl.dalmevia.mobile.neokartka.utils.Utils;
import pl.renririo.neokartka.R;

public class PredefinedImagesOverlayFragment extends OverlayFragment {

    private GridView categoryImagesLayout;
    private ItemGalleryAdapter galleryAdapter;

    private PredefinedImageItem selectedPredefinedImageItem;

    private ProgressBar gridViewProgress;
    LayoutInflater inflater;
    LinearLayout categoriesContainer;
    HorizontalScrollView hScrollView;

    /**
     * The items request currently in flight, kept so that the next category load can cancel it
     * before starting another.
     */
    private SpiceRequest lastRequest = null;
    /**
     * Symbol from the PUSH_CATEGORY_ID argument, used to choose which category loads first; null
     * when the fragment was created without arguments.
     */
    private String defaultCategorySymbol;
    /**
     * The category whose items are showing; it is handed to the activity together with the tapped
     * image.
     */
    private Category category;

    String imageId;

    /**
     * Both values go into the arguments so that onCreate can read them back into
     * defaultCategorySymbol and imageId.
     */
    public static PredefinedImagesOverlayFragment newInstance(String categoryId, String imageId) {
        PredefinedImagesOverlayFragment fragment = new PredefinedImagesOverlayFragment();
        Bundle args = new Bundle();
        args.putString("PUSH_CATEGORY_ID", categoryId);
        args.putString("IMAGE_ID", imageId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * No arguments are set, so getArguments() is null in onCreate and the first shown category is
     * loaded.
     */
    public static PredefinedImagesOverlayFragment newInstance() {
        return new PredefinedImagesOverlayFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            defaultCategorySymbol = getArguments().getString("PUSH_CATEGORY_ID");
            imageId = getArguments().getString("IMAGE_ID");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // categoryImagesLayout is assigned in onOverlayViewPrepared, so that must run before this
        // method uses it below.
        gridViewProgress = (ProgressBar) getView().findViewById(R.id.category_gridview_progress);

        inflater = LayoutInflater.from(getActivity());

        loadCategories();

        // The adapter starts empty and is filled by onCategoryItemsSuccess once a category's items
        // arrive.
        galleryAdapter = new ItemGalleryAdapter(getActivity(), new ArrayList<PredefinedImageItem>(), imageId);
        // A tap passes the adapter item at that position and the current category to the activity.
        categoryImagesLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent,
                                    final View view,
                                    final int position,
                                    final long id) {
                ((CollageCreatorActivity) getActivity()).setPredefinedImage(galleryAdapter.getItem(position), category);
            }
        });
        categoryImagesLayout.setAdapter(galleryAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();

        // A screen view is sent on every onStart, not just the first.
        Tracker tracker = ((NeoKartkaApp) getActivity().getApplication()).getTracker();
        tracker.setScreenName(getString(R.string.fragment_overlay_collage_creator_change_card_predefined));
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected View onOverlayViewPrepared(LayoutInflater inflater, View inflatedOverlay) {
        View view = inflater.inflate(R.layout.fragment_overlay_categories, null);

        categoryImagesLayout = (GridView) view.findViewById(R.id.category_gridview);
        hScrollView = (HorizontalScrollView) view.findViewById(R.id.categories_hscroll_view);
        categoriesContainer = (LinearLayout) view.findViewById(R.id.category_container);
        return view;
    }

    @Override
    protected String getActionBarTitle() {
        return getString(R.string.choose_image_first);
    }

    /**
     * The request is localized from the device locale through Utils.transformLocaleIfNeeded, and
     * its result reaches CategoryCallback through CategoryRequestListener.
     */
    private void loadCategories()
    {
        ((CollageCreatorActivity) getActivity()).getSpiceManager().execute(
                new CategoriesRequest(
                        Utils.transformLocaleIfNeeded(getResources().getConfiguration().locale)
                ),
                new CategoryRequestListener(getActivity(), new CategoryCallback())
        );
    }

    /**
     * For example, channels [WEB, ALL, MOBILE] give two views, at container positions 0 and 1;
     * each click listener captures its own category and that position.
     */
    private void showCategories(Category[] categories) {
        for (int i = 0; i < categories.length; i++) {
            final Category category = categories[i];
            // getChannel() must not be null here, or equals throws.
            if (category.getChannel().equals("ALL") || category.getChannel().equals("MOBILE")) {
                View view = inflater.inflate(R.layout.item_category, categoriesContainer, false);

                TextView categoryName = (TextView) view.findViewById(R.id.item_category_name);
                ImageView categoryDot = (ImageView) view.findViewById(R.id.item_category_dot);
                categoryName.setText(category.getName());
                // Dots start GONE; the first selectCategory sets each dot to VISIBLE or INVISIBLE,
                // so unselected dots keep their space from then on.
                categoryDot.setVisibility(View.GONE);
                categoriesContainer.addView(view);
                // This is the position among the views added to categoriesContainer, not in the
                // categories array.
                final int finalI = categoriesContainer.getChildCount() - 1;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PredefinedImagesOverlayFragment.this.category = category;
                        getDataForCategory(category, finalI);
                    }
                });
            }
        }
    }

    /**
     * index is the category's position in categoriesContainer, and selectCategory uses it to place
     * the dot.
     */
    private void getDataForCategory(Category category, int index) {
        this.category = category;
        selectedPredefinedImageItem = null;
        galleryAdapter.clear();
        showGridViewProgress(true);


        if (lastRequest != null)
            lastRequest.cancel();
        // The listener is given the category, which it returns to the callback with the items.
        lastRequest = new ItemsRequest(getActivity(), 123,
                category.getSymbol());

        ((CollageCreatorActivity) getActivity()).getSpiceManager()
                .execute(lastRequest, new CategoryItemsRequestListener(getActivity(), new CategoryItemsCallback(), category));

        // Zmien dot categorii
        selectCategory(index);
    }

    /**
     * The shared-preferences path and the network path handle results the same way: both fill the
     * grid and hide the progress bar.
     */
    private class CategoryItemsCallback extends CategoryItemsRequestListener.CategoryItemsListenerCallback {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            spiceException.printStackTrace();
        }

        @Override
        public void onSharedPreferencesSuccess(Category category, PredefinedImageItem[] items) {
            onCategoryItemsSuccess(category, items);
            showGridViewProgress(false);
        }

        @Override
        public void onTotalFailure() {

        }

        @Override
        public void onRequestSuccess(Category category, PredefinedImageItem[] items) {
            onCategoryItemsSuccess(category, items);
            showGridViewProgress(false);
        }
    }

    /**
     * GONE rather than INVISIBLE, so the hidden bar takes no space.
     */
    private void showGridViewProgress(boolean shouldShow) {
        gridViewProgress.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
    }

    private void onCategoryItemsSuccess(Category category, PredefinedImageItem[] items) {

        // Arrays.asList gives a fixed-size view of the array; copying it into an ArrayList hands
        // the adapter a list that can be resized.
        ArrayList<PredefinedImageItem> elements = new ArrayList<PredefinedImageItem>(Arrays.asList(items));
        galleryAdapter.setGalleryElements(elements);
        galleryAdapter.notifyDataSetChanged();
    }

    /**
     * With index 1 and three children, the dots become INVISIBLE, VISIBLE, INVISIBLE.
     */
    private void selectCategory(int index) {
        for (int i = 0; i < categoriesContainer.getChildCount(); i++) {
            View view = categoriesContainer.getChildAt(i);
            View dot = view.findViewById(R.id.item_category_dot);
            dot.setVisibility(index == i ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private class CategoryCallback implements IListenerCallback<Category[]> {

        @Override
        public void onRequestSuccess(Category[] result) {
            // The response can arrive after the fragment is detached; returning here avoids
            // inflating views and starting requests without an activity.
            if (PredefinedImagesOverlayFragment.this.getActivity() == null) {
                return;
            }

            // A null or empty result shows no categories and leaves the grid empty.
            if (result != null && result.length != 0) {
                showCategories(result);
                Integer defaultCategoryId = findCategoryIdBySymbol(defaultCategorySymbol, result);
                if (defaultCategoryId != null) {
                    // The dot's index counts only the categories shown before it.
                    int shownBefore = 0;
                    // For example, with channels [WEB, ALL, MOBILE] and a symbol match at index 2,
                    // only index 1 counts, so shownBefore is 1, which is the matched view's
                    // container position.
                    for (int i = 0; i < defaultCategoryId; i++) {
                        if (result[i].getChannel().equals("ALL") || result[i].getChannel().equals("MOBILE")) {
                            shownBefore++;
                        }
                    }
                    getDataForCategory(result[defaultCategoryId], shownBefore);
                } else {
                    for (Category shown : result) { // jesli nie znaleziono po symbolu to pobieramy pierwszy wyswietlany element z listy
                        if (shown.getChannel().equals("ALL") || shown.getChannel().equals("MOBILE")) {
                            getDataForCategory(shown, 0);
                            break;
                        }
                    }
                }
            }
        }

        /**
         * Hides the progress bar, and shows the toast only while an activity is still attached.
         */
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            spiceException.printStackTrace();
            showGridViewProgress(false);
            if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Znajduje kategorie po zadanym symbolu. Jesli nie zostanie znaleziona, zwracane jest null.
     */
    private Integer findCategoryIdBySymbol(String symbol, Category[] items) {
        // Without a pushed symbol there is nothing to match, so the caller falls back to the first
        // shown category.
        if (symbol == null) {
            return null;
        }
        for (int i = 0; i < items.length; i++) {
            // Both sides are lowercased and trimmed, so " Xmas " matches "xmas"; the first
            // matching index wins, and getSymbol() must not be null.
            if (items[i].getSymbol().toLowerCase().trim().equals(symbol.toLowerCase().trim())) {
                return i;
            }
        }
        return null;
    }

}
