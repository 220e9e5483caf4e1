/*
 * Runs the app as a live session. Phone.wifi and a granted location permission set up the phone,
 * Phone.start goes through the splash, and GpsService is then created from the intent MainActivity
 * started. An optional fix is fed to the location manager, and in demo mode Wi-Fi stays off and
 * the demo label is clicked after 1 s. The loop keeps real time and looper time in step and prints
 * nine labels once a second for the chosen number of seconds, 30 by default.
 */
package evdador.vostokclt;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: plays the phone (Wi-Fi on "VOSTOK", location granted), launches the app from its
 * splash and runs it in real time, printing the main screen once a second. Run by
 * mvn -q test -Dtest=PhoneHost [-Dseconds=N] [-Dgps=lat,lon] [-Ddemo].
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneHost {

    @Test
    public void run() throws Exception {
        boolean demo = System.getProperty("demo") != null;
        Phone.wifi(!demo);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Phone.start();
        Robolectric.buildService(GpsService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create();
        String gps = System.getProperty("gps");
        if (gps != null) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            // The gps property is split on its comma into latitude and longitude, for example
            // 55.75,37.61.
            fix.setLatitude(Double.parseDouble(gps.split(",")[0]));
            fix.setLongitude(Double.parseDouble(gps.split(",")[1]));
            shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        }
        if (demo) {
            Phone.idle(1000);
            main.textDemo.performClick();
        }
        TextView[] texts = {main.textINFO, main.textHZ, main.textTime, main.textBAT, main.textWF,
                main.textFPS, main.textGPS, main.textDemo, main.events_text};
        for (int s = 0; s < Integer.getInteger("seconds", 30); s++) {
            // Twenty steps, each sleeping 50 ms of real time and then advancing the looper by 50
            // ms, so frames arriving in real time are handled promptly and each printed line spans
            // about a second.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(50);
                Phone.idle(50);
            }
            StringBuilder line = new StringBuilder();
            for (TextView t : texts) line.append(t.getText()).append(" | ");
            System.out.println(line);
        }
        // Calls Phone.stop, as the other tests do after each test.
        Phone.stop();
    }
}
