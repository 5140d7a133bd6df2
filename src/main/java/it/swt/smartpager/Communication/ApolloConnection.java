/*
 * Builds STOMP clients for the pager server from values kept in SharedPreferences and runs the
 * request exchanges that the communication tasks use. Each helper reads PUBLICMODE to choose
 * between the normal and the public set of host and port keys. getConnectionClient creates the
 * Client. sendMessage connects, sends on /topic/echo and disconnects on a pool thread while the
 * caller blocks for the outcome. The sendRequest methods instead connect, subscribe a caller's
 * listener to a topic ending in the pager pin, send the request on /topic/echo and return the
 * still-open client, which the caller waits on and disconnects.
 */
package it.swt.smartpager.Communication;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import it.swt.smartpager.R;
import it.swt.smartpager.Utilities.Constants;
import it.swt.smartpager.Utilities.Utils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.security.auth.login.LoginException;

import net.ser1.stomp.Client;
import net.ser1.stomp.Listener;

public class ApolloConnection
{
   /**
    * Set by getConnectionClient on each call; every static helper builds a fresh ApolloConnection,
    * so this starts as null for each request.
    */
   private Client client = null;
   public Context mContext;

   public ApolloConnection(Context aContext)
   {
      super();
      this.mContext = aContext;
   }
   
   public String getCorrectUrl(SharedPreferences mSp)
   {
      String lUrl = "";
      boolean lPublicMode = mSp.getBoolean("PUBLICMODE", false);
      if (lPublicMode == false)
         lUrl =  "http://" + mSp.getString("TCPHOST", "localhost") + ":" + mSp.getString("INDEXPORT", "20010");
      else
         lUrl =  "http://" + mSp.getString("TCPHOSTPUBLIC", "localhost") + ":" + mSp.getString("INDEXPORTPUBLIC", "20010");
      return lUrl;
   }
   
   /**
    * The host comes from Utils.getHost rather than from aSp, while the port, user name and
    * password come from the active mode's preference keys, with string resources as defaults.
    */
   public Client getConnectionClient (Context aContext, SharedPreferences aSp)
   {
      String lHost = Utils.getHost(aContext);
      // Parsing runs before the try block, so a non-numeric port string leaves this method as a
      // NumberFormatException instead of reaching the handler below.
      int lPort = Integer.valueOf(aSp.getBoolean("PUBLICMODE", false)
            ? aSp.getString("TCPPORTPUBLIC", aContext.getString(R.string.port_public_default))
            : aSp.getString("TCPPORT", aContext.getString(R.string.port_default)));
      String lUsername = aSp.getString("TCPUSERNAME", aContext.getString(R.string.username_default));
      String lPassword = aSp.getString("TCPPASSWORD", aContext.getString(R.string.password_default));

      // Any failure while building the client is only logged; the method then returns the field's
      // earlier value, which is null on a fresh instance.
      try
      {
         client = new Client( lHost, lPort, lUsername, lPassword );
      }
      catch (NumberFormatException e)
      {
         Log.e("ApolloConnection", "NumberFormat:" + e.toString());
      }
      catch (LoginException e)
      {
         Log.e("ApolloConnection", "LoginException:" + e.toString());
      }
      catch (IOException e)
      {
         Log.e("ApolloConnection", "IOException:" + e.toString());
      }
      catch (Exception e)
      {
         Log.e("Connection", e.toString());
      }

      return client;
   }
   
   /**
    * Funzione utilizzata per recuperare la porta richiesta sulla base dei parametri
    */
   public String getIndexPort(SharedPreferences aSp)
   {
      String lIndexPort = "";
      // Public mode reads INDEXPORTPUBLIC and normal mode reads INDEXPORT; both fall back to
      // "20010".
      if (aSp.getBoolean("PUBLICMODE", false) == true)
         lIndexPort = aSp.getString("INDEXPORTPUBLIC", "20010");
      else
         lIndexPort = aSp.getString("INDEXPORT", "20010");
      
      return lIndexPort;
   }
   
   public String getConnectionType (SharedPreferences aSp)
   {
      // Returns a pipe-delimited tag, "|normal|" or "|public|", chosen by the same PUBLICMODE flag
      // as the port helpers.
      String lTipo = "";

      if (aSp.getBoolean("PUBLICMODE", false) == false)
         lTipo = "|normal|";
      else
         lTipo = "|public|";

      return lTipo;
   }

   public int getSecWait(SharedPreferences aSp)
   {
      // Converts the LOOPDUMMY setting from seconds to milliseconds, so the default "10" yields
      // 10000.
      return (Utils.strToInt(mContext, aSp.getString("LOOPDUMMY", "10"), "LOOPDUMMY")*1000);
   }

   public static String getPin(SharedPreferences aSp)
   {
      // The tasks send this pin as the "pager" header, and the sendRequest methods append that
      // header to their reply topic; "00000" is used when no pin is stored.
      return aSp.getString("TCPPIN", "00000");
   }

