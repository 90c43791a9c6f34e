/*
 * Compound view that inflates titled_image_view and shows an image with a title over a colored
 * background. setUpViews looks up the child views before setAttrs applies the XML attributes,
 * because the setters write to those children.
 */
package com.beldario.appid1012.images;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldario.appid1012.R;
import com.beldario.appid1012.StyleableAttributes;

public class TitledImageView extends RelativeLayout {

    private ImageView image;
    private TextView title;
    private RelativeLayout layout;

    // The one the layout inflater calls.
    public TitledImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitledImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The context is cast to Activity to reach its inflater, so this view can only be inflated
        // with an Activity context.
        LayoutInflater inflater =  ((Activity)getContext()).getLayoutInflater();
        inflater.inflate(R.layout.titled_image_view, this, true);

        setUpViews();

        setAttrs(attrs);
    }

    private void setAttrs(AttributeSet attrs) {
        if(attrs != null) {
            TypedArray attrsArray = getContext().obtainStyledAttributes(attrs, StyleableAttributes.TitledImageView, 0, 0);

            // The background is white when the attribute is not set.
            this.setColor(attrsArray.getColor(R.styleable.TitledImageView_imageTitleBackground, Color.WHITE));
            this.setTitle(attrsArray.getString(R.styleable.TitledImageView_imageTitle));
            this.setImage(attrsArray.getDrawable(R.styleable.TitledImageView_imageTitleSrc));

            attrsArray.recycle();
        }
    }

    private void setUpViews() {
        image = (ImageView) findViewById(R.id.image);
        title = (TextView) findViewById(R.id.title);
        layout = (RelativeLayout) findViewById(R.id.layout);
    }

    public void setColor(int color) {
        layout.setBackgroundColor(color);
    }

    public void setImage(Drawable drawable) {
        image.setImageDrawable(drawable);
    }

    public void setTitle(String value) {
        title.setText(value);
    }
}
