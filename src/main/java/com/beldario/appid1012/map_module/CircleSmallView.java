/*
 * A round, button-like view that shows an icon over a circular background, takes its icon and fill
 * color from XML attributes, and slides itself up or down by changing its own bottom margin. The
 * background is a state list whose pressed state uses a LightBlue copy of the same circle. Both
 * animations are started on the inner container, but each frame rewrites this outer view's
 * RelativeLayout params, so the view must be placed in a RelativeLayout.
 */
package com.beldario.appid1012.map_module;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.StateSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.beldario.appid1012.R;
import com.beldario.appid1012.StyleableAttributes;
import com.beldario.appid1012.helper.Helper;

public class CircleSmallView extends RelativeLayout{

    final String LOG_TAG = "CircleSmallView";
    ImageView icon;
    RelativeLayout circleMain;
    Context context;

    /** The constructor a layout inflater calls. */
    public CircleSmallView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * init must run before setAttrs, because applying the attributes writes into the icon and
     * container views that init looks up.
     */
    public CircleSmallView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
        setAttrs(attrs);
    }

    private void init(Context context){
        this.context = context;
        // Passing this view as the root attaches the inflated layout's views as its children.
        inflate(this.context, R.layout.circle_small, this);

        icon = (ImageView) findViewById(R.id.circle_small_icon);
        circleMain = (RelativeLayout) findViewById(R.id.circle_small_main);
    }

    private void setAttrs(AttributeSet attrs) {
        // Without attributes, the icon stays as the layout defines it and no background is set.
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs,
                    StyleableAttributes.CircleSmallView, 0, 0);

            // index 0: icon, index 1: background color
            setIcon(a.getDrawable(0));
            // Blue is used when the color attribute is missing.
            setCircleBackGround(a.getColor(1, Color.BLUE));

            // Recycled only after both values have been read, since the TypedArray must not be
            // used afterwards.
            a.recycle();
        }
    }

    /**
     * Lowers the bottom margin by 80 dp over 500 ms, starting from its value at call time, then
     * sets GONE on the last frame. Example: a 200 px start margin with 80 dp = 240 px ends at -40
     * px.
     */
    public void hideCircleWithAnimate() {
        Log.d(LOG_TAG, "showCircleWithAnimate");
        setVisibility(View.VISIBLE);
        final int dp80 = (int) Helper.dipToPixels(context, 80);
        // Captured once so each frame offsets from the starting margin instead of adding to the
        // previous frame's value.
        final int bottomMargin = ((RelativeLayout.LayoutParams) this.getLayoutParams()).bottomMargin;

        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) CircleSmallView.this
                        .getLayoutParams();
                relativeParams.bottomMargin = bottomMargin -
                        (int)(dp80*interpolatedTime);
                CircleSmallView.this.setLayoutParams(relativeParams);
                // interpolatedTime reaches 1 on the final frame, which is the only point where the
                // view is removed from layout.
                if(interpolatedTime == 1) {
                    CircleSmallView.this.setVisibility(View.GONE);
                }
            }
        };
        anim.setDuration(500);
        circleMain.startAnimation(anim);
    }

    public void setCircleBackGround(int color) {
        // mutate gives this view its own state, so the colour is not set on the resources'
        // shared circle that other circles are made from.
        GradientDrawable circleDrawable = (GradientDrawable) context.getResources()
                .getDrawable(R.drawable.circle).mutate();
        if (circleDrawable !=  null) {
            circleDrawable.setColor(color);
            // Built from the constant state of the tinted circle so it has the same shape, then
            // mutated and recolored LightBlue for the pressed state.
            GradientDrawable circleDrawableClick = (GradientDrawable)circleDrawable.getConstantState().newDrawable().mutate();
            circleDrawableClick.setColor(context.getResources().getColor(R.color.LightBlue));

            StateListDrawable states = new StateListDrawable();
            // StateListDrawable uses the first entry that matches, so the pressed entry must come
            // before WILD_CARD, which matches every state.
            states.addState(new int[] {android.R.attr.state_pressed}, circleDrawableClick);
            states.addState(StateSet.WILD_CARD, circleDrawable);
            // setBackground exists only from API 16 (JELLY_BEAN); older devices fall back to
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                circleMain.setBackground(states);
            } else {
                circleMain.setBackgroundDrawable(states);
            }
        }
    }

    public void setIcon(Drawable icon) {
        this.icon.setImageDrawable(icon);
    }

    /**
     * Mirror of hideCircleWithAnimate: raises the bottom margin by 80 dp over 500 ms from its
     * value at call time and leaves the view VISIBLE. Example: a 0 px start margin with 80 dp =
     * 240 px ends at 240 px.
     */
    public void showCircleWithAnimate() {
        Log.d(LOG_TAG, "showCircleWithAnimate");
        setVisibility(View.VISIBLE);
        final int dp80 = (int) Helper.dipToPixels(context, 80);
        final int bottomMargin = ((RelativeLayout.LayoutParams) this.getLayoutParams()).bottomMargin;

        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) CircleSmallView.this
                        .getLayoutParams();
                relativeParams.bottomMargin = bottomMargin +
                        (int)(dp80*interpolatedTime);
                CircleSmallView.this.setLayoutParams(relativeParams);
            }
        };
        anim.setDuration(500);
        circleMain.startAnimation(anim);
    }
}
