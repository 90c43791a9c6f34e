/*
 * Background job that fetches new coupon offers for the categories the user chose, stores them in
 * CouponTable and announces them with a system notification. onHandleIntent checks the network,
 * reads the user's preferences into fields, builds a request URL and hands it to
 * InvitationDownloadTask, whose download and handling then call back into parseJson and
 * saveInvitations before onHandleIntent returns; they rely on the category flags and
 * launchedFromActivity already set by onHandleIntent.
 * saveInvitations filters each offer through buildCouponValues, saves the ones that pass with a
 * cap on non-favorite rows, and posts one summary notification that counts them.
 */
package com.beldario.appid1012.invitation;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.SparseArray;

import com.beldario.appid1012.R;
import com.beldario.appid1012.database.CouponTable;
import com.beldario.appid1012.helper.MyPreferencesManager;
import com.beldario.appid1012.helper.Settings;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.simple.JSONObject;

public class InvitationService extends IntentService {

    //region class members

    MyPreferencesManager preferences;
    String touristStartDate, touristEndDate;
    /**
     * Category flags filled from preferences in onHandleIntent; isCategoryEnabled reads them to
     * drop offers the user did not select. hasNewOffers turns true when saveCoupon inserts a row.
     */
    boolean eventsEnabled, carsEnabled, medicineEnabled, travelsEnabled,
            financeEnabled, animalsEnabled, cinemaEnabled, tourismEnabled,
            clothesEnabled, foodEnabled, beautyEnabled, hasNewOffers;
    final int pendingIntentRequestCode = 261334;
    final int notificationId = 46411;
    /**
     * Upper bound on stored non-favorite coupons. saveCoupon never counts or removes favorites.
     */
    final int maxSavedInvitations = 30;
    final String logTag = "InvitationService";
    final String apiVersion = "2";

    //endregion

    public InvitationService() {
        super("InvitationService");
    }

    //region private methods

    private int incrementLaunchCounter() {
        // Adds one to the stored run count and saves it back. A stored 4 becomes 5, and 5 is
        // returned and sent in the request URL.
        int manyLaunches = preferences
                .loadIntPreferences("launch_for_notifications") + 1;
        preferences.saveIntPreferences("launch_for_notifications", manyLaunches);
        return manyLaunches;
    }

    /**
     * Builds the row for one offer, or returns null when the offer must be skipped: it is null or
     * not a JSONObject, its coupon_id is already in the table, or its type is not one the user enabled.
     * Each known key is copied as a string only when present, so absent fields stay out of the
     * row. An offer without coupon_id skips the duplicate check, and one without type passes the
     * category filter.
     */
    private ContentValues buildCouponValues(Object oCoupon, CouponTable couponTable) {

        if (oCoupon == null) {
            return null;
        }

        ContentValues values = new ContentValues();//coupon values

        JSONObject couponJsonObject;
        try {
            couponJsonObject = (JSONObject) oCoupon;
        } catch (Exception e) {
            return null;
        }

        Object textObject = couponJsonObject.get("text");
        if (textObject != null) {
            values.put("text", textObject.toString());
        }

        Object serverIdObject = couponJsonObject.get("server_id");
        if (serverIdObject != null) {
            values.put("server_id", serverIdObject.toString());
        }

        Object picUrlObject = couponJsonObject.get("pic_url");
        if (picUrlObject != null) {
            values.put("pic_url", picUrlObject.toString());
        }

        Object picUrlCropObject = couponJsonObject.get("pic_url_crop");
        if (picUrlCropObject != null) {
            Log.d(logTag, "picUrlCropObject.toString() = " + picUrlCropObject.toString());
            values.put("pic_url_crop", picUrlCropObject.toString());
        }

        Object phoneObject = couponJsonObject.get("phone");
        if (phoneObject != null) {
            values.put("phone", phoneObject.toString());
        }

        Object nameObject = couponJsonObject.get("name");
        if (nameObject != null) {
            values.put("name", nameObject.toString());
        }

        Object latitudeObject = couponJsonObject.get("latitude");
        if (latitudeObject != null) {
            values.put("latitude", latitudeObject.toString());
        }

        Object longitudeObject = couponJsonObject.get("longitude");
        if (longitudeObject != null) {
            values.put("longitude", longitudeObject.toString());
        }

        Object mapIdObject = couponJsonObject.get("map_id");
        if (mapIdObject != null) {
            values.put("map_id", mapIdObject.toString());
        }

        Object iconUrlObject = couponJsonObject.get("icon_url");
        if (iconUrlObject != null) {
            values.put("icon_url", iconUrlObject.toString());
        }

        Object codeObject = couponJsonObject.get("code");
        if (codeObject != null) {
            values.put("code", codeObject.toString());
        }

        Object siteObject = couponJsonObject.get("site");
        if (siteObject != null) {
            values.put("site", siteObject.toString());
        }

        Object couponIdObject = couponJsonObject.get("coupon_id");
        if (couponIdObject != null) {
            // The duplicate check runs before the category check, so a stored coupon is skipped
            // even if its category is still enabled.
            if (isCouponStored(couponIdObject.toString(), couponTable)) {
                Log.d(logTag, "Купон уже в БД");
                return null;
            }
            values.put("coupon_id", couponIdObject.toString());
        }

        // New rows start as non-favorites and get the current time in milliseconds, which sets
        // their order both in the list and for eviction in saveCoupon.
        values.put("is_favorite", false);
        values.put("coupon_add_date", Calendar.getInstance().getTimeInMillis());

        Object typeObject = couponJsonObject.get("type");
        if (typeObject != null) {
            if (isCategoryEnabled(typeObject.toString())) {
                values.put("type", typeObject.toString());
            } else {
                Log.d(logTag, "У пользователя не отмечена эта категория");
                return null;
            }
        }

        return values;
    }


