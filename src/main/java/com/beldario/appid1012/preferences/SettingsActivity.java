/*
 * Shows and stores map settings, and downloads offline maps. onCreate reads the stored map name,
 * URL and sizes from MyPreferencesManager, wires the dialogs, spinner, checkbox and buttons, and
 * registers a download receiver that onDestroy unregisters. The map-type and traffic choices are
 * each written to one preference key by two controls. The start methods hand a download to
 * DownloadHelper and keep the progress thread it returns. onResume starts a new watcher only when
 * the old one is gone, and the update methods set each button to delete or download from what is
 * on disk.
 */
package com.beldario.appid1012.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.beldario.appid1012.R;
import com.beldario.appid1012.helper.DownloadHelper;
import com.beldario.appid1012.helper.MyPreferencesManager;
import com.beldario.appid1012.helper.Settings;
import com.beldario.appid1012.helper.SubActivity;
import com.beldario.appid1012.invitation.NotificationSettingsActivity;
import com.beldario.appid1012.map_module.MapForgeDownloadReceiver;
import com.beldario.appid1012.menu.DownloadButton;
import com.beldario.appid1012.start.StartActivity;

import java.io.File;
import java.text.DecimalFormat;

/**
 * Settings screen for the online map type, traffic overlay and offline maps. The vector map and
 * the MBTiles file each have their own download button, progress bar and progress thread. The
 * vector map is DownloadHelper.VECTOR_MAP and MBTiles is RASTER_MAP, in the beginDownload and
 * showProgress calls alike.
 */
public class SettingsActivity extends SubActivity {
	public DownloadButton vectorButton;
	Thread vectorDownloadThread;
	ProgressBar vectorProgress;
	DownloadButton mbtilesButton;
	Thread mbtilesDownloadThread;
	ProgressBar mbtilesProgress;
	public DownloadHelper downloadHelper;
	MyPreferencesManager prefs;
	String mapFileName;
	String mapUrl;
	String mbtilesUrl;
	String mbtilesFileName;
	MapForgeDownloadReceiver mapReceiver;
	
	String[] mapTypeNames;
	String[] trafficNames;
	int mapTypeIndex;
	int trafficIndex;
	final String logTag = "SettingsActivity";
	
	/**
	 * Converts the stored byte count to megabytes with at most two decimals, trailing zeros
	 * dropped: 5242880 gives "5" and 1572864 gives "1.5".
	 */
	private String formatVectorSizeMb(){
		float size = getVectorFileSize();
		DecimalFormat format = new DecimalFormat("#.##");
		return format.format(size / (1024*1024));
	}
	private float getVectorFileSize() {
		// A missing, empty or non-numeric value leaves the size at 0, so the screen shows "0".
		String storedSize = prefs.loadStringPreferences("offline_map_file_size_v2");
		float size = 0;
		if (storedSize != null && !storedSize.equals("")) {
			try {
				size = Float.parseFloat(storedSize);
			} catch(NumberFormatException e) {}
		}
		return size;
	}
	private File getVectorMapFile(){
	    // The map sits in a folder named after the map plus "-gh", under external storage: for
	    // mapFileName "city" this is city-gh/city.map.
	    File file = new File(Environment.getExternalStorageDirectory() 
				+ "/mobotex/" 
				+ mapFileName + "-gh/", 
				mapFileName+".map");
	    return file;
	}
	private long getMbtilesFileSize() {
		// As with the vector size, a missing or unparseable value gives 0.
		String storedSize = prefs.loadStringPreferences("offline_map_file_size_mbtiles");
		long size = 0;
		if (storedSize != null && !storedSize.equals("")) {
			try {
				size = Long.valueOf(storedSize);
			} catch(NumberFormatException e) {}
		}
		return size;
	}
	
