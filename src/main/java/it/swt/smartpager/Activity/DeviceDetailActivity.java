package it.swt.smartpager.Activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.swt.smartpager.Adapters.RowParameterAdapter;
import it.swt.smartpager.Classes.Bed;
import it.swt.smartpager.Classes.Device;
import it.swt.smartpager.Communication.DeviceDetailTask;
import it.swt.smartpager.R;
import it.swt.smartpager.SmartPager;
import it.swt.smartpager.Utilities.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DeviceDetailActivity extends Activity {
	/**
	 * Close buttons for home, bed list and device list; AdjustObjectsVisibilityAndWidth gives all
	 * three the same 55 dp height and 0.33 weight, so they share one row evenly.
	 */
	private TextView btnCloseHome;
	private TextView btnCloseBed;
	private TextView btnCloseDev;
	Button btnEdit;
	public Button btnRefresh;
	/**
	 * Preferences file whose name is read from the default preferences under "droidpager" (falling
	 * back to "empty"); it is reloaded in onResume so a changed name takes effect, and it is
	 * handed to Utils helpers and to each DeviceDetailTask.
	 */
	public SharedPreferences sp;
	ImageView imgDevStatus;
	TextView txtBedDepartment;
	TextView txtDeviceName;
	TextView txtConnected;
	TextView txtDeviceStatus;
	TextView txtDateTime;

	public ListView listView;
	private TextView txtPatientInfo;
	private TextView txtPatientNotes;
	private ImageView imgLinea3;
	private ImageView imgLinea4;
	RelativeLayout body;
	public ProgressBar progressBar;
	public RowParameterAdapter adapter;
	boolean hack = false;
	private SmartPager globalVars;
	int bedId = -1;
	/**
	 * Filled from the "bedName" extra on a load and forwarded to NewDeviceConnected as
	 * "device_bed"; caricaPagina declares a local of the same name, so it does not touch this
	 * field.
	 */
	String bedName;
	/**
	 * Filled from the "devRoom" extra; it is shown in the department field and sent back as
	 * "bedName" when the device-list button is pressed.
	 */
	String bedRoom;
	
	
	private SharedPreferences droidPagerPref;
	private String droidPagerStr;
	
	// Auto collapse Notification Bar
	Handler collapseNotificationHandler;
	/**
	 * Read by the collapse loop in collapseNow to decide whether to keep retrying;
	 * onWindowFocusChanged updates currentFocus, and onPause/onResume update isPaused.
	 */
	boolean currentFocus;
	boolean isPaused;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// If we have lost focus and we have not manually stopped the TXB service..
		currentFocus = hasFocus;

		// The focus flag is stored before this check so a loop already running sees the change
		// even when collapsing is not wanted; collapsing is tried only when the service was not
		// stopped by hand and "onBackgroundMode" is false.
		if ((!globalVars.getManuallyStopped()) && (!sp.getBoolean("onBackgroundMode", false)) ){
			if (!hasFocus) {
				// Created lazily on the first loss of focus; collapseNow uses this handler without
				// a null check, so it must exist before collapseNow runs.
				if (collapseNotificationHandler == null) {
					collapseNotificationHandler = new Handler();
				}

				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) { // collapseNow() approach stops working with Android Q
					collapseNow();
				}
			}
		}
		super.onWindowFocusChanged(hasFocus);
	}



	/**
	 * Posts a runnable after 300 ms that calls collapsePanels on the "statusbar" system service
	 * through reflection, then reposts itself every 100 ms while focus is still lost and the
	 * activity is not paused. Example: focus lost at 0 ms gives tries at 300, 400, 500 ms and so
	 * on until focus returns or onPause sets isPaused.
	 */
	public void collapseNow() {
		if ((!currentFocus) && (!isPaused)) {
			collapseNotificationHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					Object statusBarService = getSystemService("statusbar");
					Method collapse = null;
					Class<?> statusbarManager;

					// If either the class or the method lookup fails, the runnable returns before
					// reposting, which ends the loop for good until the next focus loss.
					try {
						statusbarManager = Class.forName("android.app.StatusBarManager");
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
						statusbarManager = null;
						return;
					}
					try {
						collapse = statusbarManager.getMethod("collapsePanels");
					} catch (NoSuchMethodException e) {
						e.printStackTrace();
						return;
					}
					// Errors from the invoke itself are only printed, so the loop still goes on to
					// the repost check below.
					collapse.setAccessible(true);
					try {
						collapse.invoke(statusBarService);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}

					// Check if the window focus has been returned
					// If it hasn't been, post the code to be executed in 100 ms

					if ((!currentFocus) && (!isPaused)) {
						// Inside the anonymous Runnable, this is the runnable itself, so the same
						// instance is posted again instead of a new one.
						collapseNotificationHandler.postDelayed(this, 100);
					}
				}
			}, 300);
		}
	}    
	//FINE  Notification Bar


	//================================================================================================
	@Override
	protected void onPause() {
		super.onPause();
		// Setting the flag makes a running collapse loop stop at its next 100 ms check.
		isPaused = true;
		Utils.CheckOnPause(getApplicationContext(), this.globalVars, this, this.sp);
	}
	//================================================================================================
	@Override
	protected void onNewIntent(Intent intent) {
		// Called when the running activity is reused; globalVars is fetched if missing, then the
		// new intent goes through the same load path as onCreate.
		super.onNewIntent(intent);
		if (this.globalVars == null){
			globalVars = (SmartPager) this.getApplication();
		}
		setDeviceDetail(intent);
	}
	//================================================================================================
	private void clearAll(){
		// Empties every view and the cached patient fields so a newly loaded device never shows
		// the previous device's data; only the "load_device" path calls it.
		listView.setAdapter(null);
		txtBedDepartment.setText("");
		txtDeviceName.setText("");
		txtDeviceStatus.setText("");
		txtDateTime.setText("");
		txtPatientInfo.setText("");
		txtPatientNotes.setText("");
		fPatientName = "";
		fPatientSurname = "";
		fPatientID = "";
		fPatientNotes = "";
	}
	//================================================================================================
	@Override
	protected void onStop() {
		Utils.stopFunction(this.getApplicationContext(), this.sp);
		super.onStop();
	}
	//================================================================================================
	public void caricaPagina() {
		// Shows whatever Device the global state currently holds. When it is null, as right after
		// setDeviceDetail resets it, only the list is emptied and the text fields keep their
		// values. Status is drawn with FromDetailButton 1, so code 100 reads as connected rather
		// than as a new connection.
		Device curDev = globalVars.getDeviceDetail();

		
		if (curDev != null) {
			// Local variable that shadows the bedName field; the department field here shows the
			// device's bed name, while setDeviceDetail puts the room there.
			String bedName = curDev.getBedName();
			String devName = curDev.getDevName();
			int devStatus = curDev.getDevStatus();
			String devDateTime = curDev.getDateTime();
	
			adapter = new RowParameterAdapter(this, curDev.getParamList());
			listView.setAdapter(adapter);
			txtBedDepartment.setText(bedName);
			txtDeviceName.setText(devName);
			setDevStatus(devStatus, 1);
			txtDateTime.setText(devDateTime);
	
			setADTInformation();
		}
		else {
			listView.setAdapter(null);
		}
	}
	//================================================================================================

	private void setDevStatus(int devStatus, int FromDetailButton) {
		Drawable theImage = Utils.getDraw(R.drawable.empty, this.getApplicationContext());
		switch (devStatus) {
		case 500:
			// Errore
			theImage = Utils.getDraw(R.drawable.dev_offline, this.getApplicationContext());
			txtDeviceStatus.setText(R.string.device_error);
			break;
		case 400:
			// Not enabled
			theImage = Utils.getDraw(R.drawable.dev_not_active, this.getApplicationContext());
			txtDeviceStatus.setText(R.string.device_not_enabled);
			break;
		case 300:
			// Inizializzazione
			theImage = Utils.getDraw(R.drawable.dev_not_connected, this.getApplicationContext());
			txtDeviceStatus.setText(R.string.device_not_connected);
			break;
		case 200:
			// Not connected
			theImage = Utils.getDraw(R.drawable.dev_not_connected, this.getApplicationContext());
			txtDeviceStatus.setText(R.string.device_not_connected);
			break;
		case 100:
			// Connected
			if (FromDetailButton == 0) {
				theImage = Utils.getDraw(R.drawable.dev_connected, this.getApplicationContext());
				txtDeviceStatus.setText(R.string.device_new_connection);
			}
			else {
				theImage = Utils.getDraw(R.drawable.dev_connected, this.getApplicationContext());
				txtDeviceStatus.setText(R.string.device_connected);
			}
			break;
		default:
			// Not Monitored
			txtDeviceStatus.setText(R.string.device_not_enabled);
			break;
		}
		imgDevStatus.setImageDrawable(theImage);
		// Check if "nascondi stato del dispositivo" is enabled
		if(sp.getString("Hideactivedevice","").equals("1")){
			imgDevStatus.setVisibility(View.GONE);
			txtDeviceStatus.setVisibility(View.GONE);
		}
	}
	//================================================================================================
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: sp must be loaded before setDeviceDetail because setDevStatus reads it,
		// and setContentView plus initComponent must run before any view is touched.
		super.onCreate(savedInstanceState);
		Utils.globalHandlerException(getApplicationContext(),"DEV-DET");
		droidPagerPref = PreferenceManager.getDefaultSharedPreferences(this);
		droidPagerStr = droidPagerPref.getString("droidpager","empty"); 
		this.sp = this.getSharedPreferences(droidPagerStr, MODE_PRIVATE);
		setContentView(R.layout.activity_device_detail);
		if (this.globalVars == null){
			this.globalVars = (SmartPager) this.getApplication();
		}
		this.initComponent();
		this.setDeviceDetail(this.getIntent());
	}
	//================================================================================================
	private void setDeviceDetail(Intent intent){
		// Action defaults to an empty string so the equals check below works when the intent has
		// no action; such intents go to Utils.ManageHelpIntent.
		String action = "";
		this.globalVars.setActiveDisplayDeviceDetail();
		Utils.setOrientation(this.sp, this);
		if (intent.getAction() != null) {
			action = intent.getAction();
		}
		if (action.equals("load_device")) {	
			clearAll();
			// Bed id, device id and device detail are reset before the extras are read, so a load
			// without extras leaves no ids from the previous device behind.
			this.globalVars.setBedId(-1);
			this.globalVars.setDevId(-1);
			this.globalVars.setDeviceDetail(null);

			if (intent.getExtras() != null) {
				// Bundle.getInt returns 0 when a key is absent, so a missing "bedId" or "devId"
				// becomes 0, not -1.
				this.globalVars.setBedId(intent.getExtras().getInt("bedId"));
				this.globalVars.setDevId(intent.getExtras().getInt("devId"));
				bedName = intent.getExtras().getString("bedName");

				final String devRoom = intent.getExtras().getString("devRoom");
				bedRoom = devRoom;
				txtBedDepartment.setText(bedRoom);
				
				
				final String devName = intent.getExtras().getString("devName");
				txtDeviceName.setText(devName);
				
				final int devStatus = intent.getExtras().getInt("devStatus");
				setDevStatus(devStatus, 1);


				final int devSpStatus = intent.getExtras().getInt("devSpStatus");
				// The same extras keys are used here as in openNewDeviceConn, but the values come
				// from the intent and the global ids rather than from a Device object.
				if ((devStatus == 100) && (devSpStatus == 0))  { //Connesso ma non ancora configurato
					Intent start = new Intent(this.getApplicationContext() , NewDeviceConnected.class);
					start.setAction("new_device");
					start.putExtra("bed_id", this.globalVars.getBedId());
					start.putExtra("dev_id", this.globalVars.getDevId());
					start.putExtra("device_bed", bedName);
					start.putExtra("device_info", devName);
					start.putExtra("device_data", devStatus);
					Utils.sendGenericIntent(start, this.getApplicationContext(), sp, SmartPager.NewDeviceConn, true);
				}

				// The detail fetch starts only when the global device-list task flag is false;
				// otherwise the list is neither hidden nor reloaded here.
				if (!this.globalVars.getDeviceListTaskActive()) {
		        	listView.setVisibility(View.GONE);
		        	devDetailTask = new DeviceDetailTask(this, this.sp);
		        	devDetailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
				}
			}
			else {
				// No extras means there is nothing to show, so control returns to MainActivity
				// through the same steps as the home button.
				Utils.sendNumAllNotTic(this.getApplicationContext());
				this.globalVars.setCanChange(true);
				this.globalVars.setActiveDisplayMainActivity();
				Intent home = new Intent(this.getApplicationContext(), MainActivity.class);
				startActivity(home);
			}
		}
		else {
			Utils.ManageHelpIntent(this.getApplicationContext(), this, action, intent.getExtras());
		}
		// A missing CMS connection overrides the SP state. Example: getSPConnection returns
		// SPConnected but getNoCMSConnection is true, so eStatus becomes SPError, notifications
		// are stopped and the red not-connected banner appears.
		int eStatus = this.globalVars.getSPConnection();
		if (this.globalVars.getNoCMSConnection()) {
			eStatus = SmartPager.SPError;
		}

		if (eStatus == SmartPager.SPConnected) {
			txtConnected.setText("");
			txtConnected.setBackgroundColor(Color.parseColor("#008cb313"));
		}
		else {
    		// se non sono più connesso posso bloccare file, allarmi, device list etc.
    		Utils.StopAllNotifications(this.getApplicationContext(), "DeviceDetailActivity","SetDeviceDetail","","");
			txtConnected.setText(R.string.notConnected);
			txtConnected.setBackgroundColor(Color.parseColor("#ff0000"));
		}
	}
	//================================================================================================

	void initComponent() {
		// Binds every view and listener; it needs setContentView to have run, and the patient
		// views and line images are bound before AdjustObjectsVisibilityAndWidth because that
		// method changes their visibility.
		listView = (ListView)findViewById(R.id.view1);
		txtBedDepartment = (TextView)findViewById(R.id.textDepartment);
		txtDeviceName = (TextView)findViewById(R.id.textDeviceName);
		txtConnected = (TextView)findViewById(R.id.textConnectAlarmRealTime);
		txtDeviceStatus = (TextView)findViewById(R.id.textStatus);
		txtDateTime = (TextView)findViewById(R.id.textDateTime);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		imgDevStatus = (ImageView)findViewById(R.id.imgDeviceStatus);

		btnCloseHome = (TextView)findViewById(R.id.btnCloseDeviceHome);
		btnCloseHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utils.sendNumAllNotTic(getApplicationContext());
				globalVars.setCanChange(true);
				globalVars.setActiveDisplayMainActivity();
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				startActivity(intent);
			}
		});
		btnCloseBed = (TextView)findViewById(R.id.btnCloseDeviceBed);
		btnCloseBed.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), BedListActivity.class);
				intent.setAction("ricarica_lista");
				// The bed list is reached through a PendingIntent with request code 0;
				// FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent.
				// The global flags are set before send so they are in place when the target opens.
				PendingIntent pendingIntent = PendingIntent.getActivity(
						getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				try {
					// Modify below to reload the list of beds and then close
					globalVars.setCanChange(true);
					globalVars.setActiveDisplayBedListDispl();
					pendingIntent.send();
				} catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
				}
			}
		});
		btnCloseDev = (TextView)findViewById(R.id.btnCloseDeviceDev);
		btnCloseDev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), DeviceListActivity.class);
				intent.setAction("ricarica_lista");
				// The room from the "devRoom" extra travels under the key "bedName".
				intent.putExtra("bedId", globalVars.getBedId());
				intent.putExtra("bedName", bedRoom);
				PendingIntent pendingIntent = PendingIntent.getActivity(
						getApplicationContext(), 0, intent, 
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				try {
					// Modify below to reload the list of devices and then close
					globalVars.setCanChange(true);
					globalVars.setActiveDisplayDeviceListDispl();
					pendingIntent.send();
				} catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
					}
			}
		});
		
		btnEdit = (Button)findViewById(R.id.btnEdit);
		btnRefresh = (Button)findViewById(R.id.btnRefresh);
		btnEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The global flags change before the null check in openNewDeviceConn, so they are
				// updated even when no Device is loaded and nothing opens.
				globalVars.setCanChange(true);
				globalVars.setActiveDisplayNewDeviceConnected();
				Device theDev = globalVars.getDeviceDetail();
				openNewDeviceConn(theDev);
			}
		});

		btnRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	        	// Unlike the load path, refresh does not check the device-list task flag;
	        	// disabling the button keeps another tap from starting a second task meanwhile.
	        	listView.setVisibility(View.GONE);
	        	btnRefresh.setEnabled(false);
				devDetailTask = new DeviceDetailTask(DeviceDetailActivity.this, sp);
	        	devDetailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
			}
		});	
		
		txtPatientInfo = (TextView)findViewById(R.id.textPatientInfo);
		txtPatientNotes = (TextView)findViewById(R.id.editPatientNotes);

		imgLinea3 = (ImageView)findViewById(R.id.linea3);
		imgLinea4 = (ImageView)findViewById(R.id.linea4);
		this.AdjustObjectsVisibilityAndWidth();
	}
	//================================================================================================
	private void openNewDeviceConn(Device theDev) {
		// Does nothing when no Device is loaded; otherwise it forwards the device's ids, bed name,
		// device name and status to NewDeviceConnected.
		if (theDev != null) {
			Intent intent = new Intent(getApplicationContext(), NewDeviceConnected.class);
			intent.setAction("new_device");
			intent.putExtra("bed_id", theDev.getBedId());
			intent.putExtra("dev_id", theDev.getDevId());
			intent.putExtra("device_bed", theDev.getBedName());
			intent.putExtra("device_info", theDev.getDevName());
			intent.putExtra("device_data", theDev.getDevStatus());
			Utils.sendGenericIntent(intent, getApplicationContext(), sp, SmartPager.NewDeviceConn, true);
		}
	}
	//================================================================================================
	@Override
	protected void onResume() {
		super.onResume();
		// Clearing the flag lets a later loss of focus start the collapse loop again; the layout
		// is reapplied on every resume.
		isPaused = false;
		droidPagerPref = PreferenceManager.getDefaultSharedPreferences(this);
		droidPagerStr = droidPagerPref.getString("droidpager","empty"); 
		this.sp = this.getSharedPreferences(droidPagerStr, MODE_PRIVATE);
		this.globalVars.setActiveDisplayDeviceDetail();
		Utils.stopWidget(this.getApplicationContext(), this.sp);
		this.AdjustObjectsVisibilityAndWidth();
	}

	//================================================================================================
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
		// The back key is answered here without reaching super.onKeyDown; this screen is left
		// through the three close buttons.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	//================================================================================================

    
    @Override
    protected void onDestroy() {
    	 super.onDestroy();    	
     }    
