/*
 * Robolectric tests of the premium purchase and of the offline_map_access preference it writes.
 * The default host uses UnpaidBillingService, which owns nothing and whose buy screen ends as a
 * cancelled buy. paidStore swaps in a store that reports chosen SKUs as owned and completes a buy
 * with RESULT_OK. The tests check the offer's messages, the preference, and the gates it lifts:
 * the map's buy layout and the ad row of a list. They also cover a buy of a mismatched product,
 * ownership of the sale SKU restored on opening, and the main menu's sale row.
 */
package com.beldario.appid1012.billing;

import static com.beldario.appid1012.start.PopUpTest.newProcess;
import static com.beldario.appid1012.start.PopUpTest.pref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.beldario.appid1012.MainMenuTest;
import com.beldario.appid1012.R;
import com.beldario.appid1012.host.AppHost;
import com.beldario.appid1012.host.Endpoints;
import com.beldario.appid1012.host.LocalServer;
import com.beldario.appid1012.host.UnpaidBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * A paid store, played by test code only: it owns the SKUs in owned, and its buy screen
     * completes a buy of product (RESULT_OK), which it then owns.
     */
    private static AppHost paidStore(final List<String> owned, final String product) throws Exception {
        // The local server starts and becomes the proxy before the app launches, so the app's
        // requests reach it.
        LocalServer server = Endpoints.server();
        server.start();
        server.becomeProxy();
        // owned is shared by getPurchases and buy, so a product bought below is reported as owned
        // on every later query.
        final UnpaidBillingService store = new UnpaidBillingService(RuntimeEnvironment.getApplication()) {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
                Bundle bundle = super.getPurchases(apiVersion, packageName, type, token);
                // Both lists carry the bare SKU strings from owned.
                bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned));
                bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned));
                return bundle;
            }
        };
        newProcess();
        return new AppHost(server) {
            @Override
            protected IBinder billingService() {
                return store;
            }

            @Override
            protected void buy(Activity caller, int requestCode) {
                owned.add(product);
                shadowOf(caller).callOnActivityResult(requestCode, Activity.RESULT_OK, new Intent()
                        .putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + product + "\"}"));
            }
        }.launch();
    }

    /** Opens the premium offer from the map's pop-up; the offer asks the store what is owned. */
    private static void openOffer(AppHost host) {
        host.step("click:Buy");
        assertEquals(Arrays.asList("BillingActivity", "EasyMapActivity", "StartActivity"), host.stackNames());
        assertEquals("popup", host.top().getIntent().getStringExtra("from"));
        assertTrue(host.texts().contains("TextView #message With Premium you get no ads, offline map."));
        // Lets up to one second of posted main-looper work run, so the ownership query has
        // finished before the tests read the preference.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void theUnpaidStoreOwnsNothingAndACancelledBuyShowsTheError() throws Exception {
        newProcess();
        AppHost host = AppHost.start(true).launch();
        openOffer(host);
        assertEquals(0, pref(host, "offline_map_access"));
        host.step("click:Buy");
        assertTrue(host.outsideIntents().toString().contains("com.beldario.appid1012.host.BUY null Bundle[{sku=offline_map_access1012}]"));
        assertTrue(host.texts().contains("TextView #message Billing error!"));
        host.step("click:OK");
        assertEquals(Arrays.asList("EasyMapActivity", "StartActivity"), host.stackNames());
        assertEquals(0, pref(host, "offline_map_access"));
        // With nothing bought, the map still shows its buy layout.
        assertEquals(View.VISIBLE, host.find("super_map_buy_layout").getVisibility());
    }

    @Test
    public void aCompletedBuyWritesAccessAndLiftsTheGates() throws Exception {
        AppHost host = paidStore(new ArrayList<String>(), "offline_map_access1012");
        openOffer(host);
        assertEquals(0, pref(host, "offline_map_access"));
        host.step("click:Buy");
        assertTrue(host.texts().contains("TextView #message Now you have Premium. Thank you!"));
        assertEquals(1, pref(host, "offline_map_access"));
        host.step("click:OK");

        assertEquals(View.GONE, host.top().findViewById(R.id.super_map_buy_layout).getVisibility());
        host.step("click:List");
        host.step("click:Sights");
        ListView list = (ListView) host.find("map_listView");
        // With access written, the list has 4 rows beyond its headers and no ad row among them.
        assertEquals("no ad slot", 4, list.getCount() - list.getHeaderViewsCount());
    }

    @Test
    public void aBuyOfAnotherProductGrantsNothing() throws Exception {
        // The buy completes but names another product, so the offer reports an error and grants
        // nothing.
        AppHost host = paidStore(new ArrayList<String>(), "offline_map_access_other");
        openOffer(host);
        host.step("click:Buy");
        assertTrue(host.texts().contains("TextView #message Billing error!"));
        assertEquals(0, pref(host, "offline_map_access"));
    }

    @Test
    public void aStoreThatOwnsTheSaleSkuRestoresAccess() throws Exception {
        // product is null because no buy is expected: owning the sale SKU already sets access to 1
        // when the offer opens.
        AppHost host = paidStore(new ArrayList<>(Arrays.asList("offline_map_access_sale")), null);
        openOffer(host);
        assertEquals(1, pref(host, "offline_map_access"));
        host.step("click:Buy");
        assertTrue(host.texts().contains("TextView #message You already have Premium."));
        host.step("click:OK");
        assertEquals(Arrays.asList("EasyMapActivity", "StartActivity"), host.stackNames());
    }

    @Test
    public void theMainMenusSaleRowAsksTheUnpaidStoreForTheSaleSkuAndPremiumStaysLocked() throws Exception {
        AppHost host = MainMenuTest.mainMenu(AppHost.start(true).launch());
        host.step("click:Premium at a sale price");
        assertEquals("SaleActivity", host.stackNames().get(0));
        // The unpaid store owns nothing, so opening the sale screen writes no access.
        assertEquals(0, pref(host, "offline_map_access")); // the store owns nothing
        host.step("click:Buy");
        assertTrue(host.outsideIntents().toString().contains("com.beldario.appid1012.host.BUY null Bundle[{sku=offline_map_access_sale}]"));
        assertTrue(MainMenuTest.shown(host, "Billing error!")); // the store's buy screen ends as a cancelled buy
        host.step("click:OK");
        assertEquals("MainActivity", host.stackNames().get(0));
        assertEquals(0, pref(host, "offline_map_access"));
    }
}
