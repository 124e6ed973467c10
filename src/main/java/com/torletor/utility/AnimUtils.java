/*
 * Animates a view open or closed by changing its layout height over 500 ms. expand measures the
 * view's natural height and animates from 0 up to it; collapse animates from the current measured
 * height down to 0 and then hides the view. Both go through heightAnimator, which writes each
 * animated value into the layout params. Both restore the saved height at the end, so the view
 * sizes itself normally afterwards.
 */
package com.torletor.utility;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;

/**
 * Opens and closes a view by animating its height.
 */
public class AnimUtils {

    /**
     * Length in milliseconds of both the expand and the collapse animation.
     */
    private static final long DURATION = 500;

    /**
     * Shows a GONE view and grows its height from 0 to its measured height.
     */
    public static void expand(final View v) {
        // Saved so the original height, such as WRAP_CONTENT, can be put back when the animation
        // ends.
        final int layoutHeight = v.getLayoutParams().height;
        // Measured at the parent's exact width with unbounded height to get the full content
        // height; the parent must already be laid out, or its width is 0.
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Height is set to 0 before the view becomes visible, so it does not appear at full size
        // for one frame.
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        ValueAnimator animator = heightAnimator(v, 0, v.getMeasuredHeight());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Putting back the saved height lets later content changes resize the view.
                v.getLayoutParams().height = layoutHeight;
                v.requestLayout();
            }
        });
        animator.start();
    }

    /**
     * Shrinks the view's height to 0, then makes it GONE.
     */
    public static void collapse(final View v) {
        final int layoutHeight = v.getLayoutParams().height;
        // Starts from the height of the last layout pass, so the view should be laid out before
        // collapsing.
        ValueAnimator animator = heightAnimator(v, v.getMeasuredHeight(), 0);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                v.setVisibility(View.GONE);
                // The saved height is restored only after the view is GONE, so restoring it does
                // not show the view again.
                v.getLayoutParams().height = layoutHeight;
                v.requestLayout();
            }
        });
        animator.start();
    }

    private static ValueAnimator heightAnimator(final View v, int from, int to) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame writes the animated value, e.g. 0 to 300 over 500 ms is about 150 at
                // 250 ms, and requests a new layout.
                v.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                v.requestLayout();
            }
        });
        return animator;
    }
}
