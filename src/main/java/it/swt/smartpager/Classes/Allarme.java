/*
 * Models one alarm and keeps the SQLite "Alarm" table in step with it. An instance is filled
 * either from a raw message, whose fields are read by position through Utils.getHL7 and
 * Utils.getHL7Int, or from a stored row looked up by guid. The static helpers insert, find, count,
 * update and delete rows. Each DB method builds a new DataBaseList from the given context, opens a
 * writable database and closes it in its finally block. Errors are logged through
 * Utils.sendLogMessage with an "AL-CL" tag and a distinct EXC code, and are never rethrown, so
 * callers see failures only as default return values.
 */
package it.swt.smartpager.Classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import it.swt.smartpager.Utilities.Utils;

public class Allarme {

  /**
   * Shared by every instance and every static helper; each DB method overwrites it with a fresh
   * DataBaseList before opening the database, so it holds only the helper made by the most recent
   * call.
   */
  private static DataBaseList mAlarmDB;

  private String title;
  private String guid;
  private String bed;
  /**
   * Holds the raw message text: set from the argument in setAllarme, or from the hl7_message
   * column in setAllarmeFromDB.
   */
  private String hl7;
  private String par1;
  private String val1;
  /**
   * The par/val/trd/col/sw fields form four groups of five, read from message positions 8 to 27 in
   * that order; trd and col are the ints of each group, parsed by getHL7Int from the message or by
   * strToInt from the DB.
   */
  private int trd1;
  private int col1;
  private String sw1;
  private String par2;
  private String val2;
  private int trd2;
  private int col2;
  private String sw2;
  private String par3;
  private String val3;
  private int trd3;
  private int col3;
  private String sw3;
  private String par4;
  private String val4;
  private int trd4;
  private int col4;
  private String sw4;
  private String ward;
  /**
   * Read as an int; countAlarmTic excludes rows whose stored priority is '5'.
   */
  private int priority;
  private String link;
  private String dt_al;
  private String dt_inv;
  private String status;
  private String tic;
  private String tic_da;
  private String tic_ora;
  private String dt_ord;
  private String hospital;
  private String tic_help_me;
  private String tic_help_me_ora;
  private String action;
  private String alarm_id;
  public static String ALARM_ID = "";
  private String type_priority;
  private String id_bed;
  private String id_device;
  private String patient_id;

  /**
   * Passed to every Utils call and used to build DataBaseList, so it must be a valid Context for
   * the life of the object.
   */
  private Context context;

  /**
   * Starts every String field as "" and every int at 0, so getters return non-null values until a
   * DB load writes NULL column values into them.
   */
  public Allarme(Context context) {

    this.context = context;

    // hl7 is set first and then reused as the source value, so all the other string fields share
    // the same empty literal.
    hl7 = "";

    title = hl7;
    guid = hl7;
    bed = hl7;
    dt_al = hl7;
    dt_inv = hl7;
    link = hl7;
    par1 = hl7;
    val1 = hl7;
    trd1 = 0;
    col1 = 0;
    sw1 = hl7;
    par2 = hl7;
    val2 = hl7;
    trd2 = 0;
    col2 = 0;
    sw2 = hl7;
    par3 = hl7;
    val3 = hl7;
    trd3 = 0;
    col3 = 0;
    sw3 = hl7;
    par4 = hl7;
    val4 = hl7;
    trd4 = 0;
    col4 = 0;
    sw4 = hl7;
    ward = hl7;
    priority = 0;
    tic = hl7;
    tic_da = hl7;
    tic_ora = hl7;
    status = hl7;
    dt_ord = hl7;
    hospital = hl7;
    tic_help_me = hl7;
    tic_help_me_ora = hl7;
    action = hl7;
    alarm_id = hl7;
    type_priority = hl7;
    id_bed = hl7;
    id_device = hl7;
    patient_id = hl7;
  }

