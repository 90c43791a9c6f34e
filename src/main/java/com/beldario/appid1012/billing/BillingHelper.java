/*
 * Binds to the in-app billing service (package com.android.vending) and manages buying one of two
 * product ids that both grant offline map access. A purchase starts from the dialog or
 * onBuyClicked and runs a background task that asks for a buy intent and launches it with request
 * code 1001. The host activity then passes the result to handlePurchaseResult. That method and
 * restorePurchases both write the "offline_map_access" preference and the shared isPremium flag,
 * which decides whether buy buttons start a purchase or report that access is already owned.
 * billingService stays null until the asynchronous binding connects.
 */
package com.beldario.appid1012.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.flurry.android.FlurryAgent;
import com.beldario.appid1012.R;
import com.beldario.appid1012.helper.MyPreferencesManager;
import com.beldario.appid1012.map_module.SuperMapActivity;
import com.beldario.appid1012.sale.SaleActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingHelper {

	/**
	 * Set by serviceConnection when the binding connects and cleared on disconnect. It is null
	 * right after construction.
	 */
	public IInAppBillingService billingService;
	Context context;
	MyPreferencesManager preferences;
	final String logTag = "BillingHelper";

	/**
	 * A purchase or owned item with either this id or saleSkuId counts as premium.
	 */
	String premiumSkuId = "offline_map_access1012";
	String saleSkuId = "offline_map_access_sale";

	/**
	 * Updated by handlePurchaseResult and restorePurchases. When true, buy actions show the
	 * already-premium dialog instead of starting a purchase.
	 */
	boolean isPremium = false;
	/**
	 * When true, closing any of the helper's dialogs finishes the context, which must then be an
	 * Activity for the cast to succeed.
	 */
	boolean finishOnDismiss = false;
	String source = "";
	String eventSuffix = ""; //either banner or alert

	/**
	 * The same connection object is needed to unbind, whether from BillingActivity.onDestroy or
	 * unbindBillingService.
	 */
	public ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			billingService = IInAppBillingService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			billingService = null;
		}
	};

	/**
	 * Binding is asynchronous, so billingService is still null when the constructor returns. The
	 * caller must unbind later with serviceConnection.
	 */
	public BillingHelper(Context context, boolean finishOnDismiss, String source) {
		this.source = source;
		this.context = context;
		this.finishOnDismiss = finishOnDismiss;
		this.preferences = new MyPreferencesManager(context);

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * The detail message goes to Flurry only, as the map key with value "load". The user sees
	 * generic text.
	 */
	private void showErrorDialog(String message) {
		Map<String, String> map = new HashMap<String, String>();
		map.put(message, "load");
		FlurryAgent.logEvent("billing error", map);

		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		adb.setMessage("Billing error!");
		adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (finishOnDismiss) {
					((Activity) context).finish();
				}
			}
		});
		adb.show();
	}

	final void showAlreadyPremiumDialog() {
		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		adb.setMessage(context.getString(R.string.you_already_premium));
		adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (finishOnDismiss) {
					((Activity) context).finish();
				}
			}
		});
		adb.show();
	}

	/**
	 * Inside BillingActivity this also logs "show alert" and sets eventSuffix to "alert", so later
	 * start and end events are tagged as coming from the alert.
	 */
	public void showPurchaseDialog() {

		if (context instanceof BillingActivity) {
			((BillingActivity) context).logFlurryEvent("buy", source, "show alert");
			setEventSuffix(PromptSource.ALERT);
		}

		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		String msg;
		msg = context.getString(R.string.but_premium_you_will_get);
		// When the upgrade prompt applies, the lowercased offline map string is appended before
		// the period, for example "<base>, offline map.".
		if (shouldShowUpgradePrompt()) {
			msg = msg + ", " + context.getString(R.string.map_offline_map).toLowerCase();
		}
		msg = msg + ".";

		adb.setMessage(msg);
		adb.setPositiveButton(context.getString(R.string.buy), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (isPremium) {
					showAlreadyPremiumDialog();
				} else {
					startBuyTask(false);
				}
			}
		});
		adb.setNegativeButton(context.getString(R.string.default_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (finishOnDismiss) {
					((Activity) context).finish();
				}
			}
		});
		// Not cancelable, so only the two buttons close the dialog and the finishOnDismiss
		// handling always runs.
		adb.setCancelable(false);
		adb.show();
	}

	/**
	 * data must be non-null because its extras are read at once. Access is granted only when
	 * resultCode is RESULT_OK, purchase data is present and its productId matches one of the two
	 * product ids. Each other path shows the error dialog with a distinct logged reason.
	 */
	public void handlePurchaseResult(int resultCode, Intent data) {
		int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

		if (resultCode == Activity.RESULT_OK && purchaseData != null) {
			try {
				JSONObject jo = new JSONObject(purchaseData);
				// A missing productId throws JSONException, which is reported as "JSONException"
				// rather than "Invalid SKU".
				String sku = jo.getString("productId");

				// The success events are sent through whichever of the three known activity types
				// hosts the helper. Other contexts send no events.
				if (sku != null && (sku.equals(premiumSkuId) || sku.equals(saleSkuId))) {
					// save preferences to allow access
					if (context instanceof BillingActivity) {
						((BillingActivity) context).logFlurryEvent("buy", source, "end buy " + eventSuffix);
						((BillingActivity) context).logFlurryEvent("activation", "buy", "load");
					}
					if (context instanceof SaleActivity) {
						((SaleActivity) context).logFlurryEvent("buy", source, "end buy");
						((SaleActivity) context).logFlurryEvent("activation", "buy", "load");
					}
					if (context instanceof SuperMapActivity) {
						((SuperMapActivity) context).sendEvent("buy", source, "end buy");
						((SuperMapActivity) context).sendEvent("activation", "buy", "load");
					}

					// 1 is the value OfflineMapChecker.needsOfflinePurchase treats as having
					// access.
					preferences.saveIntPreferences("offline_map_access", 1);
					isPremium = true;

					// show dialog
					AlertDialog.Builder adb = new AlertDialog.Builder(context);
					adb.setMessage(context.getString(R.string.now_you_have_premium));
					adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (finishOnDismiss) {
								((Activity) context).finish();
							}
						}
					});
					adb.show();
				} else {
					showErrorDialog("Invalid SKU");
				}
			} catch (JSONException e) {
				showErrorDialog("JSONException");
			}
		} else {
			showErrorDialog("Invalid code");
		}
	}

	/**
	 * Only BANNER and ALERT change the suffix. Until one is set, it stays "", and BillingActivity
	 * events end with a trailing space, such as "start buy ".
	 */
	public void setEventSuffix(PromptSource pmSource) {
		if (pmSource.equals(PromptSource.BANNER)) {
			eventSuffix = "banner";
		}
		if (pmSource.equals(PromptSource.ALERT)) {
			eventSuffix = "alert";
		}
	}

	public void onBuyClicked(boolean isSaleOffer) {
		if (isPremium) {
			showAlreadyPremiumDialog();
		} else {
			startBuyTask(isSaleOffer);
		}
	}

	/**
	 * Queries owned in-app items through billing API version 3. It returns true and dismisses the
	 * given dialog at the first owned item that matches a product id. When the query succeeds with
	 * no match, it stores 0 and returns false. When the service is unbound or the response code is
	 * not 0, preferences are left as they are and the current isPremium is returned.
	 */
	public boolean restorePurchases(AlertDialog dialog) {
		try {

			if (billingService != null) {

				Bundle ownedItems = billingService.getPurchases(3, context.getPackageName(), "inapp", null);
				int response = ownedItems.getInt("RESPONSE_CODE");
				if (response == 0) {
					ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

					if (purchaseDataList == null) {
						Toast.makeText(context, "purchaseDataList is null", Toast.LENGTH_LONG).show();
						return false;
					}

					if (ownedSkus == null) {
						Toast.makeText(context, "ownedSkus is null", Toast.LENGTH_LONG).show();
						return false;
					}

					// The index runs over purchaseDataList but reads ownedSkus. For example, with
					// owned items [other, offline_map_access_sale], index 1 matches.
					for (int i = 0; i < purchaseDataList.size(); ++i) {
						String sku = ownedSkus.get(i);
						if (sku != null && (sku.equals(premiumSkuId) || sku.equals(saleSkuId))) {
							preferences.saveIntPreferences("offline_map_access", 1);
							isPremium = true;
							Log.d(logTag, "User is premium");

							if (dialog != null && dialog.isShowing()) {
								dialog.dismiss();
							}
							return isPremium;
						}
					}
					preferences.saveIntPreferences("offline_map_access", 0);
					isPremium = false;
				}
			}
		} catch (RemoteException e) {
			Toast.makeText(context, "Billing RemoteException", Toast.LENGTH_LONG).show();

			return false;
		}
		return isPremium;
	}

	public void unbindBillingService() {
		context.unbindService(serviceConnection);
	}

	/**
	 * The request runs off the main thread, and onPostExecute shows its outcome on the main
	 * thread. If the service has not connected yet, the null dereference lands in the generic
	 * catch and the task reports failure with the "Invalid buy" error.
	 */
	public void startBuyTask(boolean saleOffer) {
		final boolean sale = saleOffer;
		AsyncTask<Void, Void, Integer> buyTask = new AsyncTask() {

			private int resultFailed = 0;
			private int resultSuccess = 1;
			private int resultAlreadyOwned = 2;

			@Override
			protected void onPreExecute() {
				if (context instanceof BillingActivity) {
					((BillingActivity) context).logFlurryEvent("buy", source, "start buy " + eventSuffix);
				}
				if (context instanceof SaleActivity) {
					((SaleActivity) context).logFlurryEvent("buy", source, "start buy");
				}
				if (context instanceof SuperMapActivity) {
					((SuperMapActivity) context).sendEvent("buy", source, "start buy");
				}
			}

			@Override
			protected Object doInBackground(Object[] params) {
				int result = resultFailed;
				try {

					// false selects the regular product id, and true selects the sale one.
					String sku = premiumSkuId;
					if (sale) {
						sku = saleSkuId;
					}

					Bundle buyIntentBundle = billingService.getBuyIntent(3, context.getPackageName(), sku, "inapp",
							"bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
					int response = buyIntentBundle.getInt("RESPONSE_CODE");
					// Response 0 means success. The flow's result returns to the activity's
					// onActivityResult with request code 1001.
					if (response == 0) {
						PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
						((Activity) context).startIntentSenderForResult(pendingIntent.getIntentSender(), 1001,
								new Intent(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue(),
								Integer.valueOf(0));
						result = resultSuccess;
					} else if (response == 7) {
						result = resultAlreadyOwned;
					}
				} catch (RemoteException e) {
					Log.d(logTag, "RemoteException");
				} catch (IntentSender.SendIntentException e) {
					Log.d(logTag, "SendIntentException");
				} catch (Exception e) {

				}

				return result;
			}

			@Override
			protected void onPostExecute(Object result) {
				Integer i = (Integer) result;
				// The boxed result is unboxed for these int comparisons.
				if (i == resultSuccess) {
					Log.d(logTag, "Billing is success");
				} else if (i == resultFailed) {
					showErrorDialog("Invalid buy");
				} else {
					showAlreadyPremiumDialog();
				}
			}
		};

		// From API 11 the task goes to the thread pool executor, so it is not queued behind other
		// tasks on the serial executor.
		if (Build.VERSION.SDK_INT >= 11) {
			buyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
		} else {
			buyTask.execute();
		}
	}

	/**
	 * Returns true when the stored "is_offline_map_paid" value is not "0" and the stored start
	 * language differs from the device language. For example, stored "en", device "de" and paid
	 * "1" give true.
	 */
	public boolean shouldShowUpgradePrompt() {
		String isOfflineMapPaidString = preferences.loadStringPreferences("is_offline_map_paid");
		String actualLanguage = preferences.loadStringPreferences("start_default_language");
		String currentLanguage = Locale.getDefault().getLanguage();
		return !isOfflineMapPaidString.equals("0") && !actualLanguage.equals(currentLanguage);
	}

	/**
	 * Shows no alert itself. It runs restorePurchases(null) after 1000 ms on the calling thread's
	 * looper. If the binding has not connected by then, that call changes nothing.
	 */
	public void showAlertDelayed() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				restorePurchases(null);
			}
		}, 1000);
	}
}
