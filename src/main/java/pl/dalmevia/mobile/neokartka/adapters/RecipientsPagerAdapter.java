/*
 * Pages a ViewPager through recipients, one TextView per recipient. setData builds all the pages
 * up front and caches them in a SparseArray by position. instantiateItem attaches a cached view
 * and destroyItem detaches it. Returning POSITION_NONE makes the pager rebuild every page after
 * notifyDataSetChanged. Tapping any page asks the presenter to show the recipients fragment.
 * setTextsSize resizes every cached page.
 */
package pl.dalmevia.mobile.neokartka.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import pl.dalmevia.mobile.neokartka.rest.entities.Recipient;
import pl.renririo.neokartka.R;

public class RecipientsPagerAdapter extends PagerAdapter {

    /**
     * Callback used when a page is tapped.
     */
    public static interface RecipientsFragmentPresenter {
        public void showRecipientsFragment();
    }


    ArrayList<Recipient> recipients;
    SparseArray<TextView> pages = new SparseArray<TextView>();
    Context cxt;
    RecipientsFragmentPresenter fragmentPresenter;


    public RecipientsPagerAdapter(Context cxt, RecipientsFragmentPresenter fragmentPresenter) {
        this.cxt = cxt;
        this.fragmentPresenter = fragmentPresenter;
    }

    public void setData(ArrayList<Recipient> recipients) {
        this.recipients = recipients;
        // The list must be non-null. Each index's cached page is overwritten with a newly built
        // one.
        for(int i = 0; i < recipients.size(); i++) {
            pages.put(i, createPage(recipients.get(i)));
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if(recipients == null) {
            return 0;
        }
        return recipients.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Pages are their own keys, because instantiateItem returns the view it added.
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Returns the cached view, so destroyItem must have detached it before it is added again;
        // a view that still has a parent cannot be added.
        TextView textView = pages.get(position);
        container.addView(textView);
        return textView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    private TextView createPage(final Recipient recipient) {
        // Inflated without a parent, so the layout's root must be a TextView for this cast.
        TextView textView = (TextView) LayoutInflater.from(cxt).inflate(R.layout.page_recipient, null);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragmentPresenter.showRecipientsFragment();
            }
        });

        textView.setText(recipient.getRecipientNiceString());

        return textView;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reports every page as gone, so the pager rebuilds all pages whenever the data changes.
        return POSITION_NONE;
    }

    /**
     * The value is in pixels. Only pages that already exist are resized; pages built by a later
     * setData keep their default size.
     */
    public void setTextsSize(float textSizePx) {
        for(int i = 0; i < pages.size(); i++) {
            TextView view = pages.get(pages.keyAt(i));
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        }
    }
}
