/*
 * Tests the UDP link between MainActivity and the device. Phone.connected brings the activity up
 * on the VOSTOK Wi-Fi, Phone.send pushes frames to port 4444, and the asserts read the labels
 * those frames update. Commands go the other way: a test binds port 4445, as VostokDevice does,
 * clicks through the frequency or time dialogs and reads the exact command text. Phone.idle moves
 * looper time, which drives the no-data and no-link timeouts and the gap between logged
 * detections.
 */
package evdador.vostokclt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import evdador.vostokclt.jk.jk;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.time.LocalTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceLinkTest {

    @After
    public void stop() {
        Phone.stop();
    }

    /**
     * Builds a nine-field frame with counter 1 and a trailing separator. For example, mode 2,
     * detect 0, level 4, 10:05:07 and battery 64 give "1;2;0;4;10;5;7;64;0;", with the time fields
     * unpadded.
     */
    static String frame(int mode, int detect, int level, LocalTime t, int bat) {
        return "1;" + mode + ";" + detect + ";" + level + ";" + t.getHour() + ";" + t.getMinute() + ";" + t.getSecond() + ";" + bat + ";0;";
    }

    @Test
    public void framesShowTheDeviceReadings() throws Exception {
        MainActivity main = Phone.connected();
        assertEquals("ПОДКЛЮЧЕНИЕ...", main.textINFO.getText().toString());
        LocalTime now = LocalTime.now().withNano(0);
        // The device clock here equals the phone clock, so the error image stays hidden. Mode 2 is
        // expected as "22 Гц", and level 4 gives l4 alpha 1 and l5 alpha 0.3.
        Phone.send(frame(2, 0, 4, now, 64));
        assertEquals("ПРИБОР ПОДКЛЮЧЕН", main.textINFO.getText().toString());
        assertEquals(1f, main.l4.getAlpha(), 0);
        assertEquals(0.3f, main.l5.getAlpha(), 0.001);
        assertEquals("64%", main.textBAT.getText().toString());
        assertEquals(String.format("%02d:%02d:%02d", now.getHour(), now.getMinute(), now.getSecond()), main.textTime.getText().toString());
        assertEquals(View.INVISIBLE, main.imgError.getVisibility());
        assertEquals("22 Гц", main.textHZ.getText().toString());
        assertEquals("100%", main.textWF.getText().toString());

        // A device clock 90 s ahead of the phone must show the error image; mode 3 is expected as
        // "SG" and level 7 gives l7 full alpha.
        Phone.send(frame(3, 0, 7, now.plusSeconds(90), 64));
        assertEquals(View.VISIBLE, main.imgError.getVisibility());
        assertEquals(1f, main.l7.getAlpha(), 0);
        assertEquals("SG", main.textHZ.getText().toString());
    }

    @Test
    public void parseAnswerTakesNineOrTenFieldsOfNumbersOnly() throws Exception {
        MainActivity main = Phone.connected();
        // Ten fields, the tenth being extra, are accepted.
        Phone.send("1;1;0;3;10;0;0;50;0;70");
        assertEquals("50%", main.textBAT.getText().toString());
        // Nine fields without a trailing separator are accepted too.
        Phone.send("2;1;0;3;10;0;1;51;0");
        assertEquals("51%", main.textBAT.getText().toString());
        // Eight fields, then a non-numeric fourth field: both frames must be dropped, so the
        // battery stays at 51%.
        Phone.send("3;1;0;3;10;0;2;52");
        Phone.send("4;1;0;x;10;0;3;53;0;");
        assertEquals("51%", main.textBAT.getText().toString());
    }

    @Test
    public void fiveSecondsWithoutFramesShowNoData() throws Exception {
        MainActivity main = Phone.connected();
        Phone.send(frame(1, 0, 3, LocalTime.now(), 80));
        Phone.idle(4000);
        assertEquals("ПРИБОР ПОДКЛЮЧЕН", main.textINFO.getText().toString());
        // 4 s after the last frame the link still counts as up, and by 7 s the label must read
        // "НЕТ ДАННЫХ", so the timeout lies between those points.
        Phone.idle(3000);
        assertEquals("НЕТ ДАННЫХ", main.textINFO.getText().toString());
    }

    @Test
    public void lostWiFiShowsNoDataThenNoLink() throws Exception {
        MainActivity main = Phone.connected();
        Phone.send(frame(1, 0, 3, LocalTime.now(), 80));
        // Losing the VOSTOK network must give "НЕТ ДАННЫХ" within 1 s and "НЕТ СВЯЗИ" with battery
        // "NO" within 4 s.
        Phone.wifi(false);
        Phone.idle(1000);
        assertEquals("НЕТ ДАННЫХ", main.textINFO.getText().toString());
        Phone.idle(3000);
        assertEquals("НЕТ СВЯЗИ", main.textINFO.getText().toString());
        assertEquals("NO", main.textBAT.getText().toString());
    }

    @Test
    public void detectionLogsOneEventPerBurst() throws Exception {
        MainActivity main = Phone.connected();
        // A detection, a quiet frame and another detection all fall in one burst, so only the
        // first is logged and the counter label reads 1.
        Phone.send(frame(1, 1, 7, LocalTime.now(), 80));
        assertEquals("ВНИМАНИЕ!", main.textINFO.getText().toString());
        Phone.send(frame(1, 0, 3, LocalTime.now(), 80));
        assertEquals("ПРИБОР ПОДКЛЮЧЕН", main.textINFO.getText().toString());
        Phone.send(frame(1, 1, 7, LocalTime.now(), 80));
        assertEquals("ВНИМАНИЕ!", main.textINFO.getText().toString());
        assertEquals(1, jk.er().getEventsNoSave().size());
        assertEquals("Детекция сигнала 13Гц", jk.er().getEventsNoSave().get(0).getEventName());
        assertEquals("1", main.events_text.getText().toString());

        // Once 10 s pass without a detection, the next burst is logged again.
        Phone.send(frame(1, 0, 3, LocalTime.now(), 80));
        // Eleven frames 1 s apart keep the link up while 11 s pass without a detection, more than
        // the 10 s gap, so the next detection is logged.
        for (int s = 0; s < 11; s++) {
            Phone.idle(1000);
            Phone.send(frame(1, 0, 3, LocalTime.now(), 80));
        }
        Phone.send(frame(1, 1, 7, LocalTime.now(), 80));
        assertEquals(2, jk.er().getEventsNoSave().size());
    }

    static String command(DatagramSocket device) throws Exception {
        // 255 bytes fits the short commands. receive blocks until a packet arrives or the 5 s
        // socket timeout throws.
        DatagramPacket p = new DatagramPacket(new byte[255], 255);
        device.receive(p);
        return new String(p.getData(), 0, p.getLength());
    }

    static TextView confirm() {
        // Presses OK on the latest dialog and runs posted work, then returns the dialog's message
        // view so the caller can check the question asked.
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle(0);
        return (TextView) question.findViewById(android.R.id.message);
    }

    /**
     * Clicks a row of the latest list dialog, passing the index as both position and id.
     */
    static void pick(int item) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(null, item, item);
    }

    @Test
    public void pickedFrequencyIsSentAsMode() throws Exception {
        MainActivity main = Phone.connected();
        // Binding 4445 takes the device's command port, so the app's command lands here; the
        // socket closes when the try block ends.
        try (DatagramSocket device = new DatagramSocket(4445)) {
            device.setSoTimeout(5000);
            main.textHZ.performClick();
            pick(1);
            // Item 1 is expected to be 22 Гц. Confirming sends "SetMode;2" ended by CRLF, the same
            // mode number that frames carry for 22 Гц.
            assertEquals("Установить частоту локатора 22 Гц?", confirm().getText().toString());
            assertEquals("SetMode;2\r\n", command(device));
        }
        // Real time passes before the looper runs, and then a dialog titled "Замечена проблема" is
        // expected.
        Thread.sleep(300);
        Phone.idle(0);
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals("Замечена проблема", title.getText().toString());
    }

    @Test
    public void currentFrequencyOrNoWiFiAsksNothing() throws Exception {
        MainActivity main = Phone.connected();
        main.textHZ.performClick();
        android.app.Dialog menu = ShadowDialog.getLatestDialog();
        // Picking item 0, expected to be the current frequency, opens no confirm dialog, so the
        // latest dialog is still the menu.
        pick(0);
        assertEquals(menu, ShadowDialog.getLatestDialog());

        Phone.wifi(false);
        Phone.idle(1000);
        // Reset first, so the null check sees only dialogs opened after Wi-Fi was lost; neither
        // label click may open one.
        ShadowDialog.reset();
        main.textHZ.performClick();
        main.textTime.performClick();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void pickedTimeIsSentToTheDevice() throws Exception {
        MainActivity main = Phone.connected();
        try (DatagramSocket device = new DatagramSocket(4445)) {
            device.setSoTimeout(5000);
            main.textTime.performClick();
            TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
            // 9:05 goes out unpadded with zero seconds as "SetTime;9;5;0" plus CRLF, while the
            // question shows it as 09:05:00.
            picker.updateTime(9, 5);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals("Установить время на локаторе 09:05:00?", confirm().getText().toString());
            assertEquals("SetTime;9;5;0\r\n", command(device));
        }
    }
}
