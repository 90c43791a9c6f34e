/*
 * Lets a tourist pick the start and end dates of a trip, storing each in preferences as a
 * zero-padded year-month-day string as soon as it is picked. Both date buttons share one Calendar
 * field. A click resets it to today for the start or today plus one month for the end, loads any
 * saved date into it, and opens a CalendarView dialog on API 17 and above or a DatePickerDialog
 * below that. Each pick passes through setStartDate or setEndDate, then the preference write, then
 * the button label refresh, which parses the string back into the calendar. Next checks that both
 * dates exist and the start is not after the end, then stores status 4 and closes; Skip closes
 * without storing a status.
 */
package com.beldario.appid1012.start;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.beldario.appid1012.R;
import com.beldario.appid1012.display.TitleColorStore;
import com.beldario.appid1012.helper.MyPreferencesManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TouristWithDateActivity extends AppCompatActivity {
    final String TAG = "TouristWithDateActivity";
    Button startDateButton;
    Button endDateButton;
    /**
     * Both hold "" until a date is picked and are only ever set to non-empty strings afterwards;
     * the empty string marks a date as not chosen throughout this class.
     */
    String startDate = "";
    String endDate = "";
    MyPreferencesManager preferences;
    /**
     * Null until one of the date buttons is clicked; the label updaters parse into it, so they
     * must only run after a click has created it.
     */
    Calendar calendar;

    /**
     * Callers treat a parse failure as doing nothing: restoreCalendar keeps the calendar as it
     * was, and the Next handler returns without showing any message.
     */
    final void onParseError() {
        // parse failures are ignored
    }

    /**
     * Parses startDate into the shared calendar, then shows the day, the short month name in the
     * default locale and the year, so an English locale shows month index 2 as "Mar".
     */
    final void updateStartDateButton() {
        restoreCalendar(this.startDate);
        String monthName = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
        startDateButton.setText(calendar.get(Calendar.DAY_OF_MONTH) + " " + monthName + " " + calendar.get(Calendar.YEAR));
    }

    /**
     * month arrives zero-based, as Calendar, DatePicker and CalendarView deliver it, so one is
     * added. Single digits are padded: month 2 and day 5 give "03" and "05", matching the
     * yyyy-MM-dd pattern parsed elsewhere.
     */
    final void setEndDate(int year, int month, int day) {
        String strMonth = String.valueOf(month + 1);
        if (strMonth.length() == 1) strMonth = "0" + strMonth;
        String strDay = String.valueOf(day);
        if (strDay.length() == 1) strDay = "0" + strDay;
        endDate = year + "-" + strMonth + "-" + strDay;
    }

    final void restoreCalendar(String date) {

        // An empty string leaves the calendar untouched, so the dialog opens on its default of
        // today or today plus one month.
        if (!date.equals("")) {
            try {
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                Date convertedDate = dateFormat.parse(date);
                calendar.setTime(convertedDate);
            } catch (ParseException e) {
                onParseError();
            }
        }
    }

    final void updateEndDateButton() {
        restoreCalendar(this.endDate);
        String monthName = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
        endDateButton.setText(calendar.get(Calendar.DAY_OF_MONTH) + " " + monthName + " " + calendar.get(Calendar.YEAR));
    }

    /**
     * Formats the same way as setEndDate but writes startDate; both must keep the yyyy-MM-dd
     * layout, because restoreCalendar and the Next handler parse it back.
     */
    final void setStartDate(int year, int month, int day) {
        String strMonth = String.valueOf(month + 1);
        if (strMonth.length() == 1) strMonth = "0" + strMonth;
        String strDay = String.valueOf(day);
        if (strDay.length() == 1) strDay = "0" + strDay;
        startDate = year + "-" + strMonth + "-" + strDay;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = new MyPreferencesManager(this);
        setContentView(R.layout.tourist_with_date);

        startDateButton = (Button) findViewById(R.id.tourist_with_date_start_date);
        startDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A fresh instance on each click discards any end date left in the calendar by an
                // earlier pick, so the start dialog opens on today or on the saved start date.
                calendar = Calendar.getInstance();
                Log.d(TAG, "calendar =" + calendar.getTimeInMillis());

                if (!startDate.equals("")) restoreCalendar(startDate);

                // API 17 and above get a CalendarView inside an AlertDialog; older versions get
                // the platform DatePickerDialog, seeded from the same calendar.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    FrameLayout dialogContentView = (FrameLayout) inflater.inflate(R.layout.calendar_dialog, null, false);

                    CalendarView calendarView = (CalendarView) dialogContentView.findViewById(R.id.calendar);
                    calendarView.setDate(calendar.getTimeInMillis());
                    calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
                        @Override
                        public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                            // Each tapped day is saved straight away, so it stays stored even if
                            // the dialog is dismissed without pressing OK.
                            setStartDate(year, month, dayOfMonth);
                            preferences.saveStringPreferences("tourist_with_date_start_date", startDate);
                            updateStartDateButton();
                        }
                    });

                    AlertDialog.Builder builder = new AlertDialog.Builder(TouristWithDateActivity.this);
                    builder.setView(dialogContentView);
                    builder.setPositiveButton(getResources().getString(R.string.default_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK only matters when no day was tapped: it then saves the date the
                            // calendar opened on, which is today for a first pick.
                            if (startDate.equals("")) {
                                setStartDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                                preferences.saveStringPreferences("tourist_with_date_start_date", startDate);
                                updateStartDateButton();
                            }
                        }
                    });
                    builder.show();

                } else {
                    DatePickerDialog datePickerDialog = new DatePickerDialog(TouristWithDateActivity.this, new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            Log.d(TAG, year + "-" + monthOfYear + "-" + dayOfMonth);
                            setStartDate(year, monthOfYear, dayOfMonth);
                            preferences.saveStringPreferences("tourist_with_date_start_date", startDate);
                            updateStartDateButton();
                        }
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    datePickerDialog.show();
                }
            }
        });

        // Works like the start-date button, except for the one-month default, the end-date fields
        // and the preference key.
        endDateButton = (Button) findViewById(R.id.tourist_with_date_end_date);
        endDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendar = Calendar.getInstance();
                // The end date defaults to one month from today while nothing is saved yet.
                calendar.add(Calendar.MONTH, 1);

                if (!endDate.equals("")) restoreCalendar(endDate);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    FrameLayout dialogContentView = (FrameLayout) inflater.inflate(R.layout.calendar_dialog, null, false);

                    CalendarView calendarView = (CalendarView) dialogContentView.findViewById(R.id.calendar);
                    calendarView.setDate(calendar.getTimeInMillis());
                    calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
                        @Override
                        public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                            setEndDate(year, month, dayOfMonth);
                            preferences.saveStringPreferences("tourist_with_date_end_date", endDate);
                            updateEndDateButton();
                        }
                    });

                    AlertDialog.Builder builder = new AlertDialog.Builder(TouristWithDateActivity.this);
                    builder.setView(dialogContentView);
                    builder.setPositiveButton(getResources().getString(R.string.default_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // As with the start date, OK saves the shown default only if no day
                            // was tapped; for a first pick that is today plus one month.
                            if (endDate.equals("")) {
                                setEndDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                                preferences.saveStringPreferences("tourist_with_date_end_date", endDate);
                                updateEndDateButton();
                            }
                        }
                    });
                    builder.show();
                } else {
                    DatePickerDialog datePickerDialog = new DatePickerDialog(TouristWithDateActivity.this, new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            setEndDate(year, monthOfYear, dayOfMonth);
                            preferences.saveStringPreferences("tourist_with_date_end_date", endDate);
                            updateEndDateButton();
                        }
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    datePickerDialog.show();
                }
            }
        });

        Button next = (Button) findViewById(R.id.tourist_with_date_next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The start date is checked before the end date, so a missing start date is
                // reported even when the end date is missing too.
                if (startDate != null && !startDate.equals("")) {
                    if (endDate != null && !endDate.equals("")) {
                        AlertDialog.Builder builder = null;
                        calendar = Calendar.getInstance();

                        Calendar startDateCalendar = Calendar.getInstance();
                        // Both strings are parsed again instead of reusing calendar, because
                        // calendar may hold either date depending on which button was used last.
                        try {
                            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                            Date convertedDate = dateFormat.parse(startDate);
                            startDateCalendar.setTime(convertedDate);
                        } catch (ParseException e) {
                            onParseError();
                            return;
                        }
                        Calendar endDateCalendar = Calendar.getInstance();
                        try {
                            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                            Date convertedDate = dateFormat.parse(endDate);
                            endDateCalendar.setTime(convertedDate);
                        } catch (ParseException e) {
                            onParseError();
                            return;
                        }

                        // Only a start strictly later than the end is rejected; both parse to
                        // midnight of their day, so the same day for start and end is accepted.
                        if (startDateCalendar.getTimeInMillis() > endDateCalendar.getTimeInMillis()) {
                            builder = new AlertDialog.Builder(TouristWithDateActivity.this);
                            builder.setMessage("Invalid date!");
                            builder.setPositiveButton(getString(R.string.default_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });

                            builder.show();
                        } else {
                            // Status 4 replaces the stored status, which on the tourist path from
                            // TouristOrResidentActivity is 1.
                            preferences.saveIntPreferences("user_status_tourist_or_not", 4);
                            // finish tourist with date activity
                            finish();
                        }
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(TouristWithDateActivity.this);
                        builder.setMessage("\"" + getString(R.string.end_date) + "\" - " + getString(R.string.field_is_required));
                        builder.setPositiveButton(getString(R.string.default_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });

                        builder.show();
                    }
                } else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(TouristWithDateActivity.this);
                    builder.setMessage("\"" + getString(R.string.start_date) + "\" - " + getString(R.string.field_is_required));
                    builder.setPositiveButton(getString(R.string.default_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });

                    builder.show();
                }
            }
        });
        TextView skip = (TextView) findViewById(R.id.tourist_with_date_skip);
        // The label is upper-cased at runtime from the text given in the layout.
        skip.setText(skip.getText().toString().toUpperCase());
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without writing status 4; dates picked so far stay in preferences,
                // because each pick is stored immediately.
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        android.support.v7.app.ActionBar actionBar = this.getSupportActionBar();
        TitleColorStore colorStore = new TitleColorStore(this);

        // Uses the same action-bar styling as TouristOrResidentActivity, with the travel-dates
        // title.
        if (actionBar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            actionBar.setBackgroundDrawable((new ColorDrawable(colorStore.getTitleColor())));
            actionBar.setTitle(getString(R.string.select_travel_dates));
        }
    }
}
