/*
 * Receives location fixes delivered by the pending intent that FusedPositionUpdater registers,
 * discards fixes too inaccurate to use, and throttles the rest before posting latitude and
 * longitude through AsyncSetPosition. Throttling state lives in the ServiceSharedData enum
 * singleton, so it persists across intents for the life of the process. The first fix is sent at
 * once, and later ones only when enough time has passed and the device has moved far enough.
 */
package it.zalvora.pikablink.utils;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationClient;

import it.zalvora.pikablink.network.AsyncSetPosition;

public class FusedLocationService extends IntentService {


    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public FusedLocationService() {
        super("Fused Location");
    }

    public FusedLocationService(String name) {
        // The name argument is ignored, and the worker thread is always called "Fused Location".
        super("Fused Location");
    }


    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        final Location location = intent.getParcelableExtra(LocationClient.KEY_LOCATION_CHANGED);
        if (location != null){
            // Accuracy is in meters, so only fixes better than 1000 m pass, and a poorer fix is
            // dropped with no fallback.
            if (location.getAccuracy() < FusedPositionUpdater.ACCURACY) {
                updatePosition(location);
            }
        }
        else{
            // An intent without a location falls back to the last stored location, if one exists.
            updatePosition(null);
        }
    }

    private void updatePosition(Location location) {
        if (location != null) {
            updateOnServer(location);
        }
        else if (ServiceSharedData.INSTANCE.lastLocation != null) {
            updateOnServer(ServiceSharedData.INSTANCE.lastLocation);
        }
    }

    private void updateOnServer(Location location) {
        // Seconds, the same unit as MIN_UPDATE_TIME.
        long currentTime = System.currentTimeMillis() / 1000;
        // The first fix sets the baseline and is sent; the time check below then sees a difference
        // of 0, so the fix is not sent twice.
        if (ServiceSharedData.INSTANCE.firstPositionReceived) {
            ServiceSharedData.INSTANCE.firstPositionReceived = false;
            ServiceSharedData.INSTANCE.lastTime = currentTime;
            ServiceSharedData.INSTANCE.lastLocation = location;
            sendPositionToServer(location);
        }
        // Last sent at t=100 s and now 120 s: a 150 m move is sent, while an 80 m move is skipped
        // and the baseline stays at the older point.
        if (currentTime - ServiceSharedData.INSTANCE.lastTime >= FusedPositionUpdater.MIN_UPDATE_TIME) {
            if (location.distanceTo(ServiceSharedData.INSTANCE.lastLocation) >= FusedPositionUpdater.MIN_UPDATE_DISTANCE) {
                ServiceSharedData.INSTANCE.lastTime = currentTime;
                ServiceSharedData.INSTANCE.lastLocation = location;
                sendPositionToServer(location);
            }
        }
    }

    private void sendPositionToServer(Location location) {
        AsyncSetPosition asposition = new AsyncSetPosition(getApplicationContext());
        String lat, lon;
        lat = String.valueOf(location.getLatitude());
        lon = String.valueOf(location.getLongitude());
        // Coordinates are passed as decimal strings, latitude first.
        asposition.execute(lat, lon);
    }


    /**
     * Holds state outside the service instance, which the system may destroy between intents;
     * lastTime starts at 0.
     */
    public enum ServiceSharedData {
        INSTANCE;

        public Location lastLocation = null;
        public long lastTime;
        public boolean firstPositionReceived = true;
    }

}