  // method to fill out the object starting from the HL7
  public void setAllarme(String titolo, String hl7Message) {
    // Offset added to every position below; with ind 0, guid sits at position 3 and patient_id at
    // 43. Changing it shifts all 41 reads together.
    int ind = 0;

    // The raw text is kept here, but insertNewAlarmDB stores the hl7Message argument it is given,
    // not this field.
    hl7 = hl7Message;
    title = titolo;

    guid = Utils.getHL7(context,hl7, ind + 3);
    bed = Utils.getHL7(context,hl7, ind + 4);
    dt_al = Utils.getHL7(context,hl7, ind + 5);
    dt_inv = Utils.getHL7(context,hl7, ind + 6);
    link = Utils.getHL7(context,hl7, ind + 7);
    par1 = Utils.getHL7(context,hl7, ind + 8);
    val1 = Utils.getHL7(context,hl7, ind + 9);
    trd1 = Utils.getHL7Int(context,hl7, ind + 10);
    col1 = Utils.getHL7Int(context,hl7, ind + 11);
    sw1 = Utils.getHL7(context,hl7, ind + 12);
    par2 = Utils.getHL7(context,hl7, ind + 13);
    val2 = Utils.getHL7(context,hl7, ind + 14);
    trd2 = Utils.getHL7Int(context,hl7, ind + 15);
    col2 = Utils.getHL7Int(context,hl7, ind + 16);
    sw2 = Utils.getHL7(context,hl7, ind + 17);
    par3 = Utils.getHL7(context,hl7, ind + 18);
    val3 = Utils.getHL7(context,hl7, ind + 19);
    trd3 = Utils.getHL7Int(context,hl7, ind + 20);
    col3 = Utils.getHL7Int(context,hl7, ind + 21);
    sw3 = Utils.getHL7(context,hl7, ind + 22);
    par4 = Utils.getHL7(context,hl7, ind + 23);
    val4 = Utils.getHL7(context,hl7, ind + 24);
    trd4 = Utils.getHL7Int(context,hl7, ind + 25);
    col4 = Utils.getHL7Int(context,hl7, ind + 26);
    sw4 = Utils.getHL7(context,hl7, ind + 27);
    ward = Utils.getHL7(context,hl7, ind + 28);
    priority = Utils.getHL7Int(context,hl7, ind + 29);
    // From position 30 the message order (tic, status, hospital, dt_ord, tic_da, ...) differs from
    // the order of the DB columns in insertNewAlarmDB, so keep each position paired with its own
    // field when editing.
    tic = Utils.getHL7(context,hl7, ind + 30);
    status = Utils.getHL7(context,hl7, ind + 31);
    hospital = Utils.getHL7(context,hl7, ind + 32);
    dt_ord = Utils.getHL7(context,hl7, ind + 33);
    tic_da = Utils.getHL7(context,hl7, ind + 34);
    tic_ora = Utils.getHL7(context,hl7, ind + 35);
    tic_help_me = Utils.getHL7(context,hl7, ind + 36);
    tic_help_me_ora = Utils.getHL7(context,hl7, ind + 37);
    action = Utils.getHL7(context,hl7, ind + 38);
    alarm_id = Utils.getHL7(context,hl7, ind + 39);
    type_priority = Utils.getHL7(context,hl7, ind + 40);
    id_bed = Utils.getHL7(context,hl7, ind + 41);
    id_device = Utils.getHL7(context,hl7, ind + 42);
    patient_id = Utils.getHL7(context,hl7, ind + 43);
    return;
  }

