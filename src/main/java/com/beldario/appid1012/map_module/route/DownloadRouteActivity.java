/*
 * Shows a list of downloadable guides for the device language. onCreate adds the route_download
 * layout to the drawer and finds the list and the progress bar. Every onResume starts a MyTaskGet
 * request whose URL contains the language code and the app id, and hands it the progress bar.
 * loadResults takes the result and fills the list through a DownloadRouteAdapter.
 */
package com.beldario.appid1012.map_module.route;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.appid1012.R;
import com.beldario.appid1012.helper.Helper;
import com.beldario.appid1012.helper.MyTaskGet;
import com.beldario.appid1012.helper.SubActivity;

import java.util.Locale;

import org.json.simple.JSONArray;

public class DownloadRouteActivity extends SubActivity {

    final String LOG_TAG = "DownloadRouteActivity";

    ListView listView;
    ProgressBar progressBar;

    @Override
    public void setTag() {
        TAG = TAG;
    }

    @Override
    public void setActionBarTitle() {

    }

    private void showError() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen, so the list is fetched again each time; onCreate has
        // already set listView and progressBar by then.
        startDownloadRoutes();

    }

    private void startDownloadRoutes() {


        MyTaskGet task = new MyTaskGet(this,LOG_TAG,progressBar);

        task.execute("http://api.example/gid/api/getList/lang/" + Locale.getDefault().getLanguage() + "/appId/1012");

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View choice_view = inflater.inflate(R.layout.route_download,null,false);
        // Inserted at index 0 of the drawer layout, ahead of its existing children.
        mDrawer.addView(choice_view, 0);

        listView = (ListView) findViewById(R.id.route_download_list);

        // The explanatory header exists only on Russian-language devices; other languages get the
        // bare list.
        if (Locale.getDefault().getLanguage().equals("ru")) {
            TextView headerTextView = new TextView(this);
            // 16 dp converted to pixels and used on all four sides.
            int padding = (int) new Helper(this).dipToPixel(16);
            headerTextView.setPadding(padding,padding,padding,padding);
            headerTextView.setTextColor(getResources().getColor(R.color.Black));
            headerTextView.setText("Здесь представлен список Путеводителей доступных для скачивания. " +
                    "После загрузки, Вы сможете отредактировать маршрут, добавив новые дни или точки.");
            // Added here, before loadResults sets the adapter, since older Android versions reject
            // addHeaderView after setAdapter.
            listView.addHeaderView(headerTextView);
        }

        progressBar = (ProgressBar)findViewById(R.id.route_download_progressBar);

    }

    public void loadResults(Object container) {
        // A non-null container is cast to JSONArray and shown through a new DownloadRouteAdapter,
        // replacing any earlier one; null goes to showError.
        if (container != null) {
            JSONArray routes = (JSONArray)container;

            DownloadRouteAdapter adapter = new DownloadRouteAdapter(this, routes);

            listView.setAdapter(adapter);

        } else {
            showError();
        }
    }
}
