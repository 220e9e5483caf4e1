/*
 * Tests demo mode end to end. With Wi-Fi off, a click on textDemo replays the recorded session,
 * which must show a connected device, refuse time changes, log one demo event and then turn itself
 * off. After that, real frames sent by Phone.send must drive the screen again. A second test runs
 * VostokSim alone and checks that it emits every line of sim.txt and then the end callback.
 */
package evdador.vostokclt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.widget.TextView;
import evdador.vostokclt.jk.jk;
import evdador.vostokclt.jk.vostok.IVostokSimListener;
import evdador.vostokclt.jk.vostok.VostokSim;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DemoTest {

    @After
    public void stop() {
        Phone.stop();
    }

    /** The recorded session lasts about 15 s; waits at most 20 s for the text. */
    static void idleUntil(TextView view, String text) {
        // Advances the main looper in 100 ms steps, at most 200 of them, and stops early once the
        // text matches. A timeout shows up as a plain mismatch in the assert.
        for (int ms = 0; ms < 20000 && !view.getText().toString().equals(text); ms += 100) Phone.idle(100);
        assertEquals(text, view.getText().toString());
    }

    @Test
    public void demoReplaysTheSessionThenTheDeviceIsHeardAgain() throws Exception {
        // Wi-Fi is off, so any connected state before it returns can come only from the replay.
        Phone.wifi(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.idle(1000);
        main.textDemo.performClick();
        assertEquals("Демо-режим", main.textDemo.getText().toString());
        Phone.idle(1500);
        assertEquals("ПРИБОР ПОДКЛЮЧЕН", main.textINFO.getText().toString());
        main.textTime.performClick();
        assertEquals("Демо-режим - время нельзя изменить", ShadowToast.getTextOfLatestToast());

        idleUntil(main.textINFO, "ВНИМАНИЕ!");
        assertEquals("ВНИМАНИЕ!", main.textINFO.getText().toString());
        assertEquals(1, jk.er().getEventsNoSave().size());
        assertEquals("Демо 13Гц", jk.er().getEventsNoSave().get(0).getEventName());

        idleUntil(main.textDemo, "Нажмите сюда, чтобы включить демо-режим");
        // Once the demo is over and Wi-Fi is back, the screen must not yet claim a device; only a
        // real frame may do that.
        Phone.wifi(true);
        Phone.idle(1000);
        assertNotEquals("ПРИБОР ПОДКЛЮЧЕН", main.textINFO.getText().toString());
        // Nine fields in device order; the eighth, 77, is the battery level and is expected as
        // "77%".
        Phone.send("1;1;0;3;12;0;0;77;0;");
        assertEquals("ПРИБОР ПОДКЛЮЧЕН", main.textINFO.getText().toString());
        assertEquals("77%", main.textBAT.getText().toString());
        // A second frame with counter 2 and battery 66, showing that the label follows every
        // frame.
        Phone.send("2;1;0;3;12;0;0;66;0;");
        assertEquals("66%", main.textBAT.getText().toString());
    }

    @Test
    public void everyLineOfTheSessionIsReplayedThenTheEnd() throws Exception {
        final List<String> sent = new ArrayList<>();
        VostokSim sim = new VostokSim(RuntimeEnvironment.getApplication());
        sim.addListener(new IVostokSimListener() {
            public void onResultRawData(String rawData) { sent.add(rawData); }
            public void onResultEndSim() { sent.add("end"); }
        });
        sim.start();
        // 30 s of looper time covers the roughly 15 s recording with room to spare.
        Phone.idle(30000);
        List<String> lines = Files.readAllLines(Paths.get("src/main/assets/sim.txt"));
        // One callback per file line plus "end", so a file of N lines gives N + 1 entries, with
        // the last line arriving intact just before "end".
        assertEquals(lines.size() + 1, sent.size());
        assertEquals(lines.get(lines.size() - 1), sent.get(lines.size() - 1));
        assertEquals("end", sent.get(lines.size()));
    }
}
