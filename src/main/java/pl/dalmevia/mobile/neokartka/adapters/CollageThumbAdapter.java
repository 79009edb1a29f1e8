/*
 * Lists thumbnails of saved collages, capped at five entries. Every cell uses the default card
 * format's aspect ratio. getView reuses a view holder kept in the row's tag, sets the container's
 * ratio, and hands image loading to CollagesHelper by position.
 */
package pl.dalmevia.mobile.neokartka.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

import pl.dalmevia.mobile.neokartka.cardmodels.Collage;
import pl.dalmevia.mobile.neokartka.cardmodels.CollagesHelper;
import pl.dalmevia.mobile.neokartka.views.FixedAspectRatioRelativeLayout;
import pl.renririo.neokartka.R;

/**
 * Adapter for displaying thumbnails of collages (at most {@link #MAX_ITEMS}),
 * filled and shown in the default card format ratio.
 * 
 */
public class CollageThumbAdapter extends BaseAdapter {

	/**
	 * getCount never reports more than this, even when the list holds more collages.
	 */
	private static final int MAX_ITEMS = 5;

	private List<Collage> collageList = null;
	private LayoutInflater inflater = null;
	private float ratio;
	private Context cxt;

	public CollageThumbAdapter(Context cxt, List<Collage> collageList) {
		super();
		this.collageList = collageList;
		inflater = LayoutInflater.from(cxt);
		this.cxt = cxt;
		// The ratio is computed once from the default format, so a later change to that format
		// does not affect this adapter.
		ratio = CollagesHelper.getDefaultFormat(cxt).width / CollagesHelper.getDefaultFormat(cxt).height;

	}

	@Override
	public int getCount() {
		// A null list counts as empty. With the cap, getItem is only asked for positions 0 to 4.
		return collageList == null ? 0 : Math.min(collageList.size(), MAX_ITEMS);
	}

	@Override
	public Collage getItem(int position) {
		return collageList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.row_collage_thumb, parent, 
					false);

			viewHolder.img = (ImageView) convertView.findViewById(R.id.img);

			viewHolder.imgContainer = (FixedAspectRatioRelativeLayout) convertView
					.findViewById(R.id.img_container);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.imgContainer.setAspectRatio(ratio);
		
		// The helper receives the position and the default format, not the Collage object from
		// collageList.
		CollagesHelper.lazyLoadFilledCollageThumbnail(cxt, viewHolder.img, position, CollagesHelper.getDefaultFormat(cxt));
		
		return convertView;
	}

	/**
	 * The holder caches the image and its fixed-ratio container so that recycled rows skip
	 * findViewById.
	 */
	protected static class ViewHolder {
		ImageView img;
		FixedAspectRatioRelativeLayout imgContainer;
	}

}
