/*
 * Shows a swipeable overlay of format pages, where each page offers two selectable formats with a
 * thumbnail and a text each, and a tap on either hands that format to the hosting
 * CollageCreatorActivity. The newInstance method stores the pager type, current format id and mode
 * as arguments. The base class calls onOverlayViewPrepared from onCreateView, which binds the
 * pager and indicator. onActivityCreated then builds the adapter for the type, marks the current
 * format and opens on the page holding it. onStart sends an analytics screen view whose name
 * depends on the mode.
 */
package pl.dalmevia.mobile.neokartka.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

import pl.dalmevia.mobile.neokartka.NeoKartkaApp;
import pl.dalmevia.mobile.neokartka.activities.CollageCreatorActivity;
import pl.dalmevia.mobile.neokartka.cardmodels.CollagesHelper;
import pl.dalmevia.mobile.neokartka.cardmodels.Format;
import pl.renririo.neokartka.R;

public class FormatsOverlayFragment extends OverlayFragment
{

	private static final String KEY_TYPE = "key_type";
	private static final String KEY_FORMAT_ID = "key_format_id";
	/**
	 * onActivityCreated does not check this key, so a missing mode reads as 0 and onStart sets no
	 * screen name.
	 */
	private static final String KEY_MODE = "key_mode";
	/**
	 * These values pick which pages the adapter builds. Any other value leaves the pager empty,
	 * and the page lookup then returns 0.
	 */
	public static final int TYPE_ALL_FORMATS = 123;
	public static final int TYPE_HORIZONTAL_FORMATS = 124;
	public static final int TYPE_VERTICAL_FORMATS = 125;
	/**
	 * Copied from the arguments in onActivityCreated and read in onStart.
	 */
	private int mode;

	/**
	 * Set in onOverlayViewPrepared, which runs during onCreateView, so they exist before
	 * onActivityCreated uses them.
	 */
	ViewPager pager;

	CirclePageIndicator indicator;

	/**
	 * Use this factory instead of the constructor. onActivityCreated throws unless both type and
	 * formatId are among the arguments.
	 */
	public static FormatsOverlayFragment newInstance(int type, int formatId, int mode)
	{
		FormatsOverlayFragment formatsOverlayFragment = new FormatsOverlayFragment();
		Bundle args = new Bundle();
		args.putInt(KEY_TYPE, type);
		args.putInt(KEY_FORMAT_ID, formatId);
		args.putInt(KEY_MODE, mode);
		formatsOverlayFragment.setArguments(args);
		return formatsOverlayFragment;
	}

	@Override
	protected View onOverlayViewPrepared(LayoutInflater inflater, View container)
	{
		// Inflated without a parent because the base class adds the returned view to its own
		// frame.
		View fragmentLayout = inflater.inflate(R.layout.fragment_overlay_formats, null);
		pager = (ViewPager) fragmentLayout.findViewById(R.id.pager);
		indicator = (CirclePageIndicator) fragmentLayout.findViewById(R.id.page_indicator);
		return fragmentLayout;
	}

