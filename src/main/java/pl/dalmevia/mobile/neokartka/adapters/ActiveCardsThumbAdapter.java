/*
 * Supplies thumbnail cells for active cards, reusing the inherited view holder and the inherited
 * fields inflater, cxt, ratio and collageMaxSize. Each call sizes the cell's container by the
 * item's orientation and loads the item's mini image with Picasso.
 */
package pl.dalmevia.mobile.neokartka.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import pl.dalmevia.mobile.neokartka.views.FixedAspectRatioRelativeLayout;
import pl.renririo.neokartka.R;

public class ActiveCardsThumbAdapter extends PredefinedImagesThumbAdapter {

	public ActiveCardsThumbAdapter(Context cxt) {
		super(cxt);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A recycled cell keeps its holder in the view tag, so lookups happen only when a new row
		// is inflated.
		if (convertView == null) {

			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.row_collage_thumb, parent, false);

			viewHolder.img = (ImageView) convertView.findViewById(R.id.img);
			viewHolder.imgContainer = (FixedAspectRatioRelativeLayout) convertView.findViewById(R.id.img_container);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		LayoutParams params = viewHolder.imgContainer.getLayoutParams();
		// Only the exact value "HOR" counts as horizontal: width is fixed at collageMaxSize and
		// height follows ratio. Any other value fixes the height and uses 1 / ratio, which swaps
		// the proportions for upright cards.
		if (getItem(position).orientation.equals("HOR")) {
			// setting size
			params.width = collageMaxSize;
			params.height = LayoutParams.WRAP_CONTENT;

			viewHolder.imgContainer.setAspectRatio(ratio);
		} else {
			params.height = collageMaxSize;
			params.width = LayoutParams.WRAP_CONTENT;	

			viewHolder.imgContainer.setAspectRatio(1 / ratio);
		}

		// The white background stays visible behind the image area, including while Picasso
		// fetches the image.
		viewHolder.img.setBackgroundColor(Color.WHITE);
		Picasso.with(cxt).load(getItem(position).getMiniUrl()).into(viewHolder.img);
		
		return convertView;
	}
}
