/*
 * Shows an offline vector map, drawn with mapsforge from a downloaded map file, and lays the host
 * activity's points, the user's position and GraphHopper routes over it. If the map file is
 * absent, it shows a download toolbar instead. onCreateView builds the MapView and tile layer,
 * onResume adds the position overlay and restores the center, saved routes and markers, and
 * onPause saves the view and removes every non-tile layer. Each map move schedules a delayed
 * marker rebuild and a map-border check, each guarded by a flag so only one is pending at a time.
 * A route loads the graph in the background, routes on another task, draws a polyline, adds to the
 * total distance and then closes the graph.
 */
package com.beldario.appid1012.map_module;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.SparseArray;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.graphhopper.util.PointList;
import com.beldario.appid1012.R;
import com.beldario.appid1012.database.DbManager;
import com.beldario.appid1012.database.UserTable;
import com.beldario.appid1012.display.TitleColorStore;
import com.beldario.appid1012.helper.DownloadHelper;
import com.beldario.appid1012.helper.GeoPoint;
import com.beldario.appid1012.helper.Helper;
import com.beldario.appid1012.helper.MyPreferencesManager;
import com.beldario.appid1012.helper.ProgressManager;
import com.beldario.appid1012.helper.Settings;
import com.beldario.appid1012.helper.TipRightCornerActivity;
import com.beldario.appid1012.map_module.easymap.EasyMapActivity;
import com.beldario.appid1012.map_module.helper.MarkerIconHelper;
import com.beldario.appid1012.map_module.route.FavoriteRouteMapActivity;
import com.beldario.appid1012.map_module.route.RouteMapActivity;
import com.beldario.appid1012.menu.DownloadButton;
import com.beldario.appid1012.start.PopUpActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.input.MapZoomControls;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.LayerManager;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.common.Observer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.reader.header.MapFileException;
import org.mapsforge.map.rendertheme.InternalRenderTheme;

public class MapOsmForgeFragment extends Fragment {
	View fragmentView;
	public DownloadButton myDownloadButton;
	TextView percentText;
	LinearLayout relationContainer;
	ProgressBar progressBar;
	final String LOG_TAG = "MapOsmForgeFragment";
	MapView mapView;
	HashMap<String, String> lastItem;
	Marker lastMarker;
	Bitmap lastBitmap;
	protected MyLocationOverlay myLocationOverlay;
	MarkerIconHelper markerIconHelper;
	LinearLayout routingInfo;
	TextView routingSize;
	public ArrayList<GHResponse> myResponseList = new ArrayList<GHResponse>();
	ProgressBar routeLoader;
	MyPreferencesManager myPreferencesManager;
	Bitmap markerBitmap;
	Bitmap positionBitmap;
	ProgressManager progressManager;
	String mapUrl;
	SuperMapActivity superMapActivity;
	Logger log = Helper.getMyLog(SuperMapActivity.class.getName());
	/**
	 * Map download size in bytes, read from the "offline_map_file_size_v2" preference and shown in
	 * megabytes.
	 */
	float mapDataSize = 0;
	/**
	 * Static, so it is shared by every instance: the pop-up activity opens at most once per
	 * process even when the fragment is recreated.
	 */
	static boolean popUpShowed = false;
	boolean isFragmentStopped = false;
	private TileRendererLayer tileRendererLayer;
	private TileCache tileCache;
	/**
	 * Index in the layer list where the last marker batch began; selectMarker and the tap handler
	 * redraw the layer at this index.
	 */
	int markersLayerIndex = 0;
	/**
	 * Markers added by the last addMarkers call, kept so deleteAllMarkersFromMap removes exactly
	 * that batch and nothing else.
	 */
	Collection<Layer> markersLayer;
	ImageView deleteIcon;

	/**
	 * Links the progress manager to this fragment's bar, text and button, and turns the button
	 * into a cancel button. It does this only while the fragment is visible, so a hidden
	 * fragment's views are not driven.
	 */
	public void registerFragmentProgressThread() {
		if (isVisible()) {
			progressManager.startProgress(progressBar, percentText,
					myDownloadButton, DownloadHelper.VECTOR_MAP);
			myDownloadButton.setType("cancel", 0);
		}
	}

	/**
	 * True while no marker rebuild is pending. startAsyncUpdateMarkers clears it, and addMarkers
	 * sets it back on each of its return paths, so map moves in between schedule nothing.
	 */
	private boolean waiter = true;
	/**
	 * Same guard for the map-border check: showDownloadOtherMapButtonAsync clears it, and
	 * showDownloadOtherMapButton sets it back after running.
	 */
	private boolean otherMapWaiter = true;

	/**
	 * calculateMapCenter packs the zoom level into the altitude of the GeoPoint, so it is cast to
	 * byte. With no data points or no map view, the stored default center is used.
	 */
	public void setMapCenterBetweenPoints() {
		GeoPoint mapCenter = superMapActivity.calculateMapCenter();
		if (superMapActivity.data != null && superMapActivity.data.size() > 0
				&& mapView != null) {
			double lat = mapCenter.getLatitude();
			double lon = mapCenter.getLongitude();
			mapView.getModel().mapViewPosition.setCenter(new LatLong(lat, lon));
			mapView.getModel().mapViewPosition.setZoomLevel((byte) mapCenter
					.getAltitude());
		} else {
			setDefaultCenter();
		}
	}

	/**
	 * Rebuilds the tile layer from the current map file, for example after a download, then jumps
	 * to the default center.
	 */
	public void refreshMap() {
		createLayers();
		setDefaultCenter();
	}

	public void refreshAllMarkersAsync() {
		hideInfoWindow();
		deleteAndAddMarkersInSeparateThread();
	}

	/**
	 * Only route activities have a total distance, so other hosts leave the label hidden. A null
	 * distance leaves the label visible but with its old text.
	 */
	public void showRoteDistance() {
		if (superMapActivity instanceof RouteMapActivity) {
			TextView routeDistance = (TextView) fragmentView
					.findViewById(R.id.map_osm_fragment_vector_route_distance);
			routeDistance.setVisibility(View.VISIBLE);
			String distance = ((RouteMapActivity) superMapActivity)
					.getAllDistance();
			if (distance != null) {
				routeDistance.setText(distance + " km.");
			}
		}
	}

