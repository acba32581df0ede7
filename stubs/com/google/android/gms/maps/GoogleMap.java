/*
 * Stand-in for GoogleMap of play-services-maps. It draws no map: it keeps the markers, polylines,
 * camera and map type, works out the visible region from the camera and the view size, shows the
 * open info window in the fragment's view, and calls the listeners that the app sets.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    /** The reason given to OnCameraMoveStartedListener for moves made by the app. */
    private static final int REASON_DEVELOPER_ANIMATION = 3;
    private static final float MIN_ZOOM = 2, MAX_ZOOM = 21;

    private final FrameLayout view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private int mapType = MAP_TYPE_NORMAL;
    private LatLng target = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;
    private Marker shownMarker;
    private boolean idlePending;

    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnInfoWindowCloseListener infoWindowCloseListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;

    private final Runnable cameraIdle = new Runnable() {
        @Override
        public void run() {
            idlePending = false;
            if (cameraIdleListener != null)
                cameraIdleListener.onCameraIdle();
        }
    };

    GoogleMap(FrameLayout view) {
        this.view = view;
        setMapType(MAP_TYPE_NORMAL);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowCloseListener {
        void onInfoWindowClose(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        void onCameraMoveStarted(int reason);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline();
        polylines.add(polyline);
        return polyline;
    }

    /** Removes every marker and polyline; an open info window goes with its marker. */
    public void clear() {
        markers.clear();
        polylines.clear();
        shownMarker = null;
        view.removeAllViews();
    }

    /** The plain view tells the two map types apart by its colour. */
    public void setMapType(int type) {
        mapType = type;
        view.setBackgroundColor(type == MAP_TYPE_HYBRID ? Color.rgb(46, 64, 46) : Color.rgb(232, 228, 216));
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        if (cameraMoveStartedListener != null)
            cameraMoveStartedListener.onCameraMoveStarted(REASON_DEVELOPER_ANIMATION);
        if (update.bounds != null)
            fitBounds(update.bounds, update.width, update.height, update.padding);
        else {
            target = update.target;
            zoom = update.zoom;
        }
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        // The camera comes to rest after this call returns, as on a real map, so a listener set
        // just after a move still hears of it; moves in a row end in one idle call.
        if (!idlePending) {
            idlePending = true;
            handler.post(cameraIdle);
        }
    }

    /** The stand-in has no animation: the camera moves at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** The region that the view shows around the camera target, in Web Mercator at the zoom. */
    public Projection getProjection() {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        int width = view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
        int height = view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
        double halfWidth = width / 2.0 / pixelsPerRadian();
        double halfHeight = height / 2.0 / pixelsPerRadian();
        double y = mercatorY(target.latitude);
        LatLng southwest = new LatLng(latitudeOf(y - halfHeight), target.longitude - Math.toDegrees(halfWidth));
        LatLng northeast = new LatLng(latitudeOf(y + halfHeight), target.longitude + Math.toDegrees(halfWidth));
        return new Projection(new VisibleRegion(new LatLngBounds(southwest, northeast)));
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnInfoWindowCloseListener(OnInfoWindowCloseListener listener) {
        infoWindowCloseListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    /**
     * Called by Marker.showInfoWindow: closes another open window, then shows the adapter's view
     * (or the title and snippet) in the map view; a click on it reaches the click listener.
     */
    public void showInfoWindow(final Marker marker) {
        if (!markers.contains(marker))
            return;
        if (shownMarker != null && shownMarker != marker)
            hideInfoWindow(shownMarker);
        View window = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
        if (window == null && infoWindowAdapter != null)
            window = infoWindowAdapter.getInfoContents(marker);
        if (window == null) {
            if (marker.getTitle() == null)
                return;
            TextView text = new TextView(view.getContext());
            text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
            window = text;
        }
        window.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoWindowClickListener != null)
                    infoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        view.removeAllViews();
        view.addView(window, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        shownMarker = marker;
    }

    /** Called by Marker.hideInfoWindow. */
    public void hideInfoWindow(Marker marker) {
        if (shownMarker != marker)
            return;
        shownMarker = null;
        view.removeAllViews();
        if (infoWindowCloseListener != null)
            infoWindowCloseListener.onInfoWindowClose(marker);
    }

    /** Called by Marker.isInfoWindowShown. */
    public boolean isInfoWindowShown(Marker marker) {
        return shownMarker == marker;
    }

    /** Centres the bounds and takes the largest zoom at which they fit inside the padding. */
    private void fitBounds(LatLngBounds bounds, int width, int height, int padding) {
        double span = bounds.northeast.longitude - bounds.southwest.longitude;
        if (span < 0)
            span += 360;
        double north = mercatorY(bounds.northeast.latitude);
        double south = mercatorY(bounds.southwest.latitude);
        double zoomX = zoomFor((width - 2.0 * padding) / Math.toRadians(span));
        double zoomY = zoomFor((height - 2.0 * padding) / (north - south));
        zoom = (float) Math.min(zoomX, zoomY);
        target = new LatLng(latitudeOf((north + south) / 2), bounds.southwest.longitude + span / 2);
    }

    /** The world is 256 dp wide at zoom 0 and doubles in width with each zoom level. */
    private double pixelsPerRadian() {
        return 256 * Math.pow(2, zoom) * density() / (2 * Math.PI);
    }

    /** The zoom at which the map has the given pixels per radian of longitude. */
    private double zoomFor(double pixelsPerRadian) {
        return Math.log(pixelsPerRadian * 2 * Math.PI / (256 * density())) / Math.log(2);
    }

    private float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    private static double mercatorY(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    private static double latitudeOf(double mercatorY) {
        return Math.toDegrees(Math.atan(Math.sinh(mercatorY)));
    }
}