  // method to set the obect by DB
  public void setAllarmeFromDB(String id) {

    // Loads the whole row whose guid equals id. When no row matches, every field keeps its
    // previous value. When several rows match, only the first row returned is used.
    mAlarmDB = new DataBaseList(context);
    SQLiteDatabase db = mAlarmDB.getWritableDatabase();

    String[] arg = { "" };
    arg[0] = id;
    Cursor cur = null;

    try {
      cur = db.rawQuery("SELECT * FROM Alarm where guid = ?",arg);
      // moveToFirst returns false on an empty result, which skips the fill entirely.
      if (cur != null && cur.moveToFirst()) {

        //riempimento dal db
        hl7 = cur.getString(cur.getColumnIndex("hl7_message"));
        // Numeric columns are read as strings and converted by Utils.strToInt, with the column
        // name passed as a label. dt_inv comes from the column named "dt_in".
        title = cur.getString(cur.getColumnIndex("title"));
        guid = cur.getString(cur.getColumnIndex("guid"));
        bed = cur.getString(cur.getColumnIndex("bed"));
        dt_al = cur.getString(cur.getColumnIndex("dt_al"));
        dt_inv = cur.getString(cur.getColumnIndex("dt_in"));
        link = cur.getString(cur.getColumnIndex("link"));
        par1 = cur.getString(cur.getColumnIndex("par1"));
        val1 = cur.getString(cur.getColumnIndex("val1"));
        trd1 = Utils.strToInt(context, cur.getString(cur.getColumnIndex("trd1")), "trd1");
        col1 = Utils.strToInt(context, cur.getString(cur.getColumnIndex("col1")), "col1");
        sw1 = cur.getString(cur.getColumnIndex("sw1"));
        par2 = cur.getString(cur.getColumnIndex("par2"));
        val2 = cur.getString(cur.getColumnIndex("val2"));
        trd2 = Utils.strToInt(context, cur.getString(cur.getColumnIndex("trd2")), "trd2");
        col2 = Utils.strToInt(context, cur.getString(cur.getColumnIndex("col2")), "col2");
        sw2 = cur.getString(cur.getColumnIndex("sw2"));
        par3 = cur.getString(cur.getColumnIndex("par3"));
        val3 = cur.getString(cur.getColumnIndex("val3"));
        trd3 = Utils.strToInt(context, cur.getString(cur.getColumnIndex("trd3")), "trd3");
        col3 = Utils.strToInt(context, cur.getString(cur.getColumnIndex("col3")), "col3");
        sw3 = cur.getString(cur.getColumnIndex("sw3"));
        par4 = cur.getString(cur.getColumnIndex("par4"));
        val4 = cur.getString(cur.getColumnIndex("val4"));
        trd4 = Utils.strToInt(context, cur.getString(cur.getColumnIndex("trd4")), "trd4");
        col4 = Utils.strToInt(context, cur.getString(cur.getColumnIndex("col4")), "col4");
        sw4 = cur.getString(cur.getColumnIndex("sw4"));
        ward = cur.getString(cur.getColumnIndex("ward"));
        priority = Utils.strToInt(context, cur.getString(cur.getColumnIndex("priority")), "priority");
        tic = cur.getString(cur.getColumnIndex("tic"));
        tic_da = cur.getString(cur.getColumnIndex("tic_da"));
        tic_ora = cur.getString(cur.getColumnIndex("tic_ora"));
        status = cur.getString(cur.getColumnIndex("status"));
        hospital = cur.getString(cur.getColumnIndex("hospital"));
        dt_ord = cur.getString(cur.getColumnIndex("dt_ord"));
        tic_help_me = cur.getString(cur.getColumnIndex("tic_help_me"));
        tic_help_me_ora = cur.getString(cur.getColumnIndex("tic_help_me_ora"));
        action = cur.getString(cur.getColumnIndex("action"));
        alarm_id = cur.getString(cur.getColumnIndex("alarm_id"));
        type_priority = cur.getString(cur.getColumnIndex("type_priority"));
        id_bed = cur.getString(cur.getColumnIndex("id_bed"));
        id_device = cur.getString(cur.getColumnIndex("id_device"));
        patient_id = cur.getString(cur.getColumnIndex("patient_id"));
      }
    } catch (Exception e) {
      // An exception part way through leaves the fields assigned before it with their new values
      // and the rest unchanged.
      Utils.sendLogMessage(context, "AL-CL", "EXC-001",e.getMessage(), Logger.LogType.Error);
    } finally {
      // The cursor is closed before the database it was read from.
      if (cur != null) {
        cur.close();
      }
      if (db != null) {
        db.close();
      }
    }
  }


