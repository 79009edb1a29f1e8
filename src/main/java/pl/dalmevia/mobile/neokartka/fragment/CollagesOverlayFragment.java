/*
 * Overlay for choosing a collage layout, shown as a ViewPager of four pages that group the
 * collages from CollagesHelper.getCollages() by item count: 1 to 3, 4, 5 and 6. Each page holds a
 * GridView of thumbnails, and a tap passes Collage.getCleanCollage of that collage to the host
 * CollageCreatorActivity.changeCollage. The collage id from the arguments is read in onCreateView,
 * before onActivityCreated builds the adapter, and the page whose grid contains that id is checked
 * in its grid and made the current page. The circle indicator is tied to the pager after the
 * adapter is set.
 */
package pl.dalmevia.mobile.neokartka.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

import pl.dalmevia.mobile.neokartka.NeoKartkaApp;
import pl.dalmevia.mobile.neokartka.activities.CollageCreatorActivity;
import pl.dalmevia.mobile.neokartka.cardmodels.Collage;
import pl.dalmevia.mobile.neokartka.cardmodels.CollagesHelper;
import pl.renririo.neokartka.R;

public class CollagesOverlayFragment extends OverlayFragment {

    /**
     * Argument key for the collage that should start out selected.
     */
    private final static String KEY_SELECTED_COLLAGE_ID = "selected_collage_id";
    /**
     * Used both by the no-argument factory and when the bundle lacks the key.
     */
    private final static int DEFAULT_SELECTED_COLLAGE_ID = 0;

    /**
     * Stays -1 when the fragment has no arguments bundle.
     */
    int selectedCollageId = -1;
    int selectedItemPosition = 0;

    ViewPager pager;
    CirclePageIndicator indicator;

    public static CollagesOverlayFragment newInstance() {
        return newInstance(DEFAULT_SELECTED_COLLAGE_ID);
    }

