/*
 * Tests the launch path. The splash must finish within 4 s of looper time and start MainActivity.
 * With no VOSTOK Wi-Fi set, MainActivity must show "НЕТ СВЯЗИ" and the demo offer after 1 s.
 */
package evdador.vostokclt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void stop() {
        Phone.stop();
    }

    @Test
    public void splashOpensMainWhichShowsNoLinkAndTheDemoOffer() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Phone.idle(4000);
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Built from the splash's own intent, the same way Phone.start does.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Phone.idle(1000);
        assertEquals("НЕТ СВЯЗИ", main.textINFO.getText().toString());
        assertEquals("Нажмите сюда, чтобы включить демо-режим", main.textDemo.getText().toString());
    }
}