  /**
   * Refreshes only eight fields (title, bed, dt_inv, link, ward, priority, tic, status) from rows
   * with this guid. The loop visits every matching row, so with duplicates the values of the last
   * row returned are kept. All other fields are left untouched.
   */
  public void setDBAllarmForRealTime(String id) {

    mAlarmDB = new DataBaseList(context);
    SQLiteDatabase db = mAlarmDB.getWritableDatabase();

    String[] arg = { "" };
    arg[0] = id;
    Cursor cur = null;

    try {
      // dt_inv is again read from the "dt_in" column.
      cur = db.rawQuery("SELECT title, bed, dt_in, link, ward, priority, tic, status FROM Alarm where guid = ?",arg);
      if (cur != null && cur.moveToFirst()) {

        do {
          //riempimento dal db
          title = cur.getString(cur.getColumnIndex("title"));
          bed = cur.getString(cur.getColumnIndex("bed"));
          dt_inv = cur.getString(cur.getColumnIndex("dt_in"));
          link = cur.getString(cur.getColumnIndex("link"));
          ward = cur.getString(cur.getColumnIndex("ward"));
          priority = Utils.strToInt(context, cur.getString(cur.getColumnIndex("priority")), "priority");
          tic = cur.getString(cur.getColumnIndex("tic"));
          status = cur.getString(cur.getColumnIndex("status"));
        } while (cur.moveToNext());
      }
    } catch (Exception e) {
      Utils.sendLogMessage(context, "AL-CL", "EXC-002",e.getMessage(), Logger.LogType.Error);
    } finally {
      if (cur != null) {
        cur.close();
      }
      if (db != null) {
        db.close();
      }
    }
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getBed() {
    return bed;
  }

  public void setBed(String bed) {
    this.bed = bed;
  }

  public String getDt_al() {
    return dt_al;
  }

  public void setDt_al(String dt_al) {
    this.dt_al = dt_al;
  }

  public String getDt_inv() {
    return dt_inv;
  }

  public void setDt_inv(String dt_inv) {
    this.dt_inv = dt_inv;
  }

  public String getLink() {
    return link;
  }

  public void setLink(String link) {
    this.link = link;
  }

  public String getPar1() {
    return par1;
  }

  public void setPar1(String par1) {
    this.par1 = par1;
  }

  public String getVal1() {
    return val1;
  }

  public void setVal1(String val1) {
    this.val1 = val1;
  }

  public int getTrd1() {
    return trd1;
  }

  public void setTrd1(int trd1) {
    this.trd1 = trd1;
  }

  public int getCol1() {
    return col1;
  }

  public void setCol1(int col1) {
    this.col1 = col1;
  }

  public String getSw1() {
    return sw1;
  }

  public void setSw1(String sw1) {
    this.sw1 = sw1;
  }

  public String getPar2() {
    return par2;
  }

  public void setPar2(String par2) {
    this.par2 = par2;
  }

  public String getVal2() {
    return val2;
  }

  public void setVal2(String val2) {
    this.val2 = val2;
  }

  public int getTrd2() {
    return trd2;
  }

  public void setTrd2(int trd2) {
    this.trd2 = trd2;
  }

  public int getCol2() {
    return col2;
  }

  public void setCol2(int col2) {
    this.col2 = col2;
  }

  public String getSw2() {
    return sw2;
  }

  public void setSw2(String sw2) {
    this.sw2 = sw2;
  }

  public String getPar3() {
    return par3;
  }

  public void setPar3(String par3) {
    this.par3 = par3;
  }

  public String getVal3() {
    return val3;
  }

  public void setVal3(String val3) {
    this.val3 = val3;
  }

  public int getTrd3() {
    return trd3;
  }

  public void setTrd3(int trd3) {
    this.trd3 = trd3;
  }

  public int getCol3() {
    return col3;
  }

  public void setCol3(int col3) {
    this.col3 = col3;
  }

  public String getSw3() {
    return sw3;
  }

  public void setSw3(String sw3) {
    this.sw3 = sw3;
  }

  public String getPar4() {
    return par4;
  }

  public void setPar4(String par4) {
    this.par4 = par4;
  }

  public String getVal4() {
    return val4;
  }

  public void setVal4(String val4) {
    this.val4 = val4;
  }

  public int getTrd4() {
    return trd4;
  }

  public void setTrd4(int trd4) {
    this.trd4 = trd4;
  }

  public int getCol4() {
    return col4;
  }

  public void setCol4(int col4) {
    this.col4 = col4;
  }

  public String getSw4() {
    return sw4;
  }

  public void setSw4(String sw4) {
    this.sw4 = sw4;
  }

  public String getWard() {
    return ward;
  }

  public void setWard(String ward) {
    this.ward = ward;
  }

  public int getPriority() {
    return priority;
  }

  public void setPriority(int priority) {
    this.priority = priority;
  }

  public String getTic() {
    return tic;
  }

  public String getTic_da() {
    return tic_da;
  }

  public String getTic_ora() {
    return tic_ora;
  }

  public void setTic(String tic) {
    this.tic = tic;
  }

  public void setTic_da(String tic_da) {
    this.tic_da = tic_da;
  }

  public void setTic_ora(String tic_ora) {
    this.tic_ora = tic_ora;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getGuid() {
    return guid;
  }

  public void setGuid(String guid) {
    this.guid = guid;
  }

  /**
   * Returns whatever raw text was last set: the constructor's "", setAllarme's argument, a DB
   * load, or setHl7.
   */
  public String getHL7() {
    return hl7;
  }

  public void setHl7(String hl7) {
    this.hl7 = hl7;
  }

  public String getDt_ord() {
    return dt_ord;
  }

  public void setDt_ord(String dt_ord) {
    this.dt_ord = dt_ord;
  }

  public String getHospital() {
    return hospital;
  }

  public void setHospital(String hospital) {
    this.hospital = hospital;
  }

  public String getTic_help_me() {
    return tic_help_me;
  }

  public void setTic_help_me(String tic_help_me) {
    this.tic_help_me = tic_help_me;
  }

  public String getTic_help_me_ora() {
    return tic_help_me_ora;
  }

  public void setTic_help_me_ora(String tic_help_me_ora) {
    this.tic_help_me_ora = tic_help_me_ora;
  }

  public String getAction() {
    return action;
  }

  public void setAction(String action) {
    this.action = action;
  }

  public String getAlarm_id() {
    return alarm_id;
  }

  public void setAlarm_id(String alarm_id) {
    this.alarm_id = alarm_id;
  }

  public String getType_priority() {return type_priority;}

  public void setType_priority(String type_priority) { this.type_priority = type_priority;}

  /**
   * Copies every getter of only_allarm into a ContentValues keyed by column name and inserts it as
   * one new row. Nothing here checks for an existing guid, so checkAlarmExist is the method that
   * detects duplicates. SQLiteDatabase.insert reports failure by returning -1 rather than
   * throwing, and that value is ignored, so the Info log line is written even when no row was
   * added.
   */
  public static void insertNewAlarmDB(Context context, Allarme only_allarm,String hl7Message){

    // procedure to insert the new alarm
    SQLiteDatabase db = null;

    try {
      mAlarmDB = new DataBaseList(context);

      ContentValues rowContentValues = new ContentValues();

      rowContentValues.put("guid", only_allarm.getGuid());
      rowContentValues.put("title", only_allarm.getTitle());
      rowContentValues.put("bed", only_allarm.getBed());
      rowContentValues.put("dt_al", only_allarm.getDt_al());
      rowContentValues.put("dt_in", only_allarm.getDt_inv());
      rowContentValues.put("link", only_allarm.getLink());
      rowContentValues.put("par1", only_allarm.getPar1());
      rowContentValues.put("val1", only_allarm.getVal1());
      // Int fields go in as ints; on load they are read back with getString and reparsed by
      // strToInt.
      rowContentValues.put("trd1", only_allarm.getTrd1());
      rowContentValues.put("col1", only_allarm.getCol1());
      rowContentValues.put("sw1", only_allarm.getSw1());
      rowContentValues.put("par2", only_allarm.getPar2());
      rowContentValues.put("val2", only_allarm.getVal2());
      rowContentValues.put("trd2", only_allarm.getTrd2());
      rowContentValues.put("col2", only_allarm.getCol2());
      rowContentValues.put("sw2", only_allarm.getSw2());
      rowContentValues.put("par3", only_allarm.getPar3());
      rowContentValues.put("val3", only_allarm.getVal3());
      rowContentValues.put("trd3", only_allarm.getTrd3());
      rowContentValues.put("col3", only_allarm.getCol3());
      rowContentValues.put("sw3", only_allarm.getSw3());
      rowContentValues.put("par4", only_allarm.getPar4());
      rowContentValues.put("val4", only_allarm.getVal4());
      rowContentValues.put("trd4", only_allarm.getTrd4());
      rowContentValues.put("col4", only_allarm.getCol4());
      rowContentValues.put("sw4", only_allarm.getSw4());
      rowContentValues.put("ward", only_allarm.getWard());
      rowContentValues.put("priority", only_allarm.getPriority());
      rowContentValues.put("tic", only_allarm.getTic());
      rowContentValues.put("status", only_allarm.getStatus());
      rowContentValues.put("tic_da", only_allarm.getTic_da());
      rowContentValues.put("tic_ora", only_allarm.getTic_ora());
      // The stored message is the hl7Message parameter, which may differ from
      // only_allarm.getHL7().
      rowContentValues.put("hl7_message", hl7Message);
      rowContentValues.put("dt_ord", only_allarm.getDt_ord());
      rowContentValues.put("hospital", only_allarm.getHospital());
      rowContentValues.put("tic_help_me", only_allarm.getTic_help_me());
      rowContentValues.put("tic_help_me_ora", only_allarm.getTic_help_me_ora());
      rowContentValues.put("action", only_allarm.getAction());
      rowContentValues.put("alarm_id", only_allarm.getAlarm_id());
      rowContentValues.put("type_priority", only_allarm.getType_priority());
      rowContentValues.put("id_bed", only_allarm.getId_bed());
      rowContentValues.put("id_device", only_allarm.getId_device());
      rowContentValues.put("patient_id", only_allarm.getPatient_id());

      // The database is opened only after all values are gathered.
      db = mAlarmDB.getWritableDatabase();

      db.insert("Alarm", null, rowContentValues);
      Utils.sendLogMessage(context, "DB", "ALARM", "alarm:" + only_allarm.getTitle() + "; " +
              "bed:" + only_allarm.getBed() + "; " + "guid:" + only_allarm.getGuid() + ";",Logger.LogType.Info);


    } catch (Exception e) {
      Utils.sendLogMessage(context, "AL-CL", "EXC-003",",Exception = " + e.getMessage(), Logger.LogType.Error);
    } finally {
      db.close();
    }
  }

  /**
   * Returns the _id of the single row with this guid, or -1 when none exists. Duplicates are
   * resolved by deletion: if two or more rows share the guid, all of them are removed and -1 is
   * returned, so the caller treats the alarm as new. For example, rows 7 and 9 with guid "g" give
   * i = 2, both are deleted, and the result is -1. logLvl is not read.
   */
  public static int checkAlarmExist(Context context, String GUIDStr,
                                    String logLvl) {

    mAlarmDB = new DataBaseList(context);
    SQLiteDatabase db = mAlarmDB.getWritableDatabase();

    String[] arg = { "" };
    arg[0] = GUIDStr;
    // sql query to check if the alarm exist
    int alarmId = -1;
    int i = 0;

    Cursor cur = null;
    try {
      cur = db.rawQuery("SELECT _id FROM Alarm where guid = ?",arg);
      if (cur != null && cur.moveToFirst()) {

        // i counts the matching rows, while alarmId ends on the _id of the last one.
        do {
          alarmId = cur.getInt(cur.getColumnIndex("_id"));
          i++;
        } while (cur.moveToNext());
      }

      // duplicated guid: remove all copies
      if (i > 1) {
        db.execSQL("delete FROM Alarm where guid = ?", new Object[] { GUIDStr });
        alarmId = -1;
      }

      // Returning from inside try still runs finally, so the cursor and database are closed before
      // the value reaches the caller.
      return alarmId;
    } catch (Exception e) {
      alarmId = -1;
      Utils.sendLogMessage(context, "AL-CL", "EXC-004",e.getMessage(), Logger.LogType.Error);
    } finally {
      if (cur != null) {
        cur.close();
      }
      if (db != null) {
        db.close();
      }
    }
    // Reached only after an exception, when alarmId has been reset to -1.
    return alarmId;
  }

  /**
   * Matches on the alarm_id column instead of guid and takes the _id of the first row returned.
   * The result is true only when that _id is greater than 0, so no match and an exception both
   * give false.
   */
  public static boolean checkAlarmWithPersistance(Context context, String alarmidHL7) {

    mAlarmDB = new DataBaseList(context);
    SQLiteDatabase db = mAlarmDB.getWritableDatabase();

    String[] arg = { "" };
    arg[0] = alarmidHL7;
    int alarmId = -1;
    Cursor cur = null;

    try {
      cur = db.rawQuery("SELECT _id FROM Alarm where alarm_id = ?", arg);
      if (cur != null && cur.moveToFirst()) {
        alarmId = cur.getInt(cur.getColumnIndex("_id"));
      }
    } catch (Exception e) {
      Utils.sendLogMessage(context, "AL-CL", "EXC-005",e.getMessage(), Logger.LogType.Error);
    } finally {
      if (cur != null) {
        cur.close();
      }
      if (db != null) {
        db.close();
      }
    }
    return alarmId > 0;
  }

  /**
   * Sets one column of the row with the given _id. Field is pasted into the SQL as the column name
   * and must be a real column, otherwise the statement fails and is only logged. Value is bound as
   * a parameter; String.valueOf turns a null Value into the text "null".
   */
  public static void updateValue(Context context, String Field, String Value, int alarmId) {

    SQLiteDatabase db = null;

    try {
      mAlarmDB = new DataBaseList(context);
      db = mAlarmDB.getWritableDatabase();

      db.execSQL("UPDATE Alarm SET " + Field + "= ? WHERE _id =" + alarmId, new Object[] { String.valueOf(Value) });
    } catch (Exception e) {
      Utils.sendLogMessage(context, "AL-CL", "EXC-006",e.getMessage(), Logger.LogType.Error);
    } finally {
      db.close();
    }
  }

  /**
   * Same as updateValue, but it matches on the alarm_id column bound as a parameter, so every row
   * sharing that alarm_id is updated.
   */
  public static void updateValueforAlarmID(Context context, String Field, String Value, String alarmId) {

    SQLiteDatabase db = null;

    try {
      mAlarmDB = new DataBaseList(context);
      db = mAlarmDB.getWritableDatabase();

      db.execSQL("UPDATE Alarm SET " + Field + "= ? WHERE alarm_id = ?",
              new Object[] { String.valueOf(Value), String.valueOf(alarmId) });
    } catch (Exception e) {
      Utils.sendLogMessage(context, "AL-CL", "EXC-007",e.getMessage(), Logger.LogType.Error);
    } finally {
      db.close();
    }
  }

  /**
   * Removes every row of the Alarm table.
   */
  public static void deleteList(Context context) {

    SQLiteDatabase db = null;

    try {
      mAlarmDB = new DataBaseList(context);
      db = mAlarmDB.getWritableDatabase();

      db.execSQL("DELETE FROM Alarm ");
    } catch (Exception e) {
      Utils.sendLogMessage(context, "AL-CL", "EXC-008",e.getMessage(), Logger.LogType.Error);
    } finally {
      db.close();
    }
  }

  /**
   * Counts rows among the 20 most recent by dt_ord (descending) that have tic other than '1',
   * status '' or '1', priority other than '5', and a guid different from GUIDStr. Rows older than
   * those 20 are never counted. Under SQL comparison rules, rows with NULL tic, priority or guid
   * fail the <> tests and are not counted. The result is the count, except that 0 and any error
   * both become -1, so a caller cannot tell them apart. Example: 3 of the latest 20 qualify,
   * giving 3.
   */
  public static int countAlarmTic(Context context, String GUIDStr) {

    mAlarmDB = new DataBaseList(context);
    SQLiteDatabase db = mAlarmDB.getWritableDatabase();

    int counter = -1;
    Cursor cur = null;
    try {
      String[] arg = { "" };
      arg[0] = GUIDStr;

      cur = db.rawQuery(
          "SELECT count(_id) as countertic FROM (Select * from Alarm ORDER BY dt_ord desc LIMIT 20) where tic <> '1' and status in('','1') and priority <> '5' and guid <>?",arg);
      if (cur != null && cur.moveToFirst()) {
        do {
          counter = cur.getInt(cur.getColumnIndex("countertic"));
          if (counter == 0) {
            counter = -1;
          }
        } while (cur.moveToNext());
      }
    } catch (Exception e) {
      counter = -1;
      Utils.sendLogMessage(context, "AL-CL", "EXC-009",e.getMessage(), Logger.LogType.Error);
    } finally {
      if (cur != null) {
        cur.close();
      }
      if (db != null) {
        db.close();
      }
    }

    return counter;
  }

  /**
   * Executes the caller's SQL text unchanged; it must be a single statement that returns no rows,
   * as execSQL requires.
   */
  public static void updateField(Context context, String sql) {

    SQLiteDatabase db = null;
    try {
      mAlarmDB = new DataBaseList(context);
      db = mAlarmDB.getWritableDatabase();
      db.execSQL(sql);
    } catch (Exception e) {
      Utils.sendLogMessage(context, "AL-CL", "EXC-010",e.getMessage(), Logger.LogType.Error);
    } finally {
      db.close();
    }
  }

  // delete the alarms whose guid is not in the given list
  public static void deleteAlarmNotIn(Context context, String GUIDs) {

    SQLiteDatabase db = null;
    try {
      mAlarmDB = new DataBaseList(context);
      db = mAlarmDB.getWritableDatabase();

      String[] values = splitGuidList(GUIDs);
      StringBuilder placeholders = new StringBuilder();
      // Builds one "?" per value; for example, "'a','b'" yields values {"a","b"} and the clause
      // "guid not IN (?,?)". An input with no values yields an empty placeholder list.
      for (int k = 0; k < values.length; k++) {
        placeholders.append(k == 0 ? "?" : ",?");
      }

      db.execSQL("DELETE FROM Alarm WHERE guid not IN (" + placeholders + ")", values);
    } catch (Exception e) {
      Utils.sendLogMessage(context, "AL-CL", "EXC-011",e.getMessage(), Logger.LogType.Error);
    } finally {
      db.close();
    }
  }

  // splits a comma separated list of (optionally quoted) guids into single values
  private static String[] splitGuidList(String GUIDs) {
    List<String> values = new ArrayList<>();
    for (String item : GUIDs.split(",")) {
      String v = item.trim();
      if (v.isEmpty()) {
        continue;
      }
      if (v.length() >= 2 && v.charAt(0) == '\'' && v.charAt(v.length() - 1) == '\'') {
        v = v.substring(1, v.length() - 1).replace("''", "'");
      } else if (v.length() >= 2 && v.charAt(0) == '"' && v.charAt(v.length() - 1) == '"') {
        v = v.substring(1, v.length() - 1).replace("\"\"", "\"");
      }
      values.add(v);
    }
    return values.toArray(new String[0]);
  }

  public String getId_bed() {
    return id_bed;
  }

  public void setId_bed(String id_bed) {
    this.id_bed = id_bed;
  }

  public String getId_device() {
    return id_device;
  }

  public void setId_device(String id_device) {
    this.id_device = id_device;
  }

  public String getPatient_id() {
    return patient_id;
  }
}
