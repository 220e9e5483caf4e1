/*
 * Stand-in for the locator device (not the device itself): the device's side of the UDP protocol
 * that VostokMng speaks, for runs on this machine. Run it with `java stubs/VostokDevice.java`.
 *
 * About 20 times a second it sends the frame
 * "frameCount;deviceMode;detectSignal;levelSignal;hours;minutes;seconds;levelBat;pinState;"
 * to 127.0.0.1 port 4444, its clock running from the local time. It listens on UDP port 4445,
 * prints each command that arrives and applies it: "SetMode;n" sets deviceMode, "SetTime;h;m;s"
 * sets its clock. Lines typed on its standard input change what it sends:
 *   detect on | detect off    the detect flag
 *   signal N                  the signal level, 0 to 7
 *   bat N                     the battery level, in percent
 *   stop | start              stop or resume sending (a lost link)
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.LocalTime;

public class VostokDevice {
    static volatile int deviceMode = 1, detectSignal = 0, levelSignal = 3, levelBat = 80;
    static volatile boolean sending = true;
    /** Seconds that the device clock runs ahead of the local time. */
    static volatile int clockOffset = 0;

    public static void main(String[] args) throws Exception {
        Thread commands = new Thread(VostokDevice::listen);
        commands.setDaemon(true);
        commands.start();
        Thread input = new Thread(VostokDevice::readInput);
        input.setDaemon(true);
        input.start();

        InetAddress phone = InetAddress.getByName("127.0.0.1");
        try (DatagramSocket out = new DatagramSocket()) {
            for (int frameCount = 1; ; frameCount++) {
                if (sending) {
                    LocalTime t = LocalTime.now().plusSeconds(clockOffset);
                    byte[] frame = (frameCount + ";" + deviceMode + ";" + detectSignal + ";" + levelSignal + ";"
                            + t.getHour() + ";" + t.getMinute() + ";" + t.getSecond() + ";" + levelBat + ";0;").getBytes();
                    out.send(new DatagramPacket(frame, frame.length, phone, 4444));
                }
                Thread.sleep(50);
            }
        }
    }

    /** Commands from the app, each ended by CRLF. */
    static void listen() {
        try (DatagramSocket in = new DatagramSocket(4445)) {
            byte[] buf = new byte[255];
            while (true) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                in.receive(p);
                String command = new String(p.getData(), 0, p.getLength()).trim();
                System.out.println("command: " + command);
                String[] f = command.split(";");
                try {
                    if (f[0].equals("SetMode") && f.length == 2) {
                        deviceMode = Integer.parseInt(f[1]);
                    } else if (f[0].equals("SetTime") && f.length == 4) {
                        int set = LocalTime.of(Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3])).toSecondOfDay();
                        clockOffset = set - LocalTime.now().toSecondOfDay();
                    }
                } catch (RuntimeException e) {
                    System.out.println("not applied: " + e);
                }
            }
        } catch (Exception e) {
            System.out.println("port 4445: " + e);
        }
    }

    static void readInput() {
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = r.readLine()) != null; ) {
                String[] w = line.trim().split("\\s+");
                try {
                    switch (w[0]) {
                        case "detect": detectSignal = w[1].equals("on") ? 1 : 0; break;
                        case "signal": levelSignal = Integer.parseInt(w[1]); break;
                        case "bat": levelBat = Integer.parseInt(w[1]); break;
                        case "stop": sending = false; break;
                        case "start": sending = true; break;
                        default: System.out.println("detect on|off, signal N, bat N, stop, start");
                    }
                } catch (RuntimeException e) {
                    System.out.println("detect on|off, signal N, bat N, stop, start");
                }
            }
        } catch (Exception e) {
            System.out.println("input: " + e);
        }
    }
}
