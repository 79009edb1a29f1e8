/*
 * Shows saved history elements as list rows, ordered by their natural ordering through
 * Collections.sort both at construction and in setElements. Each row shows the recipients, a
 * status line, a date and an obverse thumbnail. Its content follows one of three cases: an order
 * with recipients, an order without recipients (shown as a project), or no order at all. Clicks on
 * a row's body or menu button are forwarded with the row position to the listener set through
 * setOnListButtonClickListener.
 */
package pl.dalmevia.mobile.neokartka.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.dalmevia.mobile.neokartka.cardmodels.CollagesHelper;
import pl.dalmevia.mobile.neokartka.cardmodels.Format;
import pl.dalmevia.mobile.neokartka.data.HistoryElement;
import pl.dalmevia.mobile.neokartka.listener.OnListButtonClickListener;
import pl.dalmevia.mobile.neokartka.utils.Transformer;
import pl.dalmevia.mobile.neokartka.utils.Utils;
import pl.renririo.neokartka.R;

/**
 * Adapter which provides showing application's history in a list.
 * 
 */
public class HistoryListAdapter extends BaseAdapter {

	/**
	 * This may be null, in which case clicks are ignored.
	 */
	private OnListButtonClickListener onListButtonClickListener;
	private Context mContext;
	protected LayoutInflater mLayoutInflater;
	protected List<HistoryElement> mListMainItems;

	private static class ViewHolder {
		private TextView recipientsText;
		private TextView statusText;
		private TextView statusDateText;
		private ImageView buttonMenu;
		private ImageView obverseImage;
		private LinearLayout bodyLayout;
	}

	/**
	 * The caller's list is sorted in place, which requires HistoryElement to be Comparable.
	 */
	public HistoryListAdapter(final Context c, final ArrayList<HistoryElement> mainList) {
		mLayoutInflater = LayoutInflater.from(c);

		Collections.sort(mainList);
		mListMainItems = mainList;
		mContext = c;
	}

	@Override
	public int getCount() {
		if (mListMainItems != null) return mListMainItems.size();
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return mListMainItems.get(position);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.history_list_element_layout, null);
			holder = new ViewHolder();
			holder.recipientsText = (TextView) convertView.findViewById(R.id.hl_recipients_text);
			holder.statusText = (TextView) convertView.findViewById(R.id.hl_status_text);
			holder.statusDateText = (TextView) convertView.findViewById(R.id.hl_status_date);
			holder.buttonMenu = (ImageView) convertView.findViewById(R.id.hl_button_menu);
			holder.obverseImage = (ImageView) convertView.findViewById(R.id.hl_image_view);

