/*
 * Redirects touches that start outside its first child, a CollageArea, so that they land inside
 * that child, and reports quick taps through a listener. A down outside the child's rectangle
 * records its start point, raises the static collageEditedOut flag and is moved to a point inset
 * from the child's top-left corner. While the flag is set, each move event gets the finger's
 * travel from that start added to the same inset point. An up clears the flag and calls
 * onOutOfCollageTap whenever it comes less than TAP_DELAY milliseconds after the last down,
 * wherever that down landed. Every event, rewritten or not, is then dispatched normally.
 */
package pl.dalmevia.mobile.neokartka.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import pl.dalmevia.mobile.neokartka.listener.CollageContainerListener;

public class CollageContainer extends RelativeLayout {

    /**
     * Static, so one value is shared by every instance. It is set by a down outside the child and
     * cleared by every up.
     */
    public static boolean collageEditedOut;
    private long actionDownTime;
    /**
     * Serves both as the tap time limit in milliseconds and as the pixel inset for redirected
     * points.
     */
    private final long TAP_DELAY = 100;
    private float mStartX;
    private float mStartY;
    private CollageContainerListener collageContainerListener;

    public CollageContainer(Context context) {
        super(context);
    }

    public CollageContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CollageContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The cast needs child 0 to be a CollageArea, and any other view type there throws
        // ClassCastException. With no children this is null, and only the tap timing runs.
        CollageArea viewById = (CollageArea) getChildAt(0);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                actionDownTime = System.currentTimeMillis();
                if (viewById != null) {
                    Rect r = new Rect();
                    viewById.getDrawingRect(r);
                    // getDrawingRect is in the child's own coordinates, so the rectangle is moved
                    // to the child's position in this layout before it is compared with the event.
                    // Example: a 300x200 child at (20, 40) gives 20,40–320,240, and a down at (10,
                    // 50) falls outside, so it is moved to (120, 140).
                    r.offsetTo((int) viewById.getX(), (int) viewById.getY());

                    if (ev.getAction() == MotionEvent.ACTION_DOWN && !r.contains(((int) ev.getX()), ((int) ev.getY()))) {
                        collageEditedOut = true;
                        mStartX = ev.getX();
                        mStartY = ev.getY();
                        ev.setLocation(r.left + TAP_DELAY, r.top + TAP_DELAY);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (viewById != null && collageEditedOut) {
                    Rect r = new Rect();
                    viewById.getDrawingRect(r);
                    // Continuing the example with no scroll, a move to (30, 60) becomes
                    // (30−10+20+0+100, 60−50+40+0+100) = (140, 150). That is the redirected down
                    // point shifted by the finger's 20,10 travel.
                    ev.setLocation(ev.getX() - mStartX + viewById.getX() + r.left + TAP_DELAY, ev.getY() - mStartY + viewById.getY() + r.top + TAP_DELAY);
                }
                break;
            case MotionEvent.ACTION_UP:
                collageEditedOut = false;
                // Measured from the most recent down; a press shorter than TAP_DELAY counts as a
                // tap.
                long longTap = System.currentTimeMillis() - actionDownTime;
                if (longTap < TAP_DELAY) {
                    if (collageContainerListener != null) {
                        collageContainerListener.onOutOfCollageTap();
                    }
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    public void setCollageContainerListener(CollageContainerListener collageContainerListener) {
        this.collageContainerListener = collageContainerListener;
    }
}
