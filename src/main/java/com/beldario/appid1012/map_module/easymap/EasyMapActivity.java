/*
 * Runs a map screen whose side list shows either a catalog of map groups and maps or a sorted list
 * of points, and whose toolbar search, favorites menu item and right-hand directions drawer drive
 * the base map activity. The inherited data field is the shared state: getAllMarkers fills it from
 * the user table, the main markers database or saved search results, depending on flags and on ids
 * stored by setMapId and setFromSearchServerId. setMyAdapter then shows the marker list when data
 * has rows and the catalog otherwise. clearParameters resets those ids before the up button
 * returns to the catalog. Routes are computed on the offline map fragment after switching to it if
 * needed, with start and end points arriving through onActivityResult.
 */
package com.beldario.appid1012.map_module.easymap;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.beldario.appid1012.R;
import com.beldario.appid1012.billing.OfflineMapChecker;
import com.beldario.appid1012.database.DbManager;
import com.beldario.appid1012.database.EasySearchTable;
import com.beldario.appid1012.database.MapList;
import com.beldario.appid1012.database.MapListFirst;
import com.beldario.appid1012.database.MarkersTable;
import com.beldario.appid1012.database.UserTable;
import com.beldario.appid1012.database.VersionTable;
import com.beldario.appid1012.display.TitleColorStore;
import com.beldario.appid1012.helper.BingKeys;
import com.beldario.appid1012.helper.DownloadHelper;
import com.beldario.appid1012.helper.MyPreferencesManager;
import com.beldario.appid1012.helper.MyTaskGet;
import com.beldario.appid1012.helper.Settings;
import com.beldario.appid1012.map_module.CircleSmallView;
import com.beldario.appid1012.map_module.CircleView;
import com.beldario.appid1012.map_module.MarkersAdapter;
import com.beldario.appid1012.map_module.MarkersSorted;
import com.beldario.appid1012.map_module.RoutingHelper;
import com.beldario.appid1012.map_module.SearchPoiCategoriesAdapter;
import com.beldario.appid1012.map_module.SuperMapActivity;
import com.beldario.appid1012.menu.DownloadButton;
import com.beldario.appid1012.promo.AdManager;
import com.beldario.appid1012.start.StartActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

public class EasyMapActivity extends  SuperMapActivity {
	final String LOG_TAG = "EasyMapActivity";
	ImageView carImage;
	ImageView footImage;
	/**
	 * When true, getAllMarkers builds the points from the saved easy-search table;
	 * searchPressFromKeyboard sets it.
	 */
	protected boolean isGetMarkersFromSearch;
	/**
	 * When true, getAllMarkers loads only favorite user points and ignores the search flag; it is
	 * reset when no favorites exist.
	 */
	public boolean isGetMarkersFromFavorites;
	public MarkersAdapter markersAdapter;
	/**
	 * Request code whose RESULT_OK answer makes onActivityResult re-sort and refresh the marker
	 * list.
	 */
	public final int SAVE_POINT_IN_ROUTE = 5444;
	private Location lastLocation;
	public LinearLayout upButton;
	public EasyMapSearchHelper easyMapSearchHelper;
	EasyMapToolbarSearch easyMapToolbarSearch;
	public final String MAP_TYPE = "Normal";
	
	protected Menu menu;
	
	/**
	 * Minimum text length that starts a live search while typing; shorter text falls back to the
	 * no-query search.
	 */
	final int LIVE_SEARCH_CHAR_LIMIT = 3;
	/**
	 * Latest query typed while a search was already running, stored here instead of starting a
	 * second search.
	 */
	protected String pendingQuery;
	
	LinearLayout searchResultsContainer;
	
	/**
	 * Routing mode toggled by allocateCar and allocateFoot; setRightDrawer sets it to true before
	 * building RoutingHelper.
	 */
	boolean isByCar = true;
	
	/**
	 * Id of the selected map group; null makes setCatalog show the top level.
	 */
	public String mapIdFirst = null;
	/**
	 * Copy of mapIdFirst kept by clearParameters so the up button can restore the group after the
	 * current ids are nulled.
	 */
	String mapIdFirstOld = null;
	String mapIdOld = null;
	/**
	 * Cached database file name; getColumns fetches it again if it is still empty.
	 */
	String mainDbFileName = "";
	
	//Right drawer controls
	ProgressBar progressBar;
	TextView percentText;
	DownloadButton myDownloadButton;
	LinearLayout rightDrawerHaveMap;
	LinearLayout rightDrawerNoMap;
	/**
	 * Progress updater from downloadHelper.showProgress; onResume only starts another when this
	 * one is missing or finished, so resuming never runs two updaters.
	 */
	Thread showProgressThread;
	