			holder.bodyLayout = (LinearLayout) convertView.findViewById(R.id.hl_body_button);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			// A recycled row loses any booklet background set for an earlier row, because only the
			// no-recipient branch sets a background.
			holder.obverseImage.setBackgroundDrawable(null);
		}

		HistoryElement mCurrentElement = (HistoryElement) this.getItem(position);
		StringBuilder mString = null;
		if (mCurrentElement.getOrder() != null) {
			// The first recipient is named, and the others are counted. For example, 3 recipients
			// gives "First Last 2 " followed by his_adressats, while 2 recipients uses
			// his_adressat.
			if (mCurrentElement.getOrder().recipients.size() > 0) {
				mString = new StringBuilder();
				mString.append(mCurrentElement.getOrder().recipients.get(0).firstName);
				mString.append(" ").append(mCurrentElement.getOrder().recipients.get(0).lastName);
				if (mCurrentElement.getOrder().recipients.size() > 1) {
					mString.append(" ").append(mCurrentElement.getOrder().recipients.size() - 1).append(" ");
					if (mCurrentElement.getOrder().recipients.size() < 3) {
						mString.append(mContext.getString(R.string.his_adressat));
					} else {
						mString.append(mContext.getString(R.string.his_adressats));
					}
				}
				holder.recipientsText.setText(mString.toString());
				// Sent orders show the response status translated by Transformer; project orders
				// show the history_project label instead.
				if (!mCurrentElement.isInProjectState()) {
					String statusCode = Transformer.convertStatusStringToText(mContext, mCurrentElement.getOrderResponse().status);
					holder.statusText.setText(Html.fromHtml(mContext.getString(R.string.history_status) + " " + "<b>" + statusCode + "</b>"));
					holder.statusDateText.setText(mCurrentElement.getOrder().createDate + "");
				} else {
					holder.statusText.setText(Html.fromHtml(mContext.getString(R.string.history_status) + " " + "<b>" + mContext.getString(R.string.history_project) + "</b>"));
					holder.statusDateText.setText(mCurrentElement.getOrder().createDate + "");
				}

				if (mCurrentElement.hasCollage()) {
					// A pending Picasso request for this recycled view is cancelled first, so it
					// cannot later overwrite the local thumbnail.
					Picasso.with(mContext).cancelRequest(holder.obverseImage);
					holder.obverseImage.setImageBitmap(Utils.loadThumbnail(mContext, mCurrentElement.getCollage().getThumbnailName()));
				} else {
					Picasso.with(mContext).load(mCurrentElement.getPredefinedImageItem().getMiniUrl()).into(holder.obverseImage);
				}
			} else {
				holder.recipientsText.setText(mContext.getString(R.string.history_no_recipient));
				holder.statusText.setText(Html.fromHtml(mContext.getString(R.string.history_status) + " " + "<b>" + mContext.getString(R.string.history_project) + "</b>"));
				holder.statusDateText.setText(mCurrentElement.getOrder().createDate + "");

				if (mCurrentElement.hasCollage()) {
					Picasso.with(mContext).cancelRequest(holder.obverseImage);
					holder.obverseImage.setImageBitmap(Utils.loadThumbnail(mContext, mCurrentElement.getCollage().getThumbnailName()));
				} else {
					Picasso.with(mContext).load(mCurrentElement.getPredefinedImageItem().getMiniUrl()).into(holder.obverseImage);
				}

				// The booklet background is applied only in this no-recipient branch, chosen by
				// the format's orientation.
				Format format = CollagesHelper.getFormat(mCurrentElement.getFormatId(), mContext);
				if (format.type.equals("carnet")) {
					Drawable backgroundImage;
					if (format.isVertical()) {
						backgroundImage = mContext.getResources().getDrawable(R.drawable.bg_booklet_vertical);
					} else {
						backgroundImage = mContext.getResources().getDrawable(R.drawable.bg_booklet_horizontal);
					}
					// setBackground exists only from API 16, so older devices use the deprecated
					// setBackgroundDrawable.
					if (android.os.Build.VERSION.SDK_INT >= 16) {
						holder.obverseImage.setBackground(backgroundImage);
					} else {
						holder.obverseImage.setBackgroundDrawable(backgroundImage);
					}
				}
			}
		} else {
			// Without an order, the date field shows the project label. The image is cleared when
			// there is no collage, so a recycled row does not keep an old thumbnail.
			holder.recipientsText.setText(mContext.getString(R.string.history_no_recipient));
			holder.statusText.setText(mContext.getString(R.string.history_status) + " " + mContext.getString(R.string.history_project));
			holder.statusDateText.setText(mContext.getString(R.string.history_project));

			Picasso.with(mContext).cancelRequest(holder.obverseImage);
			if (mCurrentElement.hasCollage()) {
				holder.obverseImage.setImageBitmap(Utils.loadThumbnail(mContext, mCurrentElement.getCollage().getThumbnailName()));
			} else {
				holder.obverseImage.setImageDrawable(null);
			}
		}

		// The view tags carry the row position for the click listener. A new listener is attached
		// on every bind.
		holder.bodyLayout.setTag(position);
		holder.bodyLayout.setOnClickListener(new OnButtonClickListener());

		holder.buttonMenu.setTag(position);
		holder.buttonMenu.setOnClickListener(new OnButtonClickListener());

		return convertView;
	}

	public synchronized List<HistoryElement> getElements() {
		return mListMainItems;
	}

	/**
	 * The given list is sorted in place, and the adapter is invalidated so the list rebuilds its
	 * rows.
	 */
	public synchronized void setElements(final List<HistoryElement> elements) {
		Collections.sort(elements);
		mListMainItems = elements;
		notifyDataSetInvalidated();
	}

	public synchronized void setOnListButtonClickListener(OnListButtonClickListener onListButtonClickListener) {
		this.onListButtonClickListener = onListButtonClickListener;
	}

	private class OnButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			// The listener receives the position from the tag and the clicked view's id, which
			// tells the body apart from the menu button.
			int position = (Integer) view.getTag();
			if (onListButtonClickListener != null) onListButtonClickListener.onButtonClick(position, view, view.getId());
		}
	}

}
