package evdador.vostokclt;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import evdador.vostokclt.jk.jk;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/** The phone's part for tests and the start: its Wi-Fi, the main looper, and the app's screens. */
class Phone {

    static void wifi(boolean vostok) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (vostok) {
            shadowOf(info).setSSID("VOSTOK");
            shadowOf(info).setRssi(-55);
        }
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Starts MainActivity from the splash, as the launcher does. */
    static MainActivity start() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(4000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        return next == null ? null : Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** Sends a frame to the app's UDP port, as the device does, and lets the app take it. */
    static void send(String frame) throws Exception {
        Thread.sleep(100);
        try (DatagramSocket s = new DatagramSocket()) {
            byte[] b = frame.getBytes();
            s.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), 4444));
        }
        Thread.sleep(200);
        idle(0);
    }

    /** MainActivity with Wi-Fi on "VOSTOK", once its first levels are in: "ПОДКЛЮЧЕНИЕ...". */
    static MainActivity connected() {
        wifi(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1100);
        return main;
    }

    static void stop() {
        if (jk.vm() != null) jk.vm().stop();
    }
}
