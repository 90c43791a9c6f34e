/*
 * Listens to list scrolling and slides a switcher bar up out of view when the list moves down,
 * then back into place when it moves up. onScroll compares the current first visible row with the
 * one from the previous call, and isBarHidden makes each slide start only once for each change of
 * direction. Each slide is a 200 ms TranslateAnimation over the bar's own height. When it ends,
 * the animation is cleared and the top margin is set to match, so the bar stays where the
 * animation left it. The bar's layout params must be RelativeLayout.LayoutParams.
 */
package com.beldario.appid1012.map_module;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * this listener used to show/hide switcher bar in ListViews
 *
 */
public class ListViewListener implements AbsListView.OnScrollListener {
    final String LOG_TAG = "ListViewListener";

    LinearLayout switcherLayout;
    int lastScrollItem = 0;
    boolean isBarHidden = false;

    public ListViewListener(LinearLayout layout) {
        this.switcherLayout = layout;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // For example, going from first row 3 to 4 while the bar shows hides it, going from 4 to 2
        // while it is hidden shows it again, and an unchanged position does nothing.
        if (firstVisibleItem > lastScrollItem && !isBarHidden) {
            isBarHidden = true;
            slideToUp();
        } else if (firstVisibleItem < lastScrollItem && isBarHidden) {
            isBarHidden = false;
            slideToDown();
        }
        // Stored on every call, so the next comparison is always against the most recent position.
        lastScrollItem = firstVisibleItem;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Puts the bar back at its resting position. It does not reset isBarHidden.
     */
    public void restoreSwitcherLayout() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) switcherLayout.getLayoutParams();
        params.setMargins(0, 0, 0, 0);
        switcherLayout.setLayoutParams(params);
    }

    public void slideToDown() {

        // Moves from the current spot down by one bar height; starting from the hidden margin of
        // minus the height, it ends at the resting position.
        TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f);

        anim.setDuration(200);
        anim.setFillAfter(true);
        anim.setFillEnabled(true);

        switcherLayout.startAnimation(anim);

        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                // The fill-after transform is cleared before the margin changes; otherwise the
                // offset would be applied twice, once by the transform and once by the margin.
                switcherLayout.clearAnimation();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) switcherLayout.getLayoutParams();
                params.setMargins(0, 0, 0, 0);
                switcherLayout.setLayoutParams(params);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationStart(Animation animation) {}
        });
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void slideToUp() {
        // Moves up by one full bar height, from 0 to -1.0 of the bar's own size.
        TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f);
        anim.setDuration(200);
        anim.setFillAfter(true);
        anim.setFillEnabled(true);

        switcherLayout.startAnimation(anim);

        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                switcherLayout.clearAnimation();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) switcherLayout.getLayoutParams();
                // A bar 120 px tall gets a top margin of -120, which keeps it just above its
                // resting position once the transform is cleared.
                params.setMargins(0, -switcherLayout.getHeight(), 0, 0);
                switcherLayout.setLayoutParams(params);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationStart(Animation animation) {}
        });
    }
}
