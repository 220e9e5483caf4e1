/*
 * Keeps events in the Events table of the SQLite database vostok.db through the inner DBHelper;
 * each method opens a writable database and closes the helper when done. addEvent drops repeats.
 * With a nonzero timeout it inserts an event only when no filterEvent is held, keeps that event as
 * filterEvent and starts filterTimer again; the timer clears filterEvent once it runs out.
 * getEvents builds an optional date and flag filter. createReport writes the unflagged events it
 * returns as an HTML table to a file on external storage.
 */
package evdador.vostokclt.jk.reg;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.CountDownTimer;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class EventReg {
    private Context context;
    private DBHelper dbHelper;
    /**
     * Milliseconds. A value of 0 makes addEvent insert every event directly, with no filtering.
     */
    private long filterTimeOut;
    private CountDownTimer filterTimer;
    private EventData filterEvent = null;

    public EventReg(Context context) {
        this.context = context;
        dbHelper = new DBHelper(this.context);
        setFilterTimeOut(2000);
    }

    /**
     * The old timer is cancelled, and the new one is only created here, not started. A filterEvent
     * held at this moment therefore stays until addEvent or restartFilterTimer starts the new
     * timer and it runs out, or until resetFilterEvent clears it.
     */
    public void setFilterTimeOut(final long timeout){
        filterTimeOut = timeout;

        if(filterTimer != null){
            filterTimer.cancel();
        }

        filterTimer = new CountDownTimer(timeout, timeout) {
            public void onTick(long l) {}
            public void onFinish() {
                if(filterEvent != null){
                    filterEvent = null;
                }
                this.cancel();
            }
        };

    }

    /**
     * Any exception gives 0, so a result of 0 can mean an empty table or a failure.
     */
    public long getEventsTotalCount(){
        long result = 0;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String query = "SELECT COUNT(*) FROM Events";
            Cursor c = db.rawQuery(query, null);
            if (c.moveToFirst()) {
                result = c.getLong(0);
            }
            c.close();
            dbHelper.close();
        }catch (Exception ex){
            result = 0;
        }
        return result;
    }

    /**
     * Works like getEventsTotalCount, limited to rows whose noSaveFlag is 1.
     */
    public long getEventsNoSaveCount(){
        long result = 0;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String query = "SELECT COUNT(*) FROM Events WHERE (noSaveFlag = 1)";
            Cursor c = db.rawQuery(query, null);
            if (c.moveToFirst()) {
                result = c.getLong(0);
            }
            c.close();
            dbHelper.close();
        }catch (Exception ex){
            result = 0;
        }
        return result;
    }

    /**
     * A null argument leaves that filter out. On an error the trace is printed, the database is
     * closed and the rows read so far are returned, possibly none.
     */
    public ArrayList<EventData> getEvents(String dateBegin, String dateEnd, Boolean noSaveFlag){
        ArrayList<EventData> arr = new ArrayList<>();
        Cursor c = null;

        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            String f = "";
            ArrayList<String> args = new ArrayList<>();
            // Only non-null filters are added, joined by AND. The dates, dd.MM.yyyy, are bound as
            // yyyyMMdd arguments in the same order as their placeholders and compared with the day
            // of timeDev in that order, so both days count; the flag is written as 1 or 0. Only
            // dateEnd plus true gives "WHERE ((" + day + " <= ?) AND (noSaveFlag = 1))".
            String day = "substr(timeDev, 7, 4) || substr(timeDev, 4, 2) || substr(timeDev, 1, 2)";
            // The substr calls take characters 7-10, 4-5 and 1-2 of timeDev, so the day key is
            // right only when timeDev begins with dd.MM.yyyy.
            SimpleDateFormat dmy = new SimpleDateFormat("dd.MM.yyyy"), ymd = new SimpleDateFormat("yyyyMMdd");
            f = f + (dateBegin == null ? "" : (f.equals("") ? "" : " AND " ) + "(" + day + " >= ?)");
            // A date that dmy cannot parse throws ParseException, which the catch below handles,
            // so the list comes back empty.
            if (dateBegin != null) args.add(ymd.format(dmy.parse(dateBegin)));
            f = f + (dateEnd == null ? "" : (f.equals("") ? "" : " AND " ) + "(" + day + " <= ?)");
            if (dateEnd != null) args.add(ymd.format(dmy.parse(dateEnd)));
            f = f + (noSaveFlag == null ? "" : (f.equals("") ? "" : " AND " ) + "(noSaveFlag = " + (noSaveFlag ? "1" : "0") + ")");
            f = f.equals("") ? "" : "WHERE (" + f + ")";

            // _id grows with each insert, so descending order puts the newest rows first.
            final String query = "SELECT * FROM Events " + f + " ORDER BY _id DESC";
            c = db.rawQuery(query, args.toArray(new String[0]));
            if (c.moveToFirst()) {
                // The column indexes are looked up once, before the loop, and reused for every
                // row.
                int index_id = c.getColumnIndex("_id");
                int index_timeDev = c.getColumnIndex("timeDev");
                int index_timeVostok = c.getColumnIndex("timeVostok");
                int index_objName = c.getColumnIndex("objName");
                int index_eventName = c.getColumnIndex("eventName");
                int index_descUser = c.getColumnIndex("descUser");
                int index_noSaveFlag = c.getColumnIndex("noSaveFlag");
                int index_gps1 = c.getColumnIndex("gps1");
                int index_gps2 = c.getColumnIndex("gps2");

                do {
                    // The flag becomes true only when its column holds 1. A NULL text column
                    // reaches EventData as null and is stored there as "".
                    EventData event = new EventData(
                            c.getLong(index_id),
                            c.getString(index_timeDev),
                            c.getString(index_timeVostok),
                            c.getString(index_objName),
                            c.getString(index_eventName),
                            c.getString(index_descUser),
                            c.getInt(index_noSaveFlag) == 1,
                            c.getDouble(index_gps1),
                            c.getDouble(index_gps2)
                    );
                    arr.add(event);
                }
                while (c.moveToNext());
            }
            c.close();
            dbHelper.close();
        }catch(Exception e){
            e.printStackTrace();
            if (c != null) c.close();
            dbHelper.close();
        }
        return arr;
    }

    public ArrayList<EventData> getEventsNoSave(){
        return getEvents(null, null, true);
    }

    /**
     * The first event after the filter clears is inserted, and any event that arrives while
     * filterEvent is held is dropped. Each call starts the timer again, so a burst of calls spaced
     * closer together than the timeout writes only its first event.
     */
    public void addEvent(EventData event){
        if( filterTimeOut == 0 ){
            addEventFast(event);
        }else{
            if(filterEvent == null){
                filterEvent = event;
                addEventFast(filterEvent);
            }
            filterTimer.start();
        }
    }

    /**
     * No _id is put, so SQLite assigns the next key and the event's own id is not used.
     */
    public void addEventFast(EventData event){
        ContentValues cv = new ContentValues();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        cv.put("timeDev", event.getTimeDev());
        cv.put("timeVostok", event.getTimeVostok());
        cv.put("objName", event.getObjName());
        cv.put("eventName", event.getEventName());
        cv.put("descUser", event.getDescUser());
        cv.put("noSaveFlag", event.isNoSaveFlag() ? 1 : 0);
        cv.put("gps1", event.getGps1());
        cv.put("gps2", event.getGps2());
        db.insert("Events", null, cv);
        dbHelper.close();
    }

    /**
     * Lets the next addEvent insert at once. The countdown is stopped because it has nothing left
     * to clear.
     */
    public void resetFilterEvent() {
        if(filterEvent != null){
            filterEvent = null;
        }
        filterTimer.cancel();
    }

    /**
     * Starts the countdown without touching filterEvent, so any held event is cleared once the
     * timeout passes.
     */
    public void restartFilterTimer(){
        filterTimer.start();
    }

    public void updateEvent(EventData event){
        ContentValues cv = new ContentValues();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        cv.put("timeDev", event.getTimeDev());
        cv.put("timeVostok", event.getTimeVostok());
        cv.put("objName", event.getObjName());
        cv.put("eventName", event.getEventName());
        cv.put("descUser", event.getDescUser());
        cv.put("noSaveFlag", event.isNoSaveFlag() ? 1 : 0);
        cv.put("gps1", event.getGps1());
        cv.put("gps2", event.getGps2());

        // The row is picked by the event's id, and its other eight columns are overwritten with
        // the event's current values.
        db.update("Events", cv, "_id="+String.valueOf(event.getId()), null);
        dbHelper.close();
    }

    public void deleteEvent(long id){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("Events", "_id="+id, null);
        dbHelper.close();
    }

    public void deleteEventsAll(){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // A null where clause removes every row. AUTOINCREMENT still issues higher _id values
        // afterwards.
        db.delete("Events", null, null);
        dbHelper.close();
    }

    public void deleteEventsNoSave(){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Removes the same rows that getEventsNoSave returns.
        db.delete("Events", "noSaveFlag=1", null);
        dbHelper.close();
    }

    /**
     * Opens vostok.db at version 1. The table is created the first time the file is opened, and
     * onUpgrade does nothing.
     */
    class DBHelper extends SQLiteOpenHelper {
        public DBHelper(Context context) {
            super(context, "vostok.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The time columns receive the strings from EventData as they were written, and
            // getEvents later cuts them apart with substr.
            db.execSQL("create table Events (_id INTEGER primary key autoincrement,timeDev DATETIME,timeVostok TIME,objName TEXT,eventName TEXT,descUser TEXT,noSaveFlag INTEGER,gps1 DOUBLE,gps2 DOUBLE);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
        }
    }

    /**
     * The dates are expected as dd.MM.yyyy. If either date is null, the report gets the
     * whole-period title and is named by today's date, while getEvents below still applies any
     * single date that is not null. A date that fails to parse ends the call without writing a
     * file.
     */
    public void createReport(String dateBegin, String dateEnd){
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

        String rep_title = "";
        String time_report = "";
        if( dateBegin != null && dateEnd != null){
            try {
                // Parsing and formatting again pads each part to two digits, so the file name and
                // the title use one form.
                String date_b = sdf.format(sdf.parse(dateBegin));
                String date_e = sdf.format(sdf.parse(dateEnd));

                time_report = date_b + "-" + date_e;
                rep_title = "Отчет за период " + date_b + " - " + date_e;
            }catch (ParseException e){
                e.printStackTrace();
                return;
            }
        }else{
            time_report = sdf.format(new Date());
            rep_title = "Отчет за весь период";
        }

        try{
            // Reports go to a Vostok folder on external storage, which is created if missing, in a
            // file named after the dates.
            String dir_name = Environment.getExternalStorageDirectory().getPath() + "/Vostok";
            String file_name = dir_name + "/" + time_report + ".html";

            File d = new File(dir_name);
            if( !d.exists() ){
                d.mkdirs();
            }

            File f = new File(file_name);
            // A report with the same name is deleted first, so a new run replaces it.
            if( f.exists() ){
                f.delete();
            }
            f.createNewFile();

            // PrintWriter does not throw on write errors, so the catch below covers only creating
            // and opening the file.
            PrintWriter pw = new PrintWriter(f, "utf-8");
            pw.println("<!DOCTYPE HTML PUBLIC '-//W3C//DTD HTML 4.01 Transitional//EN' 'http://www.w3.org/TR/html4/loose.dtd'>");
            pw.println("<html>");
            pw.println("<head>");
            pw.println("<meta http-equiv='Content-Type' content='text/html'; charset='utf-8'>");
            pw.println("<title>" + rep_title + "</title>");
            pw.println("<style>");
            pw.println("table{padding: 0; border: 1px solid #2D8BCD; border-collapse: collapse;}");
            pw.println("th{font-weight: bold; text-align:center; vertical-align:middle; border:1px solid #2D8BCD; background-color:#E0E6FA; padding:3px; margin:0px;}");
            pw.println("tr, td {vertical-align: middle; border: 1px solid #2D8BCD; border-collapse: collapse; background-color: #F6F8FE; padding: 3px; margin: 0px;}");
            pw.println("</style>");
            pw.println("</head>");
            pw.println("<body>");
            pw.println("<h2 align='center'>" + rep_title + "</h2>");
            pw.println("<table align='center'>");
            pw.println("<tr>");
            pw.println("<th>Время</th><th>Событие</th><th>Комментарий</th>");
            pw.println("</tr>");

            // Only events with noSaveFlag 0 are listed, newest first. The date filter parses the
            // arguments as passed.
            ArrayList<EventData> arr = getEvents(dateBegin, dateEnd, false);
            for(EventData event:arr) {
                pw.println("<tr>");
                // Each table row holds the time, event name and description of one event.
                pw.println("<td>" + event.getTimeDev() + "</td><td>"+event.getEventName()+"</td><td>"+event.getDescUser()+"</td>");
                pw.println("</tr>");
            }
            pw.println("</table>");
            pw.println("</body>");
            pw.println("</html>");
            pw.close();
        }catch  (IOException e) {
            e.printStackTrace();
        }

    }
}
