/*
 * Talks to the device over UDP or plays a recorded session, turning each semicolon-separated text
 * frame into a VostokData and reporting frames, levels, link state and simulation start and end to
 * listeners. In live mode a UdpServerThread receives packets on port 4444 and posts each string to
 * the UI thread for parseAnswer; in demo mode VostokSim feeds lines straight to parseAnswer. A
 * one-second timer turns the frame count into fps, link and WiFi levels and detects lost link.
 * Commands go out as one-shot datagrams to port 4445. start and startDemo both call stop first,
 * since all modes share the flags and counters.
 */
package evdador.vostokclt.jk.vostok;

import evdador.vostokclt.jk.comm.Comm;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;

public class VostokMng {

    private final String VOSTOK_URL = "http://192.168.4.1/";

    private Context context;
    private Activity activity;

    private VostokSim vs;

    private int fpsCount;
    private int fps;

    private final int BAD_LINK_SEC_COUNT = 5;
    /**
     * Counts silent seconds since the last frame. It starts at BAD_LINK_SEC_COUNT so the link
     * reads as down until the first valid frame resets it to zero.
     */
    private int badLinkSecCount;

    private boolean demoFlag;
    private boolean startFlag;

    private int demoWiFiLevel;

    CountDownTimer fpsTimer;

    private ArrayList<IVostokMngListener> listeners =
            new ArrayList<IVostokMngListener>();

    public void addListener(IVostokMngListener lis) {
        listeners.add(lis);
    }

    public void removeListener(IVostokMngListener lis) {
        listeners.remove(lis);
    }

    public boolean isStartFlag() {
        return startFlag;
    }

    public boolean isDemoFlag() {
        return demoFlag;
    }

