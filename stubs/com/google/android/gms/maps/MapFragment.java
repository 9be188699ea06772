// Stand-in for Google Maps (a map renderer that can't be had here): a plain placeholder view,
// and a GoogleMap that keeps its markers and camera.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View placeholder = new View(inflater.getContext());
        placeholder.setBackgroundColor(Color.rgb(0xC8, 0xE6, 0xC9));
        return placeholder;
    }

    /**
     * Never null here; the real getMap can return null before the map is ready.
     */
    public GoogleMap getMap() {
        return map;
    }
}
