/*
 * Animates a view's layout height linearly between two values. Each frame rewrites the view's
 * layout params and requests a new layout. willChangeBounds returns true to tell the animation
 * framework that the view's size changes.
 */
package com.jalreto.bgbarcode.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class HeightAnimation extends Animation {
    protected final int originalHeight;
    protected final View view;
    protected float heightChange;

    public HeightAnimation(View view, int fromHeight, int toHeight) {
        this.view = view;
        this.originalHeight = fromHeight;
        this.heightChange = toHeight - fromHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Going from 100 to 300 gives a heightChange of 200. At interpolatedTime 0.5 the height is
        // 100 + 200 * 0.5 = 200, and the int cast truncates any fraction.
        layoutParams.height = (int) (originalHeight + heightChange * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