   /**
    * Returns true only when connect, send and disconnect all finish on the background thread
    * without an IOException; an IOException, an ExecutionException or an interrupt while waiting
    * leaves the result false. The calling thread blocks in get() until the task ends.
    */
   public static boolean sendMessage (final Map<String, String> aHeader, final SharedPreferences aSp, final Context aContext)
   {
      // The anonymous task reads this captured holder directly rather than its params argument;
      // the flags it writes are read here after get() returns, and Future.get makes those writes
      // visible to this thread.
      ConnectionParams cp = new ConnectionParams();
      cp.aContext =  aContext;
      cp.aHeader = aHeader;
      cp.aSp = aSp;
      cp.aFinished = false;
      cp.aConnected = false;
      
      try
      {
         // Running on THREAD_POOL_EXECUTOR keeps this send from queueing behind tasks on
         // AsyncTask's default serial executor, and the chained get() makes it a synchronous call.
         new AsyncTask<ConnectionParams, Void, Void>() 
         {
            @Override
            protected Void doInBackground(ConnectionParams... params)
            {
               ApolloConnection connection = new ApolloConnection(cp.aContext);
               Client client = connection.getConnectionClient( cp.aContext, cp.aSp );
               try
               {
                  client.connect( false, Constants.SP_CONNECTION_TIMEOUT );
                  client.send ("/topic/echo", "echo", cp.aHeader);
                  client.disconnect();
                  cp.aFinished = true;
                  cp.aConnected = true;
                  
               }
               
               catch (IOException e) 
               {
                  // Only IOException is handled here: the client is disconnected and the outcome
                  // is marked as failed. Other exceptions reach the caller's get() as an
                  // ExecutionException.
                  Log.e("sendSyncronousMessage", "Errore IOException:" + e.getMessage()); //Errore di connessione al server
                  client.disconnect();
                  cp.aFinished = true;
                  cp.aConnected = false;
               }
               
               return null;
            }
            
            @Override
            protected void onPostExecute(Void result) 
            { 
               //Nothing to manage because the task is synchronized
               super.onPostExecute(result);
            } 
         }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cp).get();
      }
      
      catch (ExecutionException eex)
      {
         Log.e("ExecutionException", "Errore ExecutionException:" + eex.getMessage());
      }
      
      catch (InterruptedException eix)
      {
         Log.e("InterruptedException", "Errore InterruptedException:" + eix.getMessage());
      }
      
