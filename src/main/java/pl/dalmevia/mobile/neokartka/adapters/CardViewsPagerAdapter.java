/*
 * Builds the preview pages of one saved card for a ViewPager. The constructor reads the order and
 * resolves the card format from the element's format id, and that format decides both the page
 * count and which layout each position inflates. A vertical postcard shows obverse and reverse on
 * one page. Booklets add a separate greetings page. Each page is inflated on demand, filled by the
 * obverse, reverse or greetings initializer, and added to the container, and the page view itself
 * is the key the pager matches against. The reverse initializer keeps its text views in fields so
 * that a measure callback can scale the text once the card's width is known.
 */
package pl.dalmevia.mobile.neokartka.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;

import pl.dalmevia.mobile.neokartka.cardmodels.CollagesHelper;
import pl.dalmevia.mobile.neokartka.cardmodels.Format;
import pl.dalmevia.mobile.neokartka.data.HistoryElement;
import pl.dalmevia.mobile.neokartka.rest.entities.Order;
import pl.dalmevia.mobile.neokartka.utils.ScreenHelper;
import pl.dalmevia.mobile.neokartka.utils.Utils;
import pl.dalmevia.mobile.neokartka.views.FixedAspectRatioRelativeLayout;
import pl.renririo.neokartka.R;

/**
 * Pager adapter presenting the pages (obverse, reverse, greetings) of a card
 * stored in a history element, depending on its format and orientation.
 * 
 */
public class CardViewsPagerAdapter extends PagerAdapter {

	/**
	 * getCount and the instantiate methods must agree on these counts. Each instantiate method
	 * sends every position past its explicit cases to its last branch.
	 */
	private static final int VERTICAL_POSTCARD_PAGES_COUNT = 1;
	private static final int HORIZONTAL_POSTCARD_PAGES_COUNT = 2;
	private static final int VERTICAL_BOOKLET_PAGES_COUNT = 2;
	private static final int HORIZONTAL_BOOKLET_PAGES_COUNT = 3;

	private Activity context;
	private HistoryElement historyElement;
	private Order order;
	private Format cardFormat;

	/**
	 * The progress bar belongs to the caller; it is hidden only after a collage bitmap has been
	 * decoded into an obverse page.
	 */
	private ProgressBar progressBar;

	/**
	 * These fields are overwritten each time a reverse page is built, so they refer to the most
	 * recently built reverse. Greetings, GPS and sent-from stay null for booklets, and the measure
	 * listener checks for that.
	 */
	private TextView reverseSenderData;
	private TextView reverseGreetings;
	private TextView reverseGps;
	private TextView reverseSentFrom;
	private View stamp;
	private ViewPager recipientsPager;
	private CirclePageIndicator recipientsPageIndicator;
	private RecipientsPagerAdapter recipientsPagerAdapter;

	/**
	 * The Activity must also implement RecipientsPagerAdapter.RecipientsFragmentPresenter, because
	 * initializeReverse casts the context to it.
	 */
	public CardViewsPagerAdapter(Activity context, final ProgressBar progressBar, HistoryElement historyElement) {
		this.context = context;
		this.progressBar = progressBar;
		this.historyElement = historyElement;
		order = historyElement.getOrder();
		cardFormat = CollagesHelper.getFormat(historyElement.getFormatId(), context);
	}

