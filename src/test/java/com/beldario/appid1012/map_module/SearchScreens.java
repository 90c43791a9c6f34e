package com.beldario.appid1012.map_module;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.beldario.appid1012.MainMenuTest;
import com.beldario.appid1012.helper.Settings;
import com.beldario.appid1012.host.AppHost;

/** The steps shared by the tests of the search screens and pickers. */
class SearchScreens {

    /** The app from its launcher, on the map screen (the pop-up shows once per process), after the given steps. */
    static AppHost start(String steps) throws Exception {
        AppHost host = AppHost.start(true).launch();
        if ("PopUpActivity".equals(host.stackNames().get(0))) {
            host.step("click:pop_up_close");
        }
        return steps(host, steps);
    }

    /** The app's main menu, then what its item of that title opens. */
    static AppHost fromMenu(String title) throws Exception {
        AppHost host = MainMenuTest.mainMenu(start(""));
        host.step("click:" + title);
        return host;
    }

    static AppHost steps(AppHost host, String steps) {
        for (String step : steps.split(";")) {
            if (!step.isEmpty()) {
                host.step(step);
            }
        }
        return host;
    }

    /** Runs the statements on the app's main database (one of another shape, or with other rows). */
    static void onMainDb(AppHost host, String... statements) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(host.app.getDatabasePath(new Settings().getDbFileName(host.top(), "test")).getPath(), null, 0);
        for (String sql : statements) {
            db.execSQL(sql);
        }
        db.close();
    }

    /** The first row of the query on the user database, its columns joined by "|", or null. */
    static String userRow(AppHost host, String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(host.app.getDatabasePath("user_db.sqlite").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery(sql, null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            StringBuilder row = new StringBuilder(c.getString(0));
            for (int i = 1; i < c.getColumnCount(); i++) {
                row.append('|').append(c.getString(i));
            }
            return row.toString();
        } finally {
            db.close();
        }
    }
}
