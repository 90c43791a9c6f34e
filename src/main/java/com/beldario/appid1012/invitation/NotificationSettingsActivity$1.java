/*
 * Click handler for the next button. It saves the choices first, then schedules notifications,
 * then finishes or opens the map, so both later steps see the saved state.
 */
package com.beldario.appid1012.invitation;

import android.view.View;

class NotificationSettingsActivity$1 implements View.OnClickListener {

    final NotificationSettingsActivity activity;

    NotificationSettingsActivity$1(NotificationSettingsActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.saveCheckStates();
        activity.scheduleNotifications();
        activity.finishOrOpenMap();
    }
}
