/*
 * Shows a swipeable pager of contact pages, one for each marker, in the order MapHelper.sortData
 * gives for the device's current location. onCreate reads the map, item and server ids from the
 * intent and asks the subclass for markers through getAllMarkers. It sorts them into sortedData
 * and opens the pager at the page whose id or server id matches. ScreenSlidePagerAdapter reads
 * sortedData and writes cpf, currentPosition and registeredFragments back into this activity.
 * sortedData must therefore be set before the adapter is attached.
 */
package com.beldario.appid1012.map_module.contact_page;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.beldario.appid1012.R;
import com.beldario.appid1012.display.TitleColorStore;
import com.beldario.appid1012.helper.IntentChooser;
import com.beldario.appid1012.helper.MyPreferencesManager;
import com.beldario.appid1012.helper.MyTaskGet;
import com.beldario.appid1012.helper.Settings;
import com.beldario.appid1012.helper.SubActivity;
import com.beldario.appid1012.helper.TipLeftRightActivity;
import com.beldario.appid1012.map_module.MapHelper;
import com.beldario.appid1012.map_module.MarkersSorted;
import com.beldario.appid1012.map_module.MyLocationManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public abstract class ContactPageActivity extends SubActivity {
	final String LOG_TAG = "ContactPageActivity";
	public ContactPageFragment cpf;
	public Object object;
	WeakReference<MyLocationManager> myLocationManagerWeakReference;
	String mapId = "";
	String serverId = "";
	int itemId = 0;
	int currentPosition = 0;
	int currentVersion = 0;
	Location currentLocation = null;
	MarkersSorted[] sortedData;
	ViewPager mPager;
	String mainDbFileName;
	SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

	public ContactPageActivity() {
		super();
	}

	/**
	 * Linear scan that parses each item's "id" string to an int; a non-numeric id throws
	 * NumberFormatException. If nothing matches it returns 0, so an unknown id opens the first
	 * page.
	 */
	private int getPositionById(int id) {
		// получаем позицию переданного itemid в отсоритированном массиве
		for (int i = 0; i < sortedData.length; i++) {
			if (Integer.valueOf(sortedData[i].item.get("id")) == id) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Same scan on "server_id"; items without one are skipped, and no match falls back to position
	 * 0.
	 */
	private int getPositionByServerId(String serverId) {
		// получаем позицию переданного serverid в отсоритированном массиве
		for (int i = 0; i < sortedData.length; i++) {
			String sid = sortedData[i].item.get("server_id");
			if (sid!=null && sid.equals(serverId)) {
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * The tip activity is started only while the stored "tip_contact_page" value is 0.
	 */
	private void showTip() {
		MyPreferencesManager mpm = new MyPreferencesManager(this);
		int tip = mpm.loadIntPreferences("tip_contact_page");
		if (tip == 0) {
			Intent intent = new Intent(this, TipLeftRightActivity.class);
			intent.putExtra("tip_key", TipLeftRightActivity.CONTACT_PAGE);
			startActivity(intent);
		}
	}	
	
	/**
	 * Reads currentPosition, which instantiateItem sets just before calling here, so the URL and
	 * the position passed to the task belong to the page just created. Nothing runs when the URL
	 * is null or empty.
	 */
	public void downloadJSON() {
		String currentUrl = sortedData[currentPosition].item.get("more_info_url");
		MyTaskGet task = new MyTaskGet(this, "ContactPageActivity", currentPosition, null);
		if (currentUrl != null && !currentUrl.equals("")) {
			task.execute(currentUrl);
		}
	}

	/**
	 * Markers from the subclass; a null or empty result leaves the pager unset.
	 */
	protected abstract SparseArray<HashMap<String, String>> getAllMarkers();

	/**
	 * Looks up the MediaStore DATA column of the first row for a content Uri. When the query
	 * returns no cursor it falls back to uri.getPath(); a null uri gives null.
	 */
	public String getPath(Uri uri) {
		String path = null;
		if (uri != null) {
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = managedQuery(uri, projection, null, null, null);
			if (cursor != null) {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				path = cursor.getString(column_index);
			} else
				path = uri.getPath();
		}
		return path;
	}

	public Fragment getRegisteredFragment(int position) {
		return registeredFragments.get(position);
	}

	/**
	 * The object is always stored, but it is shown only if the page at that position is still
	 * registered, that is, instantiated and not yet destroyed.
	 */
	public void loadMyView(Object object, int position) {
		this.object = object;
		ContactPageFragment fragment = (ContactPageFragment) getRegisteredFragment(position);
		if (this.object != null && fragment != null)
			fragment.loadMyView(this.object);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(LOG_TAG, "requestCode= " + requestCode);
		// проверяем, какое Activity вернулось результатом
		switch (requestCode) {
		// если загружаем фото
		case 799:
			Log.d(LOG_TAG, "resultCode= " + resultCode);
			if (resultCode == RESULT_OK) {
				Log.d(LOG_TAG, "data= " + data);
				Uri selectedImage = data.getData();
				getPath(selectedImage);
			}
			break;
		}

		// returned from editing the contact page
		if (requestCode == 5644 && resultCode == RESULT_OK) {
			Log.d(LOG_TAG, "RESULT_OK");
			getAllMarkers();
			cpf.refreshText();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.contact_page, null, false);
		mDrawer.addView(v, 0);

		Settings settings = new Settings();
		mainDbFileName = settings.getDbFileName(this, "ContactPageActivity");

		// itemId is 0 when the extra is missing; -1 means the page is looked up by server_id
		// instead.
		mapId = getIntent().getStringExtra("map_id");
		itemId = getIntent().getIntExtra("id", 0);
		serverId = getIntent().getStringExtra("server_id");

		myLocationManagerWeakReference = new WeakReference<MyLocationManager>(new MyLocationManager(this, "ContactPageActivity"));
		
		currentLocation = myLocationManagerWeakReference.get().getLocation();

		SparseArray<HashMap<String, String>> allMarkers = getAllMarkers();
		// The swipe tip needs at least two markers; with one page there is nothing to swipe.
		if (allMarkers != null && allMarkers.size() > 1) {
			showTip();
		}
		
		MapHelper mapHelper = new MapHelper(myPreferencesManager);
		// sortData is called even for a null or empty marker set; only the pager setup is skipped.
		sortedData = mapHelper.sortData(currentLocation, allMarkers);
		if (allMarkers != null && allMarkers.size() > 0) {

			mPager = (ViewPager) findViewById(R.id.contact_page_pager);
			ScreenSlidePagerAdapter adapter = new ScreenSlidePagerAdapter(this, getSupportFragmentManager());
			mPager.setAdapter(adapter);
			// Example: an intent with id -1 and server_id "abc" selects the first sorted item
			// whose server_id is "abc", else page 0.
			if (itemId != -1) {
				currentPosition = getPositionById(itemId);
			} else {
				currentPosition = getPositionByServerId(serverId);
			}
			Log.d(LOG_TAG, "currentPosition= " + currentPosition);
			mPager.setCurrentItem(currentPosition);

			TitleColorStore titleColorStore = new TitleColorStore(this);

			PagerTabStrip strip = (PagerTabStrip) mPager.findViewById(R.id.contact_page_strip);
			strip.setDrawFullUnderline(true);
			strip.setTabIndicatorColor(titleColorStore.getTitleColor());
			strip.setBackgroundColor(Color.WHITE);
			// Titles of the pages beside the current one are drawn at half opacity.
			strip.setNonPrimaryAlpha((float) 0.5);
			strip.setTextColor(titleColorStore.getTitleColor());
			// Scaled pixels, so the tab text follows the user's font size.
			strip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.favorite:
			// The chooser is only constructed; setting result to true marks the item as handled.
			IntentChooser showFavorite = new IntentChooser(this, "favorites", "", "");
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(LOG_TAG, "onResume");
	}

	@Override
	public void onStop() {
		super.onStop();
		// The weak reference may already be cleared, hence the check before disconnecting the
		// location client.
		if (myLocationManagerWeakReference.get() != null)
			myLocationManagerWeakReference.get().disconnectClient();
	}

	public void setActionBarTitle(String title) {
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Does nothing when the activity has no support action bar.
			actionBar.setTitle(title);
		}
	}
}
