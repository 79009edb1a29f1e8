/*
 * Supplies grid cells for a list of predefined images and loads each thumbnail in the background
 * with Universal Image Loader, which the constructor sets up. getView reuses cells through a
 * holder and marks them in two separate ways. A selector overlay appears on the position passed to
 * setSelected. The image view is flagged selected when the item's symbol equals the imageId given
 * at construction. Each image view keeps its last requested URL as its tag, so rebinding a
 * recycled cell starts a new load only when the URL differs. setGalleryElements and clear change
 * the list without notifying.
 */
package pl.dalmevia.mobile.neokartka.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

import pl.dalmevia.mobile.neokartka.rest.entities.PredefinedImageItem;
import pl.dalmevia.mobile.neokartka.utils.Utils;
import pl.renririo.neokartka.R;

public class ItemGalleryAdapter extends BaseAdapter {

    /**
     * Sentinel for "no position selected"; positions start at 0, so -1 never matches a cell.
     */
    private static final int NONE = -1;

    private LayoutInflater mLayoutInflater;
    private ArrayList<PredefinedImageItem> galleryElements;
    private boolean isTablet;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    /**
     * Symbol compared with each item's getSymbol in getView to set the image view's selected
     * state.
     */
    private String imageId;
    /**
     * Position whose selector overlay is shown. It is independent of imageId and starts at NONE,
     * so no cell shows the overlay.
     */
    private int selected = NONE;

    public ItemGalleryAdapter(Context context, ArrayList<PredefinedImageItem> galleryElements, String imageId) {
        this.mLayoutInflater = LayoutInflater.from(context);
        this.galleryElements = galleryElements;
        this.isTablet = Utils.isTablet(context);
        imageLoader = ImageLoader.getInstance();
        // Configures the process-wide ImageLoader singleton with four loading threads, keeping
        // only one decoded size per image in the memory cache.
        imageLoader.init(new ImageLoaderConfiguration.Builder(context)
                .denyCacheImageMultipleSizesInMemory()
                .threadPoolSize(4)
                .build());
        // Shared by every thumbnail: downsample by powers of two, decode to RGB_565 (2 bytes per
        // pixel instead of 4) and cache in memory but not on disk.
        options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true)
                .cacheOnDisc(false)
                .build();

        this.imageId = imageId;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the grid can be attached before any data is set.
        if(galleryElements == null) {
            return 0;
        }
        return this.galleryElements.size();
    }

    @Override
    public PredefinedImageItem getItem(int position) {
        if(galleryElements == null) {
            return null;
        }
        return this.galleryElements.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not follow an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = this.mLayoutInflater.inflate(R.layout.gridview_category_item, null);
            holder = new ViewHolder();

            holder.image = (ImageView) convertView.findViewById(R.id.gridview_category_item__image);
            holder.selector = (ImageView) convertView.findViewById(R.id.gridview_category_item__selector);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Set on every bind, because a recycled cell may still show the overlay from its previous
        // position.
        holder.selector.setVisibility(position == selected ? View.VISIBLE : View.GONE);

        PredefinedImageItem item = getItem(position);

        String imageURL = item.getMiniUrl();
        // Skips the load when the cell already shows this URL. For example, after setSelected
        // rebinds the visible cells, unchanged images are not reloaded and do not flicker.
        if (holder.image.getTag() == null || !holder.image.getTag().equals(imageURL)) {
            holder.image.setTag(imageURL);
            // Blanks the old bitmap so a recycled cell does not show the previous image while the
            // new one loads.
            holder.image.setImageBitmap(null);
            imageLoader.displayImage(imageURL, holder.image, options);
        }

        // The item's symbol must be non-null here, or equals throws.
        holder.image.setSelected(item.getSymbol().equals(imageId));

        return convertView;
    }

    public ArrayList<PredefinedImageItem> getGalleryElements() {
        return galleryElements;
    }

    public void setGalleryElements(ArrayList<PredefinedImageItem> galleryElements) {
        this.galleryElements = galleryElements;
    }

    /**
     * Empties the list in place, so the caller's list object is emptied too. It does not call
     * notifyDataSetChanged.
     */
    public void clear() {
        if (galleryElements != null) galleryElements.clear();
        this.selected = NONE;
    }

    /**
     * Rebinds the visible cells so the overlay moves. Passing -1 hides it everywhere.
     */
    public void setSelected(int selected) {
        this.selected = selected;
        notifyDataSetChanged();
    }

    private class ViewHolder {
        ImageView image;
        LinearLayout errorMask;
        public ImageView selector;
    }
}
