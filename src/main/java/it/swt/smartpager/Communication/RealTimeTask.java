/*
 * Requests the detail of one device over STOMP for the AlarmRealtime screen. onPreExecute hides
 * the list and marks the detail task active on the SmartPager application. doInBackground sends
 * the request and waits for the listener's end flag. The listener turns the reply into a Device
 * stored as the application's device detail. onPostExecute, also reached from onCancelled, clears
 * the flag, re-enables Refresh and has the activity rebuild its page.
 */
package it.swt.smartpager.Communication;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;

import it.swt.smartpager.Activity.AlarmRealtime;
import it.swt.smartpager.Classes.Device;
import it.swt.smartpager.SmartPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.ser1.stomp.Client;
import net.ser1.stomp.Listener;

public class RealTimeTask extends AsyncTask<Void, String, Void> {

	private AlarmRealtime mActivity = null;
	private SharedPreferences mSp = null;
	private ApolloListener apListener = null; 
	private volatile Boolean isMessageEndReceived = false;
	private volatile Boolean isMessageStartReceiverd = false;
	
	public RealTimeTask(AlarmRealtime mActivity, SharedPreferences mSp) {
		this.mActivity = mActivity;
		this.mSp = mSp;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mActivity.listView.setVisibility(View.GONE);
		((SmartPager)mActivity.getApplicationContext()).setDeviceDetailTaskActive(true);
		isMessageStartReceiverd =  isMessageEndReceived = false;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(Void result) {

		SmartPager smartPager = ((SmartPager)mActivity.getApplicationContext());
		mActivity.btnRefresh.setEnabled(true);
		
		smartPager.setDeviceDetailTaskActive(false);
		
		if (mActivity != null) {
			// Runs after the listener has stored the detail, or after a timeout or cancel with
			// whatever detail the application already held.
			mActivity.caricaPagina();
			mActivity.listView.setVisibility(View.VISIBLE);
		}
	}

	// A cancelled request ends as a finished one does: flag cleared, list and Refresh back.
	@Override
	protected void onCancelled() {
		onPostExecute(null);
	}

	@Override
	protected Void doInBackground(Void... arg) {
		
		SmartPager applicationContext = ((SmartPager)mActivity.getApplicationContext());
		
		Thread.currentThread().setName("DeviceDetailTask");
		
		apListener =  new ApolloListener();
		
		Map<String, String> headers = new HashMap<String, String>();
		
		// A devId of 0 sends dev "1m" and any other id sends "1"; bedId and devId go out as plain
		// decimal strings.
		if(applicationContext.getDevId() == 0)
			headers.put("dev", "1m");
		else
			headers.put("dev", "1");
    	headers.put("pager", ApolloConnection.getPin(mSp));
    	headers.put("bedId", Integer.toString(applicationContext.getBedId()));
    	headers.put("devId", Integer.toString(applicationContext.getDevId()));
    	
    	Client apStompClient = ApolloConnection.sendRequestDeviceDetailMessage(headers, mSp, apListener, mActivity.getApplicationContext());
    	
    	// waits up to 60 ticks of 100 ms for the first message; once it has started, the timeout is reset on every tick
    	int ticksPassed = 0;
    	// This listener never raises the start flag, so the counter is never reset here and the
    	// wait ends after at most 60 ticks, about 6 s, unless a reply or a cancel comes first.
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
            		// The whole f header is the detail payload, handed unparsed to
            		// Device.setDeviceDetail.
            		String adtMessage = headers.get("f").toString();
            		Device device = new Device(mActivity);
            		
            		device.setDeviceDetail(adtMessage);
            		applicationContext.setDeviceDetail(device);
			}
			
			// Raised by every message, with or without headers, so the first reply ends the wait.
			isMessageEndReceived = true;
		}
	}
}
