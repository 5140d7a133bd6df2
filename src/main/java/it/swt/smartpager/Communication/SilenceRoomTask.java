/*
 * Runs a silence countdown for one bed on the main screen and ends it early when the phone is
 * moved or the silence text is tapped. onPreExecute swaps the button for a blinking red text and
 * registers accelerometer and magnetometer updates. onSensorChanged compares the current pitch
 * with a reference pitch and sets isPhoneMove. doInBackground sends the request, ticks each second
 * updating the remaining time, records the reference in the first five seconds, then reports the
 * stop with a movement flag.
 */
package it.swt.smartpager.Communication;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import it.swt.smartpager.Activity.MainActivity;
import it.swt.smartpager.R;
import it.swt.smartpager.SmartPager;
import it.swt.smartpager.Utilities.Utils;

import java.util.HashMap;
import java.util.Map;

import net.ser1.stomp.Client;
import net.ser1.stomp.Listener;

public class SilenceRoomTask extends AsyncTask<Void, String, Void> implements SensorEventListener {

	private MainActivity mActivity = null;
	private SharedPreferences mSp = null;
	private ApolloListener apListener = null; 
	private volatile Boolean isMessageEndReceived = false;
	private volatile Boolean isMessageStartReceiverd = false;
	/**
	 * Set from the sensor callback and read by the countdown loop; it only turns true while the
	 * SilenceRoomMovementActive preference is 1, which is also its default.
	 */
	private volatile Boolean isPhoneMove = false;
	/**
	 * Latest accelerometer and magnetometer values; both must be non-null before a rotation matrix
	 * can be built, so no orientation exists until each sensor has reported once.
	 */
	float[] mGravity;
    float[] mGeomagnetic;
    
	private SensorManager mSensorManager;
	private Sensor mAccelerometer;
	private Sensor mMagnetometer;
	
	/**
	 * Reference pitch in radians, refreshed during the first five seconds; movement is measured
	 * against it.
	 */
	private float startOrientation = 0;
	
	public SilenceRoomTask(MainActivity mActivity, SharedPreferences mSp) {
		this.mActivity = mActivity;
		this.mSp = mSp;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		SmartPager applicationContext = ((SmartPager)mActivity.getApplicationContext());
		isMessageStartReceiverd =  isMessageEndReceived = false;
		
		if (mActivity != null) {
			mSensorManager = (SensorManager)mActivity.getSystemService(Context.SENSOR_SERVICE);
			mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			
			mActivity.btnSilenceRoom.setEnabled(false);
			
			Animation anim = AnimationUtils.loadAnimation(mActivity.getApplicationContext(), R.anim.blink);
			mActivity.txtSilenceRoom.setVisibility(View.VISIBLE);
			mActivity.btnSilenceRoom.setVisibility(View.GONE);
			mActivity.txtSilenceRoom.startAnimation(anim);
			// Cleared here so a tap left over from an earlier run cannot stop this countdown at
			// once.
			mActivity.isTxtSilenceClick = false;
			mActivity.txtSilenceRoom.setBackgroundResource(R.drawable.detail_button_red);
			
			// Both listeners are unregistered in onPostExecute, which onCancelled runs too.
			mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
	        mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_UI);
			isPhoneMove = false;
		}
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(Void result) {

		mSensorManager.unregisterListener(this);
		SmartPager applicationContext = ((SmartPager)mActivity.getApplicationContext());

		if (mActivity != null) {
			
			// Written only after doInBackground has stopped reading getSilenceRoomTime, so
			// resetting the time to -1 cannot shorten a running countdown.
			applicationContext.setSilenceRoomBed(0);
			applicationContext.setSilenceRoomTime(-1);
			applicationContext.setSilenceRoomBedName("");
			mActivity.btnSilenceRoom.setEnabled(true);
			mActivity.txtSilenceRoom.setVisibility(View.GONE);
			mActivity.btnSilenceRoom.setVisibility(View.VISIBLE);
		}
	}

	// A cancelled countdown releases the sensors and resets the screen as a finished one does.
	@Override
	protected void onCancelled() {
		onPostExecute(null);
	}

