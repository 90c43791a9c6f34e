/*
 * Runs one HTTP GET on a background thread, parses the body as JSON and hands the parsed object to
 * a screen chosen by the type string. The type decides how context is cast and which of its
 * methods receives the result, so context must be the matching activity or the cast fails. An
 * optional ProgressBar is shown before the request and hidden after it. The result is null when
 * the request fails, returns a non-success status, or has a body that is not JSON.
 */
package com.beldario.appid1012.helper;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.flurry.android.FlurryAgent;
import com.beldario.appid1012.MainActivity;
import com.beldario.appid1012.binder_module.RegionBindActivity;
import com.beldario.appid1012.map_module.MapGalleryActivity;
import com.beldario.appid1012.map_module.SearchActivity;
import com.beldario.appid1012.map_module.contact_page.ContactPageActivity;
import com.beldario.appid1012.map_module.easymap.EasyMapActivity;
import com.beldario.appid1012.map_module.route.DownloadRouteActivity;
import com.beldario.appid1012.start.StartActivity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class MyTaskGet extends AsyncTask<String, Void, Object> {

    String LOG_TAG = "MyTask";

    Context context;
    ProgressBar loader;
    String type;
    /**
     * Passed on only to ContactPageActivity, together with the result.
     */
    int itemPosition = 0;
    /**
     * Only a parse failure sets errorType to 1. A network failure leaves it at 0, even though the
     * result is null.
     */
    int errorType; // Для поиска. 0 - нет ошибок, 1 - ошибка парсинга.

    Logger log = Helper.getMyLog(MyTaskGet.class.getName());

    public MyTaskGet(Context context, String type) {
        this.context = context;
        this.type = type;
    }

    public MyTaskGet(Context context, String type, ProgressBar loader) {
        this.loader = loader;
        this.context = context;
        this.type = type;
    }

    public MyTaskGet(Context context, String type, int itemPosition, ProgressBar loader) {
        this.loader = loader;
        this.context = context;
        this.type = type;
        this.itemPosition = itemPosition;
    }


    /**
     * Runs on the UI thread from onPostExecute. The type checks are independent exact-match ifs,
     * so an unknown type drops the result without notice.
     */
    private void startMyActivity(Object result) {
        Log.d(LOG_TAG, "startMyActivity = " + type);
        if (type.equals("DownloadRouteActivity")) {
            ((DownloadRouteActivity) context).loadResults(result);
        }

        if (type.equals("ContactPageActivity")) {
            ((ContactPageActivity) context).loadMyView(result, itemPosition);
        }

        if (type.equals("StartActivity")) {
            StartActivity startActivity = ((StartActivity) context);
            // A null start result is replaced by the helper's fallback, so parseMainJson always
            // receives the fallback rather than null.
            if (result == null) {
                result = startActivity.mainJsonHelper.loadMainJson();
            }
            startActivity.mainJsonHelper.parseMainJson(result);

        }

        if (type.equals("StartActivity_RefreshMap")) {
            // This type only casts the context and does nothing with the result.
            StartActivity startActivity = ((StartActivity) context);
        }

        if (type.equals("LeftMenuHelper")) {
            MyPreferencesManager myPreferencesManager = new MyPreferencesManager(context);
            // A null result leaves the previously stored left menu untouched; otherwise the parsed
            // JSON is stored as text.
            if (result != null) {
                myPreferencesManager.saveStringPreferences("leftmenu", result.toString());
            }
        }
        if (type.equals("MapGalleryActivity")) {
            ((MapGalleryActivity) context).loadMyView(result);
        }

        // Unlike the branches below, this one passes errorType, so the fragment can tell a parse
        // error from other failures. It also assumes addressSearchFragment is set.
        if (type.equals("AddressSearchFragment")) {
            ((SearchActivity) context).addressSearchFragment.loadResults(result, errorType);
        }

        if (type.equals("AddressSearchFragment_Yandex")) {
            SearchActivity search = (SearchActivity) context;
            // If the fragment is absent, the result is discarded.
            if (search.addressSearchFragment != null) {
                String resultText = null;
                // A null result becomes null text, leaving the parser to handle the failure.
                if (result != null){
                    resultText=result.toString();
                }
                search.addressSearchFragment.parseYandexRequest(resultText);
            }
        }

        if (type.equals("AddressSearchFragment_Bing")) {
            SearchActivity search = (SearchActivity) context;
            if (search.addressSearchFragment != null) {
                String resultText = null;
                if (result != null){
                    resultText=result.toString();
                }
                search.addressSearchFragment.parseBingAddress(resultText);
            }
        }

        if (type.equals("WeatherWidget")) {
            ((MainActivity) context).showWeather(result);
        }

        if (type.equals("EasyMapActivity_Yandex")) {
            // The second argument is 0 in this Yandex branch and 1 in the Bing branch. A null
            // result is still passed on, so the helper also runs on failure.
            EasyMapActivity activity = ((EasyMapActivity) context);
            //Если пришел результат
            if (result!=null){
                //парсим полученный json
                activity.easyMapSearchHelper.parseAddressJson(result.toString(),0);
            }
            else {
                activity.easyMapSearchHelper.parseAddressJson(null,0);
            }
        }

        if (type.equals("EasyMapActivity_Bing")) {
            EasyMapActivity activity = ((EasyMapActivity) context);
            //Если пришел результат
            if (result!=null){
                //парсим полученный json
                activity.easyMapSearchHelper.parseAddressJson(result.toString(),1);
            }
            else {
                activity.easyMapSearchHelper.parseAddressJson(null,1);
            }
        }

        if (type.equals("RegionBindActivity")) {
            ((RegionBindActivity) context).loadBindData(result);
        }

    }

    @Override
    public Object doInBackground(String... params) {
        Object result = null;

        OkHttpClient client = new OkHttpClient();

        Log.d(LOG_TAG, "url = " + params[0]);
        try {
            Response response = client.newCall(new Request.Builder()
                    .url(params[0])
                    .build()).execute();
            // A non-success status leaves result null without touching errorType, so the callback
            // sees the same outcome as a network failure.
            if (response.isSuccessful()) {
                String body = response.body().string();
                // json-simple returns a JSONObject, a JSONArray or a plain value depending on the
                // body, which is why the result type is Object.
                result = new JSONParser().parse(body);
            }
        } catch (IOException e) {
            // Failures are reported to Flurry only for the start request; other types just end
            // with null.
            if (type.equals("StartActivity")) {
                Map<String, String> parameters = new HashMap<>();
                parameters.put("main json", "IOException");
                FlurryAgent.logEvent("start", parameters);
            }
        } catch (ParseException e) {
            if (type.equals("StartActivity")) {
                Map<String, String> parameters = new HashMap<>();
                parameters.put("main json", "ParseException");
                FlurryAgent.logEvent("start", parameters);
            }
            errorType = 1;
        }
        return result;
    }

    @Override
    protected void onPreExecute() {
        // The start and left-menu requests run without a visible loader.
        if (!type.equals("StartActivity") && !type.equals("LeftMenuHelper") && loader!=null) {
            loader.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        Log.d(LOG_TAG, "onPostExecute");
        // The loader is hidden whether or not the request succeeded, before the callback runs.
        if (loader!=null) {
            loader.setVisibility(View.INVISIBLE);
        }

        startMyActivity(result);

    }
}
