/*
 * A big round button with an icon (the image screen's "open in browser", the route list's "map";
 * the map screens' CircleView shows a number in it instead). setPressedBackground colours the
 * circle, and a LightBlue circle shows while it is pressed.
 */
package com.beldario.appid1012.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.StateSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.beldario.appid1012.R;

public class BigCircleView extends RelativeLayout {

    ImageView icon;
    protected RelativeLayout circleMain;
    protected Context context;

    public BigCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        // Passing this view as the root attaches the inflated layout's views as its children.
        inflate(this.context, R.layout.big_circle_view, this);

        icon = (ImageView) findViewById(R.id.big_circle_view_icon);
        circleMain = (RelativeLayout) findViewById(R.id.big_circle_view_main);
    }

    public void setImageResource(int resId) {
        icon.setImageResource(resId);
    }

    public void setPressedBackground(int color) {
        GradientDrawable circleDrawable = new GradientDrawable();
        circleDrawable.setShape(GradientDrawable.OVAL);
        circleDrawable.setColor(color);

        GradientDrawable circleDrawableClick = new GradientDrawable();
        circleDrawableClick.setShape(GradientDrawable.OVAL);
        circleDrawableClick.setColor(context.getResources().getColor(R.color.LightBlue));

        StateListDrawable states = new StateListDrawable();
        // The pressed entry must come before WILD_CARD, which matches every state.
        states.addState(new int[] {android.R.attr.state_pressed}, circleDrawableClick);
        states.addState(StateSet.WILD_CARD, circleDrawable);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            circleMain.setBackground(states);
        } else {
            circleMain.setBackgroundDrawable(states);
        }
    }
}
