/*
 * Binds a list of Parameter objects to parameter_row rows, each showing the parameter's type and
 * value on a background that alternates by position like the other row adapters. The adapter keeps
 * the list it was given, so getCount and getView follow its current contents.
 */
package it.swt.smartpager.Adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.swt.smartpager.Classes.Parameter;
import it.swt.smartpager.R;
import it.swt.smartpager.Utilities.ImageLoader;

import java.util.List;

public class RowParameterAdapter extends BaseAdapter
{
	  private  Activity activity;
	  private List<Parameter> data;
	  private static LayoutInflater inflater = null;
	  public ImageLoader imageLoader; 

	  public RowParameterAdapter(Activity a, List<Parameter> d) 
	  {
	      activity = a;
	      this.data=d;
	  }
	  public int getCount() 
	  { 
		  return data.size();
	  }
	  /**
	   * Returns the position itself, not the Parameter at it.
	   */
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
	      // Only a null convertView is inflated; a recycled row keeps its widgets and just has its
	      // texts replaced below.
	      if(convertView==null) 
	      {
	    	  vi = inflater.inflate(R.layout.parameter_row, null);
	      }
	      vi.setTag(position);
	      
	      // Colori alternati per righe pari e dispari
	      int i_position = position % 2;
	      if(i_position !=0) 
	      {
	  		vi.setBackgroundColor(Color.parseColor("#ffffff"));
	  	  }
	  	  else 
	  	  {
	  		vi.setBackgroundColor(Color.parseColor("#EEEEEE"));
	  	  }
	      
	      
	      TextView paramType = (TextView)vi.findViewById(R.id.paramType);
	      TextView paramValue = (TextView)vi.findViewById(R.id.paramValue);

	      // Throws if the position is outside the list, so the list must not shrink between
	      // getCount and getView.
	      Parameter param = data.get(position);
	      // Setting all values in listview
	      paramType.setText(param.getType());
	      paramValue.setText(param.getValue());

	      return vi;
	    }
	 
}
