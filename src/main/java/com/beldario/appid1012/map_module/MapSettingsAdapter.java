/*
 * Binds the map settings list and edits the map type preference. Only row 0 is bound: its subtitle
 * shows raster or vector, read from the user preference with a fallback to the server preference.
 * Tapping it opens a single-choice dialog that writes the user preference at once; OK then rebinds
 * the row so the subtitle shows the new choice.
 */
package com.beldario.appid1012.map_module;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldario.appid1012.R;
import com.beldario.appid1012.helper.MyPreferencesManager;

public class MapSettingsAdapter extends BaseAdapter {

    Context context;
    MyPreferencesManager myPreferencesManager;
    String settingsList[];

    public MapSettingsAdapter(Context context, String settingsList[]) {
        this.context = context;
        this.settingsList = settingsList;

        // One preferences helper is shared by all rows and dialogs of this adapter.
        myPreferencesManager = new MyPreferencesManager(this.context);

    }

    @Override
    public int getCount() {
        return settingsList.length;
    }

    @Override
    public Object getItem(int i) {
        // Rows are handled only by position; no item object or id is exposed.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Recycled rows are reused; new rows are inflated without a parent.
        if (view == null) {
            view = inflater.inflate(R.layout.map_settings_item, null);
        }
        // assign the views from the layout file
        TextView title = (TextView) view.findViewById(R.id.map_settings_item_title);
        TextView subTitle = (TextView) view.findViewById(R.id.map_settings_item_subtitle);


        // Only position 0 gets text and a click handler; any other position keeps what the
        // inflated or recycled view already shows.
        if (i == 0) {

            String setting = "";
            // User value 1 means raster and 2 vector. Any other value defers to the server value,
            // where 0 means raster and anything else vector; for example user 0 with server 3
            // shows vector.
            final int map_setting_type_user = myPreferencesManager.loadIntPreferences("map_setting_type_user");
            if (map_setting_type_user == 1) {
                setting = context.getString(R.string.map_settings_type_raster);
            } else if (map_setting_type_user == 2) {
                setting = context.getString(R.string.map_settings_type_vector);
            } else {
                int map_setting_type_server = myPreferencesManager.loadIntPreferences("map_setting_type_server");
                if(map_setting_type_server == 0){
                    setting = context.getString(R.string.map_settings_type_raster);
                } else {
                    setting = context.getString(R.string.map_settings_type_vector);
                }
            }


            subTitle.setText(setting);
            title.setText(settingsList[i]);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {



                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    builder.setTitle(settingsList[0]);
                    String[] list = {  context.getString(R.string.map_settings_type_raster), context.getString(R.string.map_settings_type_vector)};

                    // Maps the stored value to a list index: 1 gives 0 (raster), 2 gives 1
                    // (vector), while a value such as 0 gives -1, which leaves the dialog with
                    // nothing checked. The value is captured when the row is bound.
                    final int checkedItem = map_setting_type_user - 1;
                    builder.setSingleChoiceItems(list, checkedItem, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    Log.d("", "i= " + i);

                                    // The choice is saved as soon as it is tapped, index 0 as 1
                                    // and index 1 as 2; OK saves nothing itself.
                                    if (i == 0) {
                                        myPreferencesManager.saveIntPreferences("map_setting_type_user", 1);
                                    } else if (i == 1) {
                                        myPreferencesManager.saveIntPreferences("map_setting_type_user", 2);
                                    }
                                }
                            }
                    );
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Rebinds the rows so the subtitle and the captured checked index pick
                            // up the saved preference.
                            MapSettingsAdapter.this.notifyDataSetChanged();
                        }
                    });


                    builder.show();
                }
            });

        }


        return view;
    }
}
