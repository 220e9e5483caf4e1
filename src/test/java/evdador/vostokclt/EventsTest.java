/*
 * Tests the event journal through MainActivity. add() passes an EventData to jk.er().addEventFast,
 * the tests click the event, journal and menu controls, and the asserts read both labels and
 * register counts. Unsaved events wait until the operator saves them with a note or ignores them.
 * Saved ones are listed in the journal, open a geo view on click, can be deleted, and can be
 * exported as HTML under Vostok/ on external storage. Further tests follow a GPS fix from
 * GpsService into the next event, and test EventReg reports and BufAverage directly.
 */
package evdador.vostokclt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import evdador.vostokclt.jk.jk;
import evdador.vostokclt.jk.reg.EventData;
import evdador.vostokclt.jk.reg.EventReg;
import evdador.vostokclt.jk.vostok.BufAverage;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    @After
    public void stop() {
        Phone.stop();
    }

    /**
     * Wi-Fi is off, so these tests run with no device link.
     */
    static MainActivity main() {
        Phone.wifi(false);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void add(String time, String name, String note, boolean unsaved, double lat, double lon) {
        // Sets the fields this file checks: time as dd.MM.yyyy HH:mm:ss, event name, note, the
        // unsaved flag, then latitude and longitude, where 0, 0 is expected to mean no fix.
        jk.er().addEventFast(new EventData(0, time, "00:00:00", "Объект не задан", name, note, unsaved, lat, lon));
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static ArrayList<EventData> saved() {
        // The tests expect this to return only saved events, whatever their dates.
        return jk.er().getEvents(null, null, false);
    }

    @Test
    public void unsavedEventIsSavedWithItsNoteOrIgnored() {
        MainActivity main = main();
        add("05.12.2026 10:00:00", "Детекция сигнала 13Гц", "", true, 55.75, 37.61);
        main.k_event.performClick();
        // The header puts time before date and drops seconds: "05.12.2026 10:00:00" becomes "10:00
        // 05.12.2026".
        assertEquals("10:00 05.12.2026", main.mess_text1.getText().toString());
        assertEquals("Детекция сигнала 13Гц", main.mess_text2.getText().toString());
        assertEquals("Позиция GPS: есть", main.mess_text3.getText().toString());
        main.editText.setText("у реки");
        // Saving stores the typed note, empties the unsaved list and drops the counter label to 0.
        main.k_add.performClick();
        assertEquals("у реки", saved().get(0).getDescUser());
        assertEquals(0, jk.er().getEventsNoSaveCount());
        assertEquals("0", main.events_text.getText().toString());

        add("05.12.2026 10:05:00", "Детекция сигнала 13Гц", "", true, 0, 0);
        main.k_event.performClick();
        assertEquals("Позиция GPS: нет", main.mess_text3.getText().toString());
        // Ignoring discards the second event, so the total stays at the one saved before.
        main.k_ignor.performClick();
        assertEquals(1, jk.er().getEventsTotalCount());
    }

    @Test
    public void withNoneUnsavedAnOperatorEventIsOfferedAndLongPressClearsUnsaved() {
        MainActivity main = main();
        // With nothing unsaved, the click asks to create an event; confirming adds an unsaved
        // "Событие оператора" and shows it at once.
        main.k_event.performClick();
        assertEquals("Нет активных событий. Создать событие?", DeviceLinkTest.confirm().getText().toString());
        assertEquals("Событие оператора", jk.er().getEventsNoSave().get(0).getEventName());
        assertEquals("Событие оператора", main.mess_text2.getText().toString());
        assertEquals("1", main.events_text.getText().toString());

        add("05.12.2026 10:00:00", "Детекция сигнала 13Гц", "", true, 0, 0);
        // A long press asks to clear, and confirming leaves no events at all, the operator event
        // included.
        main.k_event.performLongClick();
        DeviceLinkTest.confirm();
        assertEquals(0, jk.er().getEventsTotalCount());
    }

    @Test
    public void journalRowsOpenAndDeleteTheirOwnEvent() {
        MainActivity main = main();
        add("05.12.2026 10:00:00", "Детекция сигнала 13Гц", "у реки", false, 55.75, 37.61);
        add("06.12.2026 11:30:00", "Событие оператора", "", false, 0, 0);
        add("07.12.2026 12:00:00", "Детекция сигнала 22Гц", "", true, 50, 30);
        main.k_jurnal.performClick();
        // Three events but two rows: the unsaved 07.12 event is left out, and the newest saved
        // event comes first.
        assertEquals(2, main.list.getAdapter().getCount());
        View newest = main.list.getAdapter().getView(0, null, main.list);
        View older = main.list.getAdapter().getView(1, null, main.list);
        assertEquals("11:30", text(newest, R.id.jur_test1));
        assertEquals("06.12.2026", text(newest, R.id.jur_test2));
        assertEquals("Событие оператора", text(newest, R.id.jur_test3));
        // An empty note is shown as "Примечаний нет", and 0, 0 coordinates as "NO GPS".
        assertEquals("Примечаний нет", text(newest, R.id.jur_test4));
        assertEquals("NO GPS", text(newest, R.id.jur_test5));
        assertEquals("у реки", text(older, R.id.jur_test4));
        assertEquals("GPS", text(older, R.id.jur_test5));

        // Registers an activity for geo: VIEW intents, so the row click resolves and the started
        // intent can be read back.
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "Maps");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(maps, geo);
        main.list.performItemClick(older, 1, 0);
        // The URI has the form geo:0,0?q=lat,lon(label), where the label is the header time, " - "
        // and the event name.
        assertEquals("geo:0,0?q=55.75,37.61(10:00 05.12.2026 - Детекция сигнала 13Гц)",
                shadowOf(main).getNextStartedActivity().getData().toString());
        // An event without coordinates only shows a toast.
        main.list.performItemClick(newest, 0, 0);
        assertEquals("Нет координат GPS", ShadowToast.getTextOfLatestToast());

        // Deleting the newest row removes that row's event only: the older saved event keeps its
        // note, and the unsaved event stays.
        main.list.getOnItemLongClickListener().onItemLongClick(main.list, newest, 0, 0);
        assertEquals("Удалить событие из журнала?", DeviceLinkTest.confirm().getText().toString());
        assertEquals(1, saved().size());
        assertEquals("у реки", saved().get(0).getDescUser());
        assertEquals(1, jk.er().getEventsNoSaveCount());
    }

    @Test
    public void journalMenuExportsSavedEventsAndClearsAll() throws Exception {
        MainActivity main = main();
        add("05.12.2026 10:00:00", "Событие оператора", "сохранено", false, 0, 0);
        add("05.12.2026 10:01:00", "Детекция сигнала 13Гц", "несохранено", true, 0, 0);
        main.k_jurnal.performClick();
        // The menu button is found by position, as the second child of the first child of jur_all,
        // so a layout change breaks this lookup.
        View menu = ((ViewGroup) main.jur_all.getChildAt(0)).getChildAt(1);
        menu.performClick();
        // Item 0 exports and item 1 clears.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        DeviceLinkTest.confirm();
        // The whole-period report is named after today's date, for example 05.12.2026.html.
        String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
        File report = new File(Environment.getExternalStorageDirectory(), "Vostok/" + today + ".html");
        String html = new String(Files.readAllBytes(report.toPath()), "UTF-8");
        assertTrue(html.contains("<title>Отчет за весь период</title>"));
        assertTrue(html.contains("сохранено"));
        assertFalse(html.contains("несохранено"));

        menu.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        DeviceLinkTest.confirm();
        assertEquals(0, jk.er().getEventsTotalCount());
    }

    @Test
    public void gpsFixReachesTheScreenAndTheNextEvent() {
        // Permission is granted before the activity is built, and the next started service is then
        // expected to be GpsService.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = main();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GpsService.class.getName(), started.getComponent().getClassName());
        // Robolectric records started services without creating them, so the service is created
        // from that intent; its onCreate registers the listener that the simulated fix reaches.
        Robolectric.buildService(GpsService.class, started).create();
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.61);
        shadowOf(lm).simulateLocation(fix);
        // Runs the local broadcast delivery, which is posted to the main looper.
        Phone.idle(0);
        assertEquals("GPS OK", main.textGPS.getText().toString());
        main.k_event.performClick();
        DeviceLinkTest.confirm();
        // The new event takes the last fix, 55.75 and 37.61, as getGps1 and getGps2.
        assertEquals(55.75, jk.er().getEventsNoSave().get(0).getGps1(), 1e-9);
        assertEquals(37.61, jk.er().getEventsNoSave().get(0).getGps2(), 1e-9);

        // Disabling the provider is expected to turn the label to "NO GPS".
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Phone.idle(0);
        assertEquals("NO GPS", main.textGPS.getText().toString());
    }

    @Test
    public void periodReportListsThatPeriodsSavedEvents() throws Exception {
        // Uses a separate EventReg rather than jk.er(), and writes the report without an activity.
        EventReg reg = new EventReg(RuntimeEnvironment.getApplication());
        reg.addEventFast(new EventData(0, "05.12.2026 10:00:00", "", "", "В периоде", "", false, 0, 0));
        reg.addEventFast(new EventData(0, "06.12.2026 10:00:00", "", "", "Не сохранено", "", true, 0, 0));
        reg.addEventFast(new EventData(0, "10.12.2026 10:00:00", "", "", "После периода", "", false, 0, 0));
        reg.addEventFast(new EventData(0, "05.11.2026 10:00:00", "", "", "Месяцем раньше", "", false, 0, 0));
        reg.addEventFast(new EventData(0, "09.12.2026 18:00:00", "", "", "В последний день", "", false, 0, 0));
        // An event built with the no-argument constructor, with only time and name set, must still
        // appear in the report.
        EventData noNote = new EventData();
        noNote.setTimeDev("07.12.2026 10:00:00");
        noNote.setEventName("Без примечания");
        reg.addEventFast(noNote);
        // The start "1.12.2026" is given unpadded and appears padded in the file name and title.
        // Both ends count whole days, so 09.12 18:00 is in and 10.12 is out, and the unsaved 06.12
        // event is left out.
        reg.createReport("1.12.2026", "09.12.2026");
        File report = new File(Environment.getExternalStorageDirectory(), "Vostok/01.12.2026-09.12.2026.html");
        String html = new String(Files.readAllBytes(report.toPath()), "UTF-8");
        assertTrue(html.contains("<title>Отчет за период 01.12.2026 - 09.12.2026</title>"));
        assertTrue(html.contains("В периоде"));
        assertFalse(html.contains("Не сохранено"));
        assertFalse(html.contains("После периода"));
        assertFalse(html.contains("Месяцем раньше"));
        assertTrue(html.contains("В последний день"));
        assertTrue(html.contains("Без примечания"));
        // Writing a report deletes nothing: all six events remain.
        assertEquals(6, reg.getEventsTotalCount());
    }

    @Test
    public void bufAverageIsTheMeanOfTheLastValues() {
        // firstSetBuf(10) gives a mean of 10. After 1, 2, 3 and 6 go into a window of 3, the mean
        // is (2 + 3 + 6) / 3 = 11/3, so the oldest values drop out.
        BufAverage avg = new BufAverage(3);
        avg.firstSetBuf(10);
        assertEquals(10, avg.getValue(), 1e-6);
        for (float v : new float[] {1, 2, 3, 6}) avg.setValue(v);
        assertEquals(11f / 3, avg.getValue(), 1e-6);
    }
}
