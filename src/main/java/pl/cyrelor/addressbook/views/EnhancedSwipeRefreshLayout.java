/*
 * Pull-to-refresh layout that holds back setRefreshing calls made before the first measure and
 * replays the last one once measured. After every layout it searches its children for a scrolling
 * view. It then asks that view whether it can scroll up, so a pull starts only when the nested
 * list is at its top.
 */
package pl.cyrelor.addressbook.views;

import android.content.Context;
import android.support.v4.view.ScrollingView;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

public class EnhancedSwipeRefreshLayout extends SwipeRefreshLayout {

    /**
     * Becomes true at the first onMeasure and never goes back to false.
     */
    private boolean mMeasured = false;
    /**
     * Latest refresh state requested before the first measure.
     */
    private boolean mPreMeasureRefreshing = false;
    private View scrollableView;

    public EnhancedSwipeRefreshLayout(Context context) {
        super(context);
    }

    public EnhancedSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (!mMeasured) {
            mMeasured = true;
            // Replays the stored request; mMeasured is already true here, so the call reaches the
            // parent class.
            setRefreshing(mPreMeasureRefreshing);
        }
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        if (mMeasured) {
            super.setRefreshing(refreshing);
        } else {
            mPreMeasureRefreshing = refreshing;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        scrollableView = scrollableViewLookup(this);
    }

    public View scrollableViewLookup(ViewGroup parent) {
        // Walks children from last to first, and the first ScrollingView or AdapterView found
        // wins. The first ViewGroup met is searched alone, and its result, null included, is
        // returned without checking earlier siblings.
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            View child = parent.getChildAt(i);
            if (child instanceof ScrollingView || child instanceof AdapterView<?>) {
                return child;
            }
            else if (child instanceof ViewGroup) {
                return scrollableViewLookup((ViewGroup)child);
            }
        }
        return null;
    }

    @Override
    public boolean canChildScrollUp() {
        if (scrollableView != null)
            return ViewCompat.canScrollVertically(scrollableView, -1);
        else
            return super.canChildScrollUp();
    }
}
