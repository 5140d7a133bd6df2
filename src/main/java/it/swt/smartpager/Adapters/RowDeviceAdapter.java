/*
 * Binds a list of Device objects to device_row rows showing the device name, a status text and a
 * status icon. getView inflates a row or reuses one and stripes its background. It points the
 * devStatus and devImage fields at the current row's widgets and then calls setDeviceStatus, which
 * writes to those fields, so the lookups must come first.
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

import it.swt.smartpager.Classes.Device;
import it.swt.smartpager.R;
import it.swt.smartpager.Utilities.Utils;

import java.util.ArrayList;

public class RowDeviceAdapter extends BaseAdapter
{
	private  Activity activity;
	private ArrayList<Device> data;
	private static LayoutInflater inflater = null;
	/**
	 * Overwritten for every row that is bound; inside setDeviceStatus the parameter of the same
	 * name hides it, hence this.devStatus.
	 */
	TextView devStatus;
	ImageView devImage;
  
	public RowDeviceAdapter(Activity a, ArrayList<Device> d) 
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
      
	  	if(convertView==null) vi = inflater.inflate(R.layout.device_row, null);
      
	  	vi.setTag(position);
      
	  	// Colori alternati per righe pari e dispari
	  	int i_position = position % 2;
	  	// Even positions grey, odd positions white, as in the other row adapters.
	  	if(i_position !=0) vi.setBackgroundColor(Color.parseColor("#ffffff"));
	  	else vi.setBackgroundColor(Color.parseColor("#EEEEEE"));
      
      
	  	TextView sName = (TextView)vi.findViewById(R.id.devName); 
	  	devStatus = (TextView)vi.findViewById(R.id.devStatus); 
	  	devImage = (ImageView)vi.findViewById(R.id.imgDevStatus); 

	  	Device device = data.get(position);

	  	sName.setText(device.getDevName());
	  	setDeviceStatus(device.getDevStatus(), device.getDevSpStatus());
	  	
	  	return vi;
    }
  	
	  private void setDeviceStatus(int devStatus, int devSpStatus)
	  {
		  // Starts from the empty drawable, which only the default branch keeps.
		  Drawable draw = Utils.getDraw(R.drawable.empty, activity);
			
		  // Maps the status code to a label and an icon. 100 shows the connected icon, with the
		  // new-connection label when devSpStatus is 0 and the connected label otherwise. 200 and
		  // 300 share the not-connected pair, 400 shows the offline label with dev_not_active, and
		  // 500 shows the error label with dev_offline. Any other code shows the not-enabled
		  // label.
		  switch (devStatus)
		  {
			  case 100: if (devSpStatus == 0)
					    {
							  	this.devStatus.setText(R.string.device_new_connection);
							  	draw = Utils.getDraw(R.drawable.dev_connected, activity);
					    }
					    else
					    {
						  		this.devStatus.setText(R.string.device_connected);
						  		draw = Utils.getDraw(R.drawable.dev_connected, activity);
					    }
					    break;
			  case 200: this.devStatus.setText(R.string.device_not_connected);
			  			draw = Utils.getDraw(R.drawable.dev_not_connected, activity);
			  			break;
			  case 300: this.devStatus.setText(R.string.device_not_connected);
	  					draw = Utils.getDraw(R.drawable.dev_not_connected, activity);
	  					break;
			  case 400: this.devStatus.setText(R.string.device_offline);
	  					draw = Utils.getDraw(R.drawable.dev_not_active, activity);
	  					break;
			  case 500: this.devStatus.setText(R.string.device_error);
	  					draw = Utils.getDraw(R.drawable.dev_offline, activity);
	  					break;
			  default:  this.devStatus.setText(R.string.device_not_enabled);
	  					break;
		  }
		  devImage.setImageDrawable(draw);		  
	  }
}
