/*
 * Shows one location on an offline mapsforge map. The map file is found through a saved preference
 * and drawn with the built-in Osmarender theme. onCreate builds the MapView, tile cache and
 * renderer layer, centres on the latitude and longitude from the intent, and adds a pin marker
 * above the tiles. onDestroy tears the map down through destroyAll.
 */
package com.beldario.appid1012.map_module.contact_page;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.widget.FrameLayout;

import com.beldario.appid1012.R;
import com.beldario.appid1012.helper.SubActivity;

import java.io.File;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.InternalRenderTheme;

public class SimpleOfflineMapActivity extends SubActivity{
    double latitude = 0;
    double longitude = 0;
    String title = "";
    MapView mapView;

    private File getMapFile(){
        // Strips ".zip" from the stored archive name. For example "region.zip" gives the file
        // region.map inside the region-gh folder under mobotex on external storage.
        String mapFileName = myPreferencesManager.loadStringPreferences("offline_map_name").replaceAll(".zip","");
        return new File(Environment.getExternalStorageDirectory()+"/mobotex/"+mapFileName+"-gh/",mapFileName+".map");
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.simple_offline_map);
        FrameLayout mapContainer = (FrameLayout) findViewById(R.id.simple_offline_map_container);

        // mapsforge needs the graphic factory before any MapView or bitmap is created, so this
        // comes before the view is built.
        AndroidGraphicFactory.createInstance(getApplication());

        mapView = new MapView(this);
        mapView.setClickable(true);
        mapView.getMapScaleBar().setVisible(true);
        mapView.setBuiltInZoomControls(false);
        // The zoom controls are limited to levels 7 through 20, but the built-in control buttons
        // are hidden.
        mapView.getMapZoomControls().setZoomLevelMin((byte) 7);
        mapView.getMapZoomControls().setZoomLevelMax((byte) 20);
        mapContainer.addView(mapView);

        // create a tile cache of suitable size
        TileCache tileCache = AndroidUtil.createTileCache(this, "mapcache",
            mapView.getModel().displayModel.getTileSize(), 1f,
            mapView.getModel().frameBufferModel.getOverdrawFactor());

        // tile renderer layer using internal render theme
        MapFile mapFile = new MapFile(getMapFile());
        // The renderer reads tiles from the offline file into the cache and follows the shared
        // mapViewPosition. It is added to the layers before the marker so the marker draws on top.
        TileRendererLayer tileRendererLayer = new TileRendererLayer(tileCache, mapFile,
            mapView.getModel().mapViewPosition, false, true, true, AndroidGraphicFactory.INSTANCE);
        tileRendererLayer.setXmlRenderTheme(InternalRenderTheme.OSMARENDER);
        mapView.getLayerManager().getLayers().add(tileRendererLayer);

        // Missing extras default to 0, which centres the map and the pin at latitude 0, longitude
        // 0. The title is read but not drawn on this map.
        latitude = getIntent().getDoubleExtra("latitude",0);
        longitude = getIntent().getDoubleExtra("longitude",0);
        title = getIntent().getStringExtra("name");

        // move map to location
        mapView.getModel().mapViewPosition.setCenter(new LatLong(latitude, longitude));
        // Zoom 12 is the fixed starting level, within the 7 to 20 range above.
        mapView.getModel().mapViewPosition.setZoomLevel((byte) 12);

        Drawable drawable = getResources().getDrawable(R.drawable.normal_pin);
        if (drawable != null) {
            LatLong latLong = new LatLong(latitude,longitude);
            Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(drawable);
            // Shifting the bitmap up by half its height puts the pin's bottom edge on the
            // coordinate rather than its centre.
            Marker marker = new Marker(latLong, bitmap, 0, -bitmap.getHeight() / 2);
            Layers layers = mapView.getLayerManager().getLayers();
            // Inserting at the current size places the marker last, above the tile layer.
            layers.add(layers.size(), marker);
        }
    }

    /** destroyAll closes the map file and destroys the tile cache and the marker with the screen. */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.destroyAll();
    }

    @Override
    public void setTag() {

    }

    @Override
    public void setActionBarTitle() {
        // This local title shadows the field and holds the fixed action bar title.
        String title = getString(R.string.map_offline_map);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setTitle(title);
        }
    }
}
