/*
 * Collects general helpers for views, file copies, logging, screen size, installed packages,
 * restarting screens and connectivity. Most are static and take the context they need; dipToPixel
 * and isInternetAvailable use the context given to the constructor, so they need an instance.
 * getMyLog keeps a single logger in a static field, created on first use and returned on every
 * later call.
 */
package com.beldario.appid1012.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewGroup;

import com.beldario.appid1012.start.MainStart;
import com.beldario.appid1012.start.StartActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Class with general methods
 */
public class Helper {

    final String LOG_TAG = "Helper"; //log tag
    Context context; //caller activity
    /**
     * Set once by getMyLog and shared by every class that asks for a logger.
     */
    static Logger log;

    /**
     * Constructor method
     *
     * @param context - caller activity
     */
    public Helper(Context context) {
        this.context = context;

    }

    /**
     * Method clearing all view container
     *
     * @param view - container to cleaning
     */
    public static void cleanView(ViewGroup view) {
        if (view != null) {
            // All children go in one call; a null or empty container is left untouched, and any
            // exception is printed, not thrown.
            if (view.getChildCount() > 0) {
                try {
                    view.removeViews(0, view.getChildCount());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Method making full copy of file
     *
     * @param sourceFile - file source
     * @param destFile   - full copy of source file
     * @throws IOException
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {
        // The output stream below truncates an existing destination, so the copy replaces its
        // content rather than appending.
        if (!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            // Copies from position 0 up to the source size measured at this moment.
            destination.transferFrom(source, 0, source.size());
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }

    /**
     * Method for dp conversion to pixels
     *
     * @param context - caller activity
     * @param dp      - dp
     * @return pixels
     */
    public static float dipToPixels(Context context, float dp) {
        //pixels = dp * (dpi / 160)
        float pixels = TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context
                        .getResources().getDisplayMetrics());

        return pixels;
    }

    /**
     * Method for logger generating. Logger write logs in a special file
     *
     * @param fileMainName - caller activity class name
     * @return logging class
     */
    public static Logger getMyLog(String fileMainName) {
        // Once a logger exists it is returned as is, so fileMainName only names the logger on the
        // very first call.
        if (log != null) return log;
        log = Logger.getLogger(fileMainName);
        try {

            // Logs to log.txt in the mobotex folder, capped at 1,000,000 bytes with a count of 1,
            // so the single file is reused once full rather than rotated into others.
            FileHandler fileHandler = new FileHandler(Environment.getExternalStorageDirectory() + "/mobotex/" + "log.txt", 1000000, 1);
            fileHandler.setFormatter(new SimpleFormatter());
            log.addHandler(fileHandler);
        } catch (SecurityException e) {
            log.log(Level.SEVERE, "SecurityException", e);
        } catch (IOException e) {
            log.log(Level.SEVERE, "IOException", e);
        }
        return log;
    }

    /**
     * Method for getting screen height
     *
     * @param context - caller activity
     * @return screen height
     */
    public static int getScreenHeight(Context context) {
        // context must be an Activity, since it is cast to one to reach the window manager.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.heightPixels;
    }

    /**
     * Method for checking if app is installed or not
     *
     * @param uri     - app id
     * @param context - caller activity
     * @return mark: is installed/not installed
     */
    public static boolean isPackageInstalled(String uri, Context context) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            // getPackageInfo throws NameNotFoundException for an unknown package, which is the
            // only way this returns false.
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Method for starting StartActivity
     *
     * @param context - caller activity
     */
    public static void restartActivity(Context context) {
        // Starts StartActivity with a plain intent and no flags; the caller is not finished.
        Intent intent = new Intent(context, StartActivity.class);
        context.startActivity(intent);
    }

    /**
     * Method for starting MainStart activity
     *
     * @param context - caller activity
     */
    public static void restartApp(Context context) {
        // Same as restartActivity but launches MainStart.
        Intent intent = new Intent(context, MainStart.class);
        context.startActivity(intent);
    }

    /**
     * Method which return device size
     *
     * @param activity - caller activity
     * @return device size class: 10, 7 or 0
     */
    public int checkDeviceType(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        float density = displayMetrics.density;
        // Pixels are turned into dp and the smaller side is used, so orientation does not matter:
        // 1200 by 1920 at density 2.0 gives 600 dp and returns 0, while 1600 by 2560 gives 800 and
        // returns 10.
        float screenWidthDp = screenWidth / density;
        float screenHeightDp = screenHeight / density;
        float screenSize = Math.min(screenWidthDp, screenHeightDp);

        // Thresholds are strict, so a 720 dp device returns 7 and a 600 dp device returns 0.
        if (screenSize > 720)
            return 10;
        if (screenSize > 600)
            return 7;

        return 0;
    }

    /**
     * Method for dp conversion to pixels
     *
     * @param dp - dp
     * @return pixels
     */
    public float dipToPixel(float dp) {
        //pixels = dp * (dpi / 160)
        float pixels = TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context
                        .getResources().getDisplayMetrics());

        return pixels;
    }

    /**
     * Method for Internet connection check
     *
     * @return mark: connection isConnected/not connected
     */
    public boolean isInternetAvailable() {

        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Only the active network is checked; a connected Wi-Fi or mobile network gives true, and
        // any other network type, or none, gives false.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) { // connected to the internet
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                // connected to wifi
                if (activeNetwork.isConnected()) {
                    return true;
                }
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                // connected to the mobile network
                if (activeNetwork.isConnected()) {
                    return true;
                }
            }
        }
        return false;
    }
}
