package com.beldario.appid1012.map_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.beldario.appid1012.R;
import com.beldario.appid1012.database.RouteTable;
import com.beldario.appid1012.helper.Settings;
import com.beldario.appid1012.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 1: a place goes into the favourites and out again, from the list's star and the place page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FavoritesTest {

    /** The launch, closing the offer that opens over the first screen once in a process. */
    static AppHost start() throws Exception {
        AppHost host = AppHost.start(true).launch();
        if (host.stackNames().get(0).equals("PopUpActivity")) {
            host.step("click:pop_up_close");
        }
        return host;
    }

    /** The launch, then the list of the map "Sights" on the first screen. */
    static AppHost sights() throws Exception {
        AppHost host = start();
        host.step("click:super_map_switcher_list");
        host.step("click:Sights");
        return host;
    }

    /** The rows of a query on the user database, or with main on the main database: "a|b;c|d". */
    public static String rows(AppHost host, boolean main, String sql) {
        String name = main ? new Settings().getDbFileName(host.app, "test") : "user_db.sqlite";
        SQLiteDatabase db = SQLiteDatabase.openDatabase(host.app.getDatabasePath(name).getPath(), null, 0);
        StringBuilder out = new StringBuilder();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    out.append(i == 0 ? (out.length() > 0 ? ";" : "") : "|").append(c.getString(i));
                }
            }
        } finally {
            db.close();
        }
        return out.toString();
    }

    /** Whether the star shows the filled star (in the favourites) rather than the outline. */
    static boolean filled(ImageView star) {
        Bitmap shown = ((BitmapDrawable) star.getDrawable()).getBitmap();
        Bitmap full = BitmapFactory.decodeResource(star.getResources(), R.drawable.ic_star_black_36dp);
        return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) == full.getPixel(full.getWidth() / 2, full.getHeight() / 2);
    }

    @Test
    public void theListStarAddsAndThePlacePageStarRemovesAfterAsking() throws Exception {
        AppHost host = sights();
        host.step("click:contacts_listview_favorite_button"); // the first row, Old Cathedral
        assertEquals("Old Cathedral|49.0199|12.0947|5001|1|1012",
                rows(host, false, "select name, latitude, longitude, server_id, favorite, app_id from markers"));
        assertEquals("1", rows(host, true, "select favorite from markers where server_id=5001"));
        assertTrue(filled((ImageView) host.find("contacts_listview_favorite_button")));

        host.step("click:Old Cathedral");
        host.step("click:Got it");
        ImageView star = (ImageView) host.find("contact_page_fragment_favorite");
        assertTrue(filled(star));
        host.step("click:contact_page_fragment_favorite");
        assertTrue(host.texts().contains("AppCompatTextView #message Are you sure?"));
        host.step("click:Cancel");
        assertEquals("1", rows(host, false, "select favorite from markers"));
        host.step("click:contact_page_fragment_favorite");
        host.step("click:OK");
        assertEquals("", rows(host, false, "select name from markers"));
        assertEquals("0", rows(host, true, "select favorite from markers where server_id=5001"));
        assertFalse(filled(star));
        host.step("back"); // the list, with its blank ad row, is laid out again
        assertTrue(host.texts().contains("AppCompatTextView #contacts_listview_title Old Cathedral"));
    }

    @Test
    public void theFirstStarMakesTheFavouritesTableInAUserDatabaseTheRouteTableMade() throws Exception {
        AppHost host = sights();
        Activity screen = host.top();
        screen.deleteDatabase("user_db.sqlite");
        new RouteTable(screen).closeDatabase();
        host.step("click:contacts_listview_favorite_button");
        assertEquals("Old Cathedral|1", rows(host, false, "select name, favorite from markers"));
        assertTrue(filled((ImageView) host.find("contacts_listview_favorite_button")));
    }
}
