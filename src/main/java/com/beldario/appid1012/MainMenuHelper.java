/*
 * Builds the main menu into the main_center_menu LinearLayout of MainActivity from rows of the
 * MainMenu table, ordered by buttons_order. Each row becomes a clickable item that passes its
 * type, url and title to IntentChooser, with a fixed photo-gallery item inserted as the second
 * entry. Only the first separator row is shown, and the list is framed by black lines with white
 * padding at the bottom. If the table is missing, loadMenuItems marks the database for update and
 * starts StartActivity, and buildMenu then adds nothing.
 */
package com.beldario.appid1012;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beldario.appid1012.database.MainMenu;
import com.beldario.appid1012.helper.Helper;
import com.beldario.appid1012.helper.IntentChooser;
import com.beldario.appid1012.helper.MyPreferencesManager;
import com.beldario.appid1012.helper.Settings;
import com.beldario.appid1012.map_module.MapGalleryActivity;
import com.beldario.appid1012.start.StartActivity;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

//helper for main menu
public class MainMenuHelper {
    /**
     * Also passed to Settings.getDbFileName when the database file name is looked up.
     */
    final String logTag = "MainMenuHelper";
    MainActivity activity;
    String appId = "";
    MyPreferencesManager preferences;
    /**
     * 17 dip in pixels, computed once. It is used as the height of the top and bottom black lines
     * and as the vertical padding of the bottom block.
     */
    int padding;
    /**
     * 1 dip in pixels, used as the top margin of every item except separators.
     */
    int itemSpacing;

    public MainMenuHelper(MainActivity activity, MyPreferencesManager preferences, String appId) {
        this.activity = activity;
        this.preferences = preferences;
        this.appId = appId;
        Helper helper = new Helper(activity);
        this.padding = (int)helper.dipToPixel(17);
        this.itemSpacing = (int)helper.dipToPixel(1);
    }

