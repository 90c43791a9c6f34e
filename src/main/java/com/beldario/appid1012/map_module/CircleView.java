/*
 * The big round button of the map screens: a coloured circle showing the number of favourite
 * points. It can pulse when the number changes and shake to draw attention while there are none.
 * The pressed state uses a LightBlue circle, like CircleSmallView.
 */
package com.beldario.appid1012.map_module;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldario.appid1012.R;
import com.beldario.appid1012.display.TitleColorStore;

public class CircleView extends RelativeLayout {

    final String LOG_TAG = "CircleView";
    TextView circleText;
    RelativeLayout circleMain;
    Context context;

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        // Passing this view as the root attaches the inflated layout's views as its children.
        inflate(this.context, R.layout.circle_view, this);

        circleText = (TextView) findViewById(R.id.circle_view_text);
        circleMain = (RelativeLayout) findViewById(R.id.circle_view_main);

        setCircleBackGround(new TitleColorStore(context).getTitleColor());
    }

    public void setCircleBackGround(int color) {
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

    public void setCircleText(String text) {
        circleText.setText(text);
    }

    /**
     * Sets the text and lets the circle swell to 130% and back in 400 ms.
     */
    public void setCircleTextWithAnimate(String text) {
        setCircleText(text);
        ScaleAnimation anim = new ScaleAnimation(1f, 1.3f, 1f, 1.3f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(200);
        anim.setRepeatCount(1);
        anim.setRepeatMode(ScaleAnimation.REVERSE);
        circleMain.startAnimation(anim);
    }

    public void startVibration() {
        circleMain.startAnimation(AnimationUtils.loadAnimation(context, R.anim.vibrate));
    }
}