      return cp.aConnected;

   }

   /**
    * Connects, subscribes aListener to "/topic/al" plus the pin from the "pager" header, then
    * sends the request, so the reply topic is already being listened to when the request goes out;
    * for pin "12345" the topic is "/topic/al12345". Failures are logged and the client is returned
    * anyway, still connected on success, so the caller owns the disconnect.
    */
   public static Client sendRequestAlarmListMessage(Map<String, String> aHeader, SharedPreferences aSp, Listener aListener, Context aContext)
   {
      ApolloConnection connection = new ApolloConnection(aContext);
      Client client = connection.getConnectionClient( aContext, aSp );
      try
      {
         client.connect( true, Constants.SP_CONNECTION_TIMEOUT );

         try
         {
            String lPin = aHeader.get("pager");
            client.subscribe("/topic/al" + lPin, aListener);
            client.sendW ("/topic/echo", "echo", aHeader);
         }

         catch (InterruptedException e)
         {
            Log.e("sendSyncronousMessage", "Errore InterruptedException:" + e.getMessage());
         }
      }
      catch (IOException e)
      {
         Log.e("sendSyncronousMessage", "Errore IOException:" + e.getMessage());
      }

      return client;
   }

   /**
    * Same sequence as the alarm request, with reply topic "/topic/bed" plus the pin; BedListTask
    * and BedListMASTask call it and disconnect the returned client after their wait loop.
    */
   public static Client sendRequestBedListMessage(Map<String, String> aHeader, SharedPreferences aSp, Listener aListener, Context aContext)
   {
      ApolloConnection connection = new ApolloConnection(aContext);
      Client client = connection.getConnectionClient( aContext, aSp );
      try
      {
         client.connect( true, Constants.SP_CONNECTION_TIMEOUT );

         try
         {
            String lPin = aHeader.get("pager");
            client.subscribe("/topic/bed" + lPin, aListener);
            client.sendW ("/topic/echo", "echo", aHeader);
         }

         catch (InterruptedException e)
         {
            Log.e("sendSyncronousMessage", "Errore InterruptedException:" + e.getMessage());
         }
      }
      catch (IOException e)
      {
         Log.e("sendSyncronousMessage", "Errore IOException:" + e.getMessage());
      }

      return client;
   }

   /**
    * Same connect, subscribe and send sequence, listening on "/topic/silence" plus the pin.
    */
   public static Client sendRequestSilenceRoomMessage(Map<String, String> aHeader, SharedPreferences aSp, Listener aListener, Context aContext)
   {
      ApolloConnection connection = new ApolloConnection(aContext);
      Client client = connection.getConnectionClient( aContext, aSp );
      try
      {
         client.connect( true, Constants.SP_CONNECTION_TIMEOUT );

         try
         {
            String lPin = aHeader.get("pager");
            client.subscribe("/topic/silence" + lPin, aListener);
            client.sendW ("/topic/echo", "echo", aHeader);
         }

         catch (InterruptedException e)
         {
            Log.e("sendSyncronousMessage", "Errore InterruptedException:" + e.getMessage());
         }
      }
      catch (IOException e)
      {
         Log.e("sendSyncronousMessage", "Errore IOException:" + e.getMessage());
      }

      return client;
   }

   /**
    * Same sequence, with reply topic "/topic/dev" plus the pin.
    */
   public static Client sendRequestDeviceListMessage(Map<String, String> aHeader, SharedPreferences aSp, Listener aListener, Context aContext)
   {
      ApolloConnection connection = new ApolloConnection(aContext);
      Client client = connection.getConnectionClient( aContext, aSp );
      try
      {
         client.connect( true, Constants.SP_CONNECTION_TIMEOUT );
         try
         {
            String lPin = aHeader.get("pager");
            client.subscribe("/topic/dev" + lPin, aListener);
            client.sendW ("/topic/echo", "echo", aHeader);
         }
         catch (InterruptedException e)
         {
            Log.e("sendSyncronousMessage", "Errore InterruptedException:" + e.getMessage());
         }
      }
      catch (IOException e)
      {
         Log.e("sendSyncronousMessage", "Errore IOException:" + e.getMessage());
      }
      return client;
   }
   
   /**
    * Same sequence, with reply topic "/topic/devDet" plus the pin; DeviceDetailTask calls it.
    */
   public static Client sendRequestDeviceDetailMessage(Map<String, String> aHeader, SharedPreferences aSp, Listener aListener, Context aContext)
   {
      ApolloConnection connection = new ApolloConnection(aContext);
      Client client = connection.getConnectionClient( aContext, aSp );
      try
      {
         client.connect( true, Constants.SP_CONNECTION_TIMEOUT );
         try
         {
            String lPin = aHeader.get("pager");
            client.subscribe("/topic/devDet" + lPin, aListener);
            client.sendW ("/topic/echo", "echo", aHeader);
         }
         catch (InterruptedException e)
         {
            Log.e("sendSyncronousMessage", "Errore InterruptedException:" + e.getMessage());
         }
      }
      catch (IOException e)
      {
         Log.e("sendSyncronousMessage", "Errore IOException:" + e.getMessage());
      }
      return client;
   }
   
   /**
    * Creates the client on the calling thread, then connects and subscribes aListener to the fixed
    * "/topic/install" on a pool thread while the caller blocks in get(); no request message is
    * sent. Any exception inside the task is logged and swallowed, and the client is returned
    * whether or not the connection succeeded.
    */
   public static Client sendRequestInstallMessage(SharedPreferences aSp, Listener aListener, Context aContext)
   {
      ApolloConnection connection = new ApolloConnection(aContext);
      
      Client client = connection.getConnectionClient( aContext, aSp );
      
      ConnectionParams cp =new ConnectionParams();
      cp.aContext = aContext;
      cp.aSp = aSp;
      cp.aListener = aListener;
      cp.aClient = client;
      cp.aFinished = false;
      cp.aConnected = false;
      
      try
      {
         new AsyncTask<ConnectionParams, Void, Void>() 
         {
            @Override
            protected Void doInBackground(ConnectionParams... params)
            {
               try
               {
                  cp.aClient.connect( true, Constants.SP_CONNECTION_TIMEOUT );
                  cp.aClient.subscribe("/topic/install", cp.aListener);
                  cp.aFinished = true;
                  cp.aConnected = true;
               }
               catch (Exception e)
               {
                  Log.e("sendSyncronousMessage", "Errore InterruptedException:" + e.getMessage());
                  cp.aFinished = true;
                  cp.aConnected = false;
               }
              
               return null;
            }
         }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cp).get();
      }
      
      catch (ExecutionException eex)
      {
         Log.e("ExecutionException", "Errore ExecutionException:" + eex.getMessage());
      }
      
      catch (InterruptedException eix)
      {
         Log.e("InterruptedException", "Errore InterruptedException:" + eix.getMessage());
      }
      
      return client;

   }
   
   //Classe interna
   static class ConnectionParams
   {
      /**
       * The caller fills these inputs before the task starts; the background task writes aFinished
       * and aConnected, which the caller reads after get() returns.
       */
      public Map<String, String> aHeader;
      public SharedPreferences aSp;
      public Context aContext;
      public Listener aListener;
      public Client aClient;
      public boolean aFinished;
      public boolean aConnected;
   }
}
