/*
 * Feeds a list with subscription rows from a Cursor handed in through setData: each row shows a
 * name, a logo fetched with Picasso, and, when the cursor has a status column, a status label that
 * also sets the row's opacity. getView reuses inflated rows through a ViewHolder kept in the view
 * tag. getItem moves the one shared cursor to the requested position and returns that same cursor,
 * so every column read in getView depends on the position set by the call just before it.
 */
package pl.mivelio.efaktury.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import pl.mivelio.efaktury.R;
import pl.mivelio.efaktury.utils.RequestUtils;

/**
 * Subscriptions list adapter.
 */
public class SubscriptionsListAdapter extends BaseAdapter {

	private Context cxt;
	/**
	 * Stays null until setData is called, and getCount reports 0 in that case so the list draws no
	 * rows.
	 */
	private Cursor cur;
	private Picasso picasso;

	public SubscriptionsListAdapter(Context context) {
		cxt = context;
		picasso = RequestUtils.getImageLoader(context);
	}
	
	/**
	 * Swaps in the new cursor and notifies the list so it asks for the count and rows again.
	 */
	public void setData(Cursor data) {
		cur = data;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return cur == null ? 0 : cur.getCount();
	}
	
	@Override
	public Cursor getItem(int position) {
		// Returns the shared cursor after moving it, not a copy, so a caller must read its columns
		// before anything moves the cursor again.
		cur.moveToPosition(position);
		return cur;
	}

	@Override
	public long getItemId(int position) {
		// Row ids are list positions, not ids taken from the cursor.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		// A row is inflated and its views looked up only when there is no recycled view to reuse.
		if (convertView == null) {
			convertView = LayoutInflater.from(cxt).inflate(R.layout.row_subscription, null);
			vh = new ViewHolder();
			vh.logo = (ImageView) convertView.findViewById(R.id.logo);
			vh.status = (TextView) convertView.findViewById(R.id.active);
			vh.name = (TextView) convertView.findViewById(R.id.name);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		
		// The logoURL column wins; when it is null the path is built from the product id, so
		// product_id 42 gives "/products/42/logo".
		String path = getItem(position).getString(getItem(position).getColumnIndex("logoURL"));
		if (path == null) {
			path = "/products/" + getItem(position).getString(getItem(position).getColumnIndex("product_id"))+"/logo";
		}
		vh.name.setText(getItem(position).getString(getItem(position).getColumnIndex("name")));

		// The path is appended to a fixed API base, and the image is scaled into a square of the
		// logo size dimension, keeping its aspect ratio.
		picasso.load("https://www.api.example/mailboxapi/v2".concat(path))
				.resizeDimen(R.dimen.subscription_logo_size, R.dimen.subscription_logo_size)
				.centerInside()
				.into(vh.logo);

		/*
		 * STATUS
		 */
		if(getItem(position).getColumnIndex("status") != -1) {
			// This block runs only when the cursor has a status column.
			vh.status.setVisibility(View.VISIBLE);
			int status = getItem(position).getInt(getItem(position).getColumnIndex("status"));
            // Each handled case sets alpha on all three views, because a recycled row keeps the
            // opacity left by the row it showed before; -1 and 0 dim the row to half, 1 restores
            // full opacity.
            switch(status) {
			case -1:
                // no product
				vh.status.setText(R.string.status_inactive);
				vh.logo.setAlpha(.5f);
				vh.status.setAlpha(.5f);
                vh.name.setAlpha(.5f);
				break;
			case 0:
				// pending
				vh.status.setText(R.string.status_pending);
				vh.logo.setAlpha(.5f);
				vh.status.setAlpha(.5f);
                vh.name.setAlpha(.5f);
				break;
			case 1:
                // active
				vh.status.setText(R.string.status_active);
				vh.logo.setAlpha(1f);
				vh.status.setAlpha(1f);
                vh.name.setAlpha(1f);
				break;
			}
		}
		return convertView;
	}
	
	/**
	 * Holds the three views that are looked up once per inflated row.
	 */
	private static class ViewHolder {
		ImageView logo;
		TextView status;
		TextView name;
	}
}
