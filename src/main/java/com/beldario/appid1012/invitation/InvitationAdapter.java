/*
 * Turns each stored offer into a list row: picture, name, text, promo code, phone, site and a
 * favourite star. Fields that are empty or missing hide their view. Phone and site taps go through
 * IntentChooser. Star taps flip is_favorite in the coupons table and also in the row's in-memory
 * map. Every tap first sends an "invitation" event to the tracker, labelled with coupon_id.
 * updateData swaps in a new SparseArray and redraws the list.
 */
package com.beldario.appid1012.invitation;

import android.content.ContentValues;
import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;
import com.beldario.appid1012.R;
import com.beldario.appid1012.database.CouponTable;
import com.beldario.appid1012.helper.IntentChooser;

import java.util.HashMap;

/**
 * List adapter for stored offers (rows of CouponTable). Each row shows the offer's picture, name,
 * text and promo code; phone and site open the call or the page, and the star flags the offer as a
 * favorite in the coupons table. Clicks are reported to the invitation tracker.
 */
public class InvitationAdapter extends BaseAdapter {
    Context context;
    SparseArray<HashMap<String, String>> coupons;
    /**
     * Receives every click event sent from the rows.
     */
    Tracker tracker;

    public InvitationAdapter(Context context, SparseArray<HashMap<String, String>> coupons, Tracker tracker) {
        this.context = context;
        this.coupons = coupons;
        this.tracker = tracker;
    }

    public void updateData(SparseArray<HashMap<String, String>> coupons) {
        this.coupons = coupons;
        // Asks the list to redraw its rows from the new array.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return coupons.size();
    }

    @Override
    public Object getItem(int position) {
        // get looks rows up by key, so positions match rows only when the array is keyed 0 to
        // size-1. getView has the same requirement.
        return coupons.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its id.
        return position;
    }

    final void sendEvent(String action, String label) {
        // Category "invitation", action as given, label is the offer's coupon_id.
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("invitation")
                .setAction(action)
                .setLabel(label)
                .build());
    }

    /**
     * Shows value in view, or hides the view when there is no value.
     */
    final void setText(TextView view, String value) {
        // Visibility is set on both branches. A recycled row would otherwise keep the previous
        // offer's state.
        if (value == null || value.equals("")) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText(value);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A row view is inflated only when there is no old one to reuse. Everything below
            // resets each view for this offer.
            convertView = LayoutInflater.from(context).inflate(R.layout.invitation_item, parent, false);
        }
        final HashMap<String, String> coupon = coupons.get(position);
        final String couponId = coupon.get("coupon_id");

        ImageView picture = (ImageView) convertView.findViewById(R.id.invitation_item_picture);
        String picUrl = coupon.get("pic_url_crop");
        // The cropped picture is preferred. The full picture is used when no cropped one is
        // stored.
        if (picUrl == null || picUrl.equals("")) {
            picUrl = coupon.get("pic_url");
        }
        if (picUrl != null && !picUrl.equals("")) {
            picture.setVisibility(View.VISIBLE);
            // Picasso shows the placeholder while the image loads.
            Picasso.with(context).load(picUrl).placeholder(R.drawable.ic_noimage_small).into(picture);
        } else {
            picture.setVisibility(View.GONE);
        }

        setText((TextView) convertView.findViewById(R.id.invitation_item_name), coupon.get("name"));
        setText((TextView) convertView.findViewById(R.id.invitation_item_text), coupon.get("text"));
        String code = coupon.get("code");
        // The code is shown through the invitation_code string. A missing code hides the view.
        setText((TextView) convertView.findViewById(R.id.invitation_item_code),
                code == null || code.equals("") ? null : context.getString(R.string.invitation_code, code));

        final String phone = coupon.get("phone");
        TextView phoneView = (TextView) convertView.findViewById(R.id.invitation_item_phone);
        setText(phoneView, phone);
        // The listener is set even when the phone view is hidden. A hidden view cannot be tapped.
        phoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEvent("call", couponId);
                // "tel" selects a call for the phone number.
                new IntentChooser(context, "tel", phone, null);
            }
        });

        final String site = coupon.get("site");
        TextView siteView = (TextView) convertView.findViewById(R.id.invitation_item_site);
        setText(siteView, site);
        siteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEvent("site", couponId);
                // "site" selects opening the page.
                new IntentChooser(context, "site", site, null);
            }
        });

        // Only the text "1" counts as a favourite. Null or any other value does not.
        final boolean isFavorite = "1".equals(coupon.get("is_favorite"));
        ImageView favoriteButton = (ImageView) convertView.findViewById(R.id.invitation_item_favorite);
        favoriteButton.setImageResource(isFavorite ? R.drawable.ic_star_grey600_24dp : R.drawable.ic_star_outline_grey600_24dp);
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new value is the opposite of the state captured when the row was drawn.
                String value = isFavorite ? "0" : "1";
                sendEvent(isFavorite ? "remove favorite" : "add favorite", couponId);
                ContentValues contentValues = new ContentValues();
                contentValues.put("is_favorite", value);
                CouponTable couponTable = new CouponTable(context);
                // The row is updated by its _id, and the database is closed right after.
                couponTable.update(contentValues, "_id=?", new String[]{coupon.get("_id")});
                couponTable.closeDatabase();
                // Changing the shared map makes the redraw show the new star without reloading.
                // The next tap then flips it back, because getView reads the value again.
                coupon.put("is_favorite", value);
                notifyDataSetChanged();
            }
        });

        return convertView;
    }
}
