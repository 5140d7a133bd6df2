/*
 * Binds a list of Allarme objects to alarm_row rows in an Android list view. getView inflates a
 * row or reuses one, stripes its background by position, and fills in title, date, bed, a type
 * icon from Utils.getAlarmIco (which also gets the SharedPreferences passed to the constructor), a
 * take-in-charge icon and the text from getAlarmParameter. The adapter keeps the list it was
 * given, so getCount and getView follow whatever that list holds when the list view asks.
 */
package it.swt.smartpager.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.swt.smartpager.Classes.Allarme;
import it.swt.smartpager.R;
import it.swt.smartpager.Utilities.ImageLoader;
import it.swt.smartpager.Utilities.Utils;

import java.util.ArrayList;

public class RowAlarmAdapter extends BaseAdapter{
	
  private  Activity activity;
  private ArrayList<Allarme> data;
  private static LayoutInflater inflater = null;
  public ImageLoader imageLoader; 
  private SharedPreferences aSp;
  /**
   * Reassigned on every getView call, so it only refers to the TextView of the row bound most
   * recently.
   */
  private TextView alarmParameter;

  public RowAlarmAdapter(Activity a, ArrayList<Allarme> d, SharedPreferences _aSp) 
  {
      activity = a;
      this.data=d;
      this.aSp=_aSp;
  }
  public int getCount() 
  { 
	  return data.size();
  }
  /**
   * Returns the boxed position rather than the Allarme; callers that need the alarm must read it
   * from the list.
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
      if(convertView==null) 
      {
    	  // Inflated without a parent; a recycled convertView skips this and keeps the widgets and
    	  // images left by its previous row.
    	  vi = inflater.inflate(R.layout.alarm_row, null);
      }
      vi.setTag(position);
      
      // Colori alternati per righe pari e dispari
      int i_position = position % 2;
      // Odd positions get white and even ones light grey, so row 0 is grey and row 3 is white.
      if(i_position !=0) 
      {
  		vi.setBackgroundColor(Color.parseColor("#ffffff"));
  	  }
  	  else 
  	  {
  		vi.setBackgroundColor(Color.parseColor("#EEEEEE"));
  	  }
      
      
      TextView title = (TextView)vi.findViewById(R.id.alarmTitle); // Titolo ad alarme
      TextView text = (TextView)vi.findViewById(R.id.alarmText); // Data e ora allarme
      TextView bed = (TextView)vi.findViewById(R.id.alarmBed); // Letto warning
      ImageView type = (ImageView)vi.findViewById(R.id.alarmType); // Immagine tipo allarme
      ImageView takeinCharge = (ImageView)vi.findViewById(R.id.alarmTakeinCharge); // Immagine presa in carico
      
      alarmParameter = (TextView)vi.findViewById(R.id.alarmParameter); // Parametro allarme
      
      
      Allarme al = data.get(position);
      // Setting all values in listview
      title.setText(al.getTitle());

      text.setText(al.getDt_al()); 
      bed.setText(al.getBed());
      int resource = Utils.getAlarmIco(al, aSp);
      // A result of -1 leaves the ImageView unchanged.
      if (resource != -1)type.setImageResource(resource);

      resource = Utils.getTicOffImg(al);
      takeinCharge.setImageResource(resource);
      
      // Visualizzo il parametro dell'allarme
      String valParam = getAlarmParameter(al);
      alarmParameter.setText(valParam);

      return vi;
    }
 
	// Restituisce nome e valore del primo parametro attivo (vuoto per le immagini)
	private String getAlarmParameter(Allarme al)
	{
	    String nomePar = "";
	    String parDettaglio = "";
	    
	    // Tests sw1 to sw4 in that order and takes the first one equal to "1"; each switch that is
	    // reached must be non-null because equals is called on it.
	    if (al.getSw1().equals("1"))
	    {
			nomePar = al.getPar1();
			// Name and value go on two lines: with sw1="0", sw2="1", par2="HR" and val2="80" the
			// text is HR, a newline, then 80; with no active switch it stays empty.
			parDettaglio = al.getPar1() + "\n" + al.getVal1();
	    }
	    else
	    {
	        if (al.getSw2().equals("1"))
	        {
	        	nomePar = al.getPar2();
	    	    parDettaglio = al.getPar2() + "\n" + al.getVal2();
	        }
	        else
	        {
	            if (al.getSw3().equals("1"))
	            {
	            	nomePar = al.getPar3();
	        	    parDettaglio = al.getPar3() + "\n" + al.getVal3();
	            }
	            else
	            {
	            	if (al.getSw4().equals("1"))
		            {
	            		nomePar = al.getPar4();
	            	    parDettaglio = al.getPar4() + "\n" + al.getVal4();
		            }
	            }
	        }
	    }
	    
	    if (nomePar.equals("IMG")) 
		{
	    	parDettaglio = "";
		}

	    return parDettaglio;
	}
}
