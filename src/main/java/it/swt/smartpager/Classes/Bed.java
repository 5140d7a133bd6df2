/*
 * Holds one bed's identity, department, patient details and six device-state counters. They are
 * filled field by field through setters, or all at once by setBed from a string read through
 * Utils.getHL7 and getHL7Int. The Context kept at construction is only passed on to those helpers.
 * RowBedAdapter reads the counters as flags, where any positive value counts as set.
 */
package it.swt.smartpager.Classes;

import android.content.Context;

import it.swt.smartpager.Utilities.Utils;

public class Bed
{
	/**
	 * Needed by setBed, whose Utils calls take it.
	 */
	private Context mContext; 
	private int bedId;
	private String bedName;
	private String bedRoom;
	private String patientName;
	private String patientSurName;
	private String department;
	private int deviceWaiting;
	private int deviceNotConnected;
	private int deviceError;
	private int deviceNewConnection;
	private int deviceConnected;
	private int deviceOffline;
	private String patientID;
	private String patientNotes;

	/**
	 * Strings default to empty and counters to 0, except patientName and patientSurName, which
	 * stay null until setBed or their setters assign them; bedId starts at -1.
	 */
	public Bed(Context context)
	{
		mContext = context;
		bedId = -1;
		bedName = "";
		bedRoom = "";
		deviceWaiting = 0;
		deviceConnected = 0;
		deviceNewConnection = 0;
		deviceError = 0;
		deviceNotConnected = 0;
		deviceOffline = 0;
		department = "";
		patientID = "";
		patientNotes = "";
	}
	
	public int getBedId() 
	{
		return bedId;
	}

	public void setBedId(int bedId) 
	{
		this.bedId = bedId;
	}

	public String getBedName() 
	{
		return bedName;
	}

	public void setBedName(String bedName) 
	{
		this.bedName = bedName;
	}

	public String getDepartment() 
	{
		return department;
	}

	public void setDepartment(String department) 
	{
		this.department = department;
	}

	/**
	 * Overwrites every field except mContext from field positions 1 to 14 of the string, reading
	 * numbers through getHL7Int and text through getHL7. Position 7 fills the connected counter
	 * and position 9 fills the value getDeviceCheck returns.
	 */
	public void setBed(String hl7)
	{
		 bedId = Utils.getHL7Int(mContext, hl7, 1);
		 bedName = Utils.getHL7(mContext, hl7, 2);
		 bedRoom = Utils.getHL7(mContext, hl7, 3);
		 department = Utils.getHL7(mContext, hl7, 4);
		 patientName = Utils.getHL7(mContext, hl7, 5);
		 patientSurName = Utils.getHL7(mContext, hl7, 6);
		 deviceConnected = Utils.getHL7Int(mContext, hl7, 7);
		 deviceWaiting = Utils.getHL7Int(mContext, hl7, 8);
		 deviceNewConnection = Utils.getHL7Int(mContext, hl7, 9);
		 deviceError = Utils.getHL7Int(mContext, hl7, 10);
		 deviceNotConnected = Utils.getHL7Int(mContext, hl7, 11);
		 deviceOffline = Utils.getHL7Int(mContext, hl7, 12);
		 patientID = Utils.getHL7(mContext, hl7, 13);
		 patientNotes = Utils.getHL7(mContext, hl7, 14);
	}

	public String getBedRoom() 
	{
		return bedRoom;
	}

	public void setBedRoom(String bedRoom) 
	{
		this.bedRoom = bedRoom;
	}

	public int getDeviceWaiting() 
	{
		return deviceWaiting;
	}

	public void setDeviceWaiting(int deviceWaiting) 
	{
		this.deviceWaiting = deviceWaiting;
	}

	public int getDeviceError() 
	{
		return deviceError;
	}

	public void setDeviceError(int deviceError) 
	{
		this.deviceError = deviceError;
	}

	public int getDeviceNotConnected() 
	{
		return deviceNotConnected;
	}

	public void setDeviceNotConnected(int deviceNConneted) 
	{
		this.deviceNotConnected = deviceNConneted;
	}

	public int getDeviceConnected() 
	{
		return deviceConnected;
	}

	public void setDeviceConnected(int deviceConnected)
	{
		this.deviceConnected = deviceConnected;
	}

	/**
	 * Returns deviceNewConnection, which RowBedAdapter tests right after deviceError when choosing
	 * the bed icon.
	 */
	public int getDeviceCheck()
	{
		return deviceNewConnection;
	}

	public void setDeviceCheck(int deviceCheck)
	{
		this.deviceNewConnection = deviceCheck;
	}
	
	public int getDeviceOffline() 
	{
		return deviceOffline;
	}

	public void setDeviceOffline(int deviceOffline) 
	{
		this.deviceOffline = deviceOffline;
	}

	public String getPatientName() 
	{
		return patientName;
	}

	public void setPatientName(String patientName) 
	{
		this.patientName = patientName;
	}
	
	public String getPatientSurName() 
	{
		return patientSurName;
	}

	public void setPatientSurName(String patientSurName) 
	{
		this.patientSurName = patientSurName;
	}

	/**
	 * RowBedAdapter calls length() on this, so it must be non-null when a row is bound; the
	 * constructor sets it to empty.
	 */
	public String getPatientID() 
	{
		return patientID;
	}

	public void setPatientID(String patientID) 
	{
		this.patientID = patientID;
	}

	public String getPatientNotes() 
	{
		return patientNotes;
	}

	public void setPatientNotes(String patientNotes) 
	{
		this.patientNotes = patientNotes;
	}
}
