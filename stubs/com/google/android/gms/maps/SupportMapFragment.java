package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for Google Maps' map fragment, whose renderer needs Google's own host app: its view
 * is a plain coloured face, and getMapAsync posts onMapReady to the main thread.
 */
public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout face = new FrameLayout(inflater.getContext());
        face.setBackgroundColor(0xFFB3E5FC);
        map = new GoogleMap(face);
        return face;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        // Null before onCreateView; the real fragment waits until ready.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
