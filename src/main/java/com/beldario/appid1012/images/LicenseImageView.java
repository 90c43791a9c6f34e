/*
 * Compound view that inflates license_imageview and shows an image with an info icon. Tapping the
 * icon opens a dialog listing author, license and source as HTML with clickable links. A
 * photo-count badge can also be shown. Every constructor ends in the three-argument one. It runs
 * init first and then setAttrs, because the attribute setters write to the child views that init
 * looks up.
 */
package com.beldario.appid1012.images;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.beldario.appid1012.R;
import com.beldario.appid1012.StyleableAttributes;
import com.beldario.appid1012.helper.Helper;
import com.beldario.appid1012.map_module.contact_page.ContactPageFragment;

import java.util.logging.Logger;

public class LicenseImageView extends RelativeLayout {

    ImageView image, info, morePhotoIcon;
    TextView photoAmount;
    Context context;
    Logger log = Helper.getMyLog(ContactPageFragment.class.getName());

    public LicenseImageView(Context context) {
        this(context, null);
    }

    public LicenseImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * init must come before setAttrs; reversed, setDefaultImage and setInfoImage would hit null
     * child views.
     */
    public LicenseImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
        setAttrs(attrs);
    }

    private void init(Context context) {
        this.context = context;

        inflate(this.context, R.layout.license_imageview, this);

        image = (ImageView) findViewById(R.id.license_imageview_image);
        info = (ImageView) findViewById(R.id.license_imageview_info);
        morePhotoIcon = (ImageView) findViewById(R.id.license_imageview_more_photo);
        photoAmount = (TextView) findViewById(R.id.license_imageview_photo_amount);

    }

    /**
     * attrs is null when the view is built in code, and then the images from the inflated layout
     * stay as they are.
     */
    private void setAttrs(AttributeSet attrs) {
        if (attrs != null) {

            TypedArray attrsArray = getContext().obtainStyledAttributes(attrs, StyleableAttributes.LicenseImageView, 0, 0);

            this.setDefaultImage(attrsArray.getDrawable(R.styleable.LicenseImageView_defaultImage));
            this.setInfoImage(attrsArray.getDrawable(R.styleable.LicenseImageView_infoImage));

            // recycle returns the TypedArray to the system pool. It must not be read after this.
            attrsArray.recycle();
        }
    }

    public void setDefaultImage(Drawable drawable) {
        image.setImageDrawable(drawable);
    }

    /**
     * Picasso.with gives the library's shared default instance, not the one built by PicassoCache.
     * The same drawable serves as placeholder and error image.
     */
    public void setImageByUrl(String url) {
        Picasso picasso = Picasso.with(context);
        picasso.load(url).error(R.drawable.ic_noimage_big).placeholder(R.drawable.ic_noimage_big).into(image);
    }

    /**
     * The info icon appears only once this is called. Each tap builds a new dialog from the values
     * captured here.
     */
    public void setImageInfo(final String author, final String linkSource, final String license) {
        info.setVisibility(View.VISIBLE);

        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                View root = View.inflate(context, R.layout.license_imageview_alert, null);

                TextView authorView = (TextView) root.findViewById(R.id.license_imageview_alert_author);
                TextView licenseView = (TextView) root.findViewById(R.id.license_imageview_alert_license);
                TextView linkView = (TextView) root.findViewById(R.id.license_imageview_alert_link);

                // LinkMovementMethod makes the anchor tags in the HTML text clickable instead of
                // plain styled text.
                authorView.setMovementMethod(LinkMovementMethod.getInstance());
                authorView.setText(Html.fromHtml(author));

                licenseView.setMovementMethod(LinkMovementMethod.getInstance());
                licenseView.setText(Html.fromHtml(license));

                linkView.setMovementMethod(LinkMovementMethod.getInstance());
                linkView.setText(Html.fromHtml(linkSource));

                builder.setView(root);
                // The listener does nothing extra; the dialog dismisses itself when the button is
                // pressed.
                builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });

                builder.show();
            }
        });
    }

    // 0 - center crop, 1 - center, 2 - center inside, 3 - fit center
    public void setImageScaleType(int scaleType) {
        // Any value other than 0 to 3 leaves the current scale type unchanged.
        if(scaleType == 0)
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        else if(scaleType == 1)
            image.setScaleType(ImageView.ScaleType.CENTER);
        else if(scaleType == 2)
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        else if(scaleType == 3)
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    public void setInfoImage(Drawable drawable) {
        info.setImageDrawable(drawable);
    }

    /**
     * The text is shown as given. Nothing in this class hides the badge again.
     */
    public void setPhotoAmount(String amount) {
        morePhotoIcon.setVisibility(View.VISIBLE);
        photoAmount.setVisibility(View.VISIBLE);
        photoAmount.setText(amount);
    }
}
