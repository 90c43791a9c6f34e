/*
 * Displays one of three route tips selected by the "tip_key" extra; when its button is pressed it
 * saves a per-tip flag of 1 in preferences and closes. The key is read once in onCreate, used to
 * pick the text and captured by the click listener. An unknown or missing key (default -1) shows
 * empty text and saves nothing. Callers must pass one of the three constants as the key.
 */
package com.beldario.appid1012.helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.beldario.appid1012.R;

public class TipRightCornerActivity extends Activity{
    public static final int GENERATE_NEW_ROUTE = 0;
    public static final int ADD_POINT_FROM_FAVORITE = 1;
    public static final int SHOW_LINES_BTW_POINTS = 2;
    MyPreferencesManager myPreferencesManager;

    /**
     * Maps keys 0, 1 and 2 to their string resources; any other value yields an empty string
     * rather than an error.
     */
    private String getTipText(int tip_key) {
        String text;

        switch (tip_key){
            case GENERATE_NEW_ROUTE:
                text = getString(R.string.generate_new_route);
                break;

            case ADD_POINT_FROM_FAVORITE:
                text = getString(R.string.add_point_from_favorite);
                break;

            case SHOW_LINES_BTW_POINTS:
                text = getString(R.string.show_route_between_points);
                break;

            default:
                text = "";
                break;
        }
        return text;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tip_right_coner);
        Intent intent = getIntent();
        // Final so the click listener below can capture it.
        final int tip_key = intent.getIntExtra("tip_key", -1);



        TextView textView = (TextView) findViewById(R.id.tip_right_coner_text);
        textView.setText(getTipText(tip_key));


        myPreferencesManager = new MyPreferencesManager(this);


        Button button = (Button) findViewById(R.id.tip_right_coner_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each key sets its own flag: 0 sets tip_routes_key_generate, 1 sets
                // tip_routes_key_add_point, 2 sets tip_routes_draw_offline. At most one check
                // matches, because tip_key holds a single value.
                if (tip_key == GENERATE_NEW_ROUTE) {
                    myPreferencesManager.saveIntPreferences("tip_routes_key_generate", 1);
                }

                if (tip_key == ADD_POINT_FROM_FAVORITE) {
                    myPreferencesManager.saveIntPreferences("tip_routes_key_add_point", 1);
                }

                if (tip_key == SHOW_LINES_BTW_POINTS) {
                    myPreferencesManager.saveIntPreferences("tip_routes_draw_offline", 1);
                }


                finish();
            }
        });
    }
}
