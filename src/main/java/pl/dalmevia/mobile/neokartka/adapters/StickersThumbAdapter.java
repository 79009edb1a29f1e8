/*
 * Feeds sticker thumbnails to a list or grid. setData replaces the list and refreshes the view.
 * getView reuses each row and loads the sticker's mini URL into it with Picasso.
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

import pl.dalmevia.mobile.neokartka.rest.entities.Sticker;
import pl.renririo.neokartka.R;

public class StickersThumbAdapter extends  BaseAdapter {

    private List<Sticker> stickers;
    private LayoutInflater inflater;
    private Context cxt;

    public StickersThumbAdapter(Context cxt) {
        this.inflater = LayoutInflater.from(cxt);
        this.cxt = cxt;
    }

    public void setData(List<Sticker> stickers) {
        this.stickers = stickers;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty until setData is called.
        if(stickers == null) {
            return 0;
        }
        return stickers.size();
    }

    @Override
    public Sticker getItem(int position) {
        return stickers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if(view == null) {
            // The row layout's root must be an ImageView, because getView casts the whole row to
            // one.
            view = inflater.inflate(R.layout.row_sticker, viewGroup, false);
        }
        // Picasso cancels any earlier request on the same view, so a fast-scrolled recycled row
        // ends up with the current sticker.
        Picasso.with(cxt).load(getItem(position).getMiniURL()).into((ImageView)view);
        return view;
    }

}
