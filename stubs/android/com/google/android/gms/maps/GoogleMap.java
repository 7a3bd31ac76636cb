// Stand-in for Google Maps (not served in a usable form; a renderer): keeps the markers and the
// camera position, and shows each marker as a row of its fragment's view.
package com.google.android.gms.maps;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition;
    private OnInfoWindowClickListener infoWindowClickListener;
    private ViewGroup view;

    void attach(ViewGroup view) {
        this.view = view;
        if (view != null) for (Marker marker : markers) show(marker);
    }

    private void show(final Marker marker) {
        TextView row = new TextView(view.getContext());
        row.setText(marker.getTitle());
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        view.addView(row);
    }

    public Marker addMarker(MarkerOptions options) {
        // Only title and position are kept in this stub, while Google Maps also applies the
        // options' other settings, such as snippet and icon.
        Marker marker = new Marker(options.getTitle(), options.getPosition());
        markers.add(marker);
        if (view != null) show(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
        if (view != null) view.removeAllViews();
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.position;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /**
     * The empty body shows no location layer, unlike Google Maps, which turns on the my-location
     * dot and button.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }
}
