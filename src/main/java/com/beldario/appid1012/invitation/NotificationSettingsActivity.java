/*
 * Settings screen for offer notifications, with a master switch and eleven category checkboxes
 * whose states are saved under the same preference keys InvitationService reads. onCreate either
 * skips the screen, when settings were saved before and it was not opened from settings, or
 * inflates the layout, wires the next button and the switch, and restores the saved states. The
 * next button's listener saves the states, asks AlarmHelper to schedule the next day, and then
 * finishes or opens the map. The is_invitation_set flag links the two paths: saveCheckStates sets
 * it, and onCreate and restoreCheckStates read it.
 */
package com.beldario.appid1012.invitation;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.beldario.appid1012.R;
import com.beldario.appid1012.display.TitleColorStore;
import com.beldario.appid1012.helper.MyPreferencesManager;
import com.beldario.appid1012.map_module.easymap.EasyMapActivity;
import com.beldario.appid1012.notifications.AlarmHelper;

public class NotificationSettingsActivity extends AppCompatActivity {

    //region class members

    Switch notificationSwitch;
    MyPreferencesManager preferences;
    /**
     * True when started with from_settings, as InvitationMapActivity does. It decides whether the
     * screen skips itself and whether the button finishes or opens the map.
     */
    boolean fromSettings = false;
    CheckBox eventsCheckBox, carsCheckBox, medicineCheckBox, travelsCheckBox,
            financeCheckBox, animalsCheckBox, cinemaCheckBox, tourismCheckBox,
            clothesCheckBox, foodCheckBox, beautyCheckBox;
    final String logTag = "NotificationSettingsActivity";

    //endregion

    //region private methods

    private void restoreCheckStates() {
        //Set saved values
        boolean invitationsSet = preferences
                .loadBooleanPreferences("is_invitation_set");
        // Before the first save, the layout's own checkbox states and the switch's initial on
        // state are left as they are.
        if (invitationsSet) {
            carsCheckBox.setChecked(preferences
                    .loadBooleanPreferences("invitation_cars"));
            eventsCheckBox.setChecked(preferences
                    .loadBooleanPreferences("invitation_events"));
            medicineCheckBox.setChecked(preferences
                    .loadBooleanPreferences("invitation_medicine"));
            travelsCheckBox.setChecked(preferences
                    .loadBooleanPreferences("invitation_travels"));
            financeCheckBox.setChecked(preferences
                    .loadBooleanPreferences("invitation_finance"));
            animalsCheckBox.setChecked(preferences
                    .loadBooleanPreferences("invitation_animals"));
            cinemaCheckBox.setChecked(preferences
                    .loadBooleanPreferences("invitation_cinema"));
            tourismCheckBox.setChecked(preferences
                    .loadBooleanPreferences("invitation_tourism"));
            clothesCheckBox.setChecked(preferences
                    .loadBooleanPreferences("invitation_clothes"));
            foodCheckBox.setChecked(preferences
                    .loadBooleanPreferences("invitation_food"));
            beautyCheckBox.setChecked(preferences
                    .loadBooleanPreferences("invitation_beauty"));
            // The switch exists only on API 11 and later, so it may be null here. It is restored
            // after its listener is attached, so a restored off state hides the checkboxes through
            // NotificationSwitchListener.
            if (notificationSwitch != null) {
                notificationSwitch.setChecked(preferences
                        .loadBooleanPreferences("invitation_switch"));
            }
        }
    }

    //endregion
    //region  package methods

    final void scheduleNotifications() {

        // Called from the next button after saveCheckStates, so the choices are already stored
        // when scheduling runs.
        AlarmHelper alarmHelper = new AlarmHelper(this);

        alarmHelper.scheduleNextDay();
    }

    /**
     * Each checkbox is written to the invitation_ key that InvitationService loads. The switch is
     * written only when it exists, so on older versions invitation_switch keeps whatever was
     * stored before. is_invitation_set is written last, and it makes later launches skip this
     * screen unless it is opened from settings.
     */
    final void saveCheckStates() {
        //save checkbox parameters
        preferences.saveBooleanPreferences("invitation_cars",
                carsCheckBox.isChecked());
        preferences.saveBooleanPreferences("invitation_events",
                eventsCheckBox.isChecked());
        preferences.saveBooleanPreferences("invitation_medicine",
                medicineCheckBox.isChecked());
        preferences.saveBooleanPreferences("invitation_travels",
                travelsCheckBox.isChecked());
        preferences.saveBooleanPreferences("invitation_finance",
                financeCheckBox.isChecked());
        preferences.saveBooleanPreferences("invitation_animals",
                animalsCheckBox.isChecked());
        preferences.saveBooleanPreferences("invitation_cinema",
                cinemaCheckBox.isChecked());
        preferences.saveBooleanPreferences("invitation_tourism",
                tourismCheckBox.isChecked());
        preferences.saveBooleanPreferences("invitation_clothes",
                clothesCheckBox.isChecked());
        preferences.saveBooleanPreferences("invitation_food",
                foodCheckBox.isChecked());
        preferences.saveBooleanPreferences("invitation_beauty",
                beautyCheckBox.isChecked());

        if (notificationSwitch != null) {
            preferences.saveBooleanPreferences("invitation_switch",
                    notificationSwitch.isChecked());
        }
        preferences.saveBooleanPreferences("is_invitation_set", true);
    }

