/*
 * Pop-up that lists a buy item for disabling ads, up to maxItems randomly chosen promo apps and
 * then native ads, all in one container. onCreate fills it from AdManager's default items, while
 * loadItems, reached through showOurApplications, prefers a Gson list stored under "pop_up_items"
 * and falls back to the defaults. The close button rebuilds the list when expanded is true and
 * finishes the screen otherwise. The "don't show" checkbox writes its state to dontShowKey on each
 * change.
 */
package com.beldario.appid1012.start;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.beldario.appid1012.R;
import com.beldario.appid1012.billing.BillingActivity;
import com.beldario.appid1012.helper.Helper;
import com.beldario.appid1012.helper.IntentChooser;
import com.beldario.appid1012.helper.MyPreferencesManager;
import com.beldario.appid1012.promo.AdManager;
import com.beldario.appid1012.promo.NativeAdsHelper;
import com.beldario.appid1012.promo.PromoPlacement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PopUpActivity extends AppCompatActivity implements View.OnClickListener {
    Button closeButton;
    CheckBox dontShowCheckBox;
    LinearLayout itemContainer;
    TextView titleView;
    ArrayList<AppItem> items = new ArrayList<>();
    AdManager itemProvider;
    /**
     * Row height in pixels, converted from 74 dp in onCreate; every row is added with this fixed
     * height.
     */
    int itemHeight;
    int maxHeight;
    public boolean expanded = false;
    ArrayList<NativeAppInstallAd> nativeAds = new ArrayList<>();
    public static String dontShowKey = "is_pop_up_dont_show";
    /**
     * Cap on promo rows; the disable-ads row is not counted.
     */
    private int maxItems = 2;

    /**
     * Restores the collapsed list: clears all rows and resets the title, checkbox and close label.
     * It then reloads the items, this time from the saved list.
     */
    private void showOurApplications() {
        this.expanded = false;
        this.itemContainer.removeAllViews();
        this.titleView.setText(getString(R.string.our_applications));
        this.dontShowCheckBox.setVisibility(View.VISIBLE);
        this.closeButton.setText(getString(R.string.close));
        loadItems();
    }

    private void addDisableAdsItem() {
        // Inflated without a parent, so the row's size comes from the layout params passed to
        // addView.
        View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pop_up_item, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.itemHeight);
        ImageView icon = (ImageView) view.findViewById(R.id.pop_up_item_icon);
        Picasso.with(this).load(R.drawable.icon).into(icon);
        TextView title = (TextView) view.findViewById(R.id.pop_up_item_title);
        String titleText = getString(R.string.disable_advertising);
        // The offline map label, lowercased, is appended only when needsOfflineMapLabel returns
        // true.
        if (needsOfflineMapLabel()) titleText = titleText + " + " + getString(R.string.map_offline_map).toLowerCase();
        title.setText(titleText);
        Button button = (Button) view.findViewById(R.id.pop_up_item_button);
        button.setText(getString(R.string.buy));
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Buying moves to BillingActivity, tagged as coming from the pop-up, and closes
                // this screen.
                Intent intent = new Intent(PopUpActivity.this, BillingActivity.class);
                intent.putExtra("from", "popup");
                PopUpActivity.this.startActivity(intent);
                PopUpActivity.this.finish();
            }
        });
        this.itemContainer.addView(view, params);
    }

    private void addPromoItems() {
        // Shuffles the items field in place and shows its first min(size, maxItems) entries. With
        // 5 items and a cap of 2, two random apps appear; with 1 item, only one appears.
        Collections.shuffle(this.items);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int size = this.items.size();
        if (size > this.maxItems) size = this.maxItems;
        for (int i = 0; i < size; i++) {
            final AppItem appItem = this.items.get(i);
            View view = inflater.inflate(R.layout.pop_up_item, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.itemHeight);
            ImageView icon = (ImageView) view.findViewById(R.id.pop_up_item_icon);
            int iconRes = appItem.iconRes;
            // An iconRes of 0 is not a valid resource id, so the icon is left empty.
            if (iconRes != 0) Picasso.with(this).load(iconRes).into(icon);
            ((TextView) view.findViewById(R.id.pop_up_item_title)).setText(appItem.title);
            ((TextView) view.findViewById(R.id.pop_up_item_subtitle)).setText(appItem.subtitle);
            Button button = (Button) view.findViewById(R.id.pop_up_item_button);
            if (appItem.type == 3) button.setText(getString(R.string.show));
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Map<String, String> eventParams;
                    // Only types 0, 1 and 2 have a click action. Type 0 opens through AdManager
                    // without a Flurry event, while types 1 and 2 first log a "pop up" event keyed
                    // "click" with the link.
                    if (appItem.type == 0) {
                        PopUpActivity.this.itemProvider.openItem(PopUpActivity.this, appItem.link);
                    } else if (appItem.type == 1) {
                        eventParams = new HashMap<>();
                        eventParams.put("click", appItem.link);
                        FlurryAgent.logEvent("pop up", eventParams);
                        new IntentChooser(PopUpActivity.this, appItem.link, null, null);
                    } else if (appItem.type == 2) {
                        eventParams = new HashMap<>();
                        eventParams.put("click", appItem.link);
                        FlurryAgent.logEvent("pop up", eventParams);
                        PopUpActivity.this.itemProvider.openPromoLink(PopUpActivity.this, appItem.link);
                    }
                }
            });
            this.itemContainer.addView(view, params);
        }
    }

    public void loadItems() {
        String savedItems = PreferenceManager.getDefaultSharedPreferences(this).getString("pop_up_items", "");
        // An empty preference and a stored empty list both fall back to the default items.
        if (savedItems.isEmpty()) {
            this.items = this.itemProvider.getDefaultItems(this);
        } else {
            this.items = new Gson().fromJson(savedItems, new TypeToken<ArrayList<AppItem>>() {
            }.getType());
            if (this.items.size() == 0) this.items = this.itemProvider.getDefaultItems(this);
        }
        // The disable-ads row is always added first, before the promo rows.
        addDisableAdsItem();
        addPromoItems();
    }

    /**
     * True when is_offline_map_paid is anything but "0" and the stored default language differs
     * from the device language. For example, paid "1", default "en" and device "de" give true,
     * while device "en" gives false.
     */
    public boolean needsOfflineMapLabel() {
        MyPreferencesManager manager = new MyPreferencesManager(this);
        String isOfflineMapPaid = manager.loadStringPreferences("is_offline_map_paid");
        String defLanguage = manager.loadStringPreferences("start_default_language");
        String language = Locale.getDefault().getLanguage();
        return !isOfflineMapPaid.equals("0") && !defLanguage.equals(language);
    }

    public void onClick(View v) {
        // Only the close button is handled; any other view id returns without action.
        switch (v.getId()) {
            case R.id.pop_up_close:
                if (this.expanded) {
                    showOurApplications();
                    return;
                } else {
                    finish();
                    return;
                }
            default:
                return;
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pop_up);
        this.itemProvider = new AdManager();
        Helper helper = new Helper(this);
        this.itemHeight = (int) helper.dipToPixel(74.0f);
        this.maxHeight = (int) helper.dipToPixel(100.0f);
        this.titleView = (TextView) findViewById(R.id.pop_up_title);
        this.closeButton = (Button) findViewById(R.id.pop_up_close);
        this.closeButton.setOnClickListener(this);
        this.dontShowCheckBox = (CheckBox) findViewById(R.id.pop_up_dont_show);
        // Final so that the checkbox listener can capture it; each toggle saves the new state at
        // once.
        final MyPreferencesManager manager = new MyPreferencesManager(this);
        this.dontShowCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                manager.saveBooleanPreferences(PopUpActivity.dontShowKey, isChecked);
            }
        });
        this.itemContainer = (LinearLayout) findViewById(R.id.pop_up_main);
        if (this.itemContainer != null) this.itemContainer.removeAllViews();
        this.maxItems = 2;
        // The first fill uses the default items directly and ignores the saved "pop_up_items"
        // list.
        this.items = this.itemProvider.getDefaultItems(this);
        addDisableAdsItem();
        addPromoItems();
        // Native ads go into the same container after the app rows, so they follow them.
        new NativeAdsHelper(this).loadAds(this.itemContainer, PromoPlacement.POP_UP);
    }

    public void onResume() {
        super.onResume();
    }
}
