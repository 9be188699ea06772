// Stand-in for Google Maps.
package com.google.android.gms.maps;

public class UiSettings {
    private boolean allGesturesEnabled = true;

    public void setAllGesturesEnabled(boolean enabled) {
        // Only stored here; the real call turns map gestures off or on.
        allGesturesEnabled = enabled;
    }
}