	@Override
	protected Void doInBackground(Void... arg) {
		
		SmartPager applicationContext = ((SmartPager)mActivity.getApplicationContext());
		int secondsPassed = 0;
		
		Thread.currentThread().setName("SilenceRoomTask");
		
		apListener =  new ApolloListener();
		
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("sr", "1");
    	headers.put("pager", ApolloConnection.getPin(mSp));
    	headers.put("bedId", Utils.intToStr(mActivity, applicationContext.getSilenceRoomBed()));
    	// srSec is the silence time in seconds: a time of 5 is sent as 300.
    	headers.put("srSec", Utils.intToStr(mActivity, applicationContext.getSilenceRoomTime()*60));
    	
		Client apStompClient = ApolloConnection.sendRequestSilenceRoomMessage(headers, mSp, apListener, mActivity.getApplicationContext());
    	
    	// ApolloListener raises neither flag, so secondsPassed counts up every second and the loop
    	// ends on cancel, at the full time, or when a move or tap sets the end flag.
    	while(!isCancelled() && !isMessageEndReceived && secondsPassed < (applicationContext.getSilenceRoomTime()*60)) {
 
    		try {
				Thread.sleep(1000);
				
				if(!isMessageStartReceiverd)
					secondsPassed++;
				else
					secondsPassed = 0;
				
				// Remaining seconds shown to the user: with 5 minutes, after the first tick 300 -
				// 1 = 299 is displayed.
				final int time = (applicationContext.getSilenceRoomTime()*60)-secondsPassed;
				
		    	mActivity.runOnUiThread(new Runnable() {
		    	    @Override
		    	    public void run() {
			    	    	mActivity.setSilenceText(Utils.intToStr(mActivity, time));
			    	    }
				});
		    	
				// after the first 5 seconds, a phone movement or a tap on the text stops the silence
				if((isPhoneMove || mActivity.isTxtSilenceClick) && secondsPassed > 5) {
	    			// Setting the end flag stops the loop at its next check, after one 200 ms
	    			// vibration.
	    			isMessageEndReceived = true;
	    			Vibrator v = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
	    			v.vibrate(200);
	    		}
				
				// during the first 5 seconds the reference orientation is recorded
				if(secondsPassed <= 5){
				    float[] R = new float[9];
				    float[] I = new float[9];
		    		try {
						// The null checks skip the matrix until both sensors have reported; a
						// false result from getRotationMatrix keeps the previous reference.
						boolean success = mGravity != null && mGeomagnetic != null && SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
						if (success) {
						  float[] orientation = new float[3];
						  SensorManager.getOrientation(R, orientation);
						  startOrientation = orientation[1]; // orientation contains: azimuth, pitch and roll 
						}
		    		} catch (Exception e1) {
						apStompClient.disconnect();
		    			e1.printStackTrace();
		    		}
		    	}
			} catch (InterruptedException e) {
				apStompClient.disconnect();
				e.printStackTrace();
			}
    	}
    	
    	// Reports "1" only when isPhoneMove is set as the loop ends; a tap alone or the full time
    	// report "0".
    	if(isPhoneMove)
    		Utils.sendStopSilenceRoom(Utils.intToStr(mActivity, applicationContext.getSilenceRoomBed()), mActivity, "1");
    	else
    		Utils.sendStopSilenceRoom(Utils.intToStr(mActivity, applicationContext.getSilenceRoomBed()), mActivity, "0");
    	
    	apStompClient.disconnect();
    	apListener = null;
    	
		return null;
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) { 
		try {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
	            mGravity = event.values;
	        }
		    
	        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
	            mGeomagnetic = event.values;
	        }
			
		    if (mGravity != null && mGeomagnetic != null) {
			    float[] R = new float[9];
			    float[] I = new float[9];
			    float pitch;
		
			    boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
			    if (success) {
				      float[] orientation = new float[3];
				      SensorManager.getOrientation(R, orientation);
				      pitch = orientation[1]; // orientation contains: azimut, pitch and roll
				      
				      // A pitch within 0.3 rad of the reference counts as still: for a reference
				      // of 0.1, a pitch of 0.45 differs by 0.35 and counts as movement when the
				      // preference allows it.
				      if(pitch-startOrientation < 0.3 && pitch-startOrientation > -0.3)
				    	  isPhoneMove = false;
				      else if(mSp.getInt("SilenceRoomMovementActive", 1) == 1)
				    	  isPhoneMove = true;
			    }
		    }
		} catch (Exception e) {
			e.printStackTrace();
			// A failure while reading the sensors counts as movement, under the same preference.
			if(mSp.getInt("SilenceRoomMovementActive", 1) == 1)
				isPhoneMove = true;
		}
	}
	
	/**
	 * Only reads the f header through Utils.getHL7Int and discards the result, so replies never
	 * change the countdown.
	 */
	private class ApolloListener implements Listener {
	    
		@SuppressWarnings("rawtypes")
		public void message(Map headers, String body) {
			SmartPager applicationContext = ((SmartPager)mActivity.getApplicationContext());
			
			if(applicationContext.getBedList() == null)
				applicationContext.setBedList(null);
				
			if(headers != null)
	        {
				String flag;
				
				flag = headers.get("f").toString();
				Utils.getHL7Int(mActivity, flag, 5);
			}
		}
	}
}