	/**
	 * The expected size, URL, file name and VECTOR_MAP go to the helper. The progress thread is then
	 * attached, and the button switches to a cancel action.
	 */
	public void startVectorDownload() {
		downloadHelper.beginDownload(getVectorFileSize(), mapUrl, 
				mapFileName+".zip", 
				DownloadHelper.VECTOR_MAP, true);
		// The thread is kept so that onResume can see whether a watcher for this map is still
		// running before it starts another.
		vectorDownloadThread = downloadHelper.showProgress(vectorProgress, null, vectorButton, DownloadHelper.VECTOR_MAP);
		vectorButton.setType("cancel", 0);
	}
	public void startMbtilesDownload() {
		// Unlike the vector map, the file name is passed unchanged, with no ".zip" added.
		downloadHelper.beginDownload(getMbtilesFileSize(), mbtilesUrl, 
				mbtilesFileName, 
				DownloadHelper.RASTER_MAP, true);
		mbtilesDownloadThread = downloadHelper.showProgress(mbtilesProgress, null, mbtilesButton, DownloadHelper.RASTER_MAP);
		mbtilesButton.setType("cancel", 0);
	}
	public void updateVectorState() {
		File file = getVectorMapFile();
		Log.d(logTag, "file.exists()= "+file.exists());
		Log.d(logTag, "mapFileName= "+mapFileName);
	    // An empty mapFileName still resolves a path, so the name check stops it from counting as
	    // installed.
	    if (file.exists() && !mapFileName.equals("")) {
	    	vectorButton.setType("delete", 0);
	    	vectorProgress.setProgress(100);
	    } else {
	    	vectorButton.setType("startDownload", 0);
	    	vectorProgress.setProgress(0);
	    }

	    // The button gets the map's folder here, not the .map file, and the flag is true, while
	    // the MBTiles button gets the file itself with false.
	    File mapFileDir = new File(Environment.getExternalStorageDirectory() 
	    		+ "/mobotex/" 
	    		+ mapFileName + "-gh/");
	    vectorButton.setClickAction(this, this, mapFileDir, true);
	}
	public void updateMbtilesState() {
	    File file = new File(Environment.getExternalStorageDirectory() 
	    		+ "/mobotex/" 
	    		+ mbtilesFileName);
		Log.d(logTag, "Пусть к карте: "+Environment.getExternalStorageDirectory());
	    Log.d(logTag, "Размер файла= "+file.length());
	    // The file counts as installed only when its length equals the stored size exactly. A
	    // stored "1048576" and a file of 1048576 bytes give delete and 100%. A partial file, or a
	    // stored size of 0, gives the download state.
	    if (file.exists() && file.length() == getMbtilesFileSize()) {
	    	mbtilesButton.setType("delete", 0);
	    	mbtilesProgress.setProgress(100);
	    } else {
	    	mbtilesButton.setType("startDownload", 0);
	    	mbtilesProgress.setProgress(0);
	    }
	    mbtilesButton.setClickAction(this, this, file, false);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView =  inflater.inflate(R.layout.settings, null, false);
		// The inflated layout goes in at index 0 of the drawer from SubActivity, so findViewById
		// below can find its views.
		mDrawer.addView(contentView, 0);

		prefs = new MyPreferencesManager(this);
	    downloadHelper = new DownloadHelper(this);
	    
	    mapTypeNames = new String[]{
	    		getString(R.string.map_type_normal),
	    		getString(R.string.map_type_hybrid),
	    		getString(R.string.map_type_satellite),
	    		getString(R.string.map_type_terrain)
	    		};
		trafficNames = new String[]{
	    		getString(R.string.off),
		    	getString(R.string.on)
		    	};
	    // Strips the archive suffix to get the base name used for the map folder and the receiver,
	    // e.g. "city.zip" becomes "city".
	    mapFileName = prefs.loadStringPreferences("offline_map_name").replaceAll(".zip", "");
	    
	    mapUrl = prefs.loadStringPreferences("offline_map_url");
	    // Points the download at the "-v2" archive, e.g. ".../city.zip" becomes ".../city-v2.zip",
	    // which matches the "_v2" size key read by getVectorFileSize.
	    mapUrl = mapUrl.replace(".zip", "-v2.zip");
	    
	    vectorButton = (DownloadButton) findViewById(R.id.settings_vector_button);
	    vectorProgress = (ProgressBar) findViewById(R.id.settings_vector_loader);
	    
	    TextView vectorSizeTextView = (TextView) findViewById(R.id.setting_vector_map_size);
	    vectorSizeTextView.setText(this.getString(R.string.map_type_map_size) + ": "+formatVectorSizeMb()+" Mb");
	    
	    TextView vectorPathTextView = (TextView) findViewById(R.id.setting_vector_map_path);
	    vectorPathTextView.setText(Environment.getExternalStorageDirectory() + "/mobotex/");
	    updateVectorState();
	    

	    LinearLayout settingsMapType = (LinearLayout) findViewById(R.id.settings_map_type);
	    final TextView tipView = (TextView) findViewById(R.id.settings_map_type_tip);
	    // The stored value is used directly as an index into the four map-type names, so it must
	    // be 0 to 3.
	    mapTypeIndex = prefs.loadIntPreferences("map_type_online");
	    if (tipView != null) {
			tipView.setText(mapTypeNames[mapTypeIndex]);
		}
		if (settingsMapType != null) {
			settingsMapType.setOnClickListener(new View.OnClickListener() {
				// Holds the dialog returned by show(), so the item click can close it. It is
				// assigned before any item can be tapped.
				AlertDialog dialog;
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
					builder.setSingleChoiceItems(mapTypeNames, mapTypeIndex, new Dialog.OnClickListener() {
	                   	@Override
	                       public void onClick(DialogInterface dialogInterface, int which) {
	                       	// The index is updated before saving, so the next dialog opens with
	                       	// the new choice checked.
	                       	mapTypeIndex = which;
	                       	if (tipView != null) {
	                       		tipView.setText(mapTypeNames[mapTypeIndex]);	
	                       	}
	           				prefs.saveIntPreferences("map_type_online", which);
	                       	dialog.dismiss();
	                       }
	                   });
					dialog = builder.show();
				}
			});
		}
		LinearLayout settingsMapTraffic = (LinearLayout) findViewById(R.id.settings_map_traffic);
	    final TextView trafficView = (TextView) findViewById(R.id.settings_map_traffic_tip);
	    // Used as an index into the two-entry off/on array, so only 0 or 1 is valid here.
	    trafficIndex = prefs.loadIntPreferences("map_is_traffic_on");
	    if (trafficView != null) {
	    	trafficView.setText(trafficNames[trafficIndex]);
		}
		if (settingsMapTraffic != null) {
			settingsMapTraffic.setOnClickListener(new View.OnClickListener() {
				AlertDialog dialog;
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
					builder.setSingleChoiceItems(trafficNames, trafficIndex, new Dialog.OnClickListener() {
	                   	@Override
	                       public void onClick(DialogInterface dialogInterface, int which) {
	                   		prefs.saveIntPreferences("map_is_traffic_on", which);
	                   		trafficIndex = which;
	                       	if (trafficView != null) {
	                       		trafficView.setText(trafficNames[trafficIndex]);	
	                       	}
	                       	dialog.dismiss();
	                       }
	                   });
					dialog = builder.show();
				}
			});
		}
	    
		Spinner onlineType = (Spinner) findViewById(R.id.settings_online_type);
		
		String [] onlineTypeArrayNames = new String[] {
			getString(R.string.map_type_normal),
			getString(R.string.map_type_hybrid),
			getString(R.string.map_type_satellite),
			getString(R.string.map_type_terrain)};
		
		ArrayAdapter <String> onlineTypeAdapter = 
							new ArrayAdapter <String> (
								this, 
								R.layout.spinner_layout, 
								onlineTypeArrayNames);
		onlineTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		onlineType.setAdapter(onlineTypeAdapter);
		// The spinner writes the same "map_type_online" key as the dialog above, but it does not
		// update mapTypeIndex or the tip text.
		onlineType.setSelection(prefs.loadIntPreferences("map_type_online"));
		
		onlineType.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(
							AdapterView <?> parent, View v, int position, long id) {
				prefs.saveIntPreferences("map_type_online", position);
			}
			
			public void onNothingSelected(
							AdapterView <?> parent) {
				
			}
		});
		
		CheckBox onlineTraffic = (CheckBox) findViewById(R.id.settings_online_traffic);
		
		// Any nonzero stored value shows as checked, but the listener below only ever writes 0 or
		// 1. This is the same key the traffic dialog writes.
		if (prefs.loadIntPreferences("map_is_traffic_on") == 0) {
			onlineTraffic.setChecked(false);
		} else {
			onlineTraffic.setChecked(true);
		}
		
		onlineTraffic.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					prefs.saveIntPreferences("map_is_traffic_on", 1);
				} else {
					prefs.saveIntPreferences("map_is_traffic_on", 0);
				}
			}
		});
		
		Button updateDbButton = (Button) findViewById(R.id.settings_update_db);
		updateDbButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyPreferencesManager preferences = new MyPreferencesManager(SettingsActivity.this);
				// The hash key is built per app id from Settings.
				String key = "sqlite_hash_" + new Settings().getAppId(SettingsActivity.this);
				// Raises the update flag and clears the stored hash for this app, then sends the
				// user to StartActivity.
				preferences.saveIntPreferences("is_db_need_update", 1);
				preferences.saveStringPreferences(key, "");
				Intent intent = new Intent(SettingsActivity.this, StartActivity.class);
			    SettingsActivity.this.startActivity(intent);
			}
		});
		Button notificationsButton = (Button) findViewById(R.id.settings_notifications);
		notificationsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingsActivity.this, NotificationSettingsActivity.class);
				// Tells NotificationSettingsActivity that it was opened from this screen.
				intent.putExtra("from_settings", true);
			    SettingsActivity.this.startActivity(intent);
			}
		});
		
		// Listens for download-complete and notification-click broadcasts, using the same helper
		// and base map name as this screen. It must stay registered until onDestroy, which
		// unregisters it.
		mapReceiver = new MapForgeDownloadReceiver(this, downloadHelper, mapFileName);
		IntentFilter filter = new IntentFilter();
		filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
		registerReceiver(mapReceiver, filter);
	}
	@Override
	public void onResume() {
		Log.d(logTag, "onResume");
		super.onResume();
		// This is true when there is no thread yet or the old one has finished. It keeps a second
		// watcher off the same progress bar while the first still runs.
		if (vectorDownloadThread == null || (vectorDownloadThread != null && !vectorDownloadThread.isAlive())) {
			vectorDownloadThread = downloadHelper.showProgress(vectorProgress, null, vectorButton, DownloadHelper.VECTOR_MAP);
		}
		if (mbtilesDownloadThread == null || (mbtilesDownloadThread != null && !mbtilesDownloadThread.isAlive())) {
			mbtilesDownloadThread = downloadHelper.showProgress(mbtilesProgress, null, mbtilesButton, DownloadHelper.RASTER_MAP);
		}
		// Only the vector button is refreshed on resume. The MBTiles button keeps the state set
		// earlier.
		updateVectorState();
	}
	@Override
	public void setActionBarTitle() {
		String title = getIntent().getStringExtra("title");
		// A "title" extra suppresses the default. Only when it is absent is the title set to the
		// settings string.
		if (title == null) {
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setTitle(getString(R.string.settings));
			}
		}
	}
	@Override
	public void setTag() {
		this.TAG = "SettingsActivity";
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This pairs with registerReceiver in onCreate, so each created instance unregisters
		// exactly once.
		unregisterReceiver(mapReceiver);
	}
}