    /**
     * Maps the offer's type to a localized category title for the notification text. Null input, a
     * failed cast, a missing type or an unknown type all give an empty string.
     */
    private String getCategoryTitle(Object oCoupon) {
        String result = "";
        if (oCoupon == null) {
            return result;
        }

        JSONObject couponJsonObject;
        try {
            couponJsonObject = (JSONObject) oCoupon;
        } catch (Exception e) {
            return result;
        }

        String type = "";

        Object typeObject = couponJsonObject.get("type");
        if (typeObject != null) {
            type = typeObject.toString();
        }

        if (type.equals("cars")) {
            result = getString(R.string.cars);
        } else if (type.equals("events")) {
            result = getString(R.string.events);
        } else if (type.equals("medicine")) {
            result = getString(R.string.medicine);
        } else if (type.equals("travels")) {
            result = getString(R.string.travels);
        } else if (type.equals("finance")) {
            result = getString(R.string.finance);
        } else if (type.equals("animals")) {
            result = getString(R.string.animals);
        } else if (type.equals("cinema")) {
            result = getString(R.string.cinema);
        } else if (type.equals("tourism")) {
            result = getString(R.string.tourism_in_the_city);
        } else if (type.equals("clothes")) {
            result = getString(R.string.clothes);
        } else if (type.equals("food")) {
            result = getString(R.string.food_and_drinks);
        } else if (type.equals("beauty")) {
            result = getString(R.string.beauty_and_healthy);
        }

        return result;
    }

    /**
     * Before inserting, looks up non-favorite rows oldest first and, when there are already 30 or
     * more, deletes the single oldest one. With exactly 30 stored, one is removed and the insert
     * brings the count back to 30. Favorites are not touched.
     */
    private void saveCoupon(ContentValues values, CouponTable couponTable) {
        SparseArray<HashMap<String, String>> oldCoupons = couponTable.select(
                new String[]{"_id"}, "is_favorite=?", new String[]{"0"},
                "coupon_add_date ASC");

        if (oldCoupons.size() >= maxSavedInvitations) {
            couponTable.delete("_id=?", new String[]{oldCoupons.get(0).get("_id")});
        }

        hasNewOffers = true;
        couponTable.insert(values);
    }

    /**
     * The download and the save run here, on the service's own worker thread, so the service
     * stops only after the offers are stored, and each intent's flags serve its own request.
     */
    private void fetchInvitations(String url) {
        Log.d(logTag, "Get new invitation by url = " + url);
        InvitationDownloadTask task = new InvitationDownloadTask(this, url);
        task.handleResponse(task.downloadBody());
    }

