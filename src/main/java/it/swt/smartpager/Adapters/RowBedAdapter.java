/*
 * Binds a list of Bed objects to bed_row rows showing room, name, department, patient and a
 * device-status icon. getView inflates a row or reuses one, stripes it by position and fills the
 * texts. It then calls setBedImage, which writes to the bedStatus field that getView has just
 * pointed at the current row's ImageView, so that lookup must come first.
 */
package it.swt.smartpager.Adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.swt.smartpager.Classes.Bed;
import it.swt.smartpager.R;
import it.swt.smartpager.Utilities.Utils;

import java.util.ArrayList;

public class RowBedAdapter extends BaseAdapter
{
	  private  Activity activity;
	  private ArrayList<Bed> data;
	  private static LayoutInflater inflater = null;
	  /**
	   * Shared by getView and setBedImage and overwritten for each row that is bound.
	   */
	  ImageView bedStatus;
	  
	  public RowBedAdapter(Activity a, ArrayList<Bed> d) 
	  {
	      activity = a;
	      this.data=d;
	  }
	  
	  public int getCount() 
	  { 
		  return data.size();
	  }
	  
	  public Object getItem(int position) 
	  { 
		  // Returns the position, not the Bed at it.
		  return position;
	  }
	  
	  public long getItemId(int position) 
	  {
	      return position;
	  }
	  
	  public View getView(int position, View convertView, ViewGroup parent) 
	  {
		  View vi = convertView;
		  inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	      if(convertView==null) 
	      {
	    	  vi = inflater.inflate(R.layout.bed_row, null);
	      }
	      vi.setTag(position);
	      
	      // Colori alternati per righe pari e dispari
	      int i_position = position % 2;
	      // Same striping as the other row adapters: even positions grey, odd positions white.
	      if(i_position !=0) 
	      {
	  		vi.setBackgroundColor(Color.parseColor("#ffffff"));
	  	  }
	  	  else 
	  	  {
	  		vi.setBackgroundColor(Color.parseColor("#EEEEEE"));
	  	  }
	      
	      
	      TextView sBedName = (TextView)vi.findViewById(R.id.bedName);
	      TextView sBedRoom = (TextView)vi.findViewById(R.id.bedRoom);
	      TextView sBedDepartment = (TextView)vi.findViewById(R.id.departmentName);
	      TextView sBedPatient = (TextView)vi.findViewById(R.id.txtPatName);
	      bedStatus = (ImageView)vi.findViewById(R.id.imgBedStatus);

	      Bed bed = data.get(position);
	      // Setting all values in listview
	      sBedName.setText(bed.getBedRoom());
	      sBedRoom.setText(bed.getBedName());
	      sBedDepartment.setText(bed.getDepartment());
	      // Surname comes first, and the patient ID goes on a second line only when it is
	      // non-empty, e.g. surname "A", name "B", ID "7" gives A B, a newline, then 7.
	      String patientName = bed.getPatientSurName()+" "+bed.getPatientName();
	      if (bed.getPatientID().length()>0) patientName += "\n"+bed.getPatientID();
	      sBedPatient.setText(patientName);
	      
	      //Lettura lampadine stato letto
	      setBedImage(bed);

	      
	      return vi;
	    }
	  
	  private void setBedImage(Bed bed)
	  {
		  // Counters are tested in a fixed order: error, new connection (getDeviceCheck),
		  // connected, offline, waiting. The first positive one picks the icon, and if none is
		  // positive the empty drawable stays. For example error=0, check=2, connected=1 shows
		  // dev_not_connected because the check counter wins.
		  Drawable draw = Utils.getDraw(R.drawable.empty, activity);
			
		    if (bed.getDeviceError()>0) draw = Utils.getDraw(R.drawable.dev_offline, activity);
		    else {
		    	if (bed.getDeviceCheck()>0) draw = Utils.getDraw(R.drawable.dev_not_connected, activity);
		    	else 
		    		if (bed.getDeviceConnected()>0) draw = Utils.getDraw(R.drawable.dev_connected, activity);
		    		else 
		    			if (bed.getDeviceOffline()>0) draw = Utils.getDraw(R.drawable.dev_not_active, activity);
		    			else 
		    				if (bed.getDeviceWaiting()>0) draw = Utils.getDraw(R.drawable.dev_not_connected, activity);
		    }
		    
		    bedStatus.setImageDrawable(draw);
	  }
}