	@Override
	protected String getActionBarTitle()
	{
		return getString(R.string.change_format);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		if (getArguments() == null || !getArguments().containsKey(KEY_TYPE) || !getArguments().containsKey(KEY_FORMAT_ID))
			throw new IllegalStateException("This Fragment should be instantiated using newInstance and providing its type and formatId");

		int type = getArguments().getInt(KEY_TYPE);
		mode = getArguments().getInt(KEY_MODE);
		// The resolved Format serves two purposes: the adapter uses it to mark the selected
		// option, and the lookup below uses it to choose the opening page.
		Format format = CollagesHelper.getFormat(getArguments().getInt(KEY_FORMAT_ID), getActivity());
		FormatsPagerAdapter formatsPagerAdapter = new FormatsPagerAdapter(getActivity(), type, format);
		pager.setAdapter(formatsPagerAdapter);
		// Linked after the adapter is set, so the indicator sees the final page count.
		indicator.setViewPager(pager);
		// Opens on the page holding the current format. With TYPE_VERTICAL_FORMATS and format id
		// 7, the pages are vertical postcard and then vertical booklet, and the booklet page at
		// index 1 holds id 7, so the pager starts at 1.
		pager.setCurrentItem(formatsPagerAdapter.getPageBasedOnFormat(format));
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Get tracker.
		Tracker t = ((NeoKartkaApp) getActivity().getApplication()).getTracker();

		// Modes 1, 3 and 2 each choose a screen name. For any other mode no name is set here
		// before the hit is sent.
		if (mode == 1) {
            t.setScreenName(getString(R.string.fragment_overlay_collage_creator_format_change_user_cards));
        } else if (mode == 3) {
            t.setScreenName(getString(R.string.fragment_overlay_collage_creator_format_change_predefined));
        } else if (mode == 2) {
            t.setScreenName(getString(R.string.fragment_overlay_collage_creator_format_change_active_cards));
        }
		// Send a screen view.
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}

	/*
	 * ADAPTER
	 * /////////////////////////////////////////////////////////////////////////////
	 * ////////////////////////////////////////////////////////////////////////////
	 * ////////////////// /////////////////////////////////////////////////////////////////////////////
	 * ////////////////////////////////////////////////////////////////////////////
	 */

	private class FormatsPagerAdapter extends PagerAdapter
	{

		/**
		 * A single pager page: title and subtitle resources, plus two formats, each with its own
		 * image and text resource.
		 */
		private class FormatPage
		{

			private int titleResource;
			private int subtitleResource;
			private Format format1;
			private Format format2;
			private int imageResource1;
			private int imageResource2;
			private int textResource1;
			private int textResource2;

			private FormatPage(int title, int subtitle, Format f1, Format f2, int image1, int image2, int text1, int text2)
			{
				this.titleResource = title;
				this.subtitleResource = subtitle;
				this.format1 = f1;
				this.format2 = f2;
				this.imageResource1 = image1;
				this.imageResource2 = image2;
				this.textResource1 = text1;
				this.textResource2 = text2;
			}
		}

		private Context context;

		private Format format;

		/**
		 * Java runs the field initialisers below, including the pages list, before this
		 * constructor body, so the adds here always find an existing list.
		 */
		public FormatsPagerAdapter(Context c, int type, Format format)
		{
			context = c;
			this.format = format;
			// TYPE_ALL_FORMATS yields four pages in the order horizontal postcard, vertical
			// postcard, horizontal booklet, vertical booklet. Each of the other two types yields
			// two pages.
			switch (type)
			{
			case TYPE_ALL_FORMATS:
				pages.add(PAGE_HORIZONTAL_POSTCARD);
				pages.add(PAGE_VERTICAL_POSTCARD);
				pages.add(PAGE_HORIZONTAL_BOOKLET);
				pages.add(PAGE_VERTICAL_BOOKLET);
				break;
			case TYPE_HORIZONTAL_FORMATS:
				pages.add(PAGE_HORIZONTAL_POSTCARD);
				pages.add(PAGE_HORIZONTAL_BOOKLET);
				break;
			case TYPE_VERTICAL_FORMATS:
				pages.add(PAGE_VERTICAL_POSTCARD);
				pages.add(PAGE_VERTICAL_BOOKLET);
				break;
			}
		}

		/**
		 * Each adapter builds all four pages and calls getActivity() to fetch the formats, so the
		 * adapter must be created while the fragment is attached. The ids are fetched in pairs:
		 * 0/1, 2/3, 6/7 and 4/5.
		 */
		public final FormatPage PAGE_HORIZONTAL_POSTCARD = new FormatPage(R.string.card_horizontal_postcard, R.string.card_horizontal_postcard_description, CollagesHelper.getFormat(0, getActivity()), CollagesHelper.getFormat(1, getActivity()),
				R.drawable.card_horizontal_a5, R.drawable.card_horizontal_a6, R.string.card_postcard_a5_price, R.string.card_postcard_a6_price);