    /**
     * Tapping the notification opens the given intent. FLAG_CANCEL_CURRENT replaces any earlier
     * pending intent with the same request code, and the fixed notificationId makes each new
     * notification replace the previous one instead of stacking. The ticker text comes from
     * info_error, and bigContentTitle and summary are applied only when not null.
     */
    private void showNotification(String bigContentTitle, String summary,
                                  Intent intent) {
        PendingIntent contentIntent = PendingIntent.getActivity(this,
                pendingIntentRequestCode, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Resources res = this.getResources();

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        notificationBuilder.setContentIntent(contentIntent)
                .setSmallIcon(getNotificationIcon()).setWhen(System.currentTimeMillis())
                .setAutoCancel(true).setTicker(bigContentTitle).setSound(alarmSound)
                .setContentTitle(res.getString(R.string.info_error));

        if (bigContentTitle != null) {
            notificationBuilder.setContentTitle(bigContentTitle);
        }

        if (summary != null) {
            notificationBuilder.setContentText(summary);
        }
        Notification notification = notificationBuilder.build();
        nm.notify(notificationId, notification);
    }

    /**
     * True when at least one row has this coupon_id. The parameter holds the offer's coupon_id,
     * not its server_id.
     */
    private boolean isCouponStored(String couponId, CouponTable couponTable) {
        boolean isCouponAlreadyInDb = false;
        SparseArray<HashMap<String, String>> coupons = couponTable.select(
                new String[]{"_id"}, "coupon_id=?", new String[]{couponId});
        if (coupons.size() > 0) {
            isCouponAlreadyInDb = true;
        }
        return isCouponAlreadyInDb;
    }

    /**
     * Picks the silhouette icon on Lollipop and later, and the regular icon on older versions.
     */
    private int getNotificationIcon() {
        int sdkVersion = Build.VERSION.SDK_INT;
        final boolean isSdkNew = sdkVersion >= Build.VERSION_CODES.LOLLIPOP;
        if (isSdkNew) {
            return R.drawable.icon_silhouette;
        }//for android silhouette icons
        return R.drawable.icon;
    }

    /**
     * Called with the parsed response; returns without work when it is null or not a JSONArray. Each
     * item that passes buildCouponValues is saved and counted. Its category title is appended to a
     * space-separated summary unless the summary already contains that title as a substring. For
     * example, two car offers and one food offer give a count of 3, with one car title and one
     * food title. An empty title is never appended, since every string contains it.
     */
    void saveInvitations(Object response) {

        if (response == null) {
            return;
        }

        org.json.simple.JSONArray newCouponsJson;
        try {
            newCouponsJson = (org.json.simple.JSONArray) response;
        } catch (Exception e) {
            return;
        }

        String categories = "";
        int realCouponCount = 0;

        CouponTable couponTable = new CouponTable(this);

        if (!couponTable.isTableExistsWithoutCreating()) {
            couponTable.createTable();
        }

        for (int i = 0; i < newCouponsJson.size(); i++) {
            Object oCoupon = newCouponsJson.get(i);
            ContentValues values = buildCouponValues(oCoupon, couponTable);
            if (values != null) {
                String categoryTitle = getCategoryTitle(oCoupon);
                if (!categories.contains(categoryTitle)) {
                    categories += " " + categoryTitle;
                }
                realCouponCount++;
                saveCoupon(values, couponTable);
            }
        }
        couponTable.closeDatabase();
        // No notification is shown when nothing was inserted or when the run was started with
        // from_activity set.
        if (hasNewOffers && !launchedFromActivity) {
            Intent intent = new Intent(this, InvitationMapActivity.class);
            showNotification(getString(R.string.new_offers) + " (" + realCouponCount +
                    ")", categories, intent);
        }
    }

    /**
     * Only the eleven known type keys can pass, and each only when its flag is on. Any other type
     * returns false, so buildCouponValues drops the offer.
     */
    private boolean isCategoryEnabled(String couponCategory) {
        return (couponCategory.equals("cars") && carsEnabled) ||
                (couponCategory.equals("events") && eventsEnabled) ||
                (couponCategory.equals("medicine") && medicineEnabled) ||
                (couponCategory.equals("travels") && travelsEnabled) ||
                (couponCategory.equals("finance") && financeEnabled) ||
                (couponCategory.equals("animals") && animalsEnabled) ||
                (couponCategory.equals("cinema") && cinemaEnabled) ||
                (couponCategory.equals("tourism") && tourismEnabled) ||
                (couponCategory.equals("clothes") && clothesEnabled) ||
                (couponCategory.equals("food") && foodEnabled) ||
                (couponCategory.equals("beauty") && beautyEnabled);
    }

    //endregion
    //region package methods

    final Object parseJson(String jsonInString) {
        // Returns null for null input or when the parser throws ParseException; callers treat null as
        // nothing to save.
        Object result = null;
        if (jsonInString != null) {
            org.json.simple.parser.JSONParser parser = new org.json.simple.parser.JSONParser();
            try {
                result = parser.parse(jsonInString);
            } catch (org.json.simple.parser.ParseException e) {
            }
        }
        return result;
    }

    //endregion
    //region public methods

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    //endregion

    //region member variables

    boolean launchedFromActivity = false;
    String appId;

    //endregion

    //region overridden methods

    @Override
    protected void onHandleIntent(Intent intent) {
        // All work, including the launch counter increment, happens only when isNetworkAvailable
        // returns true.
        Log.d(logTag, "Start service");
        if (isNetworkAvailable()) {

            preferences = new MyPreferencesManager(this);

            Settings settings = new Settings();
            appId = settings.getAppId(this);

            String resultUrl;

            // The counter is incremented on every run with a network, even if no request is sent
            // later.
            int manyLaunches = incrementLaunchCounter();
            Locale localeDefault = Locale.getDefault();
            String lang = localeDefault.getLanguage();
            resultUrl = "https://coupons.example/api.php?action=invitation&lang="
                    + lang + "&appId=" + appId + "&launchCounter=" +
                    manyLaunches + "&version=" +
                    apiVersion;

            touristStartDate = preferences
                    .loadStringPreferences("tourist_with_date_start_date");
            touristEndDate = preferences
                    .loadStringPreferences("tourist_with_date_end_date");

            int userStatus = preferences
                    .loadIntPreferences("user_status_tourist_or_not");

            // A stored status of 0 or 3 sends all, 1 or 4 sends tourist, and 2 sends resident. Any
            // other value adds no userStatus parameter.
            if (userStatus == 0 || userStatus == 3) {
                resultUrl += "&userStatus=all";
            }
            if (userStatus == 1 || userStatus == 4) {
                resultUrl += "&userStatus=tourist";
            }
            if (userStatus == 2) {
                resultUrl += "&userStatus=resident";
            }


            // The date range is sent only when both stored dates are non-empty.
            if (!touristStartDate.equals("") && !touristEndDate.equals("")) {
                resultUrl += "&startDate=" + touristStartDate + "&endDate=" + touristEndDate;
            }

            //region getting categories of invitation

            carsEnabled = preferences.loadBooleanPreferences("invitation_cars");
            // These flags, with carsEnabled above, must be loaded before the request starts,
            // because buildCouponValues reads them when the response arrives.
            eventsEnabled = preferences.loadBooleanPreferences("invitation_events");
            medicineEnabled = preferences.loadBooleanPreferences("invitation_medicine");
            travelsEnabled = preferences.loadBooleanPreferences("invitation_travels");
            financeEnabled = preferences.loadBooleanPreferences("invitation_finance");
            animalsEnabled = preferences.loadBooleanPreferences("invitation_animals");
            cinemaEnabled = preferences.loadBooleanPreferences("invitation_cinema");
            tourismEnabled = preferences.loadBooleanPreferences("invitation_tourism");
            clothesEnabled = preferences.loadBooleanPreferences("invitation_clothes");
            foodEnabled = preferences.loadBooleanPreferences("invitation_food");
            beautyEnabled = preferences.loadBooleanPreferences("invitation_beauty");

            //endregion

            boolean isAnyCategoryTurnedOn = carsEnabled || eventsEnabled ||
                    medicineEnabled || travelsEnabled || financeEnabled ||
                    animalsEnabled || cinemaEnabled || tourismEnabled ||
                    clothesEnabled || foodEnabled || beautyEnabled;

            boolean isSwitchOn = preferences
                    .loadBooleanPreferences("invitation_switch");

            // Set before fetchInvitations so that saveInvitations can tell whether to skip the
            // notification.
            launchedFromActivity = intent.getBooleanExtra("from_activity", false);

            // No request is made when the master switch is off or every category is off.
            if (isSwitchOn && isAnyCategoryTurnedOn) {
                fetchInvitations(resultUrl);
            }
        }
    }

    //endregion

    //region private utils methods

    private boolean isNetworkAvailable() {
        // Counts the device as online whenever an active network info object exists.
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    //endregion

    /*
     * AsyncTask that downloads the given url off the main thread and passes the body to the owning
     * InvitationService. downloadBody returns the body only when the response's isSuccessful() check is true, and
     * null otherwise or on IOException. handleResponse parses a non-null body and saves it, or logs a
     * network error.
     */
    static class InvitationDownloadTask extends AsyncTask {

        final InvitationService service;
        final String url;

        InvitationDownloadTask(InvitationService service, String url) {
            super();
            this.service = service;
            this.url = url;
        }

        protected String downloadBody(Void... params) {
            try {
                OkHttpClient okHttpClient = new OkHttpClient();
                Response okHttpResponse = okHttpClient.newCall(new Request.Builder().url(url).build()).execute();
                String responseBody = okHttpResponse.body().string();
                if (okHttpResponse.isSuccessful()) {
                    return responseBody;
                } else {
                    return null;
                }
            } catch (IOException e) {
                return null;
            }
        }

        protected void handleResponse(String body) {
            if (body != null) {
                Object response = service.parseJson(body);
                if (response != null) {
                    service.saveInvitations(response);
                }
            } else {
                Log.d("InvitationService", "Network error");
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return this.downloadBody((Void[]) params);
        }


        @Override
        protected void onPostExecute(Object result) {
            // Runs after doInBackground, on the thread AsyncTask posts results to, so saveInvitations
            // runs there too.
            this.handleResponse((String) result);
        }
    }

}
