/*
 * Requests the detail of one device in the background for DeviceDetailActivity. onPreExecute hides
 * the list, flags the task active in SmartPager and shows the progress bar. doInBackground sends a
 * request built from SmartPager's bed and device ids through
 * ApolloConnection.sendRequestDeviceDetailMessage and polls volatile flags set by the listener.
 * The listener stores the parsed Device via setDeviceDetail. onPostExecute re-enables refresh,
 * clears the active flag, reloads the page and swaps the progress bar for the list.
 */
package it.swt.smartpager.Communication;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;

import it.swt.smartpager.Activity.DeviceDetailActivity;
import it.swt.smartpager.Classes.Device;
import it.swt.smartpager.SmartPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.ser1.stomp.Client;
import net.ser1.stomp.Listener;

public class DeviceDetailTask extends AsyncTask<Void, String, Void>
{
   private DeviceDetailActivity mActivity = null;
   private SharedPreferences mSp = null;
   private ApolloListener apListener = null;

   private volatile Boolean isMessageStartReceiverd = false;
   private volatile Boolean isMessageEndReceived = false;

   public DeviceDetailTask(DeviceDetailActivity activity, SharedPreferences sp)
   {
      mActivity = activity;
      mSp = sp;
   }

   @Override
   protected void onPreExecute()
   {
      super.onPreExecute();
      mActivity.listView.setVisibility(View.GONE);
      ((SmartPager) mActivity.getApplicationContext()).setDeviceDetailTaskActive(true);
      
      isMessageStartReceiverd = false;
      isMessageEndReceived = false;

      if (mActivity != null)
         mActivity.progressBar.setVisibility(View.VISIBLE);
   }

   @Override
   protected void onProgressUpdate(String... values)
   {
      super.onProgressUpdate(values);
   }

   @Override
   protected void onPostExecute(Void result)
   {
      SmartPager sp = (SmartPager) mActivity.getApplicationContext();
      mActivity.btnRefresh.setEnabled(true);
      sp.setDeviceDetailTaskActive(false);

      if (mActivity != null)
      {
         mActivity.caricaPagina();
         mActivity.progressBar.setVisibility(View.GONE);
         mActivity.listView.setVisibility(View.VISIBLE);

      }

   }

   @Override
   protected Void doInBackground(Void... ignored)
   {
      SmartPager sp = (SmartPager) mActivity.getApplicationContext();

      Thread.currentThread().setName("DeviceDetailTask");
      // Connessione, invio messaggio richiesta dettaglio device e ricezione

      apListener = new ApolloListener();

      Map<String, String> lHeader = new HashMap<String, String>();
      // A device id of 0 sends dev "1m" instead of "1"; bedId and devId are sent as decimal
      // strings.
      if (sp.getDevId() == 0)
         lHeader.put("dev", "1m");
      else
         lHeader.put("dev", "1");
      lHeader.put("pager", ApolloConnection.getPin(mSp));
      lHeader.put("bedId", Integer.toString(sp.getBedId()));
      lHeader.put("devId", Integer.toString(sp.getDevId()));

      Client client = ApolloConnection.sendRequestDeviceDetailMessage(lHeader, mSp, apListener, mActivity.getApplicationContext());

      // This listener never sets the start flag, so the loop ends on the end flag, on
      // cancellation, or after 60 steps of 100 ms, about 6 seconds.
      int lNrTentativi = 0;
      while (!isCancelled() && isMessageEndReceived == false && lNrTentativi < 60)
      { // Wait for server to report live activities
         try
         {
            Thread.sleep(100); // Semaforo per attesa ricezione messaggio
            if (isMessageStartReceiverd == true)
               lNrTentativi = 0;
            else
               lNrTentativi++;
         }
         catch (InterruptedException e)
         {
            client.disconnect();
            e.printStackTrace();
         }
      }
      
      client.disconnect();
      // A timeout or cancellation without a reply clears the stored detail, so no earlier device
      // detail is left in SmartPager.
      if (isMessageEndReceived == false)
         sp.setDeviceDetail(null);

      apListener = null;
      return null;
   }

   private class ApolloListener implements Listener
   {
      @SuppressWarnings("unchecked")
      @Override
      public void message(Map headers, String body)
      {
         SmartPager sp = (SmartPager) mActivity.getApplicationContext();
         if (sp.getDeviceList() == null)
         {
            sp.setDeviceList(null);
         }

         ArrayList<Device> lDeviceListTemp = new ArrayList<Device>();

         if (headers != null)
         {
            //Leggo il dettaglio del device
            String devDet = headers.get("f").toString();
            // HL7 First Chunk
            Device lDev = new Device(mActivity);
            // The whole "f" header is handed to Device.setDeviceDetail, and the resulting Device
            // replaces the stored detail.
            lDev.setDeviceDetail(devDet);
            sp.setDeviceDetail(lDev);
         }
         
         // Set whether or not headers was present, which ends the wait loop.
         isMessageEndReceived = true;
      }
   }
}
