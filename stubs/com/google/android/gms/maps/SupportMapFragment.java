/*
 * Stand-in for SupportMapFragment of play-services-maps, as a support-library Fragment (the served
 * maps library is AndroidX-based). It shows a plain view that holds the open info window, and
 * hands its GoogleMap stand-in to getMapAsync once that view exists.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private GoogleMap map;

    private final Runnable deliver = new Runnable() {
        @Override
        public void run() {
            if (map == null)
                return;
            List<OnMapReadyCallback> callbacks = new ArrayList<>(pending);
            pending.clear();
            for (OnMapReadyCallback callback : callbacks)
                callback.onMapReady(map);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        map = new GoogleMap(view);
        if (!pending.isEmpty())
            handler.post(deliver);
        return view;
    }

    /** Like the real one, it calls back later on the main thread, never from inside this call. */
    public void getMapAsync(OnMapReadyCallback callback) {
        pending.add(callback);
        handler.post(deliver);
    }
}
