/*
 * Asks the user whether they are a tourist, a resident or other. From the answer, it writes a
 * default set of eleven invitation category flags and a status number of 1, 2 or 3 to preferences.
 * Each button fills the category flags first and then calls saveUserStatus. That method also turns
 * invitations on, schedules the next-day alarm and closes the screen. Only the tourist path can
 * lead on to TouristWithDateActivity, and only while no trip start date is stored, so the dates
 * keep being asked for until one has been picked.
 */
package com.beldario.appid1012.start;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.beldario.appid1012.R;
import com.beldario.appid1012.display.TitleColorStore;
import com.beldario.appid1012.helper.MyPreferencesManager;
import com.beldario.appid1012.notifications.AlarmHelper;

public class TouristOrResidentActivity extends AppCompatActivity {
    MyPreferencesManager preferences;
    final String TAG = "TouristOrResident";
    /**
     * Set only by the tourist button, just before saveUserStatus reads it in openTouristWithDate;
     * the resident and other buttons leave it false.
     */
    boolean touristSelected = false;

    /**
     * Tourists get four categories on (events, travels, tourism, food) and the other seven off.
     */
    final void selectTouristInvitations() {
        // set default invitations for tourist
        preferences.saveBooleanPreferences("invitation_cars", false);
        preferences.saveBooleanPreferences("invitation_events", true);
        preferences.saveBooleanPreferences("invitation_medicine", false);
        preferences.saveBooleanPreferences("invitation_travels", true);
        preferences.saveBooleanPreferences("invitation_finance", false);
        preferences.saveBooleanPreferences("invitation_animals", false);
        preferences.saveBooleanPreferences("invitation_cinema", false);
        preferences.saveBooleanPreferences("invitation_tourism", true);
        preferences.saveBooleanPreferences("invitation_clothes", false);
        preferences.saveBooleanPreferences("invitation_food", true);
        preferences.saveBooleanPreferences("invitation_beauty", false);

    }

    /**
     * Every status path goes through here, so the category flags are already stored when the alarm
     * is scheduled. finish only marks the activity for closing, so openTouristWithDate still runs
     * afterwards and can start the next screen.
     */
    final void saveUserStatus(int statusId) {
        // save status
        preferences.saveIntPreferences("user_status_tourist_or_not", statusId);
        preferences.saveBooleanPreferences("is_invitation_set", true);
        // set invitation on
        preferences.saveBooleanPreferences("invitation_switch", true);
        scheduleInvitationNotification();
        finish();
        openTouristWithDate();
    }

    /**
     * Used for status 3: all eleven categories are switched on.
     */
    final void selectAllInvitations() {
        preferences.saveBooleanPreferences("invitation_cars", true);
        preferences.saveBooleanPreferences("invitation_events", true);
        preferences.saveBooleanPreferences("invitation_medicine", true);
        preferences.saveBooleanPreferences("invitation_travels", true);
        preferences.saveBooleanPreferences("invitation_finance", true);
        preferences.saveBooleanPreferences("invitation_animals", true);
        preferences.saveBooleanPreferences("invitation_cinema", true);
        preferences.saveBooleanPreferences("invitation_tourism", true);
        preferences.saveBooleanPreferences("invitation_clothes", true);
        preferences.saveBooleanPreferences("invitation_food", true);
        preferences.saveBooleanPreferences("invitation_beauty", true);
    }

    /**
     * Used for status 2: every category except tourism is on, ten of eleven.
     */
    final void selectResidentInvitations() {
        // 0.Автомобили
        preferences.saveBooleanPreferences("invitation_cars", true);
        // 1.События
        preferences.saveBooleanPreferences("invitation_events", true);
        // 2.Медицина
        preferences.saveBooleanPreferences("invitation_medicine", true);
        // 3.Путишествия
        preferences.saveBooleanPreferences("invitation_travels", true);
        // 4.Финансы
        preferences.saveBooleanPreferences("invitation_finance", true);
        // 5.Животные
        preferences.saveBooleanPreferences("invitation_animals", true);
        // 6.Кино и театры
        preferences.saveBooleanPreferences("invitation_cinema", true);
        // 7.Туризм
        preferences.saveBooleanPreferences("invitation_tourism", false);
        // 8.Одежда
        preferences.saveBooleanPreferences("invitation_clothes", true);
        // 9.Еда
        preferences.saveBooleanPreferences("invitation_food", true);
        // 10.Красота и здоровье
        preferences.saveBooleanPreferences("invitation_beauty", true);
    }

    private void openTouristWithDate() {
        // An empty stored start date means TouristWithDateActivity has not saved one yet; that
        // activity writes this key on every start-date pick, so once a date exists this screen no
        // longer opens it.
        if (preferences.loadStringPreferences("tourist_with_date_start_date").equals("") && touristSelected) {
            Intent touristWithDate = new Intent(this, TouristWithDateActivity.class);
            startActivity(touristWithDate);
        }
    }

    private void scheduleInvitationNotification() {
        // A new AlarmHelper is built and scheduleNextDay is called each time a status is chosen.
        AlarmHelper alarmHelper = new AlarmHelper(this);
        alarmHelper.scheduleNextDay();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the buttons are wired so their click handlers can write preferences.
        preferences = new MyPreferencesManager(this);
        setContentView(R.layout.tourist_or_not);

        // The tourist button sets touristSelected and stores status 1.
        Button touristButton = (Button) findViewById(R.id.tourist_or_not_tourist_button);
        touristButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                touristSelected = true;
                selectTouristInvitations();
                saveUserStatus(1);
            }
        });

        Button residentButton = (Button) findViewById(R.id.tourist_or_not_tourist_resident_button);
        residentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectResidentInvitations();
                saveUserStatus(2);
            }
        });

        Button otherButton = (Button) findViewById(R.id.tourist_or_not_tourist_other_button);
        otherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAllInvitations();
                saveUserStatus(3);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The action bar takes its color from TitleColorStore on every resume, so a changed color
        // shows when the user returns here; with no action bar nothing is styled.
        android.support.v7.app.ActionBar actionBar = this.getSupportActionBar();
        TitleColorStore colorStore = new TitleColorStore(this);

        if (actionBar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            actionBar.setBackgroundDrawable((new ColorDrawable(colorStore.getTitleColor())));
            actionBar.setTitle(getString(R.string.how_are_you));
        }
    }
}