    /**
     * When opened from settings, the screen closes and returns to the caller. Otherwise it opens
     * EasyMapActivity with map_trigger set to online_map, as the step after first setup.
     */
    final void finishOrOpenMap() {
        if (fromSettings) {
            finish();
        } else {
            Intent intent = new Intent(this, EasyMapActivity.class);
            intent.putExtra("map_trigger", "online_map");
            startActivity(intent);
        }
    }

    //endregion

    //region overridden methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = new MyPreferencesManager(this);
        fromSettings = getIntent().getBooleanExtra("from_settings", false);

        // On a normal launch after setup, no layout is inflated and the screen goes straight to
        // the map, closing itself.
        if (preferences.loadBooleanPreferences("is_invitation_set") && !fromSettings) {
            finishOrOpenMap();
            finish();
        } else {
            setContentView(R.layout.invitation_notification);
            Button nextButton = (Button) findViewById(R.id.invitation_next_button);
            final TitleColorStore titleColorStore = new TitleColorStore(this);
            nextButton
                    .setBackgroundColor(titleColorStore.getTitleColor());
            nextButton.setOnClickListener(new NextButtonListener(this));

            final LinearLayout rightLayout = (LinearLayout) findViewById(R.id.invitation_notification_checkboxes);

            // The switch is created in code on API 11 and later and starts on. Older versions have
            // no switch and keep notificationSwitch null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                LinearLayout leftLayout = (LinearLayout) findViewById(R.id.invitation_for_switch);
                notificationSwitch = new Switch(this);
                notificationSwitch.setChecked(true);
                leftLayout.addView(notificationSwitch);
                notificationSwitch
                        .setOnCheckedChangeListener(new NotificationSwitchListener(
                                this, rightLayout));
            }

            // The checkboxes must be looked up before restoreCheckStates, which dereferences each
            // of them.
            carsCheckBox = (CheckBox) findViewById(R.id.invitation_cars);
            eventsCheckBox = (CheckBox) findViewById(R.id.invitation_events);
            medicineCheckBox = (CheckBox) findViewById(R.id.invitation_medicine);
            travelsCheckBox = (CheckBox) findViewById(R.id.invitation_travels);
            financeCheckBox = (CheckBox) findViewById(R.id.invitation_finance);
            animalsCheckBox = (CheckBox) findViewById(R.id.invitation_animals);
            cinemaCheckBox = (CheckBox) findViewById(R.id.invitation_cinema);
            tourismCheckBox = (CheckBox) findViewById(R.id.invitation_tourism);
            clothesCheckBox = (CheckBox) findViewById(R.id.invitation_clothes);
            foodCheckBox = (CheckBox) findViewById(R.id.invitation_food);
            beautyCheckBox = (CheckBox) findViewById(R.id.invitation_beauty);

            restoreCheckStates();
        }
    }

    /**
     * Tints the action bar with the stored title color on each resume, only on API 11 and later.
     */
    @Override
    public void onResume() {
        super.onResume();

        final ActionBar ab = getSupportActionBar();
        TitleColorStore titleColorStore = new TitleColorStore(this);
        if (ab != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ab.setBackgroundDrawable(new ColorDrawable(titleColorStore.getTitleColor()));
            }
        }
    }

    //endregion

    /*
     * Click handler for the next button. It saves the choices first, then schedules notifications,
     * then finishes or opens the map, so both later steps see the saved state.
     */
    static class NextButtonListener implements View.OnClickListener {

        final NotificationSettingsActivity activity;

        NextButtonListener(NotificationSettingsActivity activity) {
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

    /*
     * Listener for the master switch. Turning it on shows the category checkbox layout and labels the
     * switch with default_yes. Turning it off hides that layout with GONE, so it takes no space, and
     * labels the switch default_no. It reads notificationSwitch from the activity, which is set before
     * this listener is attached.
     */
    static class NotificationSwitchListener implements CompoundButton.OnCheckedChangeListener {

        final NotificationSettingsActivity activity;
        final LinearLayout layout;

        NotificationSwitchListener(NotificationSettingsActivity activity, LinearLayout layout) {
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
}
