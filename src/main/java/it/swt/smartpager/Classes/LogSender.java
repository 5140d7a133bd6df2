/*
 * Runs as a background thread that uploads locally stored log rows to a server and marks them as
 * sent. Every 60 seconds it reads up to 50 unsent rows from the Log table, newest first,
 * serializes them with Gson and posts them asynchronously. Only an "OK" reply triggers
 * updateLocalDB, which flags those rows with log_sent = 1. On the first cycle it also purges rows
 * that are 60 or more days old. Each step opens and closes its own database through DataBaseList;
 * the rows themselves are written by Logger.insertLogDB.
 */
package it.swt.smartpager.Classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.swt.smartpager.CommonLibrary.AsyncHttpClient;
import it.swt.smartpager.CommonLibrary.MyCallBack;
import it.swt.smartpager.CommonLibrary.RequestPackage;
import it.swt.smartpager.R;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class LogSender extends Thread {

    private Context mContext;

    private SharedPreferences mSp;

    /**
     * Reused buffer for one cycle's rows; it is cleared at the start of every doProcessing call.
     */
    private ArrayList<MyLog> mMyLogs;

    /**
     * True until the first doProcessing call passes its query-and-send step, so the purge runs
     * once per thread.
     */
    private Boolean deleteOldRowsFirstTime = true;

    public LogSender(Context context, String threadName, SharedPreferences sp) {
        super(threadName);

        mContext = context;
        mSp = sp;
        mMyLogs = new ArrayList<>();
    }

    @Override
    public void run() {

        Log.d("LogSender", "LogSender - START " + Thread.currentThread().getName());
        try {

            // Thread.interrupted() clears the flag it reads. An interrupt that arrives during
            // sleep instead raises InterruptedException, which leaves the loop through the catch.
            // Either way the thread ends after the current cycle.
            while(!Thread.interrupted()) {
                Log.d("LogSender", "LogSender - EXECUTE each 60secs " + Thread.currentThread().getName());
                doProcessing();
                // The next cycle starts 60 s after the previous one finished, not on a fixed
                // clock.
                Thread.sleep(60000);
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.d("LogSender", "LogSender - Error " + Thread.currentThread().getName() + " " + e.getMessage());
        }
        Log.d("LogSender", "LogSender - END " + Thread.currentThread().getName());
    }

    private void doProcessing()  throws InterruptedException {
        mMyLogs.clear();
        Cursor c = null;
        SQLiteDatabase db = null;

        try {
            DataBaseList dbCalls = new DataBaseList(mContext);
            db = dbCalls.getWritableDatabase();

            // Rows stay at log_sent = 0 until a later "OK" reply, so a cycle that starts before
            // the previous reply arrives reads and sends the same rows again. With more than 50
            // unsent rows, the newest 50 go first and the rest wait for later cycles.
            c = db.rawQuery("SELECT * FROM Log where log_sent = ? order by _id desc LIMIT 50",
                    new String[] {String.valueOf(0)});

            if (c!=null && c.moveToFirst()) {

                do {
                    int id = c.getInt(c.getColumnIndex("_id"));
                    String log_patientid = c.getString(c.getColumnIndex("log_patientid"));
                    String log_datetime = c.getString(c.getColumnIndex("log_datetime"));
                    String log_activityinstanceid = c.getString(c.getColumnIndex("log_activityinstanceid"));
                    String log_tag = c.getString(c.getColumnIndex("log_tag"));
                    String log_description = c.getString(c.getColumnIndex("log_description"));
                    String log_sender = c.getString(c.getColumnIndex("log_sender"));

                    MyLog myLog = new MyLog(id,log_patientid,log_datetime,log_activityinstanceid,
                            log_tag,log_description,log_sender);
                    mMyLogs.add(myLog);

                } while (c.moveToNext());
            }

            if (mMyLogs.size()>0) {
                // The list is copied because the callback runs later on another thread, while
                // mMyLogs is cleared and refilled by the next cycle; the callback must mark
                // exactly the rows it sent.
                sendDataToServer(new ArrayList<>(mMyLogs));
            }

        } catch (Exception ex) {
            // Any failure, including a missing column, is only logged; the rows stay unsent and
            // are read again next cycle.
            Log.e("LogSender","InsertDB Log ERROR " + ex.toString());
        } finally {
            if (c != null) c.close();
            if (db != null) db.close();
        }

        // only on the first run
        if(deleteOldRowsFirstTime) {
            deleteOldRowsLogLocalDB();
            deleteOldRowsFirstTime = false;
        }
    }

    private void sendDataToServer(final ArrayList<MyLog> logs) {
        // The host comes from the TCPHOST preference, falling back to the host_default string
        // resource; port 20010 is fixed.
        String tcp_host = mSp.getString("TCPHOST", mContext.getString(R.string.host_default));
        String ws = "http://" + tcp_host + ":20010";

        RequestPackage requestPackage = new RequestPackage();
        requestPackage.setMethod("POST");
        requestPackage.setResource("log");
        requestPackage.setJwt("");
        requestPackage.setContentType("application/json");
        requestPackage.setUrl(ws + "/" + requestPackage.getResource());

        // The TypeToken carries the generic list type, so Gson writes a JSON array of MyLog
        // objects keyed by their field names.
        Type listType = new TypeToken<ArrayList<MyLog>>() {}.getType();
        requestPackage.setPayload(new Gson().toJson(logs, listType));

        MyCallBack callback = new MyCallBack() {
            @Override
            public void execute(Context context, boolean err, String result) throws Exception {
                // On error the rows are left unsent. Any reply text other than exactly "OK" also
                // leaves them unsent, without logging.
                if (err)
                    Log.e("LogSender", "sendDataToServer " + result);
                else{
                    if (result.equals("OK")) {
                        updateLocalDB(logs);
                    }
                }
            }
        };
        AsyncHttpClient http = new AsyncHttpClient(mContext, callback);

        http.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestPackage);
    }

    /**
     * Runs one UPDATE per row by _id. A failure part way through leaves the earlier rows marked
     * and the rest unsent, so those are sent again in a later cycle.
     */
    private void updateLocalDB(ArrayList<MyLog> logs){
        SQLiteDatabase db = null;
        try {
            DataBaseList dbCalls = new DataBaseList(mContext);
            db = dbCalls.getWritableDatabase();
            for (MyLog curLog:logs) {
                db.execSQL("UPDATE Log SET log_sent = 1 "
                        + "WHERE _id =" + curLog.getId());
            }
        } catch (Exception ex) {
            Log.e("LogSender",ex.toString());
        } finally {
            if (db != null) db.close();
        }
    }

    private void deleteOldRowsLogLocalDB(){
        SQLiteDatabase db = null;
        try {
            DataBaseList dbCalls = new DataBaseList(mContext);
            db = dbCalls.getWritableDatabase();
            // Compares calendar days only: date() drops the time, so a row dated 60 days ago is
            // deleted whatever its hour. A log_datetime that SQLite cannot parse gives NULL, so
            // that row is kept.
            db.execSQL("DELETE FROM Log "
                    + "WHERE (JULIANDAY(date('now'))-JULIANDAY(date(log_datetime)))>=60");
        } catch (Exception ex) {
            Log.e("deleteOldRowsLogLocalDB",ex.toString());
        } finally {
            if (db != null) db.close();
        }
    }

    /**
     * One Log row as sent in the JSON payload; its fields mirror the columns read in doProcessing.
     */
    private class MyLog {
        private int id;
        private String log_patientid;
        private String log_datetime;
        private String log_activityinstanceid;
        private String log_tag;
        private String log_description;
        private String log_sender;


        public MyLog(int id, String patientid, String datetime, String activityinstanceid, String tag, String description, String sender) {
            this.id = id;
            this.log_patientid = patientid;
            this.log_datetime = datetime;
            this.log_activityinstanceid = activityinstanceid;
            this.log_tag = tag;
            this.log_description = description;
            this.log_sender = sender;
        }

        public int getId() {
            return id;
        }

        public String getLog_patientid() {
            return log_patientid;
        }

        public String getLog_datetime() {
            return log_datetime;
        }

        public String getLog_activityinstanceid() {
            return log_activityinstanceid;
        }

        public String getLog_tag() {
            return log_tag;
        }

        public String getLog_description() {
            return log_description;
        }

        public String getLog_sender() {
            return log_sender;
        }

    }
}
