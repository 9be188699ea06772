/*
 * Connects a Play services LocationClient and registers a balanced-power location request whose
 * fixes are delivered to FusedLocationService through a pending intent. The client exists only if
 * Play services are available when the constructor runs. startPositionUpdates must come first, and
 * the request is registered asynchronously in onConnected. stopPositionUpdates removes the request
 * and disconnects. The public static thresholds are read by the service for its filtering.
 */
package it.zalvora.pikablink.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;

public class FusedPositionUpdater {
    /**
     * Fastest interval in milliseconds; the regular interval below is 15 seconds.
     */
    public static int REQUEST_INTERVAL = 10000;
    public static int REQUEST_INTERVAL_REGULAR = 15000;
    /**
     * In seconds, compared with the service's second-based timestamps.
     */
    public static int MIN_UPDATE_TIME = 15;
    /**
     * In meters, compared with Location.distanceTo.
     */
    public static int MIN_UPDATE_DISTANCE = 100;
    /**
     * Maximum accepted accuracy radius in meters.
     */
    public static int ACCURACY = 1000;
    private Context context;
    private Intent intentService;
    private PendingIntent pendingIntent;
    private LocationClient locationclient;
    private LocationRequest locationrequest;

    public FusedPositionUpdater(Context context) {
        this.context = context;
        intentService = new Intent(context, FusedLocationService.class);
        // Request code 1 and no flags; each fix starts FusedLocationService with this intent.
        pendingIntent = PendingIntent.getService(context, 1, intentService, 0);
        int resp = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resp == ConnectionResult.SUCCESS) {
            locationclient = new LocationClient(context, new GooglePlayServicesClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle bundle) {
                    H.d("gpsc connected");
                    if (locationclient != null) {
                        //query location continuously
                        locationrequest = LocationRequest.create()
                                .setInterval(REQUEST_INTERVAL_REGULAR)
                                .setFastestInterval(REQUEST_INTERVAL)
                                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                        locationclient.requestLocationUpdates(locationrequest, pendingIntent);
                        // The returned location is discarded.
                        locationclient.getLastLocation();
                    }
                }

                @Override
                public void onDisconnected() {
                    H.d("gpsc disconnected");
                }
            }, new GooglePlayServicesClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(ConnectionResult connectionResult) {
                    // A failure is only logged, with no retry.
                    H.d("gpsc connection fail: " + connectionResult);
                }
            });
        } else {
            H.d("googleplayservices is not available");
        }
    }

    /**
     * Requires Google Play services to be available; otherwise locationclient is null. Updates
     * are removed only from a connected client, which is then disconnected.
     */
    public void stopPositionUpdates() {
        if (locationclient.isConnected()) {
            locationclient.removeLocationUpdates(pendingIntent);
        }
        locationclient.disconnect();
    }

    public void startPositionUpdates() {
        // Connecting is asynchronous, so updates begin in onConnected; like stopPositionUpdates,
        // this needs locationclient to have been created.
        locationclient.connect();
    }


}
