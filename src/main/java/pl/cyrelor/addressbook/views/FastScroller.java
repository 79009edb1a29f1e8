/*
 * A handle on the right edge follows the list's scroll fraction through a scroll listener, and
 * touches on the strip drive the list instead. While the handle is selected, a drag is in
 * progress: the scroll listener stops moving the handle so it stays under the finger, and a bubble
 * beside it shows the adapter's section title for the row reached. Until setRecyclerView is
 * called, the item count counts as zero and a press is not taken.
 */
package pl.cyrelor.addressbook.views;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A fast-scroll strip along the right edge of a RecyclerView: a handle that follows the list's
 * scroll position and that can be dragged; while dragging, a bubble shows the section title of
 * the row under the handle, taken from an adapter implementing SectionTitleProvider.
 */
public class FastScroller extends FrameLayout {

    public interface SectionTitleProvider {
        String getSectionTitle(int position);
    }

    private static final int HANDLE_WIDTH_DP = 8;
    private static final int HANDLE_HEIGHT_DP = 48;
    private static final int BUBBLE_SIZE_DP = 56;

    private RecyclerView recyclerView;
    private final View handle;
    private final TextView bubble;
    private final int handleWidth;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            // During a drag the finger sets the handle, so the scroll events caused by
            // scrollToPosition must not move it back.
            if (!handle.isSelected()) {
                // The fraction is offset / (range - extent); e.g. range 2000, extent 500 and
                // offset 750 give 0.5. A list that fits on screen has range <= 0 and pins the
                // handle to the top, avoiding division by zero.
                int range = rv.computeVerticalScrollRange() - rv.computeVerticalScrollExtent();
                setHandlePosition(range <= 0 ? 0f : (float) rv.computeVerticalScrollOffset() / range);
            }
        }
    };

    public FastScroller(Context context) {
        this(context, null);
    }

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        handleWidth = dp(HANDLE_WIDTH_DP);
        handle = new View(context);
        handle.setBackgroundColor(Color.GRAY);
        // END | TOP pins the handle to the right edge; setHandlePosition later moves it only
        // vertically through setY.
        addView(handle, new LayoutParams(handleWidth, dp(HANDLE_HEIGHT_DP), Gravity.END | Gravity.TOP));

        bubble = new TextView(context);
        bubble.setGravity(Gravity.CENTER);
        bubble.setTextColor(Color.WHITE);
        bubble.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        bubble.setBackgroundColor(Color.DKGRAY);
        bubble.setVisibility(INVISIBLE);
        LayoutParams bubbleParams = new LayoutParams(dp(BUBBLE_SIZE_DP), dp(BUBBLE_SIZE_DP), Gravity.END | Gravity.TOP);
        // Keeps the bubble two handle widths left of the right edge, clear of the handle.
        bubbleParams.rightMargin = handleWidth * 2;
        addView(bubble, bubbleParams);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        if (this.recyclerView != null) {
            this.recyclerView.removeOnScrollListener(scrollListener);
        }
        // A previous list loses the listener above, so only one list moves the handle.
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(scrollListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int itemCount = recyclerView == null || recyclerView.getAdapter() == null ? 0 : recyclerView.getAdapter().getItemCount();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch on the strip itself starts a drag; the rest passes to the list.
                if (itemCount == 0 || event.getX() < getWidth() - handleWidth * 3) {
                    return false;
                }
                // Selecting the handle starts the drag; falling through places the handle at the
                // touch point at once.
                handle.setSelected(true);
                // fall through
            case MotionEvent.ACTION_MOVE:
                if (!handle.isSelected()) {
                    return false;
                }
                // The finger's Y as a fraction of the strip height, clamped to 0..1 because a drag
                // can leave the view.
                float proportion = Math.max(0f, Math.min(1f, event.getY() / getHeight()));
                setHandlePosition(proportion);
                // The row is fraction × count, capped at the last row: with 40 rows, 1.0 gives 40,
                // capped to 39, and 0.5 gives row 20.
                int position = Math.min(itemCount - 1, (int) (proportion * itemCount));
                recyclerView.scrollToPosition(position);
                // Without a SectionTitleProvider the bubble stays hidden, but the list still
                // scrolls.
                if (recyclerView.getAdapter() instanceof SectionTitleProvider) {
                    bubble.setText(((SectionTitleProvider) recyclerView.getAdapter()).getSectionTitle(position));
                    bubble.setVisibility(VISIBLE);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clearing the selection ends the drag, so scroll events move the handle again.
                handle.setSelected(false);
                bubble.setVisibility(INVISIBLE);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void setHandlePosition(float proportion) {
        // The handle's top travels over the height minus its own height, so at 1.0 its bottom
        // meets the strip's bottom; height 1000, handle 100 and 0.5 give 450.
        float top = proportion * (getHeight() - handle.getHeight());
        handle.setY(top);
        // The bubble follows the handle's top, clamped so it stays inside the strip.
        bubble.setY(Math.max(0, Math.min(top, getHeight() - bubble.getHeight())));
    }

    private int dp(int value) {
        // Converts dp to pixels with the screen density; the cast truncates, so 8 dp at density
        // 1.5 gives 12 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
