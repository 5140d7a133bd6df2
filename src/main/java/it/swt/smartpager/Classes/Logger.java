/*
 * Writes application log lines to a text file in the external cache's smartpager folder. Lines
 * that pass the level filter are also stored as rows in the Log table, which LogSender later
 * uploads. The constructor fixes the file name once and reads the level setting; writeLog filters
 * by LogType, optionally echoes to LogCat, then calls insertLogToFile and insertLogDB. The patient
 * id stored with each row comes from ApolloConnection.getPin. It reads a preferences file whose
 * name is kept in the default preferences under "droidpager".
 */
package it.swt.smartpager.Classes;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import it.swt.smartpager.Communication.ApolloConnection;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {
    public enum LogType {
        Advanced,
        Error,
        IOError,
        Base,
        Info
    }

    /**
     * Maps 0–4 to the enum in declaration order; any other value, negative or large, falls back to
     * Info.
     */
    public static LogType logTypefromInteger(int i) {
        switch(i) {
            case 0: return LogType.Advanced;
            case 1: return LogType.Error;
            case 2: return LogType.IOError;
            case 3: return LogType.Base;
            case 4: return LogType.Info;
        }
        return LogType.Info;
    }


    private final boolean daily;
    private final String fileDir;
    private String fileName;
    private String fileExt;

    private final boolean activeBase;
    private final boolean activeAdvance;

    private final File fileText;
    private final boolean console;

    private final Context context;
    private final SharedPreferences sp;
    private final SharedPreferences droidPagerPref;
    private final String droidPagerStr;

    /*
    fileDir : dir where save file
    fileName : name of file
    daily : if true file changed daily (saved yyyyMMdd + fileName) , if false fileName never changed
    console : if true LogCat log into console too
    activeLog : 1 base logging, 2 advanced logging
     */
    public Logger(Context context, String fileDir, String fileName, boolean daily,
                  boolean console, int activeLog) {

        this.daily = daily;
        this.fileDir = fileDir;
        this.fileName = fileName;

        this.console = console;

        // Any activeLog other than 1 or 2 leaves both flags false, so only Info, Error and IOError
        // lines are kept.
        this.activeBase = activeLog == 1;
        this.activeAdvance = activeLog == 2;
        fileExt = "" ;
        this.context = context;

        droidPagerPref = PreferenceManager.getDefaultSharedPreferences(this.context);
        // The default preferences hold the name of the preferences file used below; "empty"
        // becomes that name when the key is missing.
        droidPagerStr = droidPagerPref.getString("droidpager","empty");
        sp = context.getSharedPreferences(droidPagerStr, Context.MODE_PRIVATE);

        File sdCard = context.getExternalCacheDir();  //create dir smartpager
        File dir = new File (sdCard, "smartpager");
        // The result of mkdir is ignored; if the folder cannot be made, later writes fail in
        // insertLogToFile and are only logged.
        dir.mkdir();


        // The date is taken once here, so a daily logger keeps writing to the same file past
        // midnight. Example: "events.txt" becomes "<yyyyMMdd>events.txt", is cut at the first dot
        // to "<yyyyMMdd>events", and ends as "<yyyyMMdd>events.log".
        if(daily){
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            dateFormat.setLenient(false);
            Date today = new Date();
            this.fileName = dateFormat.format(today) + this.fileName;
            fileExt = fileExt.concat(".log");
            if (this.fileName.indexOf(".")!= -1) {
                this.fileName = this.fileName.substring(0,this.fileName.indexOf("."));
            }
        } else {
            // Without daily the name is not cut, so "events.txt" becomes "events.txt.log".
            fileExt = ".log";
        }
        this.fileName = this.fileName.concat(fileExt);
        fileText = new File(dir, this.fileName);
    }

    /**
     * synchronized on the instance, so concurrent calls do not overlap their file and database
     * writes.
     */
    public synchronized void writeLog(String tag, String text, String activityinst, LogType logType, String dateTime) {

        Boolean log = false;
        String sep = ";";

        String comp = logType.toString();
        text = tag + sep + text;

        // Info, Error and IOError are always kept; Advanced needs activeLog 2; Base needs 1 or 2.
        switch (logType) {
            case Info:{
                log = true;
                break;
            }
            case Error:{
                log = true;
                break;
            }
            case IOError:{
                log = true;
                break;
            }
            case Advanced: {
                log = activeAdvance;
                break;
            }
            case Base: {
                log = (activeBase || activeAdvance);
                break;
            }
        }

        String newStr = dateTime + sep + comp + sep + text + sep + activityinst + "\n";

        // The console echo ignores the filter, so lines that are filtered out still reach LogCat
        // when console is on.
        if (console){
            Log.d(fileName, newStr);
        }

        //log param
        if (log){
            this.insertLogToFile(newStr);
            // dateTime must be at least 20 characters long. Its first 19 go to log_datetime, the
            // character at index 19 is skipped, and the rest is appended as ms; a 23-character
            // stamp yields its last 3 characters. A shorter string throws out of writeLog after
            // the file write. Arguments land by position, so the row stores the type name as
            // log_activityinstanceid, "tag;text (ms:…)" as log_tag, and activityinst as
            // log_description.
            insertLogDB("pin",dateTime.substring(0,19),comp,text + " (ms:" + dateTime.substring(20) + ")",activityinst);
        }

    }

    /**
     * The patientid argument is not used; the stored patient id always comes from
     * ApolloConnection.getPin. Rows start with log_sent 0 so that LogSender picks them up. On any
     * failure the row is dropped and the error is only logged.
     */
    public void insertLogDB(String patientid, String datetime, String activityinstanceid, String tag, String description) {
        SQLiteDatabase db = null;
        String log_sender = "SmartPager";
        String log_patientid;

        try {
            DataBaseList dbCalls = new DataBaseList(context);

            ContentValues content = new ContentValues();
            log_patientid = ApolloConnection.getPin(sp);
            content.put("log_patientid", log_patientid);
            content.put("log_datetime",datetime);
            content.put("log_activityinstanceid",activityinstanceid);
            content.put("log_tag",tag);
            content.put("log_description",description);
            content.put("log_sent", 0);
            content.put("log_sender",log_sender);

            // open db
            db = dbCalls.getWritableDatabase();

            // insert row
            db.insert("Log", null, content);

        } catch (Exception ex) {
            Log.e("InsertDB Log ERROR" , ex.toString());
        } finally {
            if (db != null) db.close();
        }
    }

    public void insertLogToFile(String str) {
        try
        {
            // Opens in append mode and closes after every line, so each call writes through on its
            // own and no handle is held between calls.
            FileOutputStream fOut = new FileOutputStream(fileText, true);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
            myOutWriter.write(str);
            myOutWriter.flush();
            myOutWriter.close();
        }
        catch (FileNotFoundException e)
        {
            Log.e("Insert Log ERROR",e.toString());
        }
        catch (IOException e)
        {
            Log.e("Insert Log ERROR",e.toString());
        }
    }
}
