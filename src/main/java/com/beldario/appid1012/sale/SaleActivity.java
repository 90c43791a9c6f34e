/*
 * Sale screen that hands purchasing to a BillingHelper built for the "sale" source and reports
 * views and buy taps to Flurry. onCreate wires the sale button, creates the helper, logs the show
 * event and calls showAlertDelayed. A tap on the button calls onBuyClicked(true), and results for
 * request code 1001 go back to handlePurchaseResult. The Flurry session opens in onStart and
 * closes in onStop.
 */
package com.beldario.appid1012.sale;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.flurry.android.FlurryAgent;
import com.beldario.appid1012.R;
import com.beldario.appid1012.billing.BillingHelper;

import java.util.HashMap;
import java.util.Map;

public class SaleActivity extends AppCompatActivity implements View.OnClickListener{
    BillingHelper billing;

    private void refreshBilling() {
        billing.onBuyClicked(true);
    }

    /**
     * Logs one Flurry event whose parameter map holds only the action as key and the label as
     * value. A null or empty label becomes "load", so ("sale", "buy click", "loads") logs "sale"
     * with {"buy click": "loads"}.
     */
    public void logFlurryEvent(String category, String action, String label){
        String eventLabel = "load";
        if(label != null && !label.isEmpty()) eventLabel = label;
        Map<String, String> params = new HashMap<>();
        params.put(action, eventLabel);
        FlurryAgent.logEvent(category, params);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1001 reaches the helper; results for any other code are ignored here.
        switch (requestCode){
            case 1001:
                billing.handlePurchaseResult(resultCode, data);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.sale_button:
                logFlurryEvent("sale", "buy click", "loads");
                refreshBilling();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sale);
        Button saleButton = (Button) findViewById(R.id.sale_button);
        if(saleButton != null) saleButton.setOnClickListener(this);

        billing = new BillingHelper(this, true, "sale");
        logFlurryEvent("buy", "sale", "show");
        billing.showAlertDelayed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
