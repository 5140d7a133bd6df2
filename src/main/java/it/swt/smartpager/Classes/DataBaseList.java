/*
 * Defines the local SQLite database named WIP at schema version 9, with an Alarm table and a Log
 * table. SQLiteOpenHelper calls onCreate when the database does not exist yet and onUpgrade when
 * its stored version is below 9. Each statement runs in its own try block, so a failure is only
 * written to the debug log.
 */
package it.swt.smartpager.Classes;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DataBaseList extends SQLiteOpenHelper
{
	private static final String DB_NOME = "WIP";
	private static final int DB_VERSIONE = 9;

	// 			Sql
	private  String sql = "CREATE TABLE Alarm(_id INTEGER PRIMARY KEY,guid TEXT UNIQUE,title TEXT,bed TEXT,dt_al TEXT,dt_in TEXT,link TEXT," + "par1 TEXT,val1 TEXT,trd1 TEXT,col1 TEXT,sw1 TEXT," + "par2 TEXT,val2 TEXT,trd2 TEXT,col2 TEXT,sw2 TEXT," + "par3 TEXT,val3 TEXT,trd3 TEXT,col3 TEXT,sw3 TEXT," + "par4 TEXT,val4 TEXT,trd4 TEXT,col4 TEXT,sw4 TEXT," + "ward TEXT,priority TEXT,tic TEXT,tic_da TEXT,tic_ora TEXT,status TEXT,hospital TEXT," + "dt_ord TEXT,tic_help_me TEXT,tic_help_me_ora TEXT,action TEXT,alarm_id TEXT,type_priority TEXT,hl7_message TEXT," + "id_bed TEXT,id_device TEXT,patient_id TEXT); ";
	
	private  String sql_log = "CREATE TABLE Log(_id INTEGER PRIMARY KEY,log_patientid TEXT,log_datetime TEXT,log_activityinstanceid TEXT," + "log_tag TEXT,log_description TEXT," + "log_sender TEXT,log_sent INTEGER);";
	
	public DataBaseList(Context context)
	{
		super(context, DB_NOME, null, DB_VERSIONE);
	}
  
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		try
		{
			db.execSQL(sql);
		}
		catch (Exception e)
		{
			Log.d("DB - Create alarm table", e.toString());
		}

		try
		{
			db.execSQL(sql_log);
		}
		catch (Exception e)
		{
			Log.d("DB - Create log table", e.toString());
		}
	}
 
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Drop older table if existed
		try
		{
			// Only Alarm is dropped, so its rows are lost on upgrade while Log is kept; if Log
			// already exists, its CREATE below fails and is only logged.
			db.execSQL("DROP TABLE IF EXISTS Alarm; ");
		}
		catch (Exception e)
		{
			Log.d("drop", e.getMessage());
		}
		// Create tables again
		try
		{
			db.execSQL(sql);
		}
		catch (Exception e)
		{
			Log.d("onUpgradeDB - Create alarm table", e.getMessage());
		}
		
		// Always true while DB_VERSIONE is 9.
		if(newVersion >= 9)
		{
			try
			{
				db.execSQL(sql_log);
			}
			catch (Exception e)
			{
				Log.d("onUpgradeDB - Create log table", e.getMessage());
			}
		}
	}
}