    public VostokMng(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
        vs = new VostokSim(context);
        vs.addListener(new IVostokSimListener() {
            @Override
            public void onResultRawData(String rawData) {
                parseAnswer(rawData);
            }

            @Override
            public void onResultEndSim() {
                stop();
                sendOnResultEndSim();
            }
        });

        // Fires once after a second and restarts itself in onFinish, so it acts as a repeating
        // one-second clock until stop cancels it.
        fpsTimer = new CountDownTimer(1000, 1000) {
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                // fps is the number of frames parsed during the last second; the counter then
                // starts again from zero.
                fps = fpsCount;
                fpsCount = 0;

                if(startFlag || demoFlag) {

                    // Example: 12 frames in a second give linkLevel 2, 7 give 1, and 3 give 0.
                    int linkLevel = 0;
                    if (fps >= 10)
                        linkLevel = 2;
                    else if (fps >= 4)
                        linkLevel = 1;

                    int wiFiLevel = 0;

                    if (demoFlag) {
                        wiFiLevel = demoWiFiLevel;
                    } else {
                        // Live WiFi strength is reported only while connected to the network named
                        // VOSTOK; otherwise it stays 0.
                        if (getWiFiName().contentEquals("VOSTOK")) {
                            wiFiLevel = recalcWiFiLevel(getWiFiLevel());
                        }
                    }

                    sendOnResultLevels(fps, wiFiLevel, linkLevel);

                    // Counting runs only while the link is up. When it reaches five silent
                    // seconds, link-down is sent once and counting stops until a frame arrives.
                    if (badLinkSecCount < BAD_LINK_SEC_COUNT) {
                        if (fps == 0) {
                            badLinkSecCount++;
                            if (badLinkSecCount >= BAD_LINK_SEC_COUNT) {
                                sendOnResultLink(getStateLink());
                            }
                        }
                    }
                }

                this.start();
            }
        };
    }

    public void start() {
        // Clears any timer, playback or receive thread from an earlier mode before this one
        // starts.
        stop();
        startFlag = true;
        fps = 0;
        fpsCount = 0;
        fpsTimer.start();
        badLinkSecCount = BAD_LINK_SEC_COUNT;
        udpListenerStart();
    }

    public void startDemo() {
        stop();
        demoFlag = true;
        // No UDP socket is opened here. Lines come from VostokSim, and its end-of-playback event
        // stops the manager and is passed on to listeners.
        vs.start();
        fps = 0;
        fpsCount = 0;
        fpsTimer.start();
        badLinkSecCount = BAD_LINK_SEC_COUNT;
        sendOnResultBeginSim();
    }

    public void stop() {
        startFlag = false;
        demoFlag = false;
        vs.stop();
        fpsTimer.cancel();
        fps = 0;
        fpsCount = 0;
        udpListenerStop();
    }

    public int getFps() {
        return fps;
    }

    /**
     * True while fewer than BAD_LINK_SEC_COUNT silent seconds have passed since the last frame.
     */
    public boolean getStateLink() {
        return (badLinkSecCount < BAD_LINK_SEC_COUNT);
    }

    public String getWiFiName() {
        WifiManager wifiManager =
                (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            // getSSID returns a readable name wrapped in double quotes, so the quotes are removed
            // before comparing with VOSTOK.
            return wifiInfo.getSSID().replace("\"","");
        } else {
            return "";
        }
    }

    public int getWiFiLevel() {
        WifiManager wifiManager =
                (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            // Maps the RSSI onto 101 steps, giving a level from 0 to 100.
            return WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 101);
        } else {
            return 0;
        }
    }

    public void setMode(int value) {
        sendUdp("SetMode;" + String.valueOf(value) + "\r\n");
    }

    /**
     * Commands are text with semicolon-separated fields ending in CR LF, sent without waiting for
     * any reply. For example, setTime(9, 5, 0) sends SetTime;9;5;0 followed by CR LF.
     */
    public void setTime(int hh, int mm, int ss) {
        sendUdp("SetTime;" +
                String.valueOf(hh) + ";" +
                String.valueOf(mm) + ";" +
                String.valueOf(ss) + "\r\n");
    }

    UdpServerThread udpServerThread;

    protected void udpListenerStart() {
        // Creates a new thread and socket each time. The previous socket must be closed first so
        // port 4444 can be bound again, which start ensures through stop.
        udpServerThread = new UdpServerThread(4444);
        udpServerThread.start();
    }

    protected void udpListenerStop() {
        if (udpServerThread != null) {
            // Closing the socket ends a blocking receive at once and frees port 4444 for the next
            // start. A thread that has not bound yet sees the flag and closes its socket itself.
            udpServerThread.setRunning(false);
            if (udpServerThread.socket != null) udpServerThread.socket.close();
            udpServerThread = null;
        }
    }

    // Weak levels below 50 are stretched down, but never below 5 while connected
    private int recalcWiFiLevel(int src) {
        int res;
        if (src == 0) {
            res = 0;
        } else {
            if (src >= 50) {
                res = src;
            } else {
                // Example: 30 gives 50 - 20*2 = 10; 20 gives -10, which is raised to 5; 49 gives
                // 48.
                res = 50 - (50 - src) * 2;
                if (res < 5) {
                    res = 5;
                }
            }
        }
        return res;
    }

    private void sendOnResultData(VostokData data) {
        for (IVostokMngListener l : listeners) {
            l.onResultData(data);
        }
    }

    private void sendOnResultLevels(int fps, int wiFiLevel, int linkLevel) {
        for (IVostokMngListener l : listeners) {
            l.onResultLevels(fps, wiFiLevel, linkLevel);
        }
    }

    private void sendOnResultLink(boolean isLink) {
        for (IVostokMngListener l : listeners) {
            l.onResultLink(isLink);
        }
    }

    private void sendOnResultBeginSim() {
        for (IVostokMngListener l : listeners) {
            l.onResultBeginSim();
        }
    }

    private void sendOnResultEndSim() {
        for (IVostokMngListener l : listeners) {
            l.onResultEndSim();
        }
    }

    private void parseAnswer(String answer) {
        // Frames that arrive after stop, including posts already queued on the UI thread, are
        // dropped here.
        if (startFlag || demoFlag) {
            ArrayList<String> list = Comm.MySplit(answer, ";");
            // Nine fields make a frame. An optional tenth sets the WiFi level that the timer
            // reports in demo mode.
            if (list.size() == 9 || list.size() == 10) {
                VostokData d;
                // Without a tenth field the previous level is kept.
                int wiFiLevel = demoWiFiLevel;
                try {
                    if (list.size() == 10) {
                        wiFiLevel =
                                Integer.valueOf(list.get(9));
                    }

                    //frameCount; deviceMode; detectSignal; levelSignal; hours; minutes; seconds; levelBat; pinState;

                    d = new VostokData();
                    d.setFrameCount(Integer.valueOf(list.get(0)));
                    d.setDeviceMode(Integer.valueOf(list.get(1)));
                    d.setDetectSignal((Integer.valueOf(list.get(2)) == 1));
                    d.setLevelSignal(Integer.valueOf(list.get(3)));
                    d.setHours(Integer.valueOf(list.get(4)));
                    d.setMinutes(Integer.valueOf(list.get(5)));
                    d.setSeconds(Integer.valueOf(list.get(6)));
                    d.setLevelBat(Integer.valueOf(list.get(7)));
                    d.setPinState(Integer.valueOf(list.get(8)));
                } catch (NumberFormatException e) {
                    // A non-numeric field drops the whole frame before counting, so bad frames
                    // neither raise fps nor restore the link.
                    Log.d("jk18", "parseAnswer: bad frame");
                    return;
                }

                fpsCount++;
                // The first good frame after start or after a lost link resets the silence count
                // and reports link up; later frames only increase fpsCount.
                if (badLinkSecCount >= BAD_LINK_SEC_COUNT) {
                    badLinkSecCount = 0;
                    sendOnResultLink(getStateLink());
                }
                // Stored only after the whole frame has parsed, so a bad frame leaves the level
                // unchanged.
                demoWiFiLevel = wiFiLevel;

                sendOnResultData(d);
            }
        }
    }

    private int getBatLevel(int val) {
        int res;

        if (val >= 593) {
            res = 100;
        } else if (val <= 481) {
            res = 0;
        } else {
            float f = (val - 481) / 112.0f;
            res = (int) (f * 100f);
        }
        return res;
    }

    private void sendUdp(String outData) {
        new SendUdpTask().execute(outData);
    }

    class SendUdpTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... param) {

            DatagramSocket ds = null;
            try {
                // Each command uses a new socket, closed in finally. Errors are only printed, so
                // callers never learn that a send failed.
                ds = new DatagramSocket();
                // The device's address; tests and runs on a host point vostok.ip at this machine.
                InetAddress serverAddr =
                        InetAddress.getByName(System.getProperty("vostok.ip", "192.168.4.1"));
                DatagramPacket dp = new DatagramPacket(param[0].getBytes(),
                        param[0].length(), serverAddr, 4445);
                ds.send(dp);

            } catch (SocketException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (ds != null) {
                    ds.close();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Log.d("jk18", "onPostExecute");
        }
    }

    /**
     * Receives datagrams until running is false or udpListenerStop closes the socket. Closing the
     * socket makes receive throw, which ends run.
     */
    private class UdpServerThread extends Thread {

        int serverPort;
        volatile DatagramSocket socket;

        volatile boolean running = true;

        public UdpServerThread(int serverPort) {
            super();
            this.serverPort = serverPort;
        }

        public void setRunning(boolean running) {
            this.running = running;
        }

        @Override
        public void run() {
            try {
                socket = new DatagramSocket(serverPort);
                while (running) {
                    // A fresh zero-filled buffer for each packet, so the bytes after the payload
                    // are zero and the scan below stops at its end. Longer payloads are cut to 255
                    // bytes.
                    byte[] buf = new byte[255];
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    socket.receive(packet);

                    // Take the bytes up to the first zero byte
                    byte[] pak = packet.getData();
                    String str = "";
                    int i = 0;
                    while ((i < pak.length) && (pak[i] != 0)) {
                        // Each byte becomes one char directly, so only ASCII text comes through as
                        // sent.
                        str += String.valueOf((char) pak[i]);
                        i++;
                    }

                    preParseAnswer(str);
                }

            } catch (SocketException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (socket != null) {
                    socket.close();
                }
            }
        }
    }

    private void preParseAnswer(final String answer) {
        // Runs parseAnswer and the listener calls on the activity's UI thread instead of the
        // receive thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                parseAnswer(answer);
            }
        });
    }
}
