package com.beldario.appid1012.weather;

import android.view.View;
import android.widget.TextView;

import com.beldario.appid1012.MainActivity;
import com.beldario.appid1012.R;
import com.beldario.appid1012.helper.MyPreferencesManager;
import com.beldario.appid1012.helper.MyTaskGet;

import java.util.Locale;

import org.json.simple.JSONObject;

/**
 * The weather block of the main menu. start asks the weather server for the city centre stored by
 * the main JSON; the answer, {"temperature": <degrees Celsius>, "description": <short text>}, comes
 * back through MyTaskGet ("WeatherWidget") and MainActivity.showWeather to update.
 */
public class WeatherHelper {
    public static final String WEATHER_URL = "http://weather.example/api.php?action=getWeather&lang=";

    MainActivity activity;
    MyPreferencesManager preferences;

    public WeatherHelper(MainActivity activity, MyPreferencesManager preferences) {
        this.activity = activity;
        this.preferences = preferences;
    }

    /**
     * Without a stored city centre nothing is asked and the block stays hidden.
     */
    public void start() {
        String latitude = preferences.loadStringPreferences("latitude_center");
        String longitude = preferences.loadStringPreferences("longitude_center");
        if (latitude.equals("") || longitude.equals("")) {
            return;
        }
        new MyTaskGet(activity, "WeatherWidget").execute(WEATHER_URL + Locale.getDefault().getLanguage()
                + "&lat=" + latitude + "&lng=" + longitude);
    }

    /**
     * A null answer (failed request) hides the block; an answer of another shape throws, which
     * showWeather reports.
     */
    public void update(Object json) {
        View weather = activity.findViewById(R.id.main_weather);
        if (json == null) {
            weather.setVisibility(View.GONE);
            return;
        }
        JSONObject answer = (JSONObject) json;
        long temperature = Math.round(Double.parseDouble(answer.get("temperature").toString()));
        Object description = answer.get("description");

        ((TextView) activity.findViewById(R.id.main_weather_temperature)).setText(activity.getString(R.string.weather_temperature, temperature));
        ((TextView) activity.findViewById(R.id.main_weather_description)).setText(description != null ? description.toString() : "");
        weather.setVisibility(View.VISIBLE);
    }
}