	@Override
	public int getCount() {
		// A format type other than "postcard" or "carnet" yields zero pages, so the pager never
		// calls instantiateItem for it.
		if (cardFormat.type.equals("postcard"))
			return cardFormat.isVertical() ? VERTICAL_POSTCARD_PAGES_COUNT : HORIZONTAL_POSTCARD_PAGES_COUNT;
		else if (cardFormat.type.equals("carnet"))
			return cardFormat.isVertical() ? VERTICAL_BOOKLET_PAGES_COUNT : HORIZONTAL_BOOKLET_PAGES_COUNT;
		else
			return 0;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view;
		// Every type other than "postcard" takes the booklet path. Only "carnet" can reach it,
		// because other types report zero pages.
		if (cardFormat.type.equals("postcard"))
			view = cardFormat.isVertical() ? instantiateVerticalPostcard(position) : instantiateHorizontalPostcard(position);
		else
			view = cardFormat.isVertical() ? instantiateVerticalBooklet(position) : instantiateHorizontalBooklet(position);
		// The view is added here and returned as the key; destroyItem removes the same object, and
		// isViewFromObject matches by identity.
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * The position is ignored because the single page contains both the obverse and the reverse.
	 */
	private View instantiateVerticalPostcard(int position) {
		View postcard = LayoutInflater.from(context).inflate(R.layout.preview_summary_vertical_postcard, null);
		initializeObverse(postcard.findViewById(R.id.vertical_postcard_obverse));
		initializePostcardReverse(postcard.findViewById(R.id.vertical_postcard_reverse));

		return postcard;
	}

	private View instantiateHorizontalPostcard(int position) {
		View page;
		if (position == 0) {
			page = LayoutInflater.from(context).inflate(R.layout.preview_summary_horizontal_postcard_obverse, null);
			initializeObverse(page);
		} else {
			page = LayoutInflater.from(context).inflate(R.layout.preview_summary_horizontal_postcard_reverse, null);
			initializePostcardReverse(page);
		}
		return page;
	}

	private View instantiateHorizontalBooklet(int position) {
		View page;
		if (position == 0) {
			page = LayoutInflater.from(context).inflate(R.layout.preview_summary_horizontal_booklet_obverse, null);
			initializeObverse(page);
		} else if (position == 1) {
			page = LayoutInflater.from(context).inflate(R.layout.preview_summary_horizontal_booklet_reverse, null);
			initializeBookletReverse(page);
		} else {
			page = LayoutInflater.from(context).inflate(R.layout.preview_summary_horizontal_booklet_greetings, null);
			initializeBookletGreetings(page);
		}
		return page;
	}

	private View instantiateVerticalBooklet(int position) {
		View page;
		if (position == 0) {
			page = LayoutInflater.from(context).inflate(R.layout.preview_summary_vertical_booklet_obverse_reverse, null);
			initializeObverse(page.findViewById(R.id.vertical_booklet_obverse));
			initializeBookletReverse(page.findViewById(R.id.vertical_booklet_reverse));
		} else {
			page = LayoutInflater.from(context).inflate(R.layout.preview_summary_vertical_booklet_greetings, null);
			initializeBookletGreetings(page);
		}
		return page;
	}

	/**
	 * The container takes the card's width-to-height ratio. Collage cards decode the full collage
	 * from storage on the calling thread, scaled to the screen size. The page is hidden while this
	 * runs and shown afterwards, together with hiding the progress bar. Predefined images instead
	 * load their mini URL through Picasso into a separate image view, and the collage view is
	 * hidden.
	 */
	private void initializeObverse(View pageObverse) {
		((FixedAspectRatioRelativeLayout) pageObverse).setAspectRatio(cardFormat.width / cardFormat.height);
		if (historyElement.hasCollage()) {
			ImageView imageView = ((ImageView) pageObverse.findViewById(R.id.psum_image_view));
			pageObverse.setVisibility(View.GONE);
			imageView.setImageBitmap(Utils.loadScaledFullBitmap(context, historyElement.getCollage().getFullCollageBitmapName(),
					ScreenHelper.getScreenWidth(context), ScreenHelper.getScreenHeight(context)));
			progressBar.setVisibility(View.GONE);
			pageObverse.setVisibility(View.VISIBLE);
			imageView.refreshDrawableState();
		} else {
			ImageView imageView = ((ImageView) pageObverse.findViewById(R.id.image));
			imageView.setVisibility(View.VISIBLE);
			pageObverse.findViewById(R.id.psum_image_view).setVisibility(View.GONE);
			Picasso.with(context).load(historyElement.getPredefinedImageItem().getMiniUrl()).into(imageView);
		}

	}

	private void initializePostcardReverse(View reverse) {
		initializeReverse(reverse, true);
	}

	private void initializeBookletReverse(View reverse) {
		initializeReverse(reverse, false);
	}

	private void initializeReverse(View reverse, boolean isPostcard) {
		FixedAspectRatioRelativeLayout container = (FixedAspectRatioRelativeLayout) reverse;
		container.setAspectRatio(cardFormat.width / cardFormat.height);
		
		// The recipients area is made transparent and its placeholder text hidden, because the
		// preview shows the order's actual recipients.
		reverse.findViewById(R.id.recipients_pager_container).setBackgroundColor(Color.TRANSPARENT);
		reverse.findViewById(R.id.recipients_placeholder_text).setVisibility(View.GONE);
		
		reverseSenderData = (TextView) reverse.findViewById(R.id.psum_sender_data);
		reverseSenderData.setText(order.getSignature());
		
		stamp = reverse.findViewById(R.id.stamp);
		if (isPostcard) {
			reverseGreetings = (TextView) reverse.findViewById(R.id.psum_edit_wishes);
			reverseGps = (TextView) reverse.findViewById(R.id.gps_text);
			reverseSentFrom = (TextView) reverse.findViewById(R.id.sent_from_text);
			reverseGps.getPaint().setSubpixelText(true);
			
			reverseGreetings.setText(order.getFirstGreetings());
			// An empty location is replaced by a string resource and written back into the order,
			// so later reads of order.mGeo see the replacement.
			if (order.mGeo.isEmpty()) {
				order.mGeo = context.getString(R.string.rev_post2);
			}
			reverseGps.setText(order.mGeo);
		} else {
			// Booklets hide the post button with INVISIBLE, so it still takes up its space in the
			// layout.
			reverse.findViewById(R.id.rev_button_post).setVisibility(View.INVISIBLE);
		}
		recipientsPager = (ViewPager) reverse.findViewById(R.id.recipients_pager);
		recipientsPageIndicator = (CirclePageIndicator) reverse.findViewById(R.id.page_indicator);

		
		recipientsPagerAdapter = new RecipientsPagerAdapter(context, (RecipientsPagerAdapter.RecipientsFragmentPresenter) context);
		recipientsPagerAdapter.setData(historyElement.getOrder().recipients);
		recipientsPager.setAdapter(recipientsPagerAdapter);
		recipientsPageIndicator.setViewPager(recipientsPager);
		recipientsPageIndicator.setFillColor(context.getResources().getColor(R.color.pager_selected_page_indicator));
		recipientsPageIndicator.setPageColor(context.getResources().getColor(R.color.pager_page_indicator));

		// The dot indicator appears only when there are at least two recipients to page through.
		if (historyElement.getOrder().recipients.size() > 1)
			recipientsPageIndicator.setVisibility(View.VISIBLE);
		else
			recipientsPageIndicator.setVisibility(View.GONE);

		// Text sizes scale with the measured width: x = width / 40. For example, width 400 gives x
		// = 10, so text is 10 px, the recipients pager is 80 px high and the stamp is 66 px wide
		// (400 / 6 = 66.67, truncated). Widths of 50 or less are skipped, so early small
		// measurements do not shrink the text.
		container.setOnMeasureListener(new FixedAspectRatioRelativeLayout.OnMeasureListener() {
			
			@Override
			public void onLayoutMeasured(FixedAspectRatioRelativeLayout container, int width, int height) {
				if (width > 50) {
					float x = width / 5f / 8;
					reverseSenderData.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) Math.ceil(x));
					if (reverseGreetings != null)
						reverseGreetings.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) Math.ceil(x));
					if (reverseGps != null)
						reverseGps.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) Math.ceil(x));
					if (reverseSentFrom != null)
						reverseSentFrom.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) Math.ceil(x));
					recipientsPagerAdapter.setTextsSize((float) Math.ceil(x));
					
					recipientsPager.getLayoutParams().height = (int)(x * 8f);
					stamp.getLayoutParams().width = (int) (width / 6f);
				}
			}
		});
	}

	private void initializeBookletGreetings(View greetingsView) {
		// Vertical booklets use twice the card width relative to its height for the greetings
		// page. Horizontal booklets keep the card's own ratio.
		float ratio = cardFormat.isVertical() ? cardFormat.width * 2 / cardFormat.height : cardFormat.width / cardFormat.height;
		FixedAspectRatioRelativeLayout container = (FixedAspectRatioRelativeLayout) greetingsView;
		container.setAspectRatio(ratio);
		final TextView firstGreetings = (TextView) greetingsView.findViewById(R.id.first_wishes);
		final TextView secondGreetings = (TextView) greetingsView.findViewById(R.id.second_wishes);
		firstGreetings.setText(order.getFirstGreetings());
		secondGreetings.setText(order.getSecondGreetings());

		container.setOnMeasureListener(new FixedAspectRatioRelativeLayout.OnMeasureListener() {

			@Override
			public void onLayoutMeasured(FixedAspectRatioRelativeLayout container, int width, int height ) {
				// There is no width guard or rounding here, so width 300 gives a text size of
				// exactly 7.5 px.
				float x = width / 5f / 8;
				firstGreetings.setTextSize(TypedValue.COMPLEX_UNIT_PX, x);
				secondGreetings.setTextSize(TypedValue.COMPLEX_UNIT_PX, x);
			}
		});
	}

}
