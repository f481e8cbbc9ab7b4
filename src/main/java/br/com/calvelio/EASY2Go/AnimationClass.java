/*
 * Animates a view's height open or closed by rewriting its layout height on each animation frame
 * and requesting a new layout. expand and collapse are independent of each other. Each builds a
 * one-off Animation, gives it a duration proportional to the height in density-independent pixels
 * and starts it on the view.
 */
package br.com.calvelio.EASY2Go;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class AnimationClass {
    public void expand(final View v) {
        if (v == null) {
            return;
        }
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The measured height is the end point of the growth, and it is captured once, before the
        // height is shrunk.
        final int targetHeight = v.getMeasuredHeight();
        if (v.getLayoutParams() != null) {
            // Starting at one pixel lets the view become visible without appearing at full size.
            v.getLayoutParams().height = 1;
        }
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            public void applyTransformation(float interpolatedTime, Transformation t) {
                if (v != null && v.getLayoutParams() != null) {
                    // On the last frame the height returns to WRAP_CONTENT so later content
                    // changes can resize the view. Before that it grows linearly, e.g. half-way
                    // through a 300 px target gives 150 px.
                    v.getLayoutParams().height = interpolatedTime == 1.0f
                            ? ViewGroup.LayoutParams.WRAP_CONTENT
                            : (int)(targetHeight * interpolatedTime);
                    v.requestLayout();
                }
            }
            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        if (v.getContext() != null && v.getContext().getResources() != null) {
            // One millisecond per dp: 480 px at density 3 gives 160 ms. A zero height gives a zero
            // duration.
            a.setDuration((int)(targetHeight / v.getContext().getResources()
                    .getDisplayMetrics().density));
        } else {
            a.setDuration(300);
        }
        v.startAnimation(a);
    }

    public void collapse(final View v) {
        if (v == null) {
            return;
        }
        // Uses the height from the last measure pass, so the view should already have been laid
        // out.
        final int initialHeight = v.getMeasuredHeight();
        Animation a = new Animation() {
            @Override
            public void applyTransformation(float interpolatedTime, Transformation t) {
                if (v == null) {
                    return;
                }
                if (interpolatedTime == 1f) {
                    // The last frame hides the view instead of setting its height to 0, and the
                    // layout height keeps its last intermediate value.
                    v.setVisibility(View.GONE);
                } else if (v.getLayoutParams() != null) {
                    v.getLayoutParams().height = initialHeight
                            - (int)(initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }
            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        if (v.getContext() != null && v.getContext().getResources() != null) {
            a.setDuration((int)(initialHeight / v.getContext().getResources()
                    .getDisplayMetrics().density));
        } else {
            a.setDuration(300);
        }
        v.startAnimation(a);
    }
}
