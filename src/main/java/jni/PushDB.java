/*
 * SQLite persistence for scheduled local pushes, in table pdata of database "pdb", one row per id.
 * Inserts are queued to a background DBThread, while deletes and queries run on the caller's
 * thread against the same SQLiteDatabase. At startup RemoveOld drops past rows and SetPush replays
 * the remaining rows through MyDeviceJNI.setLocalPush, which reschedules them and queues them to
 * be stored again. Replayed rows replace their old copies by id.
 */
package jni;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.Queue;

public class PushDB {
    private SQLiteDatabase db;
    private DBThread thread;

    public PushDB(Context c) {
        PushDBHelper helper = new PushDBHelper(c);
        // One writable connection is opened here and shared by callers and the worker thread.
        db = helper.getWritableDatabase();

        thread = new DBThread();
        thread.start();
    }

    public void SetLocalPush( int id, int type, long time, String msg, String msgTitle ) {
        // Returns at once; the row is written later on DBThread.
        thread.add(id, type, time, msg, msgTitle);
    }

    public void UnsetLocalPush( int id ) {
        // id is the primary key, so at most one row is removed; 0 rows is only logged.
        int deleted = db.delete("pdata", "id=" + id, null );
        if ( deleted > 0 ) {
            Log.d("PDB", "delete OK - " + id);
        }
        else {
            Log.d("PDB", "delete fail - " + id);
        }
    }

    public void RemoveOld() {
        Calendar cal = Calendar.getInstance();
        long now = cal.getTimeInMillis() / 1000;  //現在時刻（秒）

        // time holds epoch seconds, as now does, so rows scheduled before now are removed.
        int deleted = db.delete("pdata", "time<" +now, null );
        Log.d("PDB", "delete old - " + deleted );
    }

    public void SetPush() {
        Log.d("PDB", "SetPush- Start" );
        
        String [] select = {"id", "type", "time", "msg", "msgTitle"};
        // Reads every row in no set order.
        Cursor cur = db.query("pdata", select, null, null, null, null, null);
        while ( cur.moveToNext() ) {
            // Each replay reschedules the push and queues a new insert, which replaces the same-id
            // row rather than adding one.
            MyDeviceJNI.setLocalPush( cur.getInt ( 0 ), //id
                                      cur.getInt ( 1 ), //type
                                      cur.getLong( 2 ), //time
                                      cur.getString( 3 ), //msg
                                      cur.getString( 4 )  //msgTitle
                );
        }
        cur.close();
    }

    public Boolean CheckType(int type , long time) {
        String [] select = {"id", "time"};
        String where =  "type=? AND time>? AND time<=?";
        // The window is (time-60, time+60]: for time 1000 it matches rows with time 941 through
        // 1060.
        String []arg = {String.format("%d", type), String.format("%d", time-60), String.format("%d", time+60)};
        Cursor cur = db.query("pdata", select, where, arg, null, null, null);

        // True if any row of that type falls in the window.
        if ( cur.getCount() > 0) {
                Log.d("PDB", "CHECK TYPE = " + " " + type + " " + "AND" + " " + "TRUE");
                cur.close();
                return true;
        }
        
        Log.d("PDB", "CHECK TYPE = " + " " + type + " " + "AND" + " " + "FALSE");
        cur.close();
        return false;
    }

    private class PushDBHelper extends SQLiteOpenHelper {

        public PushDBHelper(Context c) {
            // Version 1 with an empty onUpgrade, so the schema is created once and never altered.
            super(c, "pdb", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL( "CREATE  TABLE pdata (" +
                        "id INTEGER PRIMARY KEY  NOT NULL ," +
                        " type INTEGER NOT NULL ," +
                        " time INTEGER NOT NULL ," + 
                        " msg VARCHAR NOT NULL ," + 
                        " msgTitle VARCHAR NOT NULL )" );
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        }

    }

    class DBThread extends Thread {

        /**
         * Shared by add and run and guarded by synchronized(queue).
         */
        private Queue<PData> queue = new LinkedList<>();

        public void add(int id, int type, long time, String msg, String msgTitle) {
            synchronized (queue) {
                PData d = new PData();
                d.id = id;
                d.type = type;
                d.time = time;
                d.msg = msg;
                d.msgTitle = msgTitle;
                queue.add(d);
            }
            // Wakes the sleeping worker; if it is busy, the interrupt flag stays set, so its next
            // sleep throws at once and the queue is checked again.
            interrupt();
        }

        @Override
        public void run() {
            while ( true ) {
                Log.d("LOCALPUSH", "th run");
                PData d = null;

                synchronized (queue) {
                    // One item per pass, so a backlog is drained without sleeping between items.
                    if (queue.size() > 0) {
                        d = queue.poll();
                    }
                }
                if (d != null) {
                    ContentValues values = new ContentValues();
                    values.put("id", d.id);
                    values.put("type", d.type);
                    values.put("time", d.time);
                    values.put("msg", d.msg);
                    values.put("msgTitle", d.msgTitle);

                    // CONFLICT_REPLACE overwrites any row with the same id; -1 means the insert
                    // failed.
                    long rowId = db.insertWithOnConflict("pdata", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    
                    if ( rowId != -1) {
                        Log.d("LOCALPUSH", "insert OK - " + d.id);
                    }
                    else {
                        Log.d("LOCALPUSH", "insert fail - " + d.id);
                    }
                }
                else {                
                    // add() wakes this thread up via interrupt()
                    try {
                        // Idle poll every 300000 ms (five minutes); the interrupt from add cuts it
                        // short and the catch lets the loop continue.
                        sleep(1000 * 60 * 5);
                    }
                    catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Plain holder for one queued row, matching the pdata columns.
     */
    class PData {
        public int id;
        public String msg;
        public String msgTitle;
        public long time;
        public int type;
    }
}