	View upButtonContainer;

	RoutingHelper routingHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		// Runs after super.onCreate, so this activity is fully set up underneath when
		// StartActivity opens on top of it.
		startStartActivity();
		
		mainDbFileName = new Settings().getDbFileName(this, LOG_TAG);

		easyMapSearchHelper = new EasyMapSearchHelper(this);
		
		searchResultsContainer= (LinearLayout) findViewById(R.id.easy_map_search_results_container);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// Keeps the toolbar drawn above sibling views that share its parent, such as the map.
		toolbar.bringToFront();
		
		setSupportActionBar(toolbar);
		
		setHomeButtonToActionBar(toolbar);
		
		easyMapToolbarSearch = new EasyMapToolbarSearch(this, toolbar);
		
		// Gaining focus closes the native ad and, unless a search is already running, shows the
		// no-query search results.
		easyMapToolbarSearch.toolbarSearchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

	        @Override
	        public void onFocusChange(View v, boolean hasFocus) {
	            if (hasFocus) {
	            	EasyMapActivity.super.closeNativeAd();
	            	
	            	boolean isSearchInProgress = easyMapSearchHelper.isSearchInProgress;
	            	
	            	if(!isSearchInProgress)
	            	{
	            		easyMapSearchHelper.startSearchNoQuery();
	            	}
	            } 
	        } 
	    });
		
		easyMapToolbarSearch.toolbarSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {        
		    @Override
		    public boolean onEditorAction(TextView v, int action, KeyEvent event) {   
		    	boolean isHandled = false;
		        
		    	// Only the keyboard's search action is consumed; returning false for other actions
		    	// leaves them to default handling.
		    	if (action == EditorInfo.IME_ACTION_SEARCH){
					
					sendEvent("easy search", "search press", "loads");
					
					easyMapSearchHelper.savePointsToDb(true);
		        
		            isHandled = true;
		        }
		    	
		        return isHandled;
		    } 
		});
		
		easyMapToolbarSearch.toolbarSearchView.addTextChangedListener(new TextWatcher() {
	        
	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	        @Override
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	        	

	        	// With 3 or more characters a live search starts; if one is running the text is
	        	// parked in pendingQuery so the running search isn't interrupted.
	        	if(s.toString().length() >= LIVE_SEARCH_CHAR_LIMIT)
	        	{
	        		boolean isSearchInProgress = easyMapSearchHelper.isSearchInProgress;
	        		if(!isSearchInProgress)
	                {
	                	easyMapSearchHelper.startSearch(s.toString());
	                }
	                else
	                {
	                	pendingQuery = s.toString();
	                }
	        	}
	        	else
	        	{
	        		// Text shorter than the limit shows no-query results only when idle; while a
	        		// search runs, nothing is queued for it.
	        		boolean isSearchInProgress = easyMapSearchHelper.isSearchInProgress;
		        	
	        		if(!isSearchInProgress)
	                {
	        			easyMapSearchHelper.startSearchNoQuery();
	                }
	        	}
	        }

	        @Override
	        public void afterTextChanged(Editable s) 
	        {
	        	
	        }
	    });
		
		LayoutInflater inflater = (LayoutInflater) EasyMapActivity.this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// lv is passed only for layout params with attach false; setMyAdapter later adds this view
		// as a list header.
		upButtonContainer = inflater.inflate(R.layout.up_button, lv, false);
		upButton = (LinearLayout) upButtonContainer.findViewById(R.id.up_button_layout);
		
		setRightDrawer();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the drawer toggle icon with the drawer state after any restored state has been
		// applied.
		mDrawerToggle.syncState();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		
		if (markersAdapter != null) {
			// Re-sorts the current data by the last known location, since distances may have
			// changed while paused.
			markersAdapter.refreshListView(mapHelper.sortData(lastLocation,
					data));
		}
		
		android.support.v7.app.ActionBar ab = getSupportActionBar();
		TitleColorStore titleColorStore = new TitleColorStore(this);
		
		if (ab != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
		{
			ab.setBackgroundDrawable(new ColorDrawable(titleColorStore.getTitleColor()));
			ab.setHomeButtonEnabled(true);
			ab.setDisplayHomeAsUpEnabled(true);
		}
		
		// Avoids a second progress updater when the previous thread is still alive.
		if(showProgressThread == null || !showProgressThread.isAlive())
		{
			showProgressThread = downloadHelper.showProgress(progressBar, percentText, myDownloadButton, DownloadHelper.VECTOR_MAP);
		}
	}

	@Override
	public void onPause() {

		super.onPause();
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		mDrawerToggle.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Fills the list with a catalog, which has three forms: top-level groups from MapListFirst,
	 * maps inside the group mapIdFirst, or a flat list of all maps when the group table doesn't
	 * exist.
	 */
	public void setCatalog(){
		hideCircles();
		mapListViewFragment.hideNoItemText();
		String dbFileName = new Settings().getDbFileName(this, LOG_TAG);
		
		MapListFirst mapListFirst = new MapListFirst(this, dbFileName);
		
		SearchPoiCategoriesAdapter adapter;
		
		// The group table is checked without being created, so a database without groups goes to
		// the flat branch.
		if(mapListFirst.isTableExistsWithoutCreating())
		{
			SparseArray <HashMap <String, String>> data;
			if(mapIdFirst == null)
			{
				upButton.setVisibility(View.GONE);
				// Top level: no up button, and the adapter gets true to mark its rows as groups.
				data = mapListFirst.select(new String[] { "map_id",
						"map_name" }, "map_name ASC");
				mapListFirst.closeDatabase();
				
				adapter = new SearchPoiCategoriesAdapter(this, data, true);
			}
			else
			{
				upButton.setVisibility(View.VISIBLE);

				MapList mapList = new MapList(this, dbFileName);
				
				// Inside a group: only maps whose map_id_first equals mapIdFirst, sorted by name,
				// with the up button shown to return to the groups.
				data = mapList.select(new String[] { "map_id",
						"map_name" }, "map_id_first=?", new String[]{mapIdFirst}, "map_name ASC");
				
				mapList.closeDatabase();
				
				adapter = new SearchPoiCategoriesAdapter(this, data, false);
			}
		}
		else
		{
			upButton.setVisibility(View.GONE);

			// Flat catalog: there is no level above, so the up button is hidden.
			MapList mapList = new MapList(this, dbFileName);
			
			SparseArray <HashMap <String, String>> data = mapList.select(new String[] { "map_id",
					"map_name" }, "map_name ASC");
			mapList.closeDatabase();
			
			adapter = new SearchPoiCategoriesAdapter(this, data, false);
		}
		
		
		lv.setDividerHeight(1);
		lv.setAdapter(adapter);
	}

	@Override
	protected void setMyAdapter(Location lastLocation, CircleView circleView,
			CircleSmallView circleSmallView) {
		Log.d(LOG_TAG, "setMyAdapter");
		
		super.closeNativeAd();
		
		// Stored for getList, onResume and onActivityResult, which all sort points by distance
		// from it.
		this.lastLocation = lastLocation;

		if (lv != null) {
			
			// Reassigned on every call; the click drops the current points and returns to the
			// catalog.
			upButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					if(data != null)
					{
						data.clear();
					}
					
					// If a map's points are shown while mapIdFirst is null, the saved group id is
					// put back so clearParameters copies it into mapIdFirstOld again instead of
					// losing it.
					if(mapIdFirst == null)
					{
						if(mapId != null)
						{
							mapIdFirst = mapIdFirstOld;
						}
					}
					
					clearParameters();
					
					setCatalog();
				}
			});
			
			// Adds the up button header only once, because this method runs on every adapter
			// refresh.
			if(lv.getHeaderViewsCount() == 0)
			{
				lv.addHeaderView(upButtonContainer);
			}
			
			// Points present means the marker list; otherwise the catalog is shown.
			if (data != null && data.size() > 0) {
				
				setMarkersAdapter();
			} 
			else
			{
				setCatalog();
			}
		}
	}

	private void setMarkersAdapter() 
	{
		showBigCircle(1);
		
		// The small circle is only shown when there are at least two points.
		if (data != null && data.size() > 1) 
		{
			showFirstSmallCircle(1);
		}

		markersAdapter = new MarkersAdapter(EasyMapActivity.this,
				getList(lastLocation), null, null);

		// The up button is visible over a point list so the user can leave it.
		upButton.setVisibility(View.VISIBLE);
		lv.setAdapter(markersAdapter);
	}
	
	/**
	 * Forgets the current selection, saving non-null map ids in the old fields first, so the next
	 * getAllMarkers keeps the current data unless a flag or id is set again.
	 */
	public void clearParameters()
	{
		markersAdapter = null;
		if(mapId != null)
		{
			mapIdOld = mapId;
		}
		if(mapIdFirst != null)
		{
			mapIdFirstOld = mapIdFirst;
		}
		fromLongClickServerId = null;
		fromSearchServerId = null;
		mapId = null;
		mapIdFirst = null;
		isGetMarkersFromFavorites = false;
		isGetMarkersFromSearch = false;
	}

	/**
	 * Sorts the points by distance from lastLocation, then inserts ad placeholders when AdManager
	 * says ads should be shown.
	 */
	private MarkersSorted[] getList(Location lastLocation) 
	{
		MarkersSorted[] list = mapHelper.sortData(lastLocation,
				data);

		AdManager adManager = new AdManager();

		if (adManager.shouldShowAds(this, myPreferencesManager)) {
			list = getListWithAds(list);
		}

		return list;
	}
	
	// Inserts an empty ad placeholder at every 7th position
	private MarkersSorted[] getListWithAds(MarkersSorted[] list) 
	{

		// For 10 points: 10 + 10/7 = 11, adCount = 11/7 + 1 = 2, so listWithAds has 12 slots with
		// placeholders at 0 and 7. For an empty list adCount is 1, giving one placeholder.
		int globalPointCount = list.length + (list.length / 7);

		int adCount = (globalPointCount / 7) + 1;

		MarkersSorted[] listWithAds = new MarkersSorted[list.length + adCount];

		int offset = 0;
		for (int i = 0; i < listWithAds.length; i++) {
			
			// Once adCount reaches 0 no more placeholders are added, so with 13 points the slots
			// are 16 and ads sit at 0, 7 and 14.
			if (i % 7 == 0 && adCount != 0) 
			{
				listWithAds[i] = new MarkersSorted(null, 0, false);
				offset++;
				adCount--;
			} 
			else 
			{
				// offset counts placeholders inserted so far, so each real point keeps its sorted
				// order.
				listWithAds[i] = list[i - offset];
			}
		}

		return listWithAds;
	}

	@Override
	protected void hideInfoWindow() {
		if (infoWindowHelper != null) {
			infoWindowHelper.hideInfoWindow();
		}
	}

	@Override
	protected void showInfoWindow(HashMap<String, String> item, View osmMapView,
			GoogleMap googleMap) {
		// Circles are hidden only when an info window was actually shown.
		if (infoWindowHelper != null) {
			infoWindowHelper.showInfoWindow(item, osmMapView,
					googleMap);
			hideCircles();
		}
	}

	@Override
	protected BaseAdapter getMarkersAdapter() {
		return markersAdapter;
	}

	@Override
	protected void getAllMarkersAsync() {}

	@Override
	protected SparseArray <HashMap <String, String>> getAllMarkers() 
	{
		Log.d(LOG_TAG, "getAllMarkers");

		// The order sets the priority: favorites first, then search results, then ids chosen from
		// the database.
		if (isGetMarkersFromFavorites) {
			data = getAllMarkersFromFavorite();
		} else if(isGetMarkersFromSearch){
			data = getAllMarkersFromSearchToMap();
		} else {
			SparseArray <HashMap <String, String>> longClickedRows = null;
			String [] necessaryColumns = getColumns();
			
			DbManager markersTable = new MarkersTable(this, mainDbFileName);
			// Returns null before the user table is opened if the main markers table is missing;
			// nothing is shown from the database then.
			if(!markersTable.isTableExistsWithoutCreating())
			{
				return null;
			}
			
			DbManager userTable = new UserTable(this);
			
			// Fixed column set for user points; the main table uses getColumns, which depends on
			// the database version.
			String [] necessaryColumnsUser = new String[] { "latitude",
					"longitude", "name", "icon_url","server_id", "more_info_url","favorite", "id", "map_id", "map_name" };
			
			// A long-clicked point is looked up in the user table first, then in the main markers
			// table; the result is kept separately and merged at the end.
			if(fromLongClickServerId != null)
			{
				longClickedRows = userTable.select(
						necessaryColumnsUser, "server_id=?",
						new String[] { fromLongClickServerId }, null, null, "id", null);
				
				if(longClickedRows.size() == 0)
				{
					longClickedRows = markersTable.select(
					necessaryColumns, "server_id=?",
					new String[] { fromLongClickServerId }, null, null, "id", null);
				}
			}
			
			if(fromSearchServerId != null)
			{
				Log.d(LOG_TAG, "fromSearchServerId = " + fromSearchServerId);
				
				// A search result replaces data with the single matching point, again user table
				// first.
				data = userTable.select(
				necessaryColumnsUser, "server_id=?",
				new String[] { fromSearchServerId }, null, null, "id", null);
				
				if(data.size() == 0)
				{
					data = markersTable.select(
					necessaryColumns, "server_id=?",
					new String[] { fromSearchServerId }, null, null, "id", null);
				}
				
				Log.d(LOG_TAG, "data.size() = " + data.size());
			}
			
			// A chosen map replaces data with all of that map's points, overriding any search
			// match above.
			if(mapId != null)
			{
				Log.d(LOG_TAG, "mapId");
				data = markersTable.select(
				necessaryColumns, "map_id=?",
				new String[] { mapId }, null, null, "id", null);
				
				Log.d(LOG_TAG, "mapId data.size() = " + data.size());
			}
			
			// Only the first long-clicked row is added, under key data.size(), so with 3 existing
			// rows it gets key 3 and the keys stay contiguous.
			if(longClickedRows != null && longClickedRows.size() > 0)
			{
				if(data != null)
				{
					data.append(data.size(), longClickedRows.get(0));
				}
				else
				{
					data = longClickedRows;
				}
			}
			
			markersTable.closeDatabase();
			userTable.closeDatabase();
			
			
			// If no flag or id was set, data still holds whatever it held before this call.
			if(data != null)
			{
				Log.d(LOG_TAG, "data.size() = " + data.size());
			}
			else
			{
				Log.d(LOG_TAG, "data = null");
			}
			
		}
		
		return data;
	}

	protected SparseArray <HashMap <String, String>> getAllMarkersFromFavorite() 
	{
		DbManager userTable = new UserTable(this);
		
		data = userTable.select(new String[] { "latitude",
				"longitude", "name", "icon_url","server_id", "more_info_url","favorite", "id", "map_id", "map_name", "description" },
				"favorite=?", new String[] { "1" }, null, null, "id", null);
		userTable.closeDatabase();
		
		// An empty favorites list shows a toast and clears the flag, so the next refresh goes back
		// to normal loading.
		if(data.size() == 0)
		{
			Toast.makeText(this, getString(R.string.favorites_empty), Toast.LENGTH_LONG).show();
			isGetMarkersFromFavorites = false;
		}
		
		return data;
	}

	private String[] getColumns() {
		String [] necessaryColumns;
		Log.d(LOG_TAG, "mainDbFileName = " + mainDbFileName);
		// Reloads the file name if onCreate didn't set it yet.
		if(mainDbFileName.isEmpty())
		{
			mainDbFileName = new Settings().getDbFileName(this, LOG_TAG);
		}
		DbManager versionTable= new VersionTable(this, mainDbFileName);
		
		int sqlite = 0;

		if(versionTable.isTableExists())
		{
			SparseArray <HashMap <String, String>> versionRows;
			versionRows = versionTable
						.select(new String[] { "sqlite" });
			
			if(versionRows != null && versionRows.size() != 0)
			{
				HashMap<String, String> map = versionRows.get(0);
				// The stored schema number decides the columns; a version above 1 adds the author,
				// website, rating and recommendation columns.
				sqlite = Integer.valueOf(map.get("sqlite"));
			}
		}
		versionTable.closeDatabase();
		
		if(sqlite > 1)
		{
			necessaryColumns = new String[] { "latitude",
					"longitude", "name", "icon_url","server_id", "more_info_url","favorite", "id", "map_id", "map_name","descriptionAuthor", "website", "ratingPlus", "ratingMinus","author","recommended" };
		}
		else
		{
			necessaryColumns = new String[] { "latitude",
					"longitude", "name", "icon_url","server_id", "more_info_url","favorite", "id", "map_id", "map_name" };
		}
		
		return necessaryColumns;
	}

	private SparseArray<HashMap <String, String>> getAllMarkersFromSearchToMap() {
		SparseArray<HashMap <String, String>> markers = new SparseArray<HashMap <String, String>>();
	
		// Closes the toolbar search so the resulting points are visible on the map.
		closeSearchView();
		
		EasySearchTable easySearchTable = new EasySearchTable(this);
		SparseArray <HashMap <String, String>> data = easySearchTable.select(easySearchTable.ALL_COLUMNS);
		
		easySearchTable.closeDatabase();
		
		// Each saved search row is either a whole map, expanded into all of its points, or a
		// single place added directly.
		for (int i = 0; i < data.size(); i++) {
			HashMap <String, String> marker = data.get(i);
			String map_id = marker.get("map_id");
			if(map_id != null && !map_id.equals(""))
			{
				MarkersTable markersTable = new MarkersTable(this, mainDbFileName);
				
				String[] necessaryColumns = getColumns();
				
				SparseArray <HashMap <String, String>> dataMarkers = markersTable.select(necessaryColumns, "map_id=?", new String[] { map_id }, null, null,  "id", null);
				markersTable.closeDatabase();
				
				for (int j = 0; j < dataMarkers.size(); j++) {
					markers.append(markers.size(), dataMarkers.get(j));
				}
			}
			else
			{
				// A single place is reshaped to match a marker row: search-only keys are removed
				// and the missing marker columns are filled with empty strings.
				marker.remove("_id");
				marker.remove("is_history");
				marker.put("icon_url", "");
				marker.put("more_info_url", "");
				marker.put("favorite", "");
				marker.put("map_name", "");
				markers.append(markers.size(), marker);
			}
		}
		
		// The analytics event records whether any point came out of the search.
		if(markers.size() == 0)
		{
			sendEvent("easy search", "finished search failed", "all points on map");
		}
		else
		{
			sendEvent("easy search", "finished search success", "all points on map");
		}
		
		return markers;
	}

	protected void searchByAddress(String address) 
	{	
		MyPreferencesManager myPreferencesManager = new MyPreferencesManager(this);
		String latitude = myPreferencesManager.loadStringPreferences("latitude_center");
		String longitude = myPreferencesManager.loadStringPreferences("longitude_center");
		
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		String startLanguage = myPreferencesManager.loadStringPreferences("start_default_language");
	
		// The Bing query runs unless the start language is ru and the device language is ru or en;
		// the Yandex branch therefore runs exactly in that case.
		if(!startLanguage.equals("ru") || (!language.equals("ru") && !language.equals("en")))
		{
			// The app name is appended to the query text before encoding.
			String addressWithAppName = address + " " + getString(R.string.app_name);
			
			Log.d(LOG_TAG, "bing query = " + addressWithAppName);
			
			String searchText = null;
			try {
				// UTF-8 is always supported by Java, so this early return is not reached in
				// practice.
				searchText = URLEncoder.encode(addressWithAppName, "utf-8");
			} catch (UnsupportedEncodingException e) {
				return;
			}
		
			// Bing gets the center as latitude,longitude and is limited to two results; the answer
			// is handled by the MyTaskGet labeled with this tag.
			new MyTaskGet(this, "EasyMapActivity_Bing").execute("http://dev.virtualearth.net/REST/v1/Locations/?query=" + searchText + "&key=" + BingKeys.getKey() + "&userLocation=" + latitude + "," + longitude + "&culture=" + Locale.getDefault().getLanguage() + "&maxResults=2");
		}
		else if(startLanguage.equals("ru"))
		{
			if(language.equals("ru") || language.equals("en"))
			{
				String yandexLanguage = null;
				
				if(language.equals("ru"))
				{
					yandexLanguage = "ru_RU";
				}
				else if(language.equals("en"))
				{
					yandexLanguage = "en_US";
				}
				
				String searchText = null;
				try {
					searchText = URLEncoder.encode(address, "utf-8");
				} catch (UnsupportedEncodingException e) {
					return;
				}
				
				// Yandex takes the center as longitude,latitude, a 5 by 5 span and two results.
				new MyTaskGet(this, "EasyMapActivity_Yandex").execute("http://geocode-maps.yandex.ru/1.x/?geocode=" + searchText + "&format=json&ll=" + longitude + "," + latitude + "&spn=5,5&lang=" + yandexLanguage + "&results=2");
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.action_bar_search, menu);
		// Kept so other code can reach the menu items after inflation.
		this.menu = menu;
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void setActionBarTitle() 
	{
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Pass the event to ActionBarDrawerToggle, if it returns
	    // true, then it has handled the app icon touch event
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && mDrawerToggle != null)
		{
			if (mDrawerToggle.onOptionsItemSelected(item)) 
			{
				return true;
			}
		}
		
		switch (item.getItemId()) {
		case R.id.action_bar_search:
			easyMapToolbarSearch.displaySearchView(true);
			break;
		case R.id.action_bar_favorites:
			
			isGetMarkersFromFavorites = true;
			// Favorites take priority in getAllMarkers, so this refresh shows only the favorite
			// points.
			refreshAllPossibleFragments(true, true);
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	public void closeSearchView() 
	{
		easyMapToolbarSearch.displaySearchView(false);
	}
	
	public void setMapId(String mapId) {
		this.mapId = mapId;
	}
	
	public void setFromSearchServerId(String fromSearchServerId) {
		this.fromSearchServerId = fromSearchServerId;
	}
	
	@Override
	public void setTag() {
		TAG = LOG_TAG;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
			
		if (requestCode == SAVE_POINT_IN_ROUTE && resultCode == RESULT_OK) 
		{
			markersAdapter.refreshListView(mapHelper.sortData(lastLocation,this.data));
		}
		else if (requestCode == 6546 && resultCode == RESULT_OK) 
		{
			// A route request result: the routing type and the two coordinate pairs are passed to
			// generateRoute, with 0 for any missing coordinate.
			String routingType = data.getStringExtra("routingType");
			double startLat = data.getDoubleExtra("startLat", 0);
			double startLng = data.getDoubleExtra("startLng", 0);
			double endLat = data.getDoubleExtra("endLat", 0);
			double endLng = data.getDoubleExtra("endLng", 0);

			generateRoute(routingType, startLat, startLng, endLat, endLng);
		}
		
		// A result with this code sets the route start from the chosen place; the next block sets
		// the end the same way.
		if (requestCode == 464 && resultCode == RESULT_OK) 
		{
			double latitude = data.getDoubleExtra("latitude", 0);
			double longitude = data.getDoubleExtra("longitude", 0);
			String address = data.getStringExtra("name");
			
			routingHelper.setStartCoordinates(latitude, longitude);
			routingHelper.setStartName(address);
		}
		
		if (requestCode == 741 && resultCode == RESULT_OK) 
		{
			double latitude = data.getDoubleExtra("latitude", 0);
			double longitude = data.getDoubleExtra("longitude", 0);
			String address = data.getStringExtra("name");
			
			routingHelper.setEndCoordinates(latitude, longitude);
			routingHelper.setEndName(address);
		}
	}
	
	// Switches to the offline map if needed and starts routing once the map is ready
	public void generateRoute(String routingType, double startLat,	double startLng, double endLat, double endLng) {
		
		// Routing needs the offline map, so it is made the chosen map type, saved as preference
		// value 2, and the fragment is replaced.
		if (mapOsmForgeFragment == null || !mapOsmForgeFragment.isVisible()) {
			
			allocateOfflineMapButton();
			
			mapTrigger = "offline_map";
			myPreferencesManager.saveIntPreferences("map_setting_type_user", 2);

			replaceFragment();
		}
		
		// The graph starts loading here; the thread below then waits for the fragment to be ready.
		if (mapOsmForgeFragment != null) {
													
			mapOsmForgeFragment.loadGraphStorage(routingType);

			new Thread() {
				int seconds = 0;

				public void run() {

					// Polls once a second for up to seven tries, about seven seconds, then calls
					// readyToRoute whether or not the fragment is ready; interrupts are ignored
					// and the loop continues.
					while (!mapOsmForgeFragment.isReady() && seconds < 7) {
						try {
							Log.d(TAG, "x= " + seconds);
							sleep(1000);
							seconds++;
						} catch (InterruptedException e) {
						}
					}

					mapOsmForgeFragment.readyToRoute(startLat,
							startLng, endLat,
							endLng);
				}
			}.start();

		}
	}
	
	private void startStartActivity() {
		// Only an intent carrying this true extra opens StartActivity; the default is false.
		boolean isNeedStartActivity = getIntent().getBooleanExtra("is_need_start_activity", false);
		if(isNeedStartActivity)
		{
			Intent intent = new Intent(this, StartActivity.class);
			startActivity(intent);
		}
	}
	
	private void setHomeButtonToActionBar(Toolbar toolbar) {
		// The same string is used for both the open and close descriptions of the drawer.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer, R.string.action_settings, R.string.action_settings);
		mDrawer.setDrawerListener(mDrawerToggle);
	}
	
	protected void searchPressFromKeyboard() 
	{
		// The current selection is dropped first so the search results are not mixed with a chosen
		// map or point.
		clearParameters();
		isGetMarkersFromSearch = true;
		refreshAllPossibleFragments(true, true);
	}
	
	public String savePointInUserDb(String id, String name, String address, String lat, String lng)
	{
		DbManager userTable = new UserTable(this);
		
		ContentValues contentValues = new ContentValues();
		
		// With no id a random int becomes the server_id, possibly negative, and it is returned so
		// the caller can refer to the new row.
		if(id == null || id.equals(""))
		{
			Random r = new Random();
			int server_id = r.nextInt();
			id = String.valueOf(server_id);
			contentValues.put("server_id", id);
		}
		else
		{
			contentValues.put("server_id", id);
		}
		
		// An empty name falls back to the address, and missing fields are stored as empty strings
		// instead of null.
		if(name == null || name.equals(""))
		{
			if(address != null)
			{
				contentValues.put("name", address);
			}
			else
			{
				contentValues.put("name", "");
			}
		}
		else
		{
			contentValues.put("name", name);
		}
		
		contentValues.put("country", "");
		contentValues.put("city","");
		
		if(address != null)
		{
			contentValues.put("address", address);
		}
		else
		{
			contentValues.put("address", "");
		}
		
		contentValues.put("icon_url", "");
		if(lat != null)
		{
			contentValues.put("latitude", lat);
		}
		else
		{
			contentValues.put("latitude", "");
		}
		
		if(lng != null)
		{
			contentValues.put("longitude", lng);
		}
		else
		{
			contentValues.put("longitude", "");
		}
		contentValues.put("more_info_url","");
		// Stored as a non-favorite user point.
		contentValues.put("favorite", 0);
		contentValues.put("user_point", 1);
		contentValues.put("description", "");
		
		userTable.insert(contentValues);
		userTable.closeDatabase();
		
		return id;
	}
	
	private void setRightDrawer() {
		
		LayoutInflater inflater = (LayoutInflater) EasyMapActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 
		// The drawer layout is added to mDrawer first, which is what lets the findViewById calls
		// below find its buttons.
		View containerRightDrawer = inflater.inflate(R.layout.get_directions_drawer, mDrawer, false);
		 
		mDrawer.addView(containerRightDrawer);
		
		Button from = (Button) findViewById(R.id.get_directions_drawer_from);
		Button to = (Button) findViewById(R.id.get_directions_drawer_to);
		
		Button calculate = (Button) findViewById(R.id.get_directions_drawer_generate);
		
		carImage = (ImageView) findViewById(R.id.get_directions_drawer_car);
		footImage = (ImageView) findViewById(R.id.get_directions_drawer_walk);
		
		carImage.setOnClickListener(new View.OnClickListener() {
			
            @Override
            public void onClick(View v) {
                
                allocateCar();
                routingHelper.isByCar = isByCar;
            }
        });
		
		footImage.setOnClickListener(new View.OnClickListener() {
			
            @Override
            public void onClick(View v) {
            	allocateFoot();
            	routingHelper.isByCar = isByCar;
            }
        });
		
		// Sets car mode and the icon alphas before RoutingHelper is built with isByCar.
		allocateCar();
		
		routingHelper = new RoutingHelper(this, myPreferencesManager, myLocationManager, isByCar, from, to, calculate, billingHelper, new OfflineMapChecker());
		
		myDownloadButton = (DownloadButton) findViewById(R.id.get_directions_drawer_toolbar_download);
		myDownloadButton.setBackgroundColor(titleColor);
		
		progressBar = (ProgressBar) findViewById(R.id.get_directions_drawer_toolbar_progressbar);
		percentText = (TextView) findViewById(R.id.get_directions_drawer_toolbar_value);
		rightDrawerHaveMap = (LinearLayout) findViewById(R.id.get_directions_drawer_have_map);
		rightDrawerNoMap = (LinearLayout) findViewById(R.id.get_directions_drawer_toolbar);
	}
	
	final void allocateCar() {

		// The active mode is fully opaque and the other is dimmed to 130 of 255.
		carImage.setAlpha(255);
		footImage.setAlpha(130);

		isByCar = true;
	}

	final void allocateFoot() {
		
		carImage.setAlpha(130);
		footImage.setAlpha(255);
		
		isByCar = false;
	}
	
	public void showDownloadButtonOnRightDrawer() {
		rightDrawerNoMap.setVisibility(View.VISIBLE);
		rightDrawerHaveMap.setVisibility(View.GONE);
	}
	
	public void hideDownloadButtonOnRightDrawer() {
		rightDrawerNoMap.setVisibility(View.GONE);
		rightDrawerHaveMap.setVisibility(View.VISIBLE);
	}
	
	public void readyToDownload()
	{
			Log.d(LOG_TAG, "readyToDownload");
			myDownloadButton.setType("startDownload", 0);
			
			// The download target is the map file name plus "-gh" inside a mobotex folder on
			// external storage.
			File mobotexDestinationFileRoutingTarball = new File(Environment.getExternalStorageDirectory() + "/mobotex/" + super.getMapFileName() + "-gh/");
			myDownloadButton.setClickAction(this, this, mobotexDestinationFileRoutingTarball, true);
	}
	
	public void registerFragmentProgressThread() {
		// Unlike onResume, this always starts a new progress updater, then turns the button into a
		// cancel button.
		showProgressThread = downloadHelper.showProgress(progressBar, percentText, myDownloadButton, DownloadHelper.VECTOR_MAP);
		myDownloadButton.setType("cancel", 0);
	}
}
