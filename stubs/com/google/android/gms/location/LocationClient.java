// Stand-in for Google Play services' fused location client: it hands on to the framework's
// LocationManager (the device), whose fixes reach the PendingIntent under KEY_LOCATION_CHANGED.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient {
    public static final String KEY_LOCATION_CHANGED = LocationManager.KEY_LOCATION_CHANGED;

    private final LocationManager locationManager;
    private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
    private boolean connected = false;

    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
                          GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.callbacks = callbacks;
    }

    public void connect() {
        connected = true;
        // Called inside connect here; the real client calls onConnected later, once it has
        // connected in the background.
        callbacks.onConnected(null);
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        connected = false;
    }

    public void requestLocationUpdates(LocationRequest request, PendingIntent callbackIntent) {
        // Only the network provider and the interval count here; fastest interval and priority are
        // ignored.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, request.interval, 0, callbackIntent);
    }

    public void removeLocationUpdates(PendingIntent callbackIntent) {
        locationManager.removeUpdates(callbackIntent);
    }

    public Location getLastLocation() {
        return locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }
}
