/*
 * Stand-in for the store's billing service, which can't be had here (host side, for the launcher
 * and tests). It answers as the store does for a user who owns nothing: getPurchases gives
 * RESPONSE_CODE 0 with empty item, data and signature lists; getBuyIntent gives RESPONSE_CODE 0 and
 * a BUY_INTENT PendingIntent for a stand-in buy screen (action BUY_ACTION) that never completes a
 * purchase: whoever runs it delivers RESULT_CANCELED with cancelledResult() (RESPONSE_CODE 1, user
 * cancelled). It has no paid mode; its methods stay overridable for test code.
 *
 * Bind it where the app binds the store (Robolectric):
 *   shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
 *           UnpaidBillingService.bindIntent(), UnpaidBillingService.COMPONENT,
 *           new UnpaidBillingService(application));
 */
package com.beldario.appid1012.host;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

public class UnpaidBillingService extends IInAppBillingService.Stub {

    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String STORE_PACKAGE = "com.android.vending";
    public static final ComponentName COMPONENT = new ComponentName(STORE_PACKAGE, UnpaidBillingService.class.getName());
    public static final String BUY_ACTION = "com.beldario.appid1012.host.BUY";

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;

    protected final Context context;

    public UnpaidBillingService(Context context) {
        this.context = context;
    }

    /** The intent the app binds the billing service with (action and package, as BillingHelper sets them). */
    public static Intent bindIntent() {
        return new Intent(BIND_ACTION).setPackage(STORE_PACKAGE);
    }

    /** The result data of the stand-in buy screen: the user cancelled. */
    public static Intent cancelledResult() {
        return new Intent().putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent buy = new Intent(BUY_ACTION).setPackage(STORE_PACKAGE).putExtra("sku", sku);
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }
}
