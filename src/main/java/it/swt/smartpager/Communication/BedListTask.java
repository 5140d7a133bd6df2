/*
 * Fetches the bed list for BedListActivity on a background thread. onPreExecute flags the bed-list
 * task as running in SmartPager and shows the progress bar. doInBackground sends the request via
 * ApolloConnection.sendRequestBedListMessage and polls two volatile flags that the listener sets
 * from the message-delivery thread. The listener builds Bed objects from the reply headers and
 * stores them in SmartPager. onPostExecute clears the running flag, calls caricaLista, refreshes
 * the adapter and re-enables the all/mine buttons.
 */
package it.swt.smartpager.Communication;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;

import it.swt.smartpager.Activity.BedListActivity;
import it.swt.smartpager.Classes.Bed;
import it.swt.smartpager.SmartPager;
import it.swt.smartpager.Utilities.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.ser1.stomp.Client;
import net.ser1.stomp.Listener;

public class BedListTask extends AsyncTask<Void, String, Void>
{
   private BedListActivity mActivity = null;
   private SharedPreferences mSp = null;
   private ApolloListener apListener = null;

   /**
    * Shared between the listener callback and the polling loop, so declared volatile; onPreExecute
    * clears them so that every run starts waiting afresh.
    */
   private volatile Boolean isMessageStartReceiverd = false;
   private volatile Boolean isMessageEndReceived = false;

   public BedListTask(BedListActivity activity, SharedPreferences sp)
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
      ((SmartPager) mActivity.getApplicationContext()).setBedListTaskActive(false);
      
      if (mActivity != null)
      {
         mActivity.caricaLista();
         mActivity.adapter.notifyDataSetChanged();
         mActivity.btnAllBeds.setEnabled(true);
         mActivity.btnMineBeds.setEnabled(true);

      }
   }

   @Override
   protected Void doInBackground(Void... ignored)
   {
      SmartPager sp = (SmartPager) mActivity.getApplicationContext();

      Thread.currentThread().setName("BedListTask");
      // Connessione, invio messaggio richiesta lista letti e ricezione

      apListener = new ApolloListener();

      Map<String, String> lHeader = new HashMap<String, String>();
      lHeader.put("bed", "1");
      lHeader.put("pager", ApolloConnection.getPin(mSp));
      // showAllBed mirrors the activity's showAll toggle as "1" or "0".
      if (mActivity.showAll)
         lHeader.put("showAllBed", "1");
      else
         lHeader.put("showAllBed", "0");

      lHeader.put("dep", sp.getDepartment());

      Client client = ApolloConnection.sendRequestBedListMessage(lHeader, mSp, apListener, mActivity.getApplicationContext());

      // Counts 100 ms idle sleeps: 50 of them without the start flag, roughly 5 seconds, end the
      // wait. After the start flag is set, the count stays at zero, so the wait then lasts until
      // the end flag or cancel().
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
      // The returned client stays connected until here, whichever way the loop ended.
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
            // The bed count comes from the "f" header via Utils.getHL7Int.
            int lNrLetti = Utils.getHL7Int(mActivity, First, 5);

            isMessageStartReceiverd = true;
            int i = 0;
            // Absent bedN keys are skipped, so the stored list can be shorter than the count; the
            // loop also stops as soon as Utils.ServiceRunning reports false.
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
         
         // Setting the end flag releases the polling loop, even when headers was null and nothing
         // was stored.
         isMessageEndReceived = true;
      }
   }
}
