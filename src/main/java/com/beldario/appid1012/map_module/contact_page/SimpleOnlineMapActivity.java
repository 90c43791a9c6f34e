/*
 * Shows one location on a Google Map held in a fragment from the layout. onCreate asks for the map
 * asynchronously and stores the latitude, longitude and name from the intent. onMapReady later
 * uses those fields to hide the UI controls, add a titled marker and move the camera to it.
 */
package com.beldario.appid1012.map_module.contact_page;

import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.beldario.appid1012.R;
import com.beldario.appid1012.helper.SubActivity;

public class SimpleOnlineMapActivity extends SubActivity implements
        OnMapReadyCallback {
    double latitude = 0;
    double longitude = 0;
    String title = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.simple_online_map);

        SupportMapFragment mapFragment = (SupportMapFragment)
                getSupportFragmentManager().findFragmentById(R.id.simple_online_map_google);
        // The map arrives later through onMapReady, which reads the fields set just below.
        mapFragment.getMapAsync(this);

        // Missing coordinates default to 0. A missing name leaves the title null, so the marker
        // has no title.
        latitude = getIntent().getDoubleExtra("latitude", 0);
        longitude = getIntent().getDoubleExtra("longitude", 0);
        title = getIntent().getStringExtra("name");
    }

    @Override
    public void setTag() {

    }

    @Override
    public void setActionBarTitle() {
        String title = getString(R.string.map_online_map);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Everything below is skipped if no map is delivered.
        if (googleMap != null) {
            MapsInitializer.initialize(SimpleOnlineMapActivity.this);

            googleMap.getUiSettings().setZoomControlsEnabled(false);
            googleMap.getUiSettings().setIndoorLevelPickerEnabled(false);
            googleMap.getUiSettings().setMapToolbarEnabled(false);
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            LatLng latLng = new LatLng(latitude, longitude);
            googleMap.addMarker(new MarkerOptions().position(latLng).title(title));
            // Zoom 12 matches the starting level used by the offline map screen.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12));
        }
    }
}