    /**
     * For example, newInstance(7) makes the page whose grid holds the collage with id 7 the
     * current page, with that thumbnail checked.
     */
    public static CollagesOverlayFragment newInstance(int currentCollageId) {
        CollagesOverlayFragment tf = new CollagesOverlayFragment();

        Bundle args = new Bundle();
        args.putInt(KEY_SELECTED_COLLAGE_ID, currentCollageId);

        tf.setArguments(args);

        return tf;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Set here so it is ready when the pager adapter instantiates its pages in
            // onActivityCreated.
            selectedCollageId = bundle.getInt(KEY_SELECTED_COLLAGE_ID, DEFAULT_SELECTED_COLLAGE_ID);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Send tracker
        Tracker t = ((NeoKartkaApp) getActivity().getApplication()).getTracker();
        t.setScreenName(getString(R.string.fragment_overlay_collage_creator_change_form_user_cards));
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected View onOverlayViewPrepared(LayoutInflater inflater, View rootView) {
        rootView = inflater.inflate(R.layout.fragment_overlay_collages, null);

        this.pager = (ViewPager) rootView.findViewById(R.id.pager);
        // With four pages and a limit of 3, all pages are built from the first one, so every page
        // gets the chance to find the selected collage and move the pager to itself.
        pager.setOffscreenPageLimit(3);
        this.indicator = (CirclePageIndicator) rootView.findViewById(R.id.page_indicator);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        CollagesPagerAdapter adapter = new CollagesPagerAdapter(getActivity());
        pager.setAdapter(adapter);
        // The indicator reads its page count from the pager, so it is attached after setAdapter.
        indicator.setViewPager(pager);
    }

    @Override
    protected String getActionBarTitle() {
        return getString(R.string.change_collage);
    }

    private class CollagesPagerAdapter extends PagerAdapter {

        /**
         * A page title and an inclusive range of collage item counts.
         */
        private class CollagePage {
            private int titleRes;
            private int minCollageItems;
            private int maxCollageItems;

            private CollagePage(int titleRes, int minCollageItems, int maxCollageItems) {
                this.titleRes = titleRes;
                this.minCollageItems = minCollageItems;
                this.maxCollageItems = maxCollageItems;
            }
        }

        private final ArrayList<CollagePage> pages = new ArrayList<CollagePage>();

        /**
         * The ranges do not overlap, so a collage appears on at most one page, and one with 0 or
         * more than 6 items appears on none.
         */
        public final CollagePage PAGE_1_3_ITEMS = new CollagePage(R.string.collages_1_3_items, 1, 3);
        public final CollagePage PAGE_4_ITEMS = new CollagePage(R.string.collages_4_items, 4, 4);
        public final CollagePage PAGE_5_ITEMS = new CollagePage(R.string.collages_5_items, 5, 5);
        public final CollagePage PAGE_6_ITEMS = new CollagePage(R.string.collages_6_items, 6, 6);

        private final LayoutInflater inflater;
        private Context cxt;

        public CollagesPagerAdapter(Context cxt) {
            inflater = LayoutInflater.from(cxt);
            this.cxt = cxt;
            pages.add(PAGE_1_3_ITEMS);
            pages.add(PAGE_4_ITEMS);
            pages.add(PAGE_5_ITEMS);
            pages.add(PAGE_6_ITEMS);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so the view and its key are the same
            // object.
            return view.equals(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            CollagePage page = pages.get(position);

            View collageOverlayView = inflater.inflate(R.layout.item_overlay_collages, null);

            TextView tvTitle = (TextView) collageOverlayView.findViewById(R.id.title);
            GridView gvCollages = (GridView) collageOverlayView.findViewById(R.id.collages_grid);

            tvTitle.setText(page.titleRes);

            // Keyed by each collage's index in the full list. For example, 4-item collages at
            // indices 2 and 5 become grid positions 0 and 1 with keys 2 and 5.
            SparseArray<Collage> filteredCollages = new SparseArray<Collage>();
            for (int i = 0; i < CollagesHelper.getCollages().size(); i++) {
                Collage collage = (Collage) CollagesHelper.getCollages().get(i);
                if (collage.getCollageItemList().size() >= page.minCollageItems && collage.getCollageItemList().size() <= page.maxCollageItems) {
                    filteredCollages.put(i, collage);
                }
            }
            CollageThumbnailAdapter thumbAdapter = new CollageThumbnailAdapter(cxt, inflater, filteredCollages);
            gvCollages.setAdapter(thumbAdapter);
            // Matches on the collage's id field, not on its list index.
            boolean foundSelectedItem = thumbAdapter.setSelectedItem(gvCollages, selectedCollageId);

            gvCollages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ((CollageCreatorActivity) getActivity()).changeCollage(Collage.getCleanCollage((Collage) parent.getAdapter().getItem(position)));
                }
            });

            container.addView(collageOverlayView);

            // Runs during instantiation, and if the id is on no page the pager keeps its current
            // page.
            if (foundSelectedItem) pager.setCurrentItem(position);

            return collageOverlayView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem added for this page.
            container.removeView((View) object);
        }
    }

    /**
     * Grid adapter over one page's filtered collages, where the position is the place in the
     * SparseArray and the item id is the index in the full collage list.
     */
    private class CollageThumbnailAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private SparseArray<Collage> collages;
        private Context cxt;

        public CollageThumbnailAdapter(Context cxt, LayoutInflater inflater, SparseArray<Collage> filteredCollages) {
            this.collages = filteredCollages;
            this.inflater = inflater;
            this.cxt = cxt;
        }

        @Override
        public int getCount() {
            return collages.size();
        }

        @Override
        public Collage getItem(int index) {
            // valueAt and keyAt follow ascending key order, so positions keep the order of the
            // full list.
            return collages.valueAt(index);
        }

        @Override
        public long getItemId(int index) {
            return collages.keyAt(index);
        }

        @Override
        public View getView(final int position, View view, ViewGroup container) {
            // Reuses a recycled view when there is one, and the row layout's root must be an
            // ImageView for the cast below.
            view = view == null ? inflater.inflate(R.layout.row_collage_thumb_for_overlay, null) : view;

            ImageView thumbView = (ImageView) view;
            // The thumbnail is looked up by the full-list index and the default format for this
            // context.
            CollagesHelper.lazyLoadCollageThumbnail(thumbView, CollagesHelper.getDefaultFormat(cxt), (int) getItemId(position));

            return view;
        }

        /**
         * Checks the first collage with the given id and returns true, or returns false when none
         * matches. setItemChecked has an effect only if the grid has a choice mode set.
         */
        public boolean setSelectedItem(AbsListView gridView, int collageId) {
            for (int i = 0; i < collages.size(); i++) {
                if (collages.valueAt(i).id == collageId) {
                    gridView.setItemChecked(i, true);
                    return true;
                }
            }
            return false;
        }
    }

}
