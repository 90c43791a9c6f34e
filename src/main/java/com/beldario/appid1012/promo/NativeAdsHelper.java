package com.beldario.appid1012.promo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.beldario.appid1012.R;
import com.beldario.appid1012.helper.MyPreferencesManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Puts ads into list rows, the pop-up and the detail page. The unit ids come from the main JSON
 * (native_offline for list rows, native_guide elsewhere). An ad that fails to load is taken out
 * again, and a container left empty by that is hidden.
 */
public class NativeAdsHelper {
    Context context;
    MyPreferencesManager preferences;

    public NativeAdsHelper(Context context) {
        this.context = context;
        this.preferences = new MyPreferencesManager(context);
    }

    /**
     * A list row holding an ad; MarkersAdapter tells ad rows by their FrameLayout. Throws
     * IllegalArgumentException when no unit id is stored.
     */
    public View getAdView(LayoutInflater inflater, ViewGroup parent) {
        String unitId = preferences.loadStringPreferences("admob_number_native_offline");
        if (unitId.equals("")) {
            throw new IllegalArgumentException("no ad unit for the list");
        }
        FrameLayout frame = (FrameLayout) inflater.inflate(R.layout.native_ad_frame, parent, false);
        loadAd(frame, unitId, "list");
        return frame;
    }

    /**
     * For screens that have not checked the ad rule themselves.
     */
    public void loadAds(ViewGroup container, PromoPlacement placement) {
        if (new AdManager().shouldShowAds(context, preferences)) {
            showAds(container, placement);
        }
    }

    public void showAds(ViewGroup container, PromoPlacement placement) {
        String unitId = preferences.loadStringPreferences("admob_number_native_guide");
        if (!unitId.equals("")) {
            loadAd(container, unitId, placement.name());
        } else if (container.getChildCount() == 0) {
            container.setVisibility(View.GONE);
        }
    }

    private void loadAd(final ViewGroup container, String unitId, final String placement) {
        final AdView adView = new AdView(context);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(unitId);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                container.removeView(adView);
                if (container.getChildCount() == 0) {
                    container.setVisibility(View.GONE);
                }
                Map<String, String> params = new HashMap<String, String>();
                params.put("native ad " + placement, String.valueOf(errorCode));
                FlurryAgent.logEvent("errors", params);
            }
        });
        container.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }
}
