/*
 * The big round button of the map screens: a coloured circle showing the number of favourite
 * points. It can pulse when the number changes and shake to draw attention while there are none.
 * The pressed state uses a LightBlue circle, like CircleSmallView.
 */
package com.beldario.appid1012.map_module;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.beldario.appid1012.R;
import com.beldario.appid1012.display.TitleColorStore;
import com.beldario.appid1012.views.BigCircleView;

public class CircleView extends BigCircleView {

    TextView circleText;

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        circleText = (TextView) findViewById(R.id.big_circle_view_text);
        setPressedBackground(new TitleColorStore(context).getTitleColor());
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
