/*
 * Listener for the master switch. Turning it on shows the category checkbox layout and labels the
 * switch with default_yes. Turning it off hides that layout with GONE, so it takes no space, and
 * labels the switch default_no. It reads notificationSwitch from the activity, which is set before
 * this listener is attached.
 */
package com.beldario.appid1012.invitation;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.beldario.appid1012.R;

class NotificationSettingsActivity$2 implements CompoundButton.OnCheckedChangeListener {

    final NotificationSettingsActivity activity;
    final LinearLayout layout;

    NotificationSettingsActivity$2(NotificationSettingsActivity activity, LinearLayout layout) {
        super();
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            activity.notificationSwitch.setText(activity.getString(R.string.default_yes));
            layout.setVisibility(View.VISIBLE);
        } else {
            activity.notificationSwitch.setText(activity.getString(R.string.default_no));
            layout.setVisibility(View.GONE);
        }
    }
}
