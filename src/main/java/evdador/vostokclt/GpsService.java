/*
 * Turns GPS fixes into local broadcasts. onCreate sets locationManager and registers the shared
 * locationListener. Each fix, or the provider being disabled, goes through sendResult. onDestroy
 * unregisters that same listener through the same manager, so onCreate must run before onDestroy.
 */
package evdador.vostokclt;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Asks for GPS updates and reports each fix, or a disabled provider, to MainActivity by the local
 * broadcast "GpsService".
 */
public class GpsService extends Service {
    LocationManager locationManager;

    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            sendResult(true, location.getLatitude(), location.getLongitude());
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onProviderDisabled(String provider) {
            // The zeros are not a position, so receivers must check the GPSisOK flag before they
            // use latitude or longitude.
            sendResult(false, 0, 0);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Started only once location access is granted.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Asks for fixes at a 1000 ms minimum interval with a zero minimum distance, so fixes keep
        // coming while the phone stands still.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
    }

    @Override
    public void onDestroy() {
        // Unregisters the listener registered in onCreate; without this, fixes would keep reaching
        // a destroyed service.
        locationManager.removeUpdates(locationListener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered, so the service runs only when it is started.
        return null;
    }

    /**
     * Every broadcast carries all three extras. A fix sends true with its coordinates; a disabled
     * provider sends false with 0, 0.
     */
    void sendResult(boolean isOK, double latitude, double longitude) {
        Intent intent = new Intent("GpsService");
        intent.putExtra("GPSisOK", isOK);
        intent.putExtra("latitude", latitude);
        intent.putExtra("longitude", longitude);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
