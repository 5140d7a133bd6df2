/*
 * Loads the bed list for the alarm main-station screen off the UI thread. onPreExecute marks the
 * bed-list task active in the SmartPager application and shows the progress bar. doInBackground
 * sends the request through ApolloConnection.sendRequestBedListMessage and polls two volatile
 * flags that the listener sets from the message-delivery thread. The listener turns the reply
 * headers into Bed objects stored in SmartPager. onPostExecute clears the active flag, has the
 * activity reload its list and re-enables the two filter buttons.
 */
package it.swt.smartpager.Communication;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;

import it.swt.smartpager.Activity.AlarmMainStationActivity;
import it.swt.smartpager.Classes.Bed;
import it.swt.smartpager.SmartPager;
import it.swt.smartpager.Utilities.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.ser1.stomp.Client;
import net.ser1.stomp.Listener;

public class BedListMASTask extends AsyncTask<Void, String, Void>
{
   private AlarmMainStationActivity mActivity = null;
   private SharedPreferences mSp = null;
   private ApolloListener apListener = null;

   /**
    * The listener callback writes these flags and the polling loop reads them on a different
    * thread, hence volatile; onPreExecute resets both before each run.
    */
   private volatile Boolean isMessageStartReceiverd = false;
   private volatile Boolean isMessageEndReceived = false;

   public BedListMASTask(AlarmMainStationActivity activity, SharedPreferences sp)
   {
      mActivity = activity;
      mSp = sp;
   }

   @Override
   protected void onPreExecute()
   {
      super.onPreExecute();
      ((SmartPager) mActivity.getApplicationContext()).setBedListTaskActive(true);
      
      isMessageStartReceiverd = false;
      isMessageEndReceived = false;

      if (mActivity != null)
         mActivity.bedProgressBar.setVisibility(View.VISIBLE);
   }

   @Override
   protected void onProgressUpdate(String... values)
   {
      super.onProgressUpdate(values);
   }

   @Override
   protected void onPostExecute(Void result)
   {
      ((SmartPager) mActivity.getApplicationContext()).setBedListTaskActive(false);
      
      if (mActivity != null)
      {
         mActivity.caricaListaLetti();
         mActivity.bedAdapter.notifyDataSetChanged();
         mActivity.bedBtnAll.setEnabled(true);
         mActivity.bedBtnMine.setEnabled(true);

      }
   }

   @Override
   protected Void doInBackground(Void... ignored)
   {
      SmartPager sp = (SmartPager) mActivity.getApplicationContext();

      Thread.currentThread().setName("BedListTask");
      // Connessione, invio messaggio richiesta lista letti e ricezione

      apListener = new ApolloListener();

      // Request header: bed=1, the pager pin, showAllBed "1" or "0" from the activity's bedShowAll
      // toggle, and the department from SmartPager.
      Map<String, String> lHeader = new HashMap<String, String>();
      lHeader.put("bed", "1");
      lHeader.put("pager", ApolloConnection.getPin(mSp));
      if (mActivity.bedShowAll)
         lHeader.put("showAllBed", "1");
      else
         lHeader.put("showAllBed", "0");

      lHeader.put("dep", sp.getDepartment());

      Client client = ApolloConnection.sendRequestBedListMessage(lHeader, mSp, apListener, mActivity.getApplicationContext());

      // Waits in 100 ms steps. With no reply, the counter reaches 50 after about 5 seconds and the
      // loop ends. Once a reply has begun, the counter is reset on every step, so only the end
      // flag or cancellation stops the wait.
      int lNrTentativi = 0;
      while (!isCancelled() && isMessageEndReceived == false && lNrTentativi < 50)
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
      // Disconnects on every exit from the loop: reply received, timeout or cancellation.
      client.disconnect();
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
         if (sp.getBedList() == null)
         {
            sp.setBedList(null);
         }

         ArrayList<Bed> lBedListTemp = new ArrayList<Bed>();
         String First = null;
         String Bed = "";

         if (headers != null)
         {
            //Leggo la lista di letti
            First = headers.get("f").toString(); // HL7 First Chunk
            int lNrLetti = Utils.getHL7Int(mActivity, First, 5);

            // Set before parsing so the polling loop stops counting toward its timeout while the
            // beds are read.
            isMessageStartReceiverd = true;
            int i = 0;
            // Reads headers bed0 through bed(count-1), skipping absent keys and stopping early if
            // Utils.ServiceRunning turns false; with a count of 3 and only bed0 and bed2 present,
            // the list holds two beds.
            while (i < lNrLetti && Utils.ServiceRunning(mActivity.getApplicationContext()))
            {
               String iBed = "bed" + String.valueOf(i);
               if (headers.get(iBed) != null)
               {
                  Bed = headers.get(iBed).toString();
                  Bed current = new Bed(mActivity);
                  current.setBed(Bed);
                  lBedListTemp.add(current);
                  Bed = null;
                  current = null;
               }

               i++;
            }

            sp.setBedList(lBedListTemp);

         }
         
         // Set even when headers is null, in which case the stored list is left unchanged.
         isMessageEndReceived = true;
      }
   }
}
