/*
 * A RecyclerView item animator that reports every appear, disappear, persist and change event as
 * finished at once and returns false. RecyclerView therefore applies each change immediately and
 * never waits on it. runPendingAnimations, endAnimation and endAnimations have nothing queued to
 * act on, and isRunning always answers false. The private helpers build 400 ms ValueAnimators with
 * deceleration that step an integer from 0 to the row's height, moving the row and setting its
 * alpha on each frame.
 */
package pl.mivelio.efaktury.adapters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.animation.DecelerateInterpolator;

public class ExpandableItemAnimator extends RecyclerView.ItemAnimator {

    /**
     * The height is read once when the animator is built, so it is the row's height at that
     * moment.
     */
    private ValueAnimator getRemoveAnimation(final RecyclerView.ViewHolder holder) {
        final int holderHeight = holder.itemView.getHeight();
        ValueAnimator removeAnimator = ValueAnimator.ofInt(0, holderHeight);
        removeAnimator.setDuration(400L);
        removeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                holder.itemView.setY(holder.itemView.getY() - value);

                holder.itemView.setAlpha(applyDecreasingAlpha(holderHeight, value));
            }
        });
        removeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {

            }
        });
        removeAnimator.setInterpolator(new DecelerateInterpolator());

        return removeAnimator;
    }

    private ValueAnimator getAddAnimation(final RecyclerView.ViewHolder holder) {
        final int holderHeight = holder.itemView.getHeight();
        // Before it runs, the row is made fully transparent and placed one row-height above the
        // top.
        ValueAnimator addAnimator = ValueAnimator.ofInt(0, holderHeight);

        holder.itemView.setAlpha(0);
        holder.itemView.setY(-holderHeight);
        addAnimator.setDuration(400L);
        addAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                holder.itemView.setY(holder.itemView.getY() - value);

                holder.itemView.setAlpha(applyIncreasingAlpha(holderHeight, value));
            }
        });
        addAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {

            }
        });

        addAnimator.setInterpolator(new DecelerateInterpolator());

        return addAnimator;
    }

    private int applyDecreasingAlpha(int height, int value) {
        return 1 - (value / height);
    }

    private int applyIncreasingAlpha(int height, int value) {
        return value / height;
    }

    /**
     * Returning false tells RecyclerView nothing was scheduled, so it makes no
     * runPendingAnimations request and the change shows at once. Each row is reported finished
     * at once, so RecyclerView detaches or recycles it.
     */
    @Override
    public boolean animateDisappearance(@NonNull RecyclerView.ViewHolder viewHolder,
                                         @NonNull ItemHolderInfo preLayoutInfo,
                                         @Nullable ItemHolderInfo postLayoutInfo) {
        dispatchAnimationFinished(viewHolder);
        return false;
    }


    /**
     * Every animate call returned false, so nothing is ever queued here to start.
     */
    @Override
    public void runPendingAnimations() {

    }

    /**
     * Appearing rows are reported finished at once and the call returns false, so new rows show in
     * their final place with no fade.
     */
    @Override
    public boolean animateAppearance(@NonNull RecyclerView.ViewHolder viewHolder,
                                      @Nullable ItemHolderInfo preLayoutInfo,
                                      @NonNull ItemHolderInfo postLayoutInfo) {
        dispatchAnimationFinished(viewHolder);
        return false;
    }

    /**
     * Rows that keep their place but may move get no motion; finishing here lets RecyclerView lay
     * them out directly.
     */
    @Override
    public boolean animatePersistence(@NonNull RecyclerView.ViewHolder viewHolder,
                                       @NonNull ItemHolderInfo preLayoutInfo,
                                       @NonNull ItemHolderInfo postLayoutInfo) {
        dispatchAnimationFinished(viewHolder);
        return false;
    }

    /**
     * Both holders must be reported finished. When RecyclerView reuses one holder for the change,
     * it is reported once, not twice.
     */
    @Override
    public boolean animateChange(@NonNull RecyclerView.ViewHolder oldHolder,
                                  @NonNull RecyclerView.ViewHolder newHolder,
                                  @NonNull ItemHolderInfo preLayoutInfo,
                                  @NonNull ItemHolderInfo postLayoutInfo) {
        dispatchAnimationFinished(oldHolder);
        if (newHolder != oldHolder) {
            dispatchAnimationFinished(newHolder);
        }
        return false;
    }

    /**
     * Nothing is ever in flight, so there is nothing to stop for a single holder.
     */
    @Override
    public void endAnimation(RecyclerView.ViewHolder item) {

    }

    @Override
    public void endAnimations() {

    }

    /**
     * This stays consistent with the other callbacks, which never leave an animation pending.
     */
    @Override
    public boolean isRunning() {
        return false;
    }
}
