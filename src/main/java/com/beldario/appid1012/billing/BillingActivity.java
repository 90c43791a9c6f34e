/*
 * Runs the purchase screen. onCreate builds a BillingHelper from the "from" intent extra,
 * schedules a restore check and shows the purchase dialog. Results of the purchase flow come back
 * through onActivityResult to the helper. A Flurry session is kept open between onStart and
 * onStop, and the billing binding is released in onDestroy.
 */
package com.beldario.appid1012.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class BillingActivity extends Activity {

	BillingHelper helper;
	private final String tag = "BillingActivity";

	/**
	 * Logs the event under category with a one-entry map keyed by from. A null or empty eventName
	 * becomes "load", so ("buy", "menu", null) logs "buy" with {menu=load}.
	 */
	public void logFlurryEvent(String category, String from, String eventName) {
		if (eventName == null || eventName.isEmpty()) {
			eventName = "load";
		}

		Map<String, String> map = new HashMap<String, String>();
		map.put(from, eventName);
		FlurryAgent.logEvent(category, map);	
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1001 is the request code that BillingHelper.startBuyTask passes to
		// startIntentSenderForResult.
		if (requestCode == 1001) {
			helper.handlePurchaseResult(resultCode, data);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String from = getIntent().getStringExtra("from");
		helper = new BillingHelper(this, true, from);
		helper.showAlertDelayed();
		new Random().nextBoolean();
		helper.showPurchaseDialog();
	}



	@Override
	public void onDestroy() {
		super.onDestroy();

		// billingService is set only while the helper's connection is up, so unbinding is skipped
		// when the service never connected or has disconnected.
		if (helper.billingService != null) {
			unbindService(helper.serviceConnection);
		}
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