//================================================================================================    
     private void AdjustObjectsVisibilityAndWidth(){
 		// Converts 55 dp to pixels for the current screen; at a density of 2.0 this gives 110 px.
 		int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, getResources().getDisplayMetrics());
 		LinearLayout.LayoutParams params = 
 		    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
 		params.weight = 0.33f;
 		
 		// The patient views and their two divider images appear or disappear together, following
 		// IsADTActive.
 		if (IsADTActive) {
 			txtPatientInfo.setVisibility(View.VISIBLE);
 			txtPatientNotes.setVisibility(View.VISIBLE);
 			imgLinea3.setVisibility(View.VISIBLE);
 			imgLinea4.setVisibility(View.VISIBLE);
 		} else {
 			txtPatientInfo.setVisibility(View.GONE);
 			txtPatientNotes.setVisibility(View.GONE);
 			imgLinea3.setVisibility(View.GONE);
 			imgLinea4.setVisibility(View.GONE);
 		}
 		
 		btnCloseHome.setLayoutParams(params);
 		btnCloseBed.setLayoutParams(params);
 		btnCloseDev.setLayoutParams(params);      
     }

     
 	//================================================================================================
 	// Patients Data
 	//================================================================================================
 	//================================================================================================     

 	private boolean IsADTActive  = false;
 	
 	/**
 	 * Patient data copied from the tapped bed in setADTInformation and cleared by clearAll.
 	 */
 	private String fPatientName;
 	private String fPatientSurname;
 	private String fPatientID;
 	private String fPatientNotes;
 	
 	
 	
 	/**
 	 * Holds the most recently started detail task; each load or refresh replaces the reference
 	 * without cancelling the earlier task.
 	 */
 	public DeviceDetailTask devDetailTask = null;
 	private TextView btnRequestADTInfo;
 	
 	//================================================================================================
	private void setADTInformation() {
		// The bed is found by indexing the global bed list with the tapped position, and -1 means
		// no bed was tapped. The Bed getters must return non-null strings because they are trimmed
		// below.
		if ((this.globalVars.getBedList()!=null)&& (this.globalVars.getBedListTapPosition()!=-1)) {
			Bed globalBed = this.globalVars.getBedList().get(this.globalVars.getBedListTapPosition());
			if (globalBed != null) {
				fPatientName = globalBed.getPatientName();
				fPatientSurname = globalBed.getPatientSurName();
				fPatientID = globalBed.getPatientID();
				fPatientNotes = globalBed.getPatientNotes();

				// Example: surname "A", name "B" and ID "7" give "7-A B"; with an empty surname
				// and name, line1 is " ", its trimmed length is 0, and only "7" is shown.
				String line1 = fPatientSurname.trim()+" "+fPatientName.trim();

				// Prefix the patient ID, when present, to the name
				String tmpString = line1;
				if (!"".equals(fPatientID)) {
					String line2 = fPatientID.trim();
					if (line1.trim().length() > 0) {
						tmpString = line2 + "-" + line1;
					}
					else {
						tmpString = line2;
					}
				}
				txtPatientInfo.setText(tmpString);
				txtPatientNotes.setText(fPatientNotes);
			}
		}
	}
    
    //================================================================================================  

}//======================================== TERMINE CLASSE========================================
