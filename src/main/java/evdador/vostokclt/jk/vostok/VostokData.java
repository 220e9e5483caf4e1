/*
 * Holds one parsed device frame as nine mutable fields, with getters and setters and no checks.
 * VostokMng builds it with the no-argument constructor and sets each field from the matching
 * position of the received text. It then hands the same instance to every listener, so a listener
 * that changes it affects the others.
 */
package evdador.vostokclt.jk.vostok;

public class VostokData {

    /**
     * Taken from the first field of a frame; the manager counts frames itself and never reads this
     * value.
     */
    private int frameCount;

    private int deviceMode;

    /**
     * True only when the third field is exactly 1; any other number, such as 0 or 2, gives false.
     */
    private boolean detectSignal;

    private int levelSignal;

    private int hours;
    private int minutes;
    private int seconds;

    private int levelBat;

    private int pinState;

    public VostokData(int frameCount, int deviceMode, boolean detectSignal, int levelSignal, int hours, int minutes, int seconds, int levelBat, int pinState) {
        this.frameCount = frameCount;
        this.deviceMode = deviceMode;
        this.detectSignal = detectSignal;
        this.levelSignal = levelSignal;
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
        this.levelBat = levelBat;
        this.pinState = pinState;
    }

    /**
     * Every field starts at zero or false. If any field fails to parse, the manager discards the
     * partly filled object and never sends it.
     */
    public VostokData() {
        this.frameCount = 0;
        this.deviceMode = 0;
        this.detectSignal = false;
        this.levelSignal = 0;
        this.hours = 0;
        this.minutes = 0;
        this.seconds = 0;
        this.levelBat = 0;
        this.pinState = 0;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    public int getDeviceMode() {
        return deviceMode;
    }

    public void setDeviceMode(int deviceMode) {
        this.deviceMode = deviceMode;
    }

    public boolean isDetectSignal() {
        return detectSignal;
    }

    public void setDetectSignal(boolean detectSignal) {
        this.detectSignal = detectSignal;
    }

    public int getLevelSignal() {
        return levelSignal;
    }

    public void setLevelSignal(int levelSignal) {
        this.levelSignal = levelSignal;
    }

    public int getHours() {
        return hours;
    }

    public void setHours(int hours) {
        this.hours = hours;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public int getSeconds() {
        return seconds;
    }

    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    public int getLevelBat() {
        return levelBat;
    }

    public void setLevelBat(int levelBat) {
        this.levelBat = levelBat;
    }

    public int getPinState() {
        return pinState;
    }

    public void setPinState(int pinState) {
        this.pinState = pinState;
    }
}