    //creates view for one list item in main menu
    private View createMenuItem(final HashMap<String, String> item) {
        View view = activity.getLayoutInflater().inflate(R.layout.main_menu_item_type1, null);

        ImageView icon = (ImageView) view.findViewById(R.id.main_menu_item_type1_icon);
        String iconUrl = item.get("icon_url");
        if (iconUrl != null && !iconUrl.equals("")) {
            Picasso.with(activity).load(iconUrl).into(icon);
        }

        TextView title = (TextView) view.findViewById(R.id.main_menu_item_type1_title);
        title.setText(item.get("title"));

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.sendEvent("main", "button_press", item.get("title"));
                String title = item.get("title");

                //special logic for map button in main menu
                if (item.get("type").equals("map_editable")) {
                    title = activity.getString(R.string.default_map);
                }
                Log.d(logTag, "url = " + item.get("url"));
                // The type is trimmed before use, so surrounding spaces in the stored value do not
                // change which screen IntentChooser picks.
                new IntentChooser(
                        activity,
                        item.get("type").trim(), item.get("url"),
                        title);
            }
        });
        return view;
    }

    //creates black separator line for menu
    private View createSeparatorView() {
        View separator = new View(activity);
        // Used as the thin black line above the list; its height comes from the layout params the
        // caller adds it with.
        separator.setBackgroundColor(activity.getResources().getColor(R.color.Black));
        return separator;
    }

    //returns all available item for main menu
    private SparseArray<HashMap<String, String>> loadMenuItems() {
        SparseArray<HashMap<String, String>> dbValues;
        Settings settings = new Settings();

        MainMenu mainMenu = new MainMenu(activity, settings.getDbFileName(activity, logTag));
        // When the table is missing, the user sees an error toast and an analytics event is sent.
        // Then the database is flagged for update, the stored hash for this appId is cleared, and
        // StartActivity is started to fetch it again.
        if (!mainMenu.isTableExists()) {
            Toast.makeText(activity, "Download error.", Toast.LENGTH_LONG).show();
            Log.d(logTag, "Db isn't exist!");
            activity.sendEvent("main", "error", "Table MainMenu isn't exist - restart");
            preferences.saveIntPreferences("is_db_need_update", 1);
            preferences.saveStringPreferences("sqlite_hash_" + appId, "");
            Intent intent = new Intent(activity, StartActivity.class);
            activity.startActivity(intent);
            dbValues = null;
        } else {
            // Rows are ordered by buttons_order ascending, and the database is closed once they
            // are read.
            dbValues = mainMenu.select(new String[]{"icon_url", "title", "type", "url"}, "buttons_order ASC");
            mainMenu.closeDatabase();
        }
        return dbValues;
    }

    //menu item that opens the photo gallery
    private View createGalleryItem() {
        View view = activity.getLayoutInflater().inflate(R.layout.main_menu_item_type1, null);

        TextView title = (TextView)view.findViewById(R.id.main_menu_item_type1_title);
        ImageView icon = (ImageView)view.findViewById(R.id.main_menu_item_type1_icon);

        title.setText(activity.getString(R.string.photo_gallery));
        Picasso.with(activity).load(R.drawable.photo_icon).into(icon);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, MapGalleryActivity.class);
                activity.startActivity(intent);
            }
        });
        return view;
    }

    //for nicer ui
    private View createBottomPadding() {
        // The frame has no children, so under WRAP_CONTENT its height is twice padding. For
        // example, a padding of 34 px gives 68 px.
        FrameLayout frameLayout = new FrameLayout(activity);
        frameLayout.setPadding(0, padding, 0, padding);
        frameLayout.setBackgroundColor(Color.WHITE);
        return frameLayout;
    }

    //create whole menu
    public void buildMenu() {
        SparseArray<HashMap<String, String>> dbValues = loadMenuItems();
        if (dbValues == null) {
            return;
        }
        //need in code padding, for auto height of row in list
        LinearLayout mainList = (LinearLayout) activity.findViewById(R.id.main_center_menu);
        if (mainList == null) {
            return;
        }
        // Shared by the top and bottom black lines: full width and padding pixels tall.
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, padding);

        //create upper separator
        View separator = createSeparatorView();
        mainList.addView(separator, lineParams);

        View view;
        boolean galleryItemShown = false;
        boolean oneSeparatorShown = false;

        //create everything else
        for (int i = 0; i < dbValues.size(); i++) {
            HashMap<String, String> item = dbValues.get(i);
            LinearLayout.LayoutParams itemParams = null;
            //control for single separator
            if (item.get("type").equals("separator")) {
                if (oneSeparatorShown) {
                    continue;
                }
                TextView separatorView = new TextView(activity);
                separatorView.setBackgroundColor(Color.BLACK);
                separatorView.setTextSize(13);
                separatorView.setTextColor(Color.WHITE);
                separatorView.setGravity(Gravity.CENTER);
                separatorView.setText(item.get("title"));
                oneSeparatorShown = true;
                view = separatorView;
            } else {
                //gallery item is put in before the item at index 1, which is then shown on the next pass
                if (i == 1 && !galleryItemShown) {
                    view = createGalleryItem();
                    galleryItemShown = true;
                    i--;
                } else {
                    view = createMenuItem(item);
                }
                //selector for menu
                StateListDrawable states = new StateListDrawable();

                ShapeDrawable pressed = new ShapeDrawable(new RectShape());
                pressed.getPaint().setColor(activity.getResources().getColor(R.color.Lavender));
                states.addState(new int[]{android.R.attr.state_pressed},
                        pressed);

                ShapeDrawable normal = new ShapeDrawable(new RectShape());
                normal.getPaint().setColor(Color.WHITE);

                states.addState(new int[]{},
                        normal);
                view.setBackgroundDrawable(states);

                // Items fill the width and are pushed down by itemSpacing from the view above.
                itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                itemParams.setMargins(0, itemSpacing, 0, 0);
            }
            // Separator rows leave itemParams null and are added with the container's
            // default params.
            if (itemParams != null) {
                mainList.addView(view, itemParams);
            } else {
                mainList.addView(view);
            }

        }

        //add bottom separator
        View bottomSeparator = new View(activity);
        // Closes the list with a black line of the same height as the top one.
        bottomSeparator.setBackgroundColor(activity.getResources().getColor(R.color.Black));
        mainList.addView(bottomSeparator, lineParams);

        //add padding for bottom of list
        LinearLayout.LayoutParams paddingParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mainList.addView(createBottomPadding(), paddingParams);

    }
}
