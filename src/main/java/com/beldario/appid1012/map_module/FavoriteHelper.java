/*
 * Keeps a point's favorite state in step across two stores: its own row in the user table and the
 * favorite column of the markers table. It also refreshes the star or label and the counter
 * circles that show that state. Click listeners built here first ask checkObjectIdInDB for a
 * status, then insert (no row), update (row not flagged 1) or delete after confirmation (flagged
 * row). Every write ends with updateFavoriteInMarkersTable so both tables agree. favoritesServerId
 * caches the flagged ids for the current app id so that checkObjectIdInDBFast needs no query.
 */
package com.beldario.appid1012.map_module;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.beldario.appid1012.R;
import com.beldario.appid1012.database.MarkersTable;
import com.beldario.appid1012.database.UserTable;
import com.beldario.appid1012.helper.Settings;
import com.beldario.appid1012.helper.SubActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class FavoriteHelper {
    Context context;
    SubActivity subActivity = null; // FOR the tracking only
    /**
     * Read only by checkObjectIdInDBFast. It is filled in the constructor and rebuilt at the end
     * of each map-list click and after its confirmed delete, not after contact-page clicks.
     */
    ArrayList<String> favoritesServerId = new ArrayList<>();
    final String LOG_TAG = "FavoriteHelper";
    String appId;

    public FavoriteHelper(Context context) {
        this.context = context;

        if (context instanceof SubActivity) { // used for the favorite tracking
            subActivity = (SubActivity) context;
        }

        // appId has to be set before getFavoritesServerIds runs, because that query binds it as a
        // parameter.
        appId = new Settings().getAppId(context);
        getFavoritesServerIds();
    }

    /**
     * Removes the user-table row entirely rather than clearing its flag. A later click on the same
     * point therefore sees status 2 and goes through insertFavorite again. The markers table keeps
     * its row, with favorite set to 0.
     */
    final void deleteFavoritePointFromDB(HashMap<String, String> map) {

        String serverId = map.get("server_id");

        UserTable ut = new UserTable(context);
        ut.delete("server_id=?", new String[]{serverId});
        ut.closeDatabase();

        updateFavoriteInMarkersTable(serverId, 0);

    }

    final void insertFavorite(HashMap<String, String> map) {

        String serverId = map.get("server_id");
        // The HashMap becomes ContentValues key by key, so every value is stored as the string it
        // was in the map.
        ContentValues cv = new ContentValues();
        for (HashMap.Entry<String, String> entry : map.entrySet()) cv.put(entry.getKey(), entry.getValue());
        // favorite is forced to 1 whatever the incoming map held under that key.
        cv.put("favorite", 1);

        // These detail keys are dropped so they are not written to the user table. description is
        // removed here but not in updateFavorite.
        cv.remove("tel_ext");
        cv.remove("website");
        cv.remove("email");
        cv.remove("opening_hours");
        cv.remove("descriptionUrl");
        cv.remove("descriptionAuthor");
        cv.remove("ratingPlus");
        cv.remove("ratingMinus");
        cv.remove("description");

        UserTable ut = new UserTable(context);
        // app_id is written only when the user table is at version 5 or later and Settings gives a
        // non-empty id; otherwise the row is stored without it.
        if (ut.getVersion() >= 5) {
            if (!appId.equals("")) {
                cv.put("app_id", appId);
            }
        }
        ut.insert(cv);

        ut.closeDatabase();

        // The markers table is updated only after the user-table connection is closed, so the two
        // databases are never held open together here.
        updateFavoriteInMarkersTable(serverId, 1);
    }

    /**
     * Only OK deletes anything; Cancel leaves both tables and the views as they were. The dialog
     * is shown without blocking, so the caller returns before the user answers.
     */
    final void showDeleteDialog(final HashMap<String, String> map, final View v,
                               final CircleView cv, final CircleSmallView csv, final boolean isHaveRoutes) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.default_are_you_sure));
        builder.setPositiveButton(context.getString(R.string.default_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The delete must run first so that checkMarker reads the new status 2 and
                        // draws the outlined star.
                        deleteFavoritePointFromDB(map);
                        getFavoritesServerIds();
                        final String serverId = map.get("server_id");
                        checkMarker(serverId, v);
                        updateCircle(cv, csv, isHaveRoutes);
                    }
                });
        builder.setNegativeButton(context.getString(R.string.default_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                });
        builder.show();
    }

    /**
     * Recounts flagged rows and shows the count on the big circle. The small circle is shown only
     * when the count is exactly 1, there are no routes and it is currently GONE. It is hidden when
     * the count reaches 0. Example: removing the last favorite gives 0, so cv is raised and csv is
     * hidden; a count of 2 changes neither. Nothing happens when cv is null.
     */
    final void updateCircle(CircleView cv, CircleSmallView csv, boolean isHaveRoutes) {
        if (cv != null) {
            int favoriteCount = getFavoriteCount();
            cv.setCircleTextWithAnimate("" + favoriteCount);

            if (favoriteCount == 1 && !isHaveRoutes) {
                if (csv != null && csv.getVisibility() == View.GONE) {
                    csv.showCircleWithAnimate();
                }
            } else if (favoriteCount == 0) {
                // no favorites left: hide the small circle
                if (csv != null) {
                    // cv is raised above csv before the small circle animates away.
                    cv.bringToFront();
                    csv.hideCircleWithAnimate();
                }
            }
        }
    }

    /**
     * Handles a row that exists but is not flagged 1. Only favorite, plus app_id under the same
     * version rule as insertFavorite, is written, so the row's other columns keep their stored
     * values.
     */
    final void updateFavorite(HashMap<String, String> map) {
        String serverId = map.get("server_id");
        ContentValues values = new ContentValues();
        values.put("favorite", 1);

        values.remove("tel_ext");
        values.remove("website");
        values.remove("email");
        values.remove("opening_hours");
        values.remove("descriptionUrl");
        values.remove("descriptionAuthor");
        values.remove("ratingPlus");
        values.remove("ratingMinus");

        UserTable ut = new UserTable(context);
        if (ut.getVersion() >= 5) {
            if (!appId.equals("")) {
                values.put("app_id", appId);
            }
        }
        ut.update(values, "server_id=?", new String[]{serverId});
        ut.closeDatabase();

        updateFavoriteInMarkersTable(serverId, 1);

    }

    /**
     * Mirrors the flag into the markers database whose file name comes from Settings. Rows are
     * matched by server_id only.
     */
    private void updateFavoriteInMarkersTable(String serverId, int value) {
        ContentValues values = new ContentValues();
        values.put("favorite", value);

        Settings settings = new Settings();
        MarkersTable mt = new MarkersTable(context, settings.getDbFileName(context, "FavoriteHelper"));
        mt.update(values, "server_id=?", new String[]{serverId});
        mt.closeDatabase();
    }

    /**
     * Status 0 gives the filled star or the "in favorite" text; statuses 1 and 2 give the outlined
     * star or the "to favorite" text. A TextView gets text and an ImageView gets the matching star
     * resource. Any other view is left untouched.
     */
    public void checkMarker(String serverId, View v) {

        int favoriteStatus = checkObjectIdInDB(serverId);
        ImageView imageView = null;
        TextView textView = null;
        if (v instanceof ImageView){
            imageView = (ImageView) v;
        }
        if (v instanceof TextView){
            textView = (TextView) v;
        }

        if (favoriteStatus == 0) {
            // in favorite
            if (textView != null){
                textView.setText(context.getResources().getString(R.string.contact_page_in_favorite));
            } else if (imageView != null) {
                Picasso.with(context).load(R.drawable.ic_star_black_36dp).into(imageView);
            }

        } else { // favoriteStatus == 1 or 2
            // to favorite

            if (textView != null){
                textView.setText(context.getResources().getString(R.string.contact_page_to_favorite_button));
            } else if (imageView != null) {
                Picasso.with(context).load(R.drawable.ic_star_border_black_36dp).into(imageView);
            }
        }
    }

    /**
     * @param object_id
     * @return 0 - the object is already in favorite, 1 - the object is not in
     * favorite, 2 - the object not in the DB;
     */
    public int checkObjectIdInDB(String object_id) {
        // out starts at 0, and 0 is also what is returned when the user table does not exist.
        int out = 0;
        UserTable ut = new UserTable(this.context);
        if (ut.isTableExists()){
            SparseArray<HashMap<String, String>> rows = ut.select(
                    new String[]{"favorite"}, "server_id=?",
                    new String[]{object_id});
            ut.closeDatabase();
            if (rows.size() > 0) {
                // Only the first matching row is read. Its favorite value must be exactly "1" to
                // give status 0; "0" or any other value gives 1.
                out = (rows.get(0).get("favorite").equals("1")) ? 0 : 1;
            } else {
                out = 2;
            }
        }


        ut.closeDatabase();
        return out;
    }

    /**
     * Answers from the cached list without opening the database, using a linear contains over the
     * ids.
     */
    public boolean checkObjectIdInDBFast(String object_id) {
        return favoritesServerId.contains(object_id);
    }

    /**
     * Counts every flagged row without filtering by app_id. The table is created first so the
     * select always has a table to run on.
     */
    protected int getFavoriteCount() {
        UserTable ut = new UserTable(context);
        ut.createTableIfNotExists();
        int count = ut.select(new String[]{"id"}, "favorite=?", new String[]{"1"}).size();
        ut.closeDatabase();
        return count;
    }

    /**
     * Refills the cache with server ids of rows flagged 1 whose app_id equals the current one.
     * Rows with a null app_id do not match this SQL condition. When the table is missing, the old
     * cache contents stay.
     */
    public void getFavoritesServerIds() {
        UserTable ut = new UserTable(this.context);
        if (ut.isTableExists()) {
            SparseArray<HashMap<String, String>> rows = ut.select(new String[]{"server_id"}, "favorite=? AND app_id=?",
                    new String[]{"1", appId});
            ut.closeDatabase();

            favoritesServerId.clear();

            for (int i = 0; i < rows.size(); i++) {
                favoritesServerId.add(rows.get(i).get("server_id"));
            }
        }
    }

    /**
     * Contact-page toggle. Each click rereads the status from the database rather than the cache
     * and repaints favoriteImageView. When the context is a SuperMapActivity, its fragments are
     * refreshed; on the delete path its info window is closed first.
     */
    public void setFavoriteClickListener(View v, final HashMap<String, String> map, final ImageView favoriteImageView) {

        final String serverId = map.get("server_id");

        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (subActivity != null) {
                    // Every tap logs a load event before the action-specific event.
                    subActivity.sendEvent("favorites", "contact page", "loads");
                }

                // Status decides the action: 0 deletes after confirmation, 2 inserts, and anything
                // else (1) updates.
                int favoriteStatus = checkObjectIdInDB(serverId);
                if (favoriteStatus == 0) {
                    // Delete
                    if (subActivity != null) {
                        subActivity.sendEvent("favorites", "contact page", "delete press");
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(context.getString(R.string.default_are_you_sure));
                    builder.setPositiveButton(context.getString(R.string.default_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteFavoritePointFromDB(map);
                                    checkMarker(serverId, favoriteImageView);

                                    if (context instanceof SuperMapActivity) {
                                        SuperMapActivity superMapActivity = (SuperMapActivity) context;

                                        if (superMapActivity.infoWindowHelper != null) {
                                            superMapActivity.infoWindowHelper.hideInfoWindow();
                                        }

                                        superMapActivity.refreshAllPossibleFragments(false, true);
                                    }
                                }
                            });

                    builder.setNegativeButton(context.getString(R.string.default_cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Do nothing
                                }
                            });

                    builder.show();
                } else if (favoriteStatus == 2) {
                    // Insert
                    if (subActivity != null) {
                        subActivity.sendEvent("favorites", "contact page", "insert press");
                    }
                    insertFavorite(map);
                    checkMarker(serverId, favoriteImageView);

                    if (context instanceof SuperMapActivity) {
                        SuperMapActivity superMapActivity = (SuperMapActivity) context;
                        superMapActivity.refreshAllPossibleFragments(false, true);
                    }
                } else {
                    // Update
                    if (subActivity != null) {
                        subActivity.sendEvent("favorites", "contact page", "update press");
                    }
                    updateFavorite(map);
                    checkMarker(serverId, favoriteImageView);

                    if (context instanceof SuperMapActivity) {
                        SuperMapActivity superMapActivity = (SuperMapActivity) context;
                        superMapActivity.refreshAllPossibleFragments(false, true);
                    }

                }

            }

        });

    }

    /**
     * Map-list toggle. The clicked ImageView itself shows the star, and the circles are recounted
     * after each insert, update or confirmed delete.
     */
    public void setOnClickListenerFromMarkers(final ImageView v, final HashMap<String, String> map, final CircleView cv, final CircleSmallView csv, final boolean isHaveRoutes) {

        final String serverId = map.get("server_id");

        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (subActivity != null) {
                    subActivity.sendEvent("favorites", "map list", "loads");
                }

                int favoriteStatus = checkObjectIdInDB(serverId);
                if (favoriteStatus == 0) {
                    // Delete
                    if (subActivity != null) {
                        subActivity.sendEvent("favorites", "map list", "delete press");
                    }
                    // The deletion, star and circle refresh happen later, inside the dialog's OK
                    // handler.
                    showDeleteDialog(map, v, cv, csv, isHaveRoutes);

                } else if (favoriteStatus == 2) {
                    // Insert
                    if (subActivity != null) {
                        subActivity.sendEvent("favorites", "map list", "insert press");
                    }
                    insertFavorite(map);
                    checkMarker(serverId, v);
                    updateCircle(cv, csv, isHaveRoutes);
                } else {
                    // update
                    if (subActivity != null) {
                        subActivity.sendEvent("favorites", "map list", "update press");
                    }
                    updateFavorite(map);
                    checkMarker(serverId, v);
                    updateCircle(cv, csv, isHaveRoutes);
                }

                // This also runs right after the delete dialog is shown, before the user answers,
                // so on that path it reflects the state before deletion until the dialog's OK
                // rebuilds it.
                getFavoritesServerIds();
            }
        });
    }

}
