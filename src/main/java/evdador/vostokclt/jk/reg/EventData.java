/*
 * Carries one event row between the Events table and its callers: the id, two time strings, object
 * and event names, a user description, a flag and two coordinates. The full constructor and the
 * text setters pass their values through NoSep. toString joins all nine fields with SEP_1.
 */
package evdador.vostokclt.jk.reg;

public class EventData {
    /**
     * Mirrors the _id column. addEventFast does not write it, while updateEvent uses it to pick
     * the row.
     */
    private long id;
    private String timeDev;
    private String timeVostok;
    private String objName;
    private String eventName;
    private String descUser;
    /**
     * Stored as 1 or 0. The no-save count, select and delete queries pick the rows where it is 1.
     */
    private boolean noSaveFlag;
    private double gps1;
    private double gps2;

    /**
     * NoSep does not strip semicolons, so a ';' inside a text field adds an extra boundary to the
     * toString output.
     */
    final public String SEP_1 = ";";

    /**
     * Leaves the text fields null, id 0, the flag false and both coordinates 0.0 until the setters
     * run.
     */
    public EventData(){

    }

    /**
     * Every text argument goes through NoSep, which stores a null as "".
     */
    public EventData(long id, String timeDev, String timeVostok, String objName, String eventName, String descUser, boolean noSaveFlag, double gps1, double gps2) {
        this.id = id;
        this.timeDev = NoSep(timeDev);
        this.timeVostok = NoSep(timeVostok);
        this.objName = NoSep(objName);
        this.eventName = NoSep(eventName);
        this.descUser = NoSep(descUser);
        this.noSaveFlag = noSaveFlag;
        this.gps1 = gps1;
        this.gps2 = gps2;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTimeDev() {
        return timeDev;
    }

    public void setTimeDev(String timeDev) {
        this.timeDev = NoSep(timeDev);
    }

    public String getTimeVostok() {
        return timeVostok;
    }

    public void setTimeVostok(String timeVostok) {
        this.timeVostok = NoSep(timeVostok);
    }

    public String getObjName() {
        return objName;
    }

    public void setObjName(String objName) {
        this.objName = NoSep(objName);
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = NoSep(eventName);
    }

    public String getDescUser() {
        return descUser;
    }

    public void setDescUser(String descUser) {
        this.descUser = NoSep(descUser);
    }

    public boolean isNoSaveFlag() {
        return noSaveFlag;
    }

    public void setNoSaveFlag(boolean noSaveFlag) {
        this.noSaveFlag = noSaveFlag;
    }

    public double getGps1() {
        return gps1;
    }

    public void setGps1(double gps1) {
        this.gps1 = gps1;
    }

    public double getGps2() {
        return gps2;
    }

    public void setGps2(double gps2) {
        this.gps2 = gps2;
    }

    public String toString(){
        // With id 5, text fields a to e, flag true and coordinates 1.5 and 2.0, this gives
        // "5;a;b;c;d;e;true;1.5;2.0".
        return String.valueOf(this.id) + SEP_1 + this.timeDev + SEP_1 + this.timeVostok + SEP_1 + this.objName + SEP_1 + this.eventName + SEP_1 + this.descUser + SEP_1 + String.valueOf(this.noSaveFlag) + SEP_1 + String.valueOf(this.gps1) + SEP_1 + String.valueOf(this.gps2);
    }

    /**
     * Each single or double quote becomes a space, so the length is kept: "O'Neil" becomes "O
     * Neil". A null becomes "".
     */
    private String NoSep(String s){
        if (s == null) return "";
        return s.replace("'", " ").replace("\"", " ");
    }
}
