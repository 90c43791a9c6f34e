/*
 * Shows a one-screen tip chosen by the integer "tip_key" intent extra; its button closes the
 * screen after recording in preferences that the contact-page tip was seen. Key 0 shows the
 * contact-page text and 1 the map text. Any other value, including the -1 default for a missing
 * extra, shows empty text.
 */
package com.beldario.appid1012.helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.beldario.appid1012.R;

public class TipLeftRightActivity extends Activity{
    public static final int CONTACT_PAGE = 0;
    MyPreferencesManager myPreferencesManager;

    private String getTipText(int tip_key) {
        String text;

        switch (tip_key){
            case CONTACT_PAGE:
                text = getString(R.string.tip_contact_page);
                break;

            // Key 1 shows the map tip but has no named constant, and dismissing it sets no
            // preference.
            case 1:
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

        setContentView(R.layout.tip_left_right);
        Intent intent = getIntent();
        // -1 when the extra is absent, which yields empty text and saves no flag.
        final int tip_key = intent.getIntExtra("tip_key", -1);



        TextView textView = (TextView) findViewById(R.id.tip_left_right_text);
        textView.setText(getTipText(tip_key));


        myPreferencesManager = new MyPreferencesManager(this);


        Button button = (Button) findViewById(R.id.tip_left_right_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only CONTACT_PAGE stores 1 under tip_contact_page; finish runs for every key.
                if (tip_key == CONTACT_PAGE) {
                    myPreferencesManager.saveIntPreferences("tip_contact_page", 1);
                }


                finish();
            }
        });
    }
}
