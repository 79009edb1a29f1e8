/*
 * Shows at most five predefined-image thumbnails, each inside a fixed-aspect-ratio container sized
 * from the default collage format. The constructor reads the maximum size and the aspect ratio
 * once. getView then orients each container by the item's orientation and loads the thumbnail with
 * Picasso. setData replaces the list and refreshes the view.
 */
package pl.dalmevia.mobile.neokartka.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.List;

import pl.dalmevia.mobile.neokartka.cardmodels.CollagesHelper;
import pl.dalmevia.mobile.neokartka.rest.entities.PredefinedImageItem;
import pl.dalmevia.mobile.neokartka.views.FixedAspectRatioRelativeLayout;
import pl.renririo.neokartka.R;

public class PredefinedImagesThumbAdapter extends BaseAdapter {

    /**
     * Cap on displayed cells: a list of 12 items still yields 5 cells.
     */
    private static final int MAX_ITEMS = 5;

    protected LayoutInflater inflater;
    protected Context cxt;
    private List<PredefinedImageItem> predefinedImageItems;
    protected final int collageMaxSize;
    protected final float ratio;


    public PredefinedImagesThumbAdapter(Context cxt) {
        this.inflater = LayoutInflater.from(cxt);
        this.cxt = cxt;
        // Pixel size given to the container's constrained side, width for horizontal items and
        // height for vertical ones.
        collageMaxSize = cxt.getResources().getDimensionPixelSize(R.dimen.collage_height);
        // Width divided by height of the default collage format. Horizontal items use it as is;
        // vertical items use its inverse.
        ratio = CollagesHelper.getDefaultFormat(cxt).width / CollagesHelper.getDefaultFormat(cxt).height;
    }


    public void setData(List<PredefinedImageItem> predefinedImageItems) {
        this.predefinedImageItems = predefinedImageItems;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if(predefinedImageItems == null) {
            return 0;
        }
        // The smaller of the list size and the cap, so positions 5 and up are never requested.
        return Math.min(predefinedImageItems.size(), MAX_ITEMS);
    }

    @Override
    public PredefinedImageItem getItem(int i) {
        // No null check: it is only reached for positions below getCount, which is 0 while the
        // list is null.
        return predefinedImageItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if(view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.row_collage_thumb, viewGroup, false);
            holder.img = (ImageView) view.findViewById(R.id.img);
            holder.imgContainer = (FixedAspectRatioRelativeLayout) view.findViewById(R.id.img_container);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // The shared params object is rewritten on every bind, because a recycled container keeps
        // the previous item's sizes.
        ViewGroup.LayoutParams params = holder.imgContainer.getLayoutParams();
        // The orientation must be non-null. Any value other than "HOR" is laid out as vertical.
        if(getItem(i).orientation.equals("HOR")) {
            params.width = collageMaxSize;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.imgContainer.setAspectRatio(this.ratio);
        } else {
            params.height = collageMaxSize;
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            // With a ratio of 1.5, a vertical item gets 1/1.5 ≈ 0.667, so the same frame is turned
            // on its side.
            holder.imgContainer.setAspectRatio(1/this.ratio);
        }

        // Loads asynchronously into the reused ImageView.
        Picasso.with(cxt).load(getItem(i).getMiniUrl()).into(holder.img);

        return view;
    }

    protected static class ViewHolder {
        ImageView img;
        FixedAspectRatioRelativeLayout imgContainer;
    }
}
