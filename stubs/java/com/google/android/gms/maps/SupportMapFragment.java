// Stand-in for com.google.android.gms.maps.SupportMapFragment (Google Maps SDK, which needs Google
// Play services, so a real map never becomes ready here). Its view is a plain, empty FrameLayout;
// getMapAsync hands the fragment's GoogleMap to the callback on the main looper once the fragment
// is resumed, as the real map arrives after the activity has been resumed.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        if (map == null) {
            map = new GoogleMap(view);
        } else {
            map.setView(view);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        deliverLater();
    }

    /**
     * No thread is checked here; the Maps SDK throws IllegalStateException when getMapAsync is
     * called off the main thread.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        waiting.add(callback);
        deliverLater();
    }

    private void deliverLater() {
        if (!isResumed() || waiting.isEmpty()) return;
        mainHandler.post(() -> {
            if (!isResumed()) return;
            List<OnMapReadyCallback> ready = new ArrayList<>(waiting);
            waiting.clear();
            for (OnMapReadyCallback callback : ready) callback.onMapReady(map);
        });
    }
}
