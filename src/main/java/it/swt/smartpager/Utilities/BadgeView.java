/*
 * Builds a round red badge and, when the target already sits in a ViewGroup, moves the target into
 * a new FrameLayout. The FrameLayout takes the target's old index and layout params, and the badge
 * is stacked over its top end corner. With a null or unparented target the badge is styled but
 * added nowhere, so the caller must place it. show, show(text) and hide only switch the badge
 * itself between VISIBLE and GONE.
 */
package it.swt.smartpager.Utilities;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small badge (a count, or an icon set as background) drawn over the top right corner of a
 * target view. The target is wrapped in a FrameLayout that takes its place and its layout params
 * in the parent, and that follows the target's visibility. Hidden until show() is called.
 */
public class BadgeView extends TextView {

    public BadgeView(Context context, View target) {
        super(context);
        // Sizes are in dp. For example, density 3.0 gives a 60 px minimum square and 12 px
        // horizontal padding, so a one-digit count is a circle and longer text stretches it into
        // an oval.
        float dp = getResources().getDisplayMetrics().density;
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(Color.RED);
        setBackground(bg);
        setTextColor(Color.WHITE);
        setTextSize(12);
        setGravity(Gravity.CENTER);
        setMinWidth((int) (20 * dp));
        setMinHeight((int) (20 * dp));
        setPadding((int) (4 * dp), 0, (int) (4 * dp), 0);
        setVisibility(View.GONE);

        if (target != null && target.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) target.getParent();
            // Index and params are read before removeView, which would free the slot and leave
            // nothing to read them from.
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams lp = target.getLayoutParams();
            // The target must leave its parent before the container can take it, since a view has
            // only one parent.
            parent.removeView(target);
            final View t = target;
            FrameLayout container = new FrameLayout(context) {
                @Override
                public void requestLayout() {
                    // Showing or hiding the target asks for a layout: the container takes the
                    // same visibility, so a hidden target leaves no empty slot.
                    if (t != null && getVisibility() != t.getVisibility())
                        setVisibility(t.getVisibility());
                    super.requestLayout();
                }

                @Override
                public boolean isLayoutRequested() {
                    // So that every request of the target reaches requestLayout above, also while
                    // the container is gone.
                    return false;
                }
            };
            // Starts with the target's visibility, so a target hidden from the start leaves no
            // slot either.
            container.setVisibility(target.getVisibility());
            parent.addView(container, index, lp);
            container.addView(target, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Added after the target, so the badge draws on top of it.
            container.addView(this, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.END));
        }
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void show(String text) {
        setText(text);
        show();
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
