/*
 * Shows the search or map tab tip chosen by the "tip_key" extra; its button stores a seen flag for
 * that tip and then finishes. The keys are SEARCH = 1 and MAP = 2, with no key 0 here, so both 0
 * and the -1 default give empty text and store no flag.
 */
package com.beldario.appid1012.helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.beldario.appid1012.R;

public class TipTabActivity extends Activity {
    public static final int SEARCH = 1;
    public static final int MAP = 2;
    MyPreferencesManager myPreferencesManager;

    /**
     * Numbered from 1, unlike the other tip screens. MAP uses the same tip_map string as key 1 of
     * TipLeftRightActivity.
     */
    private String getTipText(int tip_key) {
        String text;

        switch (tip_key){
            case SEARCH:
                text = getString(R.string.tip_search);
                break;

            case MAP:
                text = getString(R.string.tip_map);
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

        setContentView(R.layout.tip_three_tab);
        Intent intent = getIntent();
        final int tip_key = intent.getIntExtra("tip_key", -1);



        TextView textView = (TextView) findViewById(R.id.tip_three_tab_text);
        textView.setText(getTipText(tip_key));


        myPreferencesManager = new MyPreferencesManager(this);


        Button button = (Button) findViewById(R.id.tip_three_tab_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MAP sets tip_tab_key_map and SEARCH sets tip_tab_key_search, each to 1; the
                // screen closes for any key.
                if (tip_key == MAP) {
                    myPreferencesManager.saveIntPreferences("tip_tab_key_map", 1);
                }

                if (tip_key == SEARCH) {
                    myPreferencesManager.saveIntPreferences("tip_tab_key_search", 1);
                }


                finish();
            }
        });
    }
}