	/**
	 * Uses the endpoints stored by the last calcPath. The altitude of the midpoint returned by
	 * calcCenterBtw2Point is used as the zoom level.
	 */
	public void showWholeRouteOnMap() {
		GeoPoint geoPoint = superMapActivity.calcCenterBtw2Point(fromLat,
				fromLon, toLat, toLon);

		double lat = geoPoint.getLatitude();
		double lon = geoPoint.getLongitude();

		mapView.getModel().mapViewPosition.setCenter(new LatLong(lat, lon));
		mapView.getModel().mapViewPosition.setZoomLevel((byte) geoPoint
				.getAltitude());
	}

	/**
	 * Debounces marker rebuilds: the first call with data clears waiter and schedules one rebuild
	 * 500 ms later, and calls before it finishes are ignored. The Handler is created inside
	 * runOnUiThread, so it is bound to the main looper whatever thread calls this.
	 */
	final void startAsyncUpdateMarkers() {
		if (superMapActivity.data != null
				&& superMapActivity.data.size() != 0 && waiter) {
			waiter = false;
			superMapActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Log.d(LOG_TAG, "refreshAllMarkersAsync");
							refreshAllMarkersAsync();
						}
					}, 500);
				}
			});
		}
	}

	boolean isMapReadyForClick = true;

	/**
	 * The context passed in must be a SuperMapActivity; the info window is anchored to this map
	 * view.
	 */
	private void addInfoWindow(Context context, HashMap<String, String> item) {
		((SuperMapActivity) context).showInfoWindow(item, mapView, null);
	}

	/**
	 * The observer fires on every change of map position or zoom, so the work it starts must stay
	 * cheap. Both tasks it starts guard themselves with their waiter flags.
	 */
	private void addMapPositionChangeListener() {
		if (mapView != null) {
			Observer observer = new Observer() {
				@Override
				public void onChange() {
					startAsyncUpdateMarkers();
					showDownloadOtherMapButtonAsync();
				}
			};
			mapView.getModel().mapViewPosition.addObserver(observer);
		}
	}

	/**
	 * Runs on the worker thread started by deleteAndAddMarkersInSeparateThread. It builds a marker
	 * only for data items inside the current visible bounding box. Entries are read by key from 0
	 * to size - 1 of the SparseArray returned by getMarkersInBounds.
	 */
	final void addMarkers() {
		Log.d(LOG_TAG, "addMarkers");
		if (mapView == null || superMapActivity == null) {
			waiter = true;
			return;
		}

		if (superMapActivity.data == null) {
			waiter = true;
			return;
		}

		if (mapView == null) {
			waiter = true;
			return;
		}

		SparseArray<HashMap<String, String>> filteredMarkers = superMapActivity.mapHelper
				.getMarkersInBounds(superMapActivity.data,
						mapView.getBoundingBox(), null);
		markersLayer = new ArrayList<Layer>();
		for (int i = 0; i < filteredMarkers.size(); i++) {

			HashMap<String, String> item = filteredMarkers.get(i);
			String latitudeString = item.get("latitude");
			// An item whose latitude or longitude cannot be parsed is skipped instead of being
			// placed at 0.
			double latitude = 0;
			try {
				latitude = Double.valueOf(latitudeString);
			} catch (NumberFormatException ex) {
				continue;
			}

			String longitudeString = item.get("longitude");
			double longitude = 0;
			try {
				longitude = Double.valueOf(longitudeString);
			} catch (NumberFormatException ex) {
				continue;
			}

			LatLong mapPosition = new LatLong(latitude, longitude);
			Drawable pinDrawable = markerIconHelper.getDrawableIcon(item);
			Marker marker = createTappableMarker(superMapActivity,
					pinDrawable, mapPosition, item);
			markersLayer.add(marker);
		}

		if (mapView == null) {
			waiter = true;
			return;
		}
		LayerManager layerManager = mapView.getLayerManager();
		if (layerManager == null) {
			waiter = true;
			return;
		}
		Layers layers = layerManager.getLayers();
		if (layers == null) {
			waiter = true;
			return;
		}
		// The batch is appended after every existing layer, so markers draw above the tiles and
		// the position overlay. With those two layers present, the index is 2.
		markersLayerIndex = layers.size();
		layers.addAll(markersLayerIndex, markersLayer);
		waiter = true;
	}


	/**
	 * Runs on each resume, and stopMyPositionListener disables the overlay again on pause.
	 * incrementRefCount keeps the mapsforge bitmap alive while the overlay uses it.
	 */
	private void addPositionListener() {
		Drawable drawable = getResources().getDrawable(
				R.drawable.ic_current_position);
		if (drawable != null) {
			try {
				positionBitmap = AndroidGraphicFactory.convertToBitmap(drawable);
				positionBitmap.incrementRefCount();
				myLocationOverlay = new MyLocationOverlay(superMapActivity,
						mapView.getModel().mapViewPosition, positionBitmap);
				myLocationOverlay.setSnapToLocationEnabled(false);
				mapView.getLayerManager().getLayers().add(myLocationOverlay);
				if (myLocationOverlay != null) {
					myLocationOverlay.enableMyLocation(false);
				}
			} catch (IllegalArgumentException ex) {
				Toast.makeText(superMapActivity, "Find position error",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * GraphHopper instance. loadGraphStorage creates it on a background task, the routing task
	 * reads it, and cleanHopper closes it and sets it to null.
	 */
	GraphHopper hopper;

	/**
	 * Called from a timerRequest polling thread. If the graph is still not ready, the segment is
	 * dropped without any message.
	 */
	final void calcPathForGuide(final HashMap<String, String> itemFrom,
			final HashMap<String, String> itemTo) {
		if (isReady()) {
			MapHelper mh = new MapHelper();
			Log.d(LOG_TAG, "calc start");
			calcPath(mh.getLatitudeFromHashMap(itemFrom),
					mh.getLongitudeFromHashMap(itemFrom),
					mh.getLatitudeFromHashMap(itemTo),
					mh.getLongitudeFromHashMap(itemTo));
		}

	}

	/**
	 * Closes the graph files and drops the reference, so isReady returns false until the next
	 * load. System.gc is only a request to free the graph's memory.
	 */
	final void cleanHopper() {
		Log.d(LOG_TAG, "Clear hopper");
		if (hopper != null)
			hopper.close();
		hopper = null;
		System.gc();
	}

	/**
	 * A tile layer is built only when a map name is stored and its .map file exists. When the file
	 * cannot be opened, the error goes to Flurry and no new layer is built.
	 */
	private void createLayers() {
		Log.d(LOG_TAG, "createLayers");
		File mapFile = getMapFile();
		String fileName = getFileName();
		LinearLayout downloadToolbar = (LinearLayout) fragmentView
				.findViewById(R.id.map_osm_fragment_vector_download_toolbar);
		if (!fileName.equals("") && mapFile.exists()) {
			Log.d(LOG_TAG, "Файл создан");
			mapView.setVisibility(View.VISIBLE);
			downloadToolbar.setVisibility(View.GONE);
			try {
				MapFile mapFiles = new MapFile(getMapFile());
				tileRendererLayer = new TileRendererLayer(tileCache, mapFiles,
						mapView.getModel().mapViewPosition, false, true, true,
						AndroidGraphicFactory.INSTANCE) {
					@Override
					public boolean onLongPress(LatLong tapLatLong, Point layerXY, Point tapXY) {
						if (superMapActivity instanceof EasyMapActivity
								|| superMapActivity instanceof FavoriteMapActivity) {
							Log.d(LOG_TAG, "onLongPress");
							saveTempPointInUserDb(tapLatLong);
						}
						return false;
					}
				};
			} catch (MapFileException e) {
				if (superMapActivity != null) {
					FlurryAgent.onError("offline map",
							"MapFileException",
							e);
				}
			} catch (RuntimeException ex) {
				FlurryAgent.onError("offline map",
						"RuntimeException",
						ex);
			}
		}
		// The render theme is set before the layer is added to the map.
		if (tileRendererLayer != null) {
			tileRendererLayer
					.setXmlRenderTheme(InternalRenderTheme.OSMARENDER);
			mapView.getLayerManager().getLayers().add(tileRendererLayer);
		}
	}

	/**
	 * Draws the route in blue with alpha 200 of 255 and an 8 px stroke, copying every point of the
	 * response into the line's own coordinate list.
	 */
	private Polyline createPolyline(GHResponse response) {
		Paint paintStroke = AndroidGraphicFactory.INSTANCE.createPaint();
		paintStroke.setStyle(Style.STROKE);
		paintStroke.setColor(Color.argb(200, 0, 0, 255));
		paintStroke.setStrokeWidth(8);
		Polyline line = new Polyline(paintStroke, AndroidGraphicFactory.INSTANCE);
		java.util.List<LatLong> geoPoints = line.getLatLongs();
		PointList points = response.getPoints();
		for (int i = 0; i < response.getPoints().getSize(); ++i) {
			geoPoints.add(new LatLong(points.getLatitude(i), points.getLongitude(i)));
		}
		return line;
	}

	/**
	 * getDistance is in meters, so dividing by 100 and then by 10 gives kilometers: 2350 m → 23.5
	 * → 2.35 km. The value is added to totalDistance, so a guide with several legs shows their
	 * sum, formatted with two decimals.
	 */
	private void createRoute(GHResponse response) {
		if (!response.hasErrors()) {
			drawRoute(response);
			totalDistance = totalDistance + response.getDistance() / 100 / 10;
			routingSize
					.setText(String.format("%.2f", totalDistance) + " km");
		} else {
			Log.d(LOG_TAG, "calc error:" + response.getErrors());
		}
	}

	/**
	 * Every marker gets its own bitmap, and the markerBitmap field keeps only the latest one. A
	 * vertical offset of minus half the height lifts the image so its bottom edge sits on the
	 * position.
	 */
	private Marker createTappableMarker(final Context context, Drawable pinDrawable,
			LatLong mapPosition, final HashMap<String, String> item) {
		markerBitmap = AndroidGraphicFactory.convertToBitmap(pinDrawable);
		markerBitmap.incrementRefCount();
		// create and return a new tappable marker:
		return new Marker(mapPosition, markerBitmap, 0,
				-markerBitmap.getHeight() / 2) {
			@Override
			public boolean onTap(LatLong geoPoint, Point viewPosition, Point tapPoint) {
				if (contains(viewPosition, tapPoint)) {
					selectMarker(context, this, item);
					return true;
				} else {
					// Скрытие предыдущего маркера или изменение текущего
					if (superMapActivity.infoWindowHelper != null) {
						hideInfoWindow();
					}
					if (lastMarker != null && lastItem != null) {
						Drawable drawable = markerIconHelper
								.getDrawableIcon(lastItem);
						// The icon is swapped back only on API 11 and above, matching
						// selectMarker, which sets the selected icon only there.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							lastBitmap = AndroidGraphicFactory
									.convertToBitmap(drawable);
							lastBitmap.incrementRefCount();
							lastMarker.setBitmap(lastBitmap);
						}
						Layers layers = mapView.getLayerManager().getLayers();
						if (layers.size() > markersLayerIndex) {
							layers.get(markersLayerIndex).requestRedraw();
						}
					}
					return false;
				}
			}
		};
	}

	/**
	 * Removes only the last batch's markers; tiles, routes and the position overlay stay.
	 */
	final void deleteAllMarkersFromMap() {
		if (markersLayer != null) {
			if (mapView != null) {
				for (Layer layer : markersLayer) {
					mapView.getLayerManager().getLayers().remove(layer);
				}
			}
		}
	}

	/**
	 * Old markers are removed before new ones are added, on the same thread, so the two batches
	 * never overlap. An IllegalStateException from the layer list is reported as an event tagged
	 * with the app id.
	 */
	private void deleteAndAddMarkersInSeparateThread() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				deleteAllMarkersFromMap();
				try {
					addMarkers();
				} catch (IllegalStateException e) {
					if (superMapActivity != null) {
						String key = new Settings()
								.getAppId(superMapActivity);
						superMapActivity.sendEvent("errors", "add markers", "id: " + key);
					}
				}
			}
		});
		thread.start();
	}

	/**
	 * Resets the distance sum, removes every stored polyline from the map and clears saved
	 * responses, so restoreDirections draws nothing afterwards. The view change is posted to the
	 * UI thread because this runs from several contexts.
	 */
	final void deleteRoute() {
		totalDistance = 0;
		for (int i = 0; i < routeLayerList.size(); i++) {
			Polyline layer = routeLayerList.get(i);
			if (layer != null) {
				if (mapView != null) {
					mapView.getLayerManager().getLayers().remove(layer);
				}
			}
		}
		if (routingInfo != null) {
			superMapActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					routingInfo.setVisibility(View.GONE);
				}
			});
		}
		myResponseList.clear();
	}

	private void destroyTileCaches() {
		if (tileCache != null) {
			tileCache.destroy();
		}
	}

	/**
	 * Counts graph load attempts; loadGraphStorage retries while it is below 3.
	 */
	int graphLoadAttempts = 0;

	/** The guide's segments still to be calculated on the graph they share. */
	int guideSegments = 0;

	/**
	 * For a guide route, each consecutive pair of points in data (0→1, 1→2, ...) is routed by
	 * walking; a list of n points starts one graph load and n-1 polling threads.
	 */
	private void drawDistanceIfGuide() {
		if (superMapActivity instanceof RouteMapActivity) {
			if (superMapActivity.data != null) {
				deleteRoute();
				prepareViewForGuideRoute();
				for (int i = 0; i < superMapActivity.data.size(); i++) {
					HashMap<String, String> hashMapFrom = superMapActivity.data
							.get(i);
					HashMap<String, String> hashMapTo = null;
					if (i + 1 < superMapActivity.data.size()) {
						hashMapTo = superMapActivity.data.get(i + 1);
					}
					if (hashMapFrom != null && hashMapTo != null) {
						// Only the first segment starts a graph load, and later segments poll for
						// the same graph. For example, 4 points give segments 0→1, 1→2 and 2→3, so
						// guideSegments reaches 3 and a single load runs.
						if (guideSegments++ == 0) {
							loadGraphStorage("foot");
						}
						timerRequest(hashMapFrom, hashMapTo);
					}
				}

			}
		}
	}

	/**
	 * Route polylines in drawing order; deleteRoute removes them from the map.
	 */
	ArrayList<Polyline> routeLayerList = new ArrayList<Polyline>();

	/**
	 * The polyline is appended after all current layers, so it draws above the markers present at
	 * that time.
	 */
	private void drawRoute(GHResponse response) {
		Log.d(LOG_TAG, "draw calc");
		Polyline layer = createPolyline(response);
		routeLayerList.add(routeLayerList.size(), layer);
		mapView.getLayerManager().getLayers().add(layer);
	}

	/**
	 * Name of the stored map with the .zip suffix removed. The map file, the graph folder and the
	 * download folder are all derived from it.
	 */
	final String getFileName() {
		return myPreferencesManager.loadStringPreferences("offline_map_name")
				.replaceAll(".zip", "");
	}

	/**
	 * Returns 0 when no center is stored. A stored value that cannot be parsed throws
	 * NumberFormatException to the caller.
	 */
	private double getLatitudeCenter() {
		String centerLatitudeString = myPreferencesManager
				.loadStringPreferences("latitude_center");
		Log.d(LOG_TAG, "centerLatitudeString= " + centerLatitudeString);
		if (!centerLatitudeString.equals("")) {
			return Double.valueOf(centerLatitudeString);
		} else {
			return 0;
		}
	}

	private double getLongitudeCenter() {
		String centerLongitudeString = myPreferencesManager
				.loadStringPreferences("longitude_center");
		Log.d(LOG_TAG, "centerLongitudeString= " + centerLongitudeString);
		if (!centerLongitudeString.equals("")) {
			return Double.valueOf(centerLongitudeString);
		} else {
			return 0;
		}
	}

	/**
	 * For a stored name "city.zip", this is <external storage>/mobotex/city-gh/city.map.
	 */
	private File getMapFile() {
		String fileName = getFileName();
		return new File(Environment.getExternalStorageDirectory() + "/mobotex/"
				+ fileName + "-gh/", fileName + ".map");
	}

	/**
	 * Closing the info window also brings the activity's circles back.
	 */
	final void hideInfoWindow() {
		if (superMapActivity != null) {
			superMapActivity.hideInfoWindow();
			// and show circles
			showCircles();
		}
	}


	/**
	 * AndroidGraphicFactory must exist before the MapView or any drawable-to-bitmap conversion.
	 * Zoom controls stay visible, horizontally, only when a native ad id is set; otherwise the
	 * built-in controls are off. Zoom is limited to levels 7 to 20.
	 */
	private void initMap(FrameLayout frameLayout) {
		AndroidGraphicFactory.createInstance(superMapActivity.getApplication());
		mapView = new MapView(superMapActivity);
		mapView.setClickable(true);
		mapView.getMapScaleBar().setVisible(true);
		if (superMapActivity.admobNumberNativeOffline != null
				&& !superMapActivity.admobNumberNativeOffline.isEmpty()) {
			mapView.getMapZoomControls().setAutoHide(false);
			mapView.getMapZoomControls().setZoomControlsOrientation(
					MapZoomControls.Orientation.HORIZONTAL_OUT_IN);
		} else {
			mapView.setBuiltInZoomControls(false);
		}
		mapView.getMapZoomControls().setZoomLevelMin((byte) 7);
		mapView.getMapZoomControls().setZoomLevelMax((byte) 20);
		frameLayout.addView(mapView);
		// The tile cache named "mapcache" is sized from the tile size, a screen ratio of 1 and the
		// overdraw factor, so the listener and layers are added after the view model exists.
		tileCache = AndroidUtil.createTileCache(superMapActivity, "mapcache",
				mapView.getModel().displayModel.getTileSize(), 1f, mapView
						.getModel().frameBufferModel.getOverdrawFactor());
		addMapPositionChangeListener();
	}

	private void prepareViewForGuideRoute() {
		deleteIcon.setVisibility(View.GONE);
		routeLoader.setVisibility(View.VISIBLE);
		routingInfo.setVisibility(View.VISIBLE);
	}

	public boolean isReady() {
		// The graph is usable only once it exists and no load is still running; a load that failed
		// leaves hopper set but prepareInProgress cleared.
		if (hopper == null || prepareInProgress) {
			Log.d(LOG_TAG,
					"Prepare finished but hopper not ready. This happens when there was an error while loading the files");
			return false;
		}
		return true;
	}

	/**
	 * Set on the background thread at the start of each load attempt and cleared in onPostExecute
	 * once the load succeeds or the retries run out.
	 */
	boolean prepareInProgress = false;

	public void loadGraphStorage(final String routingType) {
		// The graph is loaded on a background task. A failed load retries through onPostExecute
		// while graphLoadAttempts is below 3; graphLoadAttempts is set back to 0 once a load
		// succeeds or the retries are used up, and a retry keeps prepareInProgress set until it ends.
		new GHAsyncTask<Void, Void, Path>() {
			@Override
			protected Path saveDoInBackground(Void... v) {
				graphLoadAttempts++;
				prepareInProgress = true;
				// A mobile GraphHopper with fastest shortcuts. Car graphs are read from the
				// mobotex root, any other type from the map's -gh folder. For walking and a map
				// named "city", the path is mobotex/city-gh/city.
				hopper = new GraphHopper().forMobile();
				hopper.setCHShortcuts("fastest");
				String fileName = getFileName();
				File dir = null;
				if (routingType.equals("car")) {
					Log.d(LOG_TAG, "Auto");
					dir = new File(Environment.getExternalStorageDirectory(),
							"/mobotex/");
				} else {
					Log.d(LOG_TAG, "Foot");
					dir = new File(Environment.getExternalStorageDirectory(),
							"/mobotex/" + fileName + "-gh/");
				}
				hopper.load(new File(dir, fileName).getAbsolutePath());
				Log.d(LOG_TAG, "found graph " + hopper.getGraph().toString()
						+ ", nodes:" + hopper.getGraph().getNodes());
				return null;
			}

			@Override
			protected void onPostExecute(Path o) {
				if (hasError()) {
					Log.d(LOG_TAG, "An error happend while creating graph:"
							+ getErrorMessage());
					if (graphLoadAttempts < 3) {
						loadGraphStorage(routingType);
						return;
					}
				} else {
					Log.d(LOG_TAG, "Finished loading graph.");
				}
				graphLoadAttempts = 0;
				prepareInProgress = false;
			}
		}.execute();
	}

	/**
	 * An endpoint outside the map borders is replaced by the stored map center, and a toast is
	 * flagged. The final endpoints are stored in fields for showRoute's centering and
	 * showWholeRouteOnMap.
	 */
	public void calcPath(double fromLat, double fromLon,
			double toLat, double toLon) {
		boolean coordinatesIncorrect = false;
		if (!superMapActivity.bindHelper.isInsideBorders(fromLat, fromLon,
				myPreferencesManager)) {
			fromLat = getLatitudeCenter();
			fromLon = getLongitudeCenter();
			coordinatesIncorrect = true;
		}
		if (!superMapActivity.bindHelper.isInsideBorders(toLat, toLon,
				myPreferencesManager)) {
			toLat = getLatitudeCenter();
			toLon = getLongitudeCenter();
			coordinatesIncorrect = true;
		}

		this.fromLat = fromLat;
		this.fromLon = fromLon;
		this.toLat = toLat;
		this.toLon = toLon;

		startCalculate(fromLat, fromLon, toLat, toLon, coordinatesIncorrect);
	}

	/**
	 * Endpoints of the last requested route, after any replacement by calcPath.
	 */
	double fromLat, fromLon, toLat, toLon;

	/**
	 * Routing runs off the UI thread, and its result is handled in onPostExecute. Exceptions
	 * become error codes: IllegalStateException gives 1, the map-not-found toast, and any other
	 * RuntimeException gives 2, the route-not-found toast.
	 */
	private void startCalculate(final double fromLat, final double fromLon,
			final double toLat, final double toLon,
			final boolean coordinatesIncorrect) {
		Log.d(LOG_TAG, "calculating path ..." + fromLat + ", " + fromLon + ","
				+ toLat + "," + toLon);
		superMapActivity.sendEvent("map", "vector", "start calc route");
		AsyncTask<Void, Void, GHResponse> asyncTask = new AsyncTask<Void, Void, GHResponse>() {
			int errorCode = 0;

			@Override
			protected GHResponse doInBackground(Void... v) {
				GHResponse resp = null;
				// When the start latitude or longitude is exactly 0, for example from an unset
				// stored center, no route is requested. resp stays null with code 0, so no error
				// toast appears.
				if (fromLat != 0 && fromLon != 0) {
					try {
						// Uses bidirectional Dijkstra, without turn instructions, and with a
						// Douglas-Peucker minimum precision of 1 for line simplification.
						GHRequest req = new GHRequest(fromLat, fromLon, toLat,
								toLon).setAlgorithm("dijkstrabi")
								.putHint("instructions", false)
								.putHint("douglas.minprecision", 1);
						resp = hopper.route(req);
					} catch (IllegalStateException ex) {
						log.log(Level.SEVERE, "IllegalStateException", ex);
						errorCode = 1;
					} catch (NullPointerException ex) {
						log.log(Level.SEVERE, "NullPointerException", ex);
						errorCode = 2;
					} catch (RuntimeException ex) {
						log.log(Level.SEVERE, "RuntimeException", ex);
						errorCode = 2;
					}
				}
				return resp;
			}

			@Override
			protected void onPostExecute(GHResponse resp) {
				if (coordinatesIncorrect) {
					Toast.makeText(
							superMapActivity,
							getString(R.string.location_outside_the_map),
							Toast.LENGTH_LONG).show();
				}
				// The graph is closed after every calculation, or after a guide's last segment, so
				// each later route has to load it again.
				if (guideSegments == 0 || --guideSegments == 0) {
					MapOsmForgeFragment.this.cleanHopper();
				}
				// A found route is drawn. Otherwise the route UI is cleared only for the two known
				// error codes.
				if (resp != null && resp.isFound()) {
					showRoute(resp);
				} else {
					superMapActivity.sendEvent("map", "vector",
							"end calc route with error");

					if (errorCode == 1) {
						// Файл карты не найден

						Toast.makeText(
								superMapActivity,
								getString(R.string.routing_map_not_found),
								Toast.LENGTH_SHORT).show();
						deleteRoute();
					} else if (errorCode == 2) {
						// Маршрут не найден
						Toast.makeText(superMapActivity,
								getString(R.string.routing_route_not_found),
								Toast.LENGTH_SHORT).show();
						deleteRoute();
					}
				}
			}
		};
		// On API 11 and above the task goes to the thread-pool executor, so it can run beside
		// other AsyncTasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					(Void) null);
		} else {
			asyncTask.execute();
		}
	}

	private void stopMyPositionListener() {
		Log.d(LOG_TAG, "myLocationOverlay = " + myLocationOverlay);
		if (myLocationOverlay != null) {
			myLocationOverlay.disableMyLocation();
		}
	}

	/**
	 * Polls isReady once a second for at most 7 seconds and then calls calcPathForGuide, which
	 * skips the segment if the graph is still not ready. An interrupt ends the thread without
	 * routing.
	 */
	private void timerRequest(final HashMap<String, String> itemFrom,
			final HashMap<String, String> itemTo) {
		new Thread() {
			int seconds = 0;

			public void run() {
				while (!isReady() && seconds < 7) {
					try {
						sleep(1000);
						seconds++;
					} catch (InterruptedException e) {
						return;
					}
				}
				calcPathForGuide(itemFrom, itemTo);
			}
		}.start();
	}

	/**
	 * A saved value of 0 counts as unset. Favorite-route hosts restore the saved view first.
	 * Otherwise the order is: fit the data points once when the activity asks for it, then the
	 * saved view, then the data points, then the default center.
	 */
	protected void chooseMapCenter() {
		double latitude = myPreferencesManager.loadFloatPreferences("last_latitude");
		double longitude = myPreferencesManager.loadFloatPreferences("last_longitude");
		int zoom = myPreferencesManager.loadIntPreferences("last_zoom");

		if (superMapActivity instanceof FavoriteRouteMapActivity) {
			Log.d(LOG_TAG, "Set map center = " + latitude + ", " + longitude);
			if (latitude != 0 && longitude != 0 && zoom != 0) {
				mapView.getModel().mapViewPosition.setCenter(new LatLong(
						latitude, longitude));
				mapView.getModel().mapViewPosition.setZoomLevel((byte) zoom);
				return;
			}
		}

		if (superMapActivity.isNeedMapCenter && superMapActivity.data != null
				&& superMapActivity.data.size() > 0) {
			superMapActivity.isNeedMapCenter = false;
			setMapCenterBetweenPoints();
		} else if (latitude != 0 && longitude != 0 && zoom != 0) {
			mapView.getModel().mapViewPosition.setCenter(new LatLong(latitude,
					longitude));
			mapView.getModel().mapViewPosition.setZoomLevel((byte) zoom);
		} else if (superMapActivity.data != null
				&& superMapActivity.data.size() > 0) {
			setMapCenterBetweenPoints();
		} else {
			setDefaultCenter();
		}
	}

	/**
	 * Removes and destroys every layer except the tile renderer, so onResume can rebuild overlays,
	 * markers and routes on the same tiles. An IllegalStateException is reported with the app id.
	 */
	protected void destroyLayers() {
		if (mapView != null) {
			try {
				for (Layer layer : mapView.getLayerManager().getLayers()) {
					if (!(layer instanceof TileRendererLayer)) {
						mapView.getLayerManager().getLayers().remove(layer);
						layer.onDestroy();
					}
				}
			} catch (IllegalStateException e) {
				if (superMapActivity != null) {
					String key = new Settings()
							.getAppId(superMapActivity);
					superMapActivity.sendEvent("errors", "destroy layers", "id: " + key);
				}
			}
		}
	}

	/**
	 * Centers on the overlay's last fix and keeps the zoom; without a fix it shows a toast.
	 */
	public void findMyLocation() {
		if (myLocationOverlay != null
				&& myLocationOverlay.getLastLocation() != null) {
			mapView.getModel().mapViewPosition.setCenter(new LatLong(
					myLocationOverlay.getLastLocation().getLatitude(),
					myLocationOverlay.getLastLocation().getLongitude()));
		} else {
			Toast.makeText(superMapActivity, getString(R.string.map_my_position_not_found),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Resets progress to 0% and points the download button at the same -gh folder that getMapFile
	 * reads. It then swaps the map for the download toolbar.
	 */
	protected void readyToDownload() {
		Log.d(LOG_TAG, "readyToDownload");
		myDownloadButton.setType("startDownload", 0);
		progressBar.setProgress(0);
		percentText.setText("0%");
		String fileName = getFileName();
		File targetDir = new File(Environment.getExternalStorageDirectory()
				+ "/mobotex/" + fileName + "-gh/");
		myDownloadButton.setClickAction(superMapActivity, this, targetDir, true);
		fragmentView.findViewById(R.id.map_osm_fragment_vector_download_toolbar).setVisibility(View.VISIBLE);
		if (mapView != null) {
			mapView.setVisibility(View.GONE);
		}
	}

	/**
	 * Clears any previous route and shows the loading state on the UI thread before routing.
	 */
	public void readyToRoute(double fromLat, double fromLon,
			double toLat, double toLon) {
		deleteRoute();
		superMapActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				deleteIcon.setVisibility(View.GONE);
				routeLoader.setVisibility(View.VISIBLE);
				routingInfo.setVisibility(View.VISIBLE);
			}
		});
		calcPath(fromLat, fromLon, toLat, toLon);
	}

	/**
	 * The center is restored before the delayed marker rebuild, so markers are filtered against
	 * the restored bounding box.
	 */
	protected void restoreLayers() {
		chooseMapCenter();
		restoreDirections();
		startAsyncUpdateMarkers();
	}

	/**
	 * Redraws each saved response. onPause sets totalDistance to 0, so createRoute sums the
	 * distances from zero again.
	 */
	private void restoreDirections() {
		for (int i = 0; i < myResponseList.size(); i++) {
			routingInfo.setVisibility(View.VISIBLE);
			deleteIcon.setVisibility(View.VISIBLE);
			routeLoader.setVisibility(View.GONE);
			GHResponse response = myResponseList.get(i);
			createRoute(response);
		}
	}

	/**
	 * Stored as floats, so the saved center loses some precision compared with the map's doubles.
	 */
	protected void saveLastCoordinate() {
		if (mapView != null) {
			myPreferencesManager.saveFloatPreferences("last_latitude",
					(float) mapView.getModel().mapViewPosition.getCenter().latitude);
			myPreferencesManager.saveFloatPreferences("last_longitude",
					(float) mapView.getModel().mapViewPosition.getCenter().longitude);
			myPreferencesManager.saveIntPreferences("last_zoom", mapView
					.getModel().mapViewPosition.getZoomLevel());
		}
	}

	/**
	 * Stores a long-pressed point as a user point, with a random int as its server id and a name
	 * made from the coordinates to four decimals. For example, 48.85661, 2.35222 gives "48.8566,
	 * 2.3522". The database is closed before the info window is requested for that id.
	 */
	final void saveTempPointInUserDb(LatLong tapLatLong) {
		DbManager userTable = new UserTable(superMapActivity);
		ContentValues cv = new ContentValues();
		Random random = new Random();
		int key = random.nextInt();
		cv.put("server_id", key);
		cv.put("name", String.format("%.4f", tapLatLong.latitude)
				+ ", "
				+ String.format("%.4f", tapLatLong.longitude));
		cv.put("country", "");
		cv.put("city", "");
		cv.put("address", "");
		cv.put("icon_url", "");
		cv.put("latitude", tapLatLong.latitude);
		cv.put("longitude", tapLatLong.longitude);
		cv.put("more_info_url", "");
		cv.put("favorite", 0);
		cv.put("user_point", 1);
		cv.put("description", "");
		userTable.insert(cv);
		userTable.closeDatabase();
		showLongClickInfoWindow(key);
	}

	/**
	 * Opens the info window for the item, sets the selected pin icon (API 11 and above), and
	 * redraws. The marker and item are remembered so the next missed tap can restore the normal
	 * icon.
	 */
	final void selectMarker(Context context, Marker marker,
			HashMap<String, String> item) {
		addInfoWindow(context, item);
		Drawable drawable = context.getResources().getDrawable(
				R.drawable.selected_pin);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (drawable != null) {
				lastBitmap = AndroidGraphicFactory.convertToBitmap(drawable);
				lastBitmap.incrementRefCount();
				marker.setBitmap(lastBitmap);
			}
		}
		Layers layers = mapView.getLayerManager().getLayers();
		if (layers.size() > markersLayerIndex) {
			layers.get(markersLayerIndex).requestRedraw();
		}
		lastMarker = marker;
		lastItem = item;
		Log.d(LOG_TAG, "start end marker");
	}

	/**
	 * Zoom is the activity's altitude plus 2, so an altitude of 10 gives zoom 12. The center comes
	 * from the stored map center, which is 0,0 when unset.
	 */
	private void setDefaultCenter() {
		Log.d(LOG_TAG, "setDefaultCenter");
		int altitude = 2 + superMapActivity.getAltitudeForMapCenter();
		mapView.getModel().mapViewPosition
				.setZoomLevel((byte) altitude);
		mapView.getModel().mapViewPosition.setCenter(new LatLong(
				getLatitudeCenter(), getLongitudeCenter()));
	}

	/**
	 * Centers on the destination and saves the response for restoreDirections. It then switches
	 * the routing bar from loading to showing the delete icon and draws the line with its
	 * distance.
	 */
	final void showRoute(GHResponse response) {

		Log.d(LOG_TAG, "calc success");
		superMapActivity.sendEvent("activation", "get directions", "load");
		superMapActivity.sendEvent("map", "vector", "end calc route success");
		if (mapView != null)
			mapView.getModel().mapViewPosition
					.setCenter(new LatLong(toLat, toLon));
		myResponseList.add(myResponseList.size(), response);
		routingInfo.setVisibility(View.VISIBLE);
		deleteIcon.setVisibility(View.VISIBLE);
		routeLoader.setVisibility(View.GONE);
		startAsyncUpdateMarkers();
		createRoute(response);
	}

	/**
	 * Resets the activity's circles to their first state; the big circle exists only in easy-map
	 * hosts.
	 */
	private void showCircles() {
		superMapActivity.hideCircles();
		superMapActivity.showFirstSmallCircle(0);
		superMapActivity.showSecondSmallCircle(0);
		if (superMapActivity instanceof EasyMapActivity) {
			((EasyMapActivity) superMapActivity).showBigCircle(0);
		}
	}

	/**
	 * Runs on the looper thread started by showDownloadOtherMapButtonAsync, and posts view changes
	 * to the UI thread. When the visible center lies inside the map borders, it hides the relation
	 * views, stops the vibration and shows the native ad if this fragment is visible.
	 */
	final void showDownloadOtherMapButton() {
		Log.d(LOG_TAG, "showDownloadOtherMapButton");
		if (mapView != null) {
			BoundingBox boundingBox = mapView.getBoundingBox();
			LatLong latLong = boundingBox.getCenterPoint();
			final double centerLat = latLong.getLatitude();
			final double centerLon = latLong.getLongitude();
			if (superMapActivity.bindHelper.isInsideBorders(centerLat, centerLon,
					myPreferencesManager)) {
				// otherMapWaiter is reset on both branches so the next position change can schedule
				// another check.
				otherMapWaiter = true;
				superMapActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						relationContainer.setVisibility(View.GONE);
						if (superMapActivity.smallCircleFirst != null) {
							superMapActivity.smallCircleFirst
									.setAnimation(null);
							if (superMapActivity.mapOsmForgeFragment != null
									&& superMapActivity.mapOsmForgeFragment
											.isVisible()) {
								superMapActivity.showNativeAd();
							}
						}
					}
				});
			} else {
				// When the center is outside the map borders, the first small circle vibrates.
				// bindHelper fills relationContainer for that position, and the container is shown
				// only if it received any child views.
				superMapActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (superMapActivity.smallCircleFirst != null) {
							Animation vibrateAnimation = AnimationUtils
									.loadAnimation(superMapActivity,
											R.anim.vibrate);
							superMapActivity.smallCircleFirst
									.setAnimation(vibrateAnimation);
						}
					}
				});
				superMapActivity.bindHelper.addRelationViews(superMapActivity,
						relationContainer, centerLat, centerLon,
						myPreferencesManager);
				superMapActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (relationContainer.getChildCount() > 0) {
							relationContainer.setVisibility(View.VISIBLE);
						}
					}
				});
				otherMapWaiter = true;
			}
		}
	}

	/**
	 * Only runs with an internet connection and when no check is pending.
	 */
	final void showDownloadOtherMapButtonAsync() {
		if (otherMapWaiter && superMapActivity.helper.isInternetAvailable()) {
			otherMapWaiter = false;
			new Thread(new Runnable() {
				@Override
				public void run() {
					// A dedicated looper thread is created so the 1.5 s delayed check runs off the
					// UI thread. The looper quits after the check, so Looper.loop returns and the
					// thread ends.
					Looper.prepare();
					Handler h = new Handler();
					h.postDelayed(new Runnable() {
						@Override
						public void run() {
							showDownloadOtherMapButton();
							Looper.myLooper().quit();
						}
					}, 1500);
					Looper.loop();
				}
			}).start();
		}
	}

	/**
	 * Makes the activity reload its markers with the new user point's id, so the rebuild can open
	 * its info window.
	 */
	private void showLongClickInfoWindow(int key) {
		superMapActivity.fromLongClickServerId = String.valueOf(key);
		superMapActivity.getAllMarkers();
		startAsyncUpdateMarkers();
	}

	/**
	 * Skipped when the user chose not to see it again, and otherwise shown only once per process.
	 */
	private void showPopUpActivity() {
		if (!myPreferencesManager.loadBooleanPreferences(PopUpActivity.dontShowKey)) {
			if (!popUpShowed) {
				popUpShowed = true;
				startActivity(new Intent(superMapActivity, PopUpActivity.class));
			}
		}
	}

	/**
	 * When true, onResume sets up the buy layout again.
	 */
	boolean isRequestToPaidMapsNeed = false;

	/**
	 * Marks routing as shown and opens the right-corner tip while its preference is still 0.
	 */
	private void showTip() {
		superMapActivity.isRoutingShow = true;
		int tipId = myPreferencesManager
				.loadIntPreferences("tip_routes_draw_offline");
		if (tipId == 0) {
			Intent intent = new Intent(superMapActivity,
					TipRightCornerActivity.class);
			intent.putExtra("tip_key", TipRightCornerActivity.SHOW_LINES_BTW_POINTS);
			startActivity(intent);
		}
	}

	/**
	 * Sum in kilometers of all drawn route segments.
	 */
	double totalDistance = 0;

	/**
	 * The host must be a SuperMapActivity; the cast fails for any other activity.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		superMapActivity = (SuperMapActivity) context;
		markerIconHelper = new MarkerIconHelper(context);
		myPreferencesManager = new MyPreferencesManager(context);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (superMapActivity instanceof RouteMapActivity) {
			inflater.inflate(R.menu.map_guide_calc_route, menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,
		Bundle savedInstanceState) {

		Log.d(LOG_TAG, "onCreateView");

		setHasOptionsMenu(true);

		// Hack to avoid fragmentView already has a parent
		if (fragmentView != null) {
			ViewGroup parent = (ViewGroup) fragmentView.getParent();
			if (parent != null) {
				parent.removeView(fragmentView);
			}
		}

		// If inflation fails, the fragment returns no view.
		try {
			// Inflate the layout for this fragment
			fragmentView = layoutInflater.inflate(
					R.layout.map_osm_fragment_vector, viewGroup,
					false);
		} catch (InflateException e) {
			Toast.makeText(superMapActivity, "Can't load fragment",
					Toast.LENGTH_SHORT).show();
			return null;
		}

		if (superMapActivity instanceof RouteMapActivity) {
			showTip();
		}

		superMapActivity.setUpBuyLayout();

		// initMap must run before createLayers, which needs the map view and tile cache.
		initMap((FrameLayout) fragmentView
				.findViewById(R.id.map_osm_fragment_vector_maplayout));

		createLayers();

		mapUrl = myPreferencesManager.loadStringPreferences("offline_map_url");
		// The download URL points to the v2 archive, for example "city.zip" becomes "city-v2.zip".
		mapUrl = mapUrl.replace(".zip", "-v2.zip");
		String fileSize = myPreferencesManager
				.loadStringPreferences("offline_map_file_size_v2");

		deleteIcon = (ImageView) fragmentView
				.findViewById(R.id.map_osm_fragment_vector_routing_delete_icon);
		routeLoader = (ProgressBar) fragmentView
				.findViewById(R.id.map_osm_fragment_vector_routing_loader);

		if (!fileSize.isEmpty()) {
			try {
				this.mapDataSize = Float.parseFloat(fileSize);
			} catch (NumberFormatException ex) {
				this.mapDataSize = 0;
				Toast.makeText(superMapActivity, "Map size error",
						Toast.LENGTH_SHORT).show();
			}

			// Bytes to megabytes: 5242880 bytes show as "5.00 Mb".
			float sizeMb = mapDataSize / 1048576;
			TextView size = (TextView) fragmentView
					.findViewById(R.id.map_osm_fragment_vector_size);
			size.setText(String.format("%.2f", sizeMb) + " Mb");
		}
		TextView licenseText = (TextView) fragmentView
				.findViewById(R.id.license_text);
		licenseText.setMovementMethod(LinkMovementMethod.getInstance());

		progressBar = (ProgressBar) fragmentView
				.findViewById(R.id.map_osm_fragment_vector_progressbar);
		percentText = (TextView) fragmentView
				.findViewById(R.id.map_osm_fragment_vector_progress_value);
		myDownloadButton = (DownloadButton) fragmentView
				.findViewById(R.id.map_osm_fragment_vector_download);
		relationContainer = (LinearLayout) fragmentView
				.findViewById(R.id.map_osm_fragment_vector_relation_container);
		TitleColorStore color = new TitleColorStore(superMapActivity);
		myDownloadButton.setBackGround(color.getTitleColor());
		routingInfo = (LinearLayout) fragmentView
				.findViewById(R.id.map_osm_fragment_vector_routing_info);
		// Tapping the routing bar removes the current route.
		routingInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				superMapActivity.sendEvent("map", "vector", "delete route");
				deleteRoute();
			}
		});
		routingSize = (TextView) fragmentView
				.findViewById(R.id.map_osm_fragment_vector_routing_size);
		// Первоначальное отображение кругов
		showCircles();
		// Визуализация процесса загрузки
		progressManager = new ProgressManager(superMapActivity,
				myPreferencesManager);

		return fragmentView;
	}

	/**
	 * Each teardown step has its own try block, so a NullPointerException in one does not skip the
	 * rest. mapView is set to null so later callbacks that check it stop touching the destroyed
	 * view.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d(LOG_TAG, "onDestroyView");
		try {
			deleteRoute();
		} catch (NullPointerException ex) {
			FlurryAgent.onError("mapsforge", "deleteRoute", ex);
		}
		try {
			destroyTileCaches();
		} catch (NullPointerException ex) {
			FlurryAgent.onError("mapsforge", "destroyTileCaches", ex);
		}
		try {
			mapView.destroyAll();
		} catch (NullPointerException ex) {
			FlurryAgent.onError("mapsforge", "destroyAll", ex);
		}
		mapView = null;
		myLocationOverlay = null;
		myResponseList.clear();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.map_guide_calc_route:
			drawDistanceIfGuide();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

	}

	/**
	 * The view is saved before destroyLayers and hideInfoWindow. totalDistance is reset so that
	 * onResume redraws the saved routes with a fresh sum.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Log.d(LOG_TAG, "onPause");
		routingInfo.setVisibility(View.GONE);
		saveLastCoordinate();
		stopMyPositionListener();
		destroyLayers();
		hideInfoWindow();
		totalDistance = 0;
		progressManager.stopProgress();
	}

	/**
	 * The position overlay is added before restoreLayers, and the progress display is relinked to
	 * this fragment's views on every resume.
	 */
	@Override
	public void onResume() {
		Log.d(LOG_TAG, "onResume");
		super.onResume();
		superMapActivity.checkDownloadButton();
		addPositionListener();
		restoreLayers();
		progressManager.startProgress(progressBar, percentText,
				myDownloadButton, DownloadHelper.VECTOR_MAP);
		if (isRequestToPaidMapsNeed) {
			superMapActivity.setUpBuyLayout();
		}
		superMapActivity.startUnzip();
		showPopUpActivity();
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(LOG_TAG, "onStart");
		isFragmentStopped = false;
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(LOG_TAG, "onStop");
		isFragmentStopped = true;
	}

}
