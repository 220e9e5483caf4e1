/*
 * Replays a recorded session. Every line of the asset sim.txt is read into memory once, then sent
 * to listeners one line per 50 ms timer cycle. The timer restarts itself after each line; after
 * the last one it rewinds to the first line, reports the end and stops. start and stop both
 * rewind, so each playback begins at the first line.
 */
package evdador.vostokclt.jk.vostok;

import android.content.Context;
import android.os.CountDownTimer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class VostokSim {

    private ArrayList<IVostokSimListener> listeners =
            new ArrayList<IVostokSimListener>();

    public void addListener(IVostokSimListener lis) {
        listeners.add(lis);
    }

    public void removeListener(IVostokSimListener lis) {
        listeners.remove(lis);
    }

    private ArrayList<String> buf = new ArrayList<String>();

    CountDownTimer rawTimer;

    public VostokSim(Context context) {
        // context must be set before loadBuf, which opens the asset through it.
        this.context = context;

        loadBuf();

        rawTimer = new CountDownTimer(50, 50) {
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                // Each cycle sends the current line, then either schedules the next cycle or,
                // after the last line, rewinds and ends playback.
                sendOnResultRawData(buf.get(bufIndex));
                bufIndex++;
                if (bufIndex >= buf.size()) {
                    bufIndex = 0;
                    sendOnResultEndSim();
                    cancel();
                } else {
                    this.start();
                }
            }
        };
    }

    public void start() {
        bufIndex = 0;
        rawTimer.start();
    }

    public void stop() {
        bufIndex = 0;
        rawTimer.cancel();
    }

    private Context context;

    private void sendOnResultRawData(String rawData) {
        for (IVostokSimListener l : listeners) {
            l.onResultRawData(rawData);
        }
    }

    private void sendOnResultEndSim() {
        for (IVostokSimListener l : listeners) {
            l.onResultEndSim();
        }
    }

    private int bufIndex = 0;

    private void loadBuf() {
        buf.clear();
        String s;
        try {
            // Every line is kept, blank ones included, and each becomes one raw frame for the
            // listeners.
            InputStream is = context.getAssets().open("sim.txt");
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            while ((s = br.readLine()) != null) {
                buf.add(s);
            }

            br.close();
            isr.close();
            is.close();

        } catch (IOException e) {
            // A read failure is only printed; lines read before it stay in buf and are played as
            // usual.
            e.printStackTrace();
        }
    }
}
