/*
 * Lets the user set how many user-type route days exist through a dialog with a number picker,
 * then adds or removes day rows to match. pickerValue is shared between the picker's listener and
 * the OK handler and carries the chosen count. appId is read once in the constructor and scopes
 * the rows when the route table is version 2 or later. After a change the handler closes the table
 * and, when the host is a RouteActivity, refreshes its list through update.
 */
package com.beldario.appid1012.map_module.route;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import com.beldario.appid1012.R;
import com.beldario.appid1012.database.RoutePointsTable;
import com.beldario.appid1012.database.RouteTable;
import com.beldario.appid1012.helper.Settings;
import com.beldario.appid1012.helper.SubActivity;

import java.util.HashMap;

public class ShowCreateRoutesDialog {

    final String LOG_TAG = "ShowCreateRoutesDialog";
    Activity activity;
    final String col[] = {"name", "type", "id"};
    /**
     * Only the picker's change listener writes this field, so pressing OK without moving the
     * picker uses the last stored value, which starts at 1.
     */
    int pickerValue = 1;
    String appId = "";
    public ShowCreateRoutesDialog(Activity activity){
        this.activity = activity;
        Settings settings = new Settings();
        appId = settings.getAppId(activity);
    }

    /**
     * The list is refreshed only when the host is a RouteActivity; other hosts get no refresh.
     */
    final void update() {
        if (activity instanceof RouteActivity) {
            ((RouteActivity) activity).updateAdapter();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void showPicker(){
        final Dialog dialog = new Dialog(activity);

        dialog.setTitle(activity.getString(R.string.enter_number_routes));

        dialog.setContentView(R.layout.route_dialog);
        Button okButton = (Button) dialog.findViewById(R.id.route_dialog_ok);
        Button cancelButton = (Button) dialog.findViewById(R.id.route_dialog_cancel);
        NumberPicker numberPicker = (NumberPicker) dialog.findViewById(R.id.route_dialog_picker);
        // Counts run from 1 to 31, and because the wheel does not wrap, 31 cannot roll over to 1.
        numberPicker.setMaxValue(31);
        numberPicker.setMinValue(1);
        numberPicker.setWrapSelectorWheel(false);
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                pickerValue = newVal;
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            // Kept as a field so the confirm-delete listener can replace it after each deletion.
            SparseArray<HashMap<String,String>> userDays;

            @Override
            public void onClick(View v) {
                // Only SubActivity hosts report the OK press through sendEvent.
                if (activity instanceof SubActivity) {
                    ((SubActivity) activity).sendEvent("route activity","routes list" ,"picker ok press");
                }
                final RouteTable routeTable = new RouteTable(activity);
                // Route tables at version 2 or later keep app_id, so only this app's user days are
                // counted; older tables count every user day.
                if (routeTable.getVersion()>1) {
                    userDays = routeTable.select(col, "type=? AND app_id=?", new String[]{"user",appId});
                } else {
                    userDays = routeTable.select(col, "type=?", new String[]{"user"});
                }
                // Three existing days with 5 picked add two rows named "Day 4" and "Day 5". An
                // equal count changes nothing.
                if (userDays.size()>0 && userDays.size()<pickerValue) {
                    int newRoutesCount = pickerValue-userDays.size();
                    for (int i=0;i<newRoutesCount;i++) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("name", "Day " + (userDays.size()+i+1));
                        contentValues.put("type", "user");
                        if (routeTable.getVersion()>1) {
                            contentValues.put("app_id",appId);
                        }
                        routeTable.insert(contentValues);
                    }
                }
                else if (userDays.size()>0 && userDays.size()>pickerValue){
                    // Shrinking needs confirmation, so the handler returns early and leaves the
                    // table open and the picker showing; either button of the confirm dialog
                    // closes both.
                    AlertDialog.Builder builder= new AlertDialog.Builder(activity);
                    builder.setMessage("The new number of days is less than the current one. Remove " + (userDays.size()-pickerValue) + " days?");
                    builder.setPositiveButton(activity.getString(R.string.default_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // The count is fixed before the loop. Each pass removes the
                                    // current last entry and its route points, then reselects so
                                    // the next pass sees the shorter list. Five days with 2 picked
                                    // remove the last three.
                                    int delete_days_count = userDays.size()-pickerValue;
                                    for (int i=0;i<delete_days_count;i++){
                                        HashMap<String,String> day = userDays.get(userDays.size()-1);
                                        String dayId = day.get("id");
                                        Log.d(LOG_TAG,"Route id= "+dayId);
                                        routeTable.delete("id=?",new String[]{dayId});
                                        RoutePointsTable routePointsTable = new RoutePointsTable(activity);
                                        routePointsTable.delete("map_id=?", new String[]{dayId});
                                        routePointsTable.closeDatabase();
                                        if (routeTable.getVersion()>1) {
                                            userDays = routeTable.select(col, "type=? AND app_id=?", new String[]{"user", appId});
                                        } else {
                                            userDays = routeTable.select(col, "type=?", new String[]{"user"});
                                        }
                                    }
                                    dialog.dismiss();
                                    routeTable.closeDatabase();
                                    update();
                                }
                            });
                    builder.setNegativeButton(activity.getString(R.string.default_cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    dialog.dismiss();
                                    routeTable.closeDatabase();
                                    update();
                                }
                            });
                    builder.show();
                    return;
                }
                else if (userDays.size()==0) {
                    // With no user days yet, days "Day 1" to "Day N" are created for the picked N.
                    for (int i=0;i<pickerValue;i++) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("name", "Day " + (i+1));
                        contentValues.put("type", "user");
                        if (routeTable.getVersion()>1) {
                            contentValues.put("app_id",appId);
                        }
                        routeTable.insert(contentValues);
                    }
                }
                dialog.dismiss();
                routeTable.closeDatabase();
                update();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog, because the route table is opened only in the OK
                // handler.
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
