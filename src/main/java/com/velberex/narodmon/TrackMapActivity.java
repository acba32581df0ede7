/*
 * Shows a recorded track on a Google map with start and finish flags, a red route line and a
 * marker for the current position. onCreate parses the starting intent's TRACK extra into the
 * static trackPoints list and requests the map. onMapReady then configures the map and buttons and
 * draws the track. While the activity is started, a receiver moves the position marker on
 * status_action and replaces and redraws the track on track_action. Both touch the map only once
 * it exists.
 */
package com.velberex.narodmon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class TrackMapActivity extends FragmentActivity
        implements OnMapReadyCallback {

    private BroadcastReceiver statusReceiver;
    private SharedPreferences prefs;
    /**
     * Static, so all instances share it; onCreate and loadTrack clear it before filling, leaving
     * only the latest track.
     */
    private static final List<TrackPoint> trackPoints = new ArrayList<>();
    private GoogleMap map = null;
    private Polyline routeLine = null;
    private LatLng myLocation = null;
    private Marker myMarker = null;
    private ImageButton satelliteButton, homeButton;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleContextWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_map);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.trMap);
        // The map arrives later in onMapReady; until then map stays null and drawing is deferred.
        mapFragment.getMapAsync(this);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Starts at (0, 0), which updateMyLocation treats as no fix and replaces with the stored
        // last position when one exists.
        myLocation = new LatLng(0, 0);
        trackPoints.clear();

        ImageButton back_button = findViewById(R.id.trBack);
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        satelliteButton = findViewById(R.id.trSatellite);
        homeButton = findViewById(R.id.trHome);

        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null)
                    return;
                String action = intent.getAction();
                if (action == null)
                    return;
                if (action.equals("status_action")) {
                    // The position is stored even before the map is ready or when a coordinate is
                    // zero, so a later draw uses it; the marker moves only when both coordinates
                    // are nonzero.
                    double latitude = intent.getDoubleExtra("LAT", 0);
                    double longitude = intent.getDoubleExtra("LNG", 0);
                    myLocation = new LatLng(latitude, longitude);
                    if (map != null) {
                        if (latitude == 0 || longitude == 0)
                            return;
                        updateMyLocation(false);
                    }
                }
                if (action.equals("track_action")) {
                    loadTrack(intent);
                    // Before onMapReady the new points are only stored, and onMapReady draws them.
                    if (map != null)
                        drawTrack();
                }
            }
        };
        Intent intent = getIntent();
        if (intent != null) {
            loadTrack(intent);
        }
    }

    private void loadTrack(Intent intent) {
        String trackData = intent.getStringExtra("TRACK");
        // A new track replaces the list rather than extending it.
        List<TrackPoint> points = TrackHelper.parseTracks(trackData);
        trackPoints.clear();
        trackPoints.addAll(points);
    }

    /**
     * Expects map to be set; every caller runs only after onMapReady. With recreate true a new
     * marker is added, which drawTrack needs because map.clear() has already removed the old one
     * from the map.
     */
    private void updateMyLocation(boolean recreate) {
        // fall back to the last stored position when no fix is known
        if ((myLocation == null) || ((myLocation.latitude == 0) && (myLocation.longitude == 0))) {
            double prevLatitude = AppUtils.getDouble(prefs, "prev_lat", 0d);
            double prevLongitude = AppUtils.getDouble(prefs, "prev_lng", 0d);
            // Both stored values must be nonzero: prev_lat 55.7 with prev_lng 0 is ignored and the
            // position stays (0, 0).
            if ((prevLatitude != 0) && (prevLongitude != 0)) {
                myLocation = new LatLng(prevLatitude, prevLongitude);
            }
        }
        if (myLocation == null)
            return;
        if ((myMarker == null) || recreate) {
            myMarker = map.addMarker(new MarkerOptions()
                    .position(myLocation)
                    .title(getResources().getString(R.string.mpsMyLocation))
                            .draggable(false)
                            .visible(true)
                    .icon(BitmapDescriptorFactory.defaultMarker(0.0F))
            );
        } else {
            myMarker.setPosition(myLocation);
            myMarker.setVisible(true);
        }

    }

    /**
     * Rebuilds the whole map view: clears it, restores the position marker, adds the flags and
     * route line, then moves the camera.
     */
    private void drawTrack() {
        map.clear();
        updateMyLocation(true);
        List<LatLng> polyPoints = new ArrayList<>();
        int i = 0;
        for (TrackPoint tp : trackPoints) {
            LatLng point = new LatLng(tp.latitude, tp.longitude);
            polyPoints.add(point);
            // With one point the start and finish flags share that point; with no points only the
            // position marker remains.
            if (i == 0) {
                map.addMarker(new MarkerOptions()
                        .position(point)
                        .draggable(false)
                        .anchor(0.5F, 0.5F)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.start_flag))
                );
            }
            if (i == trackPoints.size() - 1) {
                map.addMarker(new MarkerOptions()
                        .position(point)
                        .draggable(false)
                        .anchor(0.5F, 0.5F)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.finish_flag)));
            }
            i += 1;
        }
        // map.clear() above removed the previous polyline, so each draw adds it anew.
        PolylineOptions options = new PolylineOptions();
        routeLine = map.addPolyline(options);
        routeLine.setColor(Color.RED);
        routeLine.setWidth(getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin));
        routeLine.setPoints(polyPoints);
        LatLngBounds bounds = buildBounds();
        if (bounds != null) {
            int width = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels;
            // Padding is 12% of the screen width, truncated: a 1080 px wide screen gives 129 px
            // around the track bounds.
            int padding = (int) (width * 0.12);
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding));
        } else {
            // With no track points the camera zooms to the position at level 18, which is (0, 0)
            // when neither a fix nor a stored position exists.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 18));
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setCompassEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setIndoorLevelPickerEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        // Stored type 0 means normal; any other value shows the hybrid satellite view.
        int map_type = prefs.getInt("last_map_type", 0);
        if (map_type == 0)
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        else
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        satelliteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int map_type = prefs.getInt("last_map_type", 0);
                // Toggles the view and saves the choice for the next map opened: stored 0 switches
                // to hybrid and saves 1, anything else switches to normal and saves 0.
                int new_map_type = 1;
                if (map_type == 0)
                    map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                else {
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    new_map_type = 0;
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("last_map_type", new_map_type);
                editor.apply();
            }
        });
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Falls back to the stored position if no fix has arrived, then centers on it at
                // zoom 18.
                updateMyLocation(false);
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 18));
            }
        });
        // Draws the points loaded in onCreate or by a track_action that arrived before the map was
        // ready.
        drawTrack();
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter statusFilter = new IntentFilter("status_action");
        statusFilter.addAction("track_action");
        // Registered only while the activity is visible and unregistered in onStop.
        registerReceiver(statusReceiver, statusFilter);
    }

    @Override
    protected void onStop() {
        // Pairs with the registration in onStart, so broadcasts sent while the activity is stopped
        // are not received.
        unregisterReceiver(statusReceiver);
        super.onStop();
    }

    /**
     * Returns the smallest box containing every track point, or null when there are none, which
     * makes drawTrack fall back to the fixed zoom.
     */
    private LatLngBounds buildBounds() {
        if (trackPoints.size() > 0) {
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            for (TrackPoint tp : trackPoints) {
                LatLng tmp = new LatLng(tp.latitude, tp.longitude);
                boundsBuilder.include(tmp);
            }
            return boundsBuilder.build();
        }
        return null;
    }
}
