/*
 * Fetches the device list for the application's current bed over STOMP and feeds it to
 * DeviceListActivity. onPreExecute marks the task active on the SmartPager application and locks
 * btnAllBeds and btnMineBeds. doInBackground sends the request and polls until the listener's end
 * flag, a cancel or a timeout. The listener parses the reply into Device objects stored on the
 * application, and onPostExecute has the activity reload them.
 */
package it.swt.smartpager.Communication;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;

import it.swt.smartpager.Activity.DeviceListActivity;
import it.swt.smartpager.Classes.Device;
import it.swt.smartpager.SmartPager;
import it.swt.smartpager.Utilities.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.ser1.stomp.Client;
import net.ser1.stomp.Listener;

public class DeviceListTask extends AsyncTask<Void, String, Void> {

	private DeviceListActivity mActivity = null;
	private SharedPreferences mSp = null;
	private ApolloListener apListener = null; 
	/**
	 * Written by the listener and polled by doInBackground; volatile so each loop check sees the
	 * latest write.
	 */
	private volatile Boolean isMessageEndReceived = false;
	private volatile Boolean isMessageStartReceiverd = false;
	
	public DeviceListTask(DeviceListActivity mActivity, SharedPreferences mSp) {
		this.mActivity = mActivity;
		this.mSp = mSp;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		((SmartPager)mActivity.getApplicationContext()).setDeviceListTaskActive(true);
		isMessageStartReceiverd =  isMessageEndReceived = false;
		mActivity.btnAllBeds.setEnabled(false);
		mActivity.btnMineBeds.setEnabled(false);
		
		if (mActivity != null) {
			mActivity.progressBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(Void result) {

		((SmartPager)mActivity.getApplicationContext()).setDeviceListTaskActive(false);
		
		if (mActivity != null) {
			// Runs after doInBackground returns, so whatever the listener stored is in place
			// before the list is reloaded and the adapter notified.
			mActivity.caricaLista();
			mActivity.adapter.notifyDataSetChanged();
			mActivity.progressBar.setVisibility(View.GONE);
			mActivity.btnAllBeds.setEnabled(true);
			mActivity.btnMineBeds.setEnabled(true);
		}
	}

	@Override
	protected Void doInBackground(Void... arg) {
		
		SmartPager applicationContext = ((SmartPager)mActivity.getApplicationContext());
		
		Thread.currentThread().setName("DeviceListTask");
		
		apListener =  new ApolloListener();
		
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("bed", "2");
    	headers.put("pager", ApolloConnection.getPin(mSp));
    	headers.put("bedId", Utils.intToStr(mActivity, applicationContext.getBedId()));
    	// bed is always "2" here, and showAllDev mirrors the activity's showAll as "1" or "0".
    	if(mActivity.showAll)
    		headers.put("showAllDev", "1");
    	else
    		headers.put("showAllDev", "0");
    	
		Client apStompClient = ApolloConnection.sendRequestDeviceListMessage(headers, mSp, apListener, mActivity.getApplicationContext());
    	
		// waits up to 60 ticks of 100 ms for the first message; once it has started, the timeout is reset on every tick
		int ticksPassed = 0;
    	// The listener raises the start flag only while it parses a reply, so a long parse keeps
    	// resetting the counter; the 6 s limit applies only before any reply arrives.
    	while(!isCancelled() && !isMessageEndReceived && ticksPassed < 60) {
 
    		try {
				Thread.sleep(100);
				if(!isMessageStartReceiverd)
					ticksPassed++;
				else
					ticksPassed = 0;
			} catch (InterruptedException e) {
				apStompClient.disconnect();
				e.printStackTrace();
			}
    	}
    	
    	apStompClient.disconnect();
    	apListener = null;
    	
		return null;
	}
	
	private class ApolloListener implements Listener {
	    
		public void message(Map headers, String body) {
			
			SmartPager applicationContext = ((SmartPager)mActivity.getApplicationContext());
			
			if(applicationContext.getDeviceList() == null)
		    	applicationContext.setDeviceList(null);
			
			ArrayList<Device> deviceList = new ArrayList<Device>();
				
			if(headers != null)
	        {
				String flag;
				int f;
				
				// f counts the dev entries: for f = 3 the loop reads dev0, dev1 and dev2, and a
				// missing dev1 leaves two devices.
				flag = headers.get("f").toString();
				f = Utils.getHL7Int(mActivity, flag, 5);
            	isMessageStartReceiverd = true;
            	
            	for (int i=0; i < f; i++) {
            		// Stops early when Utils.ServiceRunning reports false; the devices read so far
            		// are still stored.
            		if(!Utils.ServiceRunning(mActivity.getApplicationContext()))
            			break;
            		
            		String nomeMessage = "dev" + i;
            		if(headers.get(nomeMessage) != null)
            		{
	            		String deviceListString = headers.get(nomeMessage).toString();
	            		Device pager = new Device(mActivity);
	            		
	            		pager.setDeviceList(deviceListString);
	            		deviceList.add(pager);
            		}
            	}

            	// Replaces the stored list rather than extending it.
            	applicationContext.setDeviceList(deviceList);
			}
			
			// Also set when headers is null, so an empty reply ends the wait without the start
			// flag.
			isMessageEndReceived = true;
		}
	}
}