		public final FormatPage PAGE_VERTICAL_POSTCARD = new FormatPage(R.string.card_vertical_postcard, R.string.card_vertical_postcard_description, CollagesHelper.getFormat(2, getActivity()), CollagesHelper.getFormat(3, getActivity()),
				R.drawable.card_vertical_a5, R.drawable.card_vertical_a6, R.string.card_postcard_a5_price, R.string.card_postcard_a6_price);

		public final FormatPage PAGE_VERTICAL_BOOKLET = new FormatPage(R.string.card_vertical_booklet, R.string.card_vertical_booklet_description, CollagesHelper.getFormat(6, getActivity()), CollagesHelper.getFormat(7, getActivity()),
				R.drawable.booklet_vertical_a5, R.drawable.booklet_vertical_a6, R.string.card_vertical_booklet_a5_price, R.string.card_vertical_booklet_a6_price);

		public final FormatPage PAGE_HORIZONTAL_BOOKLET = new FormatPage(R.string.card_horizontal_booklet, R.string.card_horizontal_booklet_description, CollagesHelper.getFormat(4, getActivity()), CollagesHelper.getFormat(5, getActivity()),
				R.drawable.booklet_horizontal_a5, R.drawable.booklet_horizontal_a6, R.string.card_horizontal_booklet_a5_price, R.string.card_horizontal_booklet_a6_price);

		/**
		 * The constructor is the only code that fills this list, and its indexes are the pager
		 * positions.
		 */
		private ArrayList<FormatPage> pages = new ArrayList<FormatsOverlayFragment.FormatsPagerAdapter.FormatPage>();

		@Override
		public int getCount()
		{
			return pages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			// The key object for each page is its own root view, as returned by instantiateItem.
			return view.equals(object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			// Inflated without a parent and then added to the container explicitly at the end of
			// this method.
			View view = LayoutInflater.from(context).inflate(R.layout.item_format, null);
			final FormatPage page = pages.get(position);
			((TextView) view.findViewById(R.id.title)).setText(page.titleResource);
			((TextView) view.findViewById(R.id.subtitle)).setText(page.subtitleResource);
			((TextView) view.findViewById(R.id.format_text1)).setText(page.textResource1);
			((TextView) view.findViewById(R.id.format_text2)).setText(page.textResource2);
			((ImageView) view.findViewById(R.id.format_thumbnail1)).setImageResource(page.imageResource1);
			((ImageView) view.findViewById(R.id.format_thumbnail2)).setImageResource(page.imageResource2);
			View viewFormat1 = view.findViewById(R.id.format1);
			// Only the option whose format equals the one the fragment opened with is shown as
			// selected. Clicking does not change this mark; it only passes the format on.
			viewFormat1.setSelected(format.equals(page.format1));
			// The casts in both click handlers require the context to be a CollageCreatorActivity.
			viewFormat1.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					((CollageCreatorActivity) context).changeFormat(page.format1);
				}
			});
			View viewFormat2 = view.findViewById(R.id.format2);
			viewFormat2.setSelected(format.equals(page.format2));
			viewFormat2.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					((CollageCreatorActivity) context).changeFormat(page.format2);
				}
			});
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			// Removes the view that instantiateItem added for this position.
			container.removeView((View) object);
		}

		/**
		 * Scans the pages in order and returns the index of the first page whose format1 or
		 * format2 equals the given format. If no page matches, it returns 0.
		 */
		public int getPageBasedOnFormat(Format format)
		{
			for (int i = 0; i < pages.size(); i++)
			{
				if (pages.get(i).format1.equals(format) || pages.get(i).format2.equals(format))
					return i;
			}
			return 0;
		}
	}

}
