/*
 * Slides a search bar container down by its own height, moves a list view down by the same amount,
 * then turns both temporary offsets into permanent top margins. The two TranslateAnimations start
 * together and last 800 ms each. Fill-after keeps each view at its end position until its end
 * listener clears the animation and rewrites the view's RelativeLayout margins, so the layout
 * change takes over from the visual shift. Both views must have RelativeLayout params, since the
 * listeners cast them to that type.
 */
package com.beldario.appid1012.map_module;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.beldario.appid1012.helper.Helper;

public class AddressSearchAnimation {

    LinearLayout linearLayout;
    Context context;
    ListView listView;
    int dp5;

    public AddressSearchAnimation(Context context, LinearLayout linearLayout, ListView mListView) {
        this.linearLayout = linearLayout;
        this.listView = mListView;
        this.context = context;
        // 5 dp converted to pixels once; it is the base unit for both final margins.
        dp5 = (int) Helper.dipToPixels(context, 5);
    }

    public void slideDown() {
        // Moves by 1.0 of the bar's own height, the same distance the list is moved in absolute
        // pixels below.
        Animation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1);

        anim.setDuration(800);
        anim.setFillAfter(true);
        anim.setFillEnabled(true);
        linearLayout.startAnimation(anim);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                linearLayout.clearAnimation();
                RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) linearLayout
                        .getLayoutParams();

                // The top margin becomes 5 dp plus the bar's height. Example: with 5 dp = 10 px
                // and a 100 px tall bar, the margins become 10, 110, 10, 10.
                relativeParams.setMargins(dp5, dp5 + linearLayout.getHeight(), dp5, dp5);
                linearLayout.setLayoutParams(relativeParams);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });

        // The bar height is read when the animation is built, so a bar that has not been laid out
        // yet (height 0) gives no movement.
        Animation anim2 = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, linearLayout.getHeight());

        anim2.setDuration(800);
        anim2.setFillAfter(true);
        anim2.setFillEnabled(true);
        listView.startAnimation(anim2);

        anim2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                listView.clearAnimation();
                RelativeLayout.LayoutParams relativeParams2 = (RelativeLayout.LayoutParams) listView
                        .getLayoutParams();

                // The top margin becomes 55 dp plus the bar's height; with 5 dp = 10 px and a 100
                // px bar that is 110 + 100 = 210 px.
                relativeParams2.setMargins(0, dp5*11 + linearLayout.getHeight(), 0, 0);
                listView.setLayoutParams(relativeParams2);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
    }
}
