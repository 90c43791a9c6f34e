/*
 * On any broadcast, refreshes the vector button when the receiving context is a RoutingActivity
 * and ignores every other context.
 */
package com.beldario.appid1012.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.beldario.appid1012.map_module.RoutingActivity;

public class UnzipReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context instanceof RoutingActivity) {
            RoutingActivity routingActivity = (RoutingActivity) context;
            routingActivity.checkVectorButton();
        }
    }
}
