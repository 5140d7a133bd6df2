/*
 * Runs the pager's main screen. On creation it opens the preference file named in the default
 * preferences, binds the layout, paints a waiting background and starts the foreground
 * DroidPagerService once the network and a five-digit PIN have been checked. Connection state
 * flows through SetBackground, which stores the status in the shared SmartPager application
 * object, draws artwork for the current brand and orientation, and shows or hides the action
 * buttons. Other components reach this screen through intents handled in onNewIntent, where the
 * action string picks what to do. Department and PIN enrollment runs over a STOMP client: requests
 * go out from waitDepartmentList and requestPinFromDep, and ApolloListener turns the replies back
 * into intents.
 */
package it.swt.smartpager.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import it.swt.smartpager.Classes.Allarme;
import it.swt.smartpager.Classes.Logger;
import it.swt.smartpager.Communication.ApolloConnection;
import it.swt.smartpager.Communication.SilenceRoomTask;
import it.swt.smartpager.DroidPagerService;
import it.swt.smartpager.R;
import it.swt.smartpager.SmartPager;
import it.swt.smartpager.Utilities.BadgeView;
import it.swt.smartpager.Utilities.Constants;
import it.swt.smartpager.Utilities.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.ser1.stomp.Client;
import net.ser1.stomp.Listener;

/**
 * ActivityStarted stays false until InitializeMainActivity finishes. Every lifecycle and menu
 * callback checks it, so events that arrive during setup skip work that needs views or
 * preferences.
 */
public class MainActivity extends Activity{

	//Client stomp
	private Client installConnection;
	/**
	 * Both listeners are instances of the same class. installListener is passed when an install
	 * connection is opened, and installErrorListener is also registered as the error listener in
	 * showAllertIp, so error frames go through the same parsing in message.
	 */
	private ApolloListener installListener;
	private ApolloListener installErrorListener;


	//Gestione boolean dell'on pause
	boolean ActivityStarted = false;

	//Flag che abilita le voci di menu di stop del servizio
	private boolean bStopService = true;

	//Contesto
	Activity mActivity = this;

	//Badge sugli allarmi da leggere
	BadgeView badge1;

	//Booleano che indica il primo accesso nel main activity
	public boolean firstTimeOpen = true;

	/**
	 * Application context captured in InitializeMainActivity. It is static so that getContext,
	 * onStop and ApolloListener can reach it, and it is null until the first onCreate.
	 */
	static Context mContext;

	/**
	 * The default preference file only stores, under the key droidpager, the name of the real
	 * preference file, with empty as the fallback. sp is then opened by that name. The same
	 * three-step lookup is repeated in ResumeMainActivity and onNewIntent, so a renamed store is
	 * picked up again.
	 */
	private SharedPreferences droidPagerPref;
	private String droidPagerStr;
	
	//Serve per tener traccia del click per il silenzio della stanza
	public boolean isTxtSilenceClick = false;
	
	//Gestione del SILENCE ROOM
	private SilenceRoomTask silenceRoomTask = null;
	public String userMail = "";

	//Evita di entrare più volte nel Blue Code durante lo stesso trascinamento
	private boolean alreadyEnterCodeBlue = false;
	
	/**
	 * Application-wide state shared with the service and the other screens: connection status, the
	 * manual-stop flag, the active display, the admin flag, the silenced bed and time, and the
	 * department. It is filled from getApplication on first use.
	 */
	private SmartPager globalVars;


	/**
	 * Works only after setup. It records focus, and when the service was not stopped by hand and
	 * background mode is off, losing focus starts the status-bar collapse loop. The handler is
	 * created lazily here, which collapseNow needs.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (ActivityStarted) {
			currentFocus = hasFocus;
			if (!globalVars.getManuallyStopped() && !sp.getBoolean("onBackgroundMode", false) && !hasFocus) {
				if (collapseNotificationHandler == null) {
					collapseNotificationHandler = new Handler();
				}
				// The collapse is attempted only below API level Q. On newer levels the handler is
				// still created, but nothing is posted to it.
				if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
					collapseNow();
				}
			}
		}
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Last focus value seen by onWindowFocusChanged. collapseNow and its runnable read it to
	 * decide whether to keep collapsing the notification shade.
	 */
	boolean currentFocus;

	//Handler per la chiusura del pannello notifiche:
	Handler collapseNotificationHandler;

	/**
	 * After 300 ms, a posted runnable calls collapsePanels on the statusbar system service through
	 * reflection. It then re-posts itself every 100 ms while the window lacks focus and the
	 * activity is not paused. The loop ends by itself once focus returns or onPause sets isPaused.
	 * collapseNotificationHandler must already exist, and onWindowFocusChanged ensures it does.
	 */
	public void collapseNow() {

		// If window focus has been lost && activity is not in a paused state
		if (!currentFocus && !isPaused) {

			// Post a Runnable with some delay - currently set to 300
			// ms
			collapseNotificationHandler.postDelayed(new Runnable() {

				@Override
				public void run() {

					// Use reflection to trigger a method from
					// 'StatusBarManager'

					Object statusBarService = getSystemService("statusbar");
					Class<?> statusbarManager = null;

					try {
						// The StatusBarManager class and its collapsePanels method are looked up
						// by name through reflection rather than called directly.
						statusbarManager = Class.forName("android.app.StatusBarManager");
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}

					Method collapseStatusBar = null;

					try {
						collapseStatusBar = statusbarManager
								.getMethod("collapsePanels");

					} catch (NoSuchMethodException e) {
						e.printStackTrace();
					}

					collapseStatusBar.setAccessible(true);

					try {
						collapseStatusBar.invoke(statusBarService);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}

					// Focus and pause state are checked again inside the runnable because either
					// may have changed during the delay. A false result simply stops re-posting.
					if (!currentFocus && !isPaused) {
						// Re-post this runnable with the delay
						collapseNotificationHandler.postDelayed(this, 100L);
					}

				}
			}, 300L);

		}

	}

	/**
	 * Set to true in onPause and to false in ResumeMainActivity. It gates the collapse loop
	 * together with currentFocus.
	 */
	boolean isPaused;

	/**
	 * isPaused is set before Utils.CheckOnPause, so a pending collapse runnable stops at its next
	 * tick. Nothing runs here if setup never finished.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Log.d("ACTIVITY_MAIN", "ON_PAUSE TASKID:" + getTaskId());
		if (ActivityStarted) {
			isPaused = true;
			Utils.CheckOnPause(getApplicationContext(), globalVars,this, sp);
		}

	}

	/**
	 * Bound to the same view id as txtSound. setSoundIcon draws the volume icon through this
	 * reference, while the click listener sits on txtSound.
	 */
	public TextView sound;

	/**
	 * Named preference store opened in InitializeMainActivity, ResumeMainActivity and onNewIntent.
	 * Nearly every setting, host, port and PIN in this class is read from it.
	 */
	public SharedPreferences sp;

	/**
	 * Sets the version fields later passed to the product information screen, installs the global
	 * exception handler, then runs the full setup. The fields must be set before any info screen
	 * can be opened.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mVersionCode = 1;
		mVersionName = "3.26.1.6";


		Utils.globalHandlerException(getApplicationContext(), "MAIN");
		Log.d("ACTIVITY_MAIN", "ON_CREATE TASKID:" + getTaskId());
		InitializeMainActivity();

	}


	/**
	 * Order matters here. globalVars and sp must exist before setContentView and initChoseMode,
	 * because view setup and the service start read both. badge1 needs btnAlarmList, which is
	 * bound inside initChoseMode. Manual stop and canChange are reset on every creation.
	 */
	private void InitializeMainActivity() {
		
		mContext = getApplicationContext();
		if (globalVars==null)
			globalVars = (SmartPager) getApplication();
		globalVars.setManuallyStopped(false);
		globalVars.setCanChange(false);

		//Nella preferences recupero il qualificatore SharedPreferences
		droidPagerPref = PreferenceManager.getDefaultSharedPreferences(this);
		//Poi recupero il nome del qualificatore
		droidPagerStr = droidPagerPref.getString("droidpager", "empty");
		//Per ultima la sharedpreferences
		sp = getSharedPreferences(droidPagerStr, Context.MODE_PRIVATE);


		// The listeners are created before initChoseMode because startDroidPagerService can reach
		// requestPin, which opens the install connection with installListener.
		installListener = new ApolloListener();
		installErrorListener = new ApolloListener();


		setContentView(R.layout.activity_main);
		globalVars.setActiveDisplayMainActivity();
		Log.d("MainActivity", "A1");
		
		// CHOSE MODE
		initChoseMode();

		

		// The badge is anchored on the alarm-list view, so this must follow initChoseMode, where
		// that view is bound.
		badge1 = new BadgeView(this, btnAlarmList);
		
		// Requests the count of unacknowledged alarms. The update_num_all branch of onNewIntent is
		// where such a count reaches the badge through refreshAlarmTic.
		Utils.sendNumAllNotTic(getApplicationContext());
		
		// With the main alarm station option set to 1, the activity forwards at once to another
		// screen. A screen_portrait value of 0 opens AlarmMainStationActivity; any other value,
		// including the default 1, opens AlarmList.
		if (sp.getInt("useMainAlarmStation", 0) == 1) {
			if (sp.getInt("screen_portrait", 1) == 0)
				sendIntentLoadMainAlarmStation();
			else
				sendIntentLoadAlarmList();
		}
		
		// Marks setup complete. onResume, onPause, onStop, focus changes and the menu callbacks
		// act only from here on.
		ActivityStarted = true;
	}

	/**
	 * The first onResume after onCreate also passes this check, because setup completes
	 * synchronously in onCreate.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("ACTIVITY_MAIN", "ON_RESUME TASKID:" + getTaskId());
		if (ActivityStarted) {
			ResumeMainActivity();
		}
	}

	/**
	 * Reopens the named preference store in case the name changed while away, marks this screen as
	 * the active display and clears the forced bed-list flag. It then refreshes the status texts
	 * and background from the stored connection state, hides the widget, and reapplies button
	 * visibility and positions.
	 */
	private void ResumeMainActivity() {
		isPaused = false;
		droidPagerPref = PreferenceManager.getDefaultSharedPreferences(this);
		// Poi recupero il nome del qualificatore
		droidPagerStr = droidPagerPref.getString("droidpager", "empty");
		// Per ultima la sharedpreferences
		sp = getSharedPreferences(droidPagerStr, Context.MODE_PRIVATE);

		globalVars.setActiveDisplayMainActivity();
        globalVars.setForceBedListPage(false);
        
		// Set Text Status
		setTextStatus();
		setTxtAssignedBedsText();
		// Set Background
		SetBackground(globalVars.getSPConnection());

		Log.d("", "onResume MainActivity");

		// Hides the widget that onStop shows when the app leaves this screen for the background.
		Utils.stopWidget(getApplicationContext(), sp);

        showHideButtons();
		
		resetButtonPosition();
	}

	/**
	 * Buttons start VISIBLE only when versionSP is exactly SP3, otherwise GONE. Each Hide
	 * preference set to the string 1 then hides one button, and the two slide tracks are hidden
	 * only when all three are. Example: SP3 with only Hidesilence set to 1 hides just the silence
	 * button, and both tracks stay visible.
	 */
	private void showHideButtons() {
		// I bottoni sono visibili solo con la versione SP3
		int showHideVersionSP3 = sp.getString("versionSP", "").equals("SP3") ? View.VISIBLE : View.GONE;
		btnSilenceRoom.setVisibility(showHideVersionSP3);
		rlSilenceMode.setVisibility(showHideVersionSP3);
		btnCodeBlue.setVisibility(showHideVersionSP3);
		rlCodeBlue.setVisibility(showHideVersionSP3);
		btnBedList.setVisibility(showHideVersionSP3);


		boolean nascondi = sp.getString("Hidesilence", "").equals("1");
		if (nascondi) btnSilenceRoom.setVisibility(View.GONE);
		boolean nascondibc = sp.getString("Hidebluecode", "").equals("1");
		if (nascondibc) btnCodeBlue.setVisibility(View.GONE);
		boolean nascondibl = sp.getString("Hidebed", "").equals("1");
		if (nascondibl) btnBedList.setVisibility(View.GONE);
		if (nascondibc && nascondibl && nascondi){
			rlCodeBlue.setVisibility(View.GONE);
			rlSilenceMode.setVisibility(View.GONE);
		}

	}

	//Riporto i tastini nella posizione iniziale
	private void resetButtonPosition() {
		// Bottone Silence Room
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(btnSilenceRoom.getLayoutParams());
												                                        
		// Rebuilt from the current params so the button keeps its size. The start margin goes back
		// to 0, the left edge, with an end margin equal to the button width.
		lp.setMarginStart(0);
        lp.setMarginEnd(btnSilenceRoom.getWidth());
		btnSilenceRoom.setLayoutParams(lp);
		
		// Drops the blinking arrow background started on touch down, so the track is plain again
		// after a drag ends.
		rlSilenceMode.setBackgroundColor(Color.TRANSPARENT);
		rlSilenceMode.clearAnimation();
		
		// Bottone Code Blue
		lp = new RelativeLayout.LayoutParams(btnCodeBlue.getLayoutParams());
		lp.setMarginStart(0);
        lp.setMarginEnd(btnCodeBlue.getWidth());
		btnCodeBlue.setLayoutParams(lp);
		
		rlCodeBlue.setBackgroundColor(Color.TRANSPARENT);
		rlCodeBlue.clearAnimation();
		
		//Bottone Bed List 
		lp = new RelativeLayout.LayoutParams(btnBedList.getLayoutParams());
		// The bed list button rests at the right edge: its start margin is the screen width minus
		// the button width. On a 1080 px wide screen with a 200 px button, the start margin is
		// 880.
		Display display = ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics displaymetrics = new DisplayMetrics();
		display.getMetrics(displaymetrics);
		int width = displaymetrics.widthPixels;


		lp.setMarginStart(width - btnBedList.getWidth());
		lp.setMarginEnd(width);
		btnBedList.setLayoutParams(lp);
	}


	// -------------------------------------------------------------------------
	/**
	 * CHOSE MODE
	 */
	public void initChoseMode(){
		// Views must be bound and their listeners attached first, because every later step reads
		// or paints them.
		initDefaultComponent();
		
		// On the very first call the screen is painted as waiting. Because the flag is cleared
		// here, initComponent then takes its stored-status branch on this same call.
		if (firstTimeOpen){
			SetBackground(SmartPager.SPWaiting);
			firstTimeOpen = false;
		}
		initComponent();
		
		
		// The service is started last, after the views exist, because failed checks repaint the
		// background and may open dialogs.
		startDroidPagerService();
	}

	// ---------------------------------------------------------------------------
	/**
	 * NORMAL MODE
	 */
	//
	public TextView textStatus;
	public TextView btnAlarmList;
	public TextView todayReport;
	public TextView yestordayReport;
	public Button btnCodeBlue;
	public Button btnBedList;
	private RelativeLayout rlCodeBlue;
	private RelativeLayout rlSilenceMode;
	public TextView txtSilenceRoom;
	public TextView showMenu;
	public TextView showError;
	public TextView txtSound;
	public TextView txtAssignedBeds;
	public Button btnShowAssignedBeds;
	public TextView confFromServer;
	private TextView isConnected;
	public TextView batteryLevel;
	public Button btnSilenceRoom;
	public RelativeLayout body;
	
	/**
	 * Binds every view of activity_main and attaches all listeners, so it must run after
	 * setContentView. The three slide buttons get touch listeners that move the button with the
	 * finger and fire an action once it passes a threshold.
	 */
	public void initDefaultComponent() {

		isConnected = (TextView) findViewById(R.id.textConnect);
		textStatus = (TextView) findViewById(R.id.textStatus);
		showError = (TextView) findViewById(R.id.text_error);
		body = (RelativeLayout) findViewById(R.id.body);

		btnAlarmList = (TextView) findViewById(R.id.button_menu);
		rlCodeBlue = (RelativeLayout) findViewById(R.id.rlCodeBlue);
		btnCodeBlue = (Button) findViewById(R.id.btnCodeBlu);
		btnCodeBlue.setBackgroundResource(R.drawable.btn_code_blue);
        btnBedList = (Button) findViewById(R.id.btnBedList);
		btnBedList.setBackgroundResource(R.drawable.btn_bed_list);
		txtSilenceRoom = (TextView) findViewById(R.id.txtSilenceRoom);
		btnShowAssignedBeds = (Button) findViewById(R.id.btnShowAssignedBeds);
		txtAssignedBeds = (TextView) findViewById(R.id.txtAssignedBeds);
		txtSound = (TextView) findViewById(R.id.sound);
		confFromServer = (TextView) findViewById(R.id.configFromServer);
		// Tapping the configuration icon shows a toast. It says the configuration comes from the
		// server when TakeServerConfig is 1, the default, and from the phone for any other value.
		confFromServer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean takeConfigFromServer = sp.getInt("TakeServerConfig", 1) == 1;
				if (takeConfigFromServer)
					Utils.showToastMessage(getApplicationContext(), getString(R.string.config_taken_from_server), Toast.LENGTH_LONG);
				else
					Utils.showToastMessage(getApplicationContext(), getString(R.string.config_taken_from_phone), Toast.LENGTH_LONG);
			}
		});
		btnSilenceRoom = (Button) findViewById(R.id.btnSilenceMode);
		btnSilenceRoom.setBackgroundResource(R.drawable.btn_silence_room);
		rlSilenceMode = (RelativeLayout) findViewById(R.id.rlSilenceMode);
		// Sul click della stanza in silenzio setto la condizione
		rlSilenceMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				isTxtSilenceClick = true;
			}
		});
		
		sound = (TextView) findViewById(R.id.sound);
		body.setBackgroundResource(android.R.color.white);

		showMenu = (TextView) findViewById(R.id.imageMenu);
		batteryLevel = (TextView) findViewById(R.id.batteryLevel);
		btnAlarmList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendIntentLoadAlarmList();
			}
		});

		btnShowAssignedBeds.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAssignedBeds();
			}
		});


		// Tapping the sound icon opens the pager assignment page, unless Hideassignonsound is the
		// string 1.
		txtSound.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean hideAssignOnSound = sp.getString("Hideassignonsound", "").equals("1");
                if (!hideAssignOnSound)
                    showAssignmentPager();
            }
        });
		// Drag handler for the code blue button. Touch down starts the blinking arrow track and
		// clears alreadyEnterCodeBlue. Move puts the left margin at the finger's raw screen X. Up
		// restores all positions. Returning true keeps the whole gesture, so move and up events
		// keep arriving.
		btnCodeBlue.setOnTouchListener(new View.OnTouchListener() {

			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int X = (int) event.getRawX();


				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) rlCodeBlue.getLayoutParams();
					int leftMargin = lParams.leftMargin;
					int rightMargin = lParams.rightMargin;
					alreadyEnterCodeBlue = false;
					
					Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), 
							R.anim.blink);
					rlCodeBlue.setBackgroundResource(R.drawable.arrows_code_blue);
					rlCodeBlue.startAnimation(animation);
					
					break;
				
				case MotionEvent.ACTION_MOVE:
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();

					layoutParams.rightMargin = 0;
					layoutParams.leftMargin = X - 0;

					v.setLayoutParams(layoutParams);
					
					// The threshold is three quarters of the body width minus the button width.
					// With a 1000 px body and a 150 px button, the action fires once the left
					// margin passes 600.
					if (layoutParams.leftMargin > ((body.getWidth() * 3) /4 - v.getWidth())) {
						
						// Fires the action once per drag. Without this guard, every further move
						// past the threshold would open the dialog or activity again.
						if (!alreadyEnterCodeBlue) {
							alreadyEnterCodeBlue = true;
							rlCodeBlue.setBackgroundColor(Color.TRANSPARENT);
							
							
							// When a room is silenced (positive time and bed), code blue targets
							// that bed after a confirmation. Otherwise BedListActivity opens in
							// blue_code mode so the user can pick a bed.
							if (globalVars.getSilenceRoomTime() > 0 && globalVars.getSilenceRoomBed() > 0){
								askCodeBlueConfirm();
							} else {
								globalVars.setBedListAction(SmartPager.BlueCode);
								sendIntentLoadBedList("blue_code");
							}
							
						}
						
					}
					
					break;

				case MotionEvent.ACTION_UP:
					
					resetButtonPosition();
					rlSilenceMode.setBackgroundColor(Color.TRANSPARENT);
					
					break;
				}
				return true;
				
			}
		});
		// Uses the same drag and threshold pattern as code blue, but keeps no once-per-drag flag.
		// The bed list is requested in silence_mode from each move event past the threshold.
		btnSilenceRoom.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				int X = (int) event.getRawX();


				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) rlSilenceMode.getLayoutParams();
					int leftMargin = lParams.leftMargin;
					int rightMargin = lParams.rightMargin;
					
					Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), 
							R.anim.blink);
					rlSilenceMode.setBackgroundResource(R.drawable.arrows_silence_room);
					rlSilenceMode.startAnimation(animation);
					break;
				
				case MotionEvent.ACTION_MOVE:
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();

					layoutParams.rightMargin = 0;
					layoutParams.leftMargin = X - 0;

					v.setLayoutParams(layoutParams);

					if (layoutParams.leftMargin > ((body.getWidth() * 3) /4 - v.getWidth())) {
						rlSilenceMode.setBackgroundColor(Color.TRANSPARENT);
						globalVars.setBedListAction(SmartPager.SilenceMode);
						sendIntentLoadBedList("silence_mode");
					} 
					break;

				case MotionEvent.ACTION_UP:
					resetButtonPosition();
					rlSilenceMode.setBackgroundColor(Color.TRANSPARENT);
					
					break;
				}
				return true;
				
			}
		});
		// Drag handler for the bed list button, which is dragged leftward from the right edge. The
		// display width is read on every event, but only touch down logs it.
		btnBedList.setOnTouchListener(new View.OnTouchListener() {

			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int X = (int) event.getRawX();

				Display display = ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				DisplayMetrics displaymetrics = new DisplayMetrics();
				display.getMetrics(displaymetrics);
				int width = displaymetrics.widthPixels;

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:

					RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) btnBedList.getLayoutParams();
					int leftMargin = lParams.leftMargin;
					Log.d("ON_TOUCH", "L:" + Utils.intToStr(mActivity, leftMargin) + " R:" + Utils.intToStr(mActivity, width));

				Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), 
							R.anim.blink);
					// The bed-list arrows blink on the rlCodeBlue track, not on a track of their
					// own.
					rlCodeBlue.setBackgroundResource(R.drawable.arrows_bed_list);
					rlCodeBlue.startAnimation(animation);
					
					break;
				
				case MotionEvent.ACTION_MOVE:
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();

					// The right margin follows the finger and the left margin is that minus the
					// button width. With a 200 px button and the finger at 650, the left margin is
					// 450.
					layoutParams.rightMargin = X;
					layoutParams.leftMargin = layoutParams.rightMargin - btnBedList.getWidth();
					Log.d("ON_MOVE", "L:" + Utils.intToStr(mActivity,layoutParams.rightMargin) + " R:" + Utils.intToStr(mActivity,layoutParams.leftMargin));

					v.setLayoutParams(layoutParams);
					
					// Fires when the left margin drops below half the body width. With a 1000 px
					// body, the 450 from the example above opens the list in ricarica_lista mode.
					// Like the silence handler, it can fire on each move.
					if (layoutParams.leftMargin < body.getWidth()/2) {
						globalVars.setBedListAction(SmartPager.ListView);
						sendIntentLoadBedList("ricarica_lista");
					} 
					
					break;

				case MotionEvent.ACTION_UP:

					resetButtonPosition();
					rlSilenceMode.setBackgroundColor(Color.TRANSPARENT);
					
					break;
				}
				return true;
				
			}
		});
		
		// invalidateOptionsMenu makes onPrepareOptionsMenu run createMenu again, so the menu
		// opened from this tap reflects the current admin flag and preferences.
		showMenu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				invalidateOptionsMenu();
				openOptionsMenu();
			}
		});
		
		

	}

	/**
	 * The text is refreshed before each toggle, so the list shown always matches the current beds
	 * in globalVars.
	 */
	protected void showAssignedBeds() {
		setTxtAssignedBedsText();
		if (txtAssignedBeds.getVisibility() == View.GONE)
			txtAssignedBeds.setVisibility(View.VISIBLE);
		else
			txtAssignedBeds.setVisibility(View.GONE);

	}

	/**
	 * Opens the status page with empty user and password parameters, in contrast to askUser, which
	 * fills them.
	 */
	protected void showAssignmentPager() {
			showWeb(setConnection("/stato?U=&P="));
	}

	/**
	 * Formats the bed string from globalVars: each # becomes "- " and then each $ becomes a
	 * newline plus "- ". Example: "A#1$B#2" becomes "A- 1", then a new line "- B- 2".
	 */
	private void setTxtAssignedBedsText() {
		String txtBeds = globalVars.getBeds().replace("#", "- ");
		txtAssignedBeds.setText(txtBeds.replace("$", "\n- "));
	}

	//Alert di conferma Blue Code sul letto in silenzio
	protected void askCodeBlueConfirm() {
		
		// The title is the code blue string followed by the silenced bed number.
		AlertDialog.Builder alertDial = new AlertDialog.Builder(this);
		alertDial.setTitle(getString(R.string.blue_code) + Utils.intToStr(mActivity,globalVars.getSilenceRoomBed()));
		alertDial.setMessage(getString(R.string.confirm) + "?");
		alertDial.setIcon(R.drawable.important);
		alertDial.setCancelable(false);

		// Yes sits on the negative button and No on the positive one. Yes sends hl 2 with this
		// pager's PIN and the silenced bed id; No does nothing.
		alertDial.setNegativeButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface arg0, int arg1) {
				
				Map<String, String> userParams = new HashMap<String, String>();
				userParams.put("hl", "2");
				userParams.put("pager", ApolloConnection.getPin(sp));
				userParams.put("bedid", Utils.intToStr(mActivity,globalVars.getSilenceRoomBed()));
				ApolloConnection.sendMessage(userParams, sp, getApplicationContext());


			}
		}).create();
		

		alertDial.setPositiveButton(getString(R.string.no), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface arg0, int arg1) {
				
			}
		}).create();
			
		alertDial.create().show();
		
	}

	// ---------------------------------------------------------------------------
	/**
	 * Inizializzo componenti
	 */
	private void initComponent() {

		// The status text is set both before and after the background work, so it reflects any
		// state changes made in between.
		setTextStatus();

		AudioManager aManager = (AudioManager) getApplicationContext()
				.getSystemService(Context.AUDIO_SERVICE);
		// The sound icon shows as active when the system stream volume is above 1. SetBackground
		// later redraws it from the stored VOLUME value instead.
		setSoundIcon((aManager.getStreamVolume(AudioManager.STREAM_SYSTEM) > 1));

		// When reached from initChoseMode, firstTimeOpen is already false, so the stored
		// connection status is painted. The else branch, which resets the error code to 0, runs
		// only if the flag is still true.
		if (!firstTimeOpen){
			int connectionStatus = globalVars.getSPConnection();
			Log.v("BCK", "Initcomponent");
			SetBackground(connectionStatus);
		} else
			globalVars.setConnectionError(0);
		
		setTextStatus();
	}

	// ---------------------------------------------------------------------------
	/**
	 * Start DroidPager Service
	 */
	public void startDroidPagerService() {
		// Runs only when the service is not already running. Each failed check turns echo off,
		// paints the error state and stops the service; a failed PIN check also starts enrollment.
		// When every check passes, the service is started in the foreground.
		if (!Utils.ServiceRunning(getApplicationContext())) {

			if (firstTimeOpen)
				globalVars.setSPConnection(SmartPager.SPWaiting);

			if (!isValidTcp()) {
				globalVars.setStartEcho(false);
				SetBackground(SmartPager.SPError);
				// An empty host gets the blue host prompt. A non-empty host that failed gets the
				// red error prompt, pre-filled with the current host.
				boolean hostNull = Utils.getHost(getApplicationContext()).equals(
						"");
				if (hostNull)
					showAllertIp(getString(R.string.host_title),
							getString(R.string.check_ip), "blue");
				else
					showAllertIp(getString(R.string.error_ip),
							getString(R.string.check_ip), "red");
				stopDroidPagerService();
			} else if (!isValidConfiguration()) {
				globalVars.setStartEcho(false);
				SetBackground(SmartPager.SPError);
				stopDroidPagerService();
			} else if (!isValidPin(sp.getString("TCPPIN", "-1"))) {
				globalVars.setStartEcho(false);
				SetBackground(SmartPager.SPError);
				requestPin();
				stopDroidPagerService();
			} else {
				globalVars.setStartEcho(true);
				if (!Utils.ServiceRunning(getApplicationContext())) {
					Utils.writeLogDirectly(getApplicationContext(), "SMARTPAGER",
							"MA.startDroidPagerService1", "STARTED "+Utils.getPinAndUser(sp, globalVars, getApplicationContext()), Logger.LogType.Info);

					// ContextCompat uses startForegroundService from API 26 onward and
					// startService on older levels.
					ContextCompat.startForegroundService(this, new Intent(this, DroidPagerService.class));
					
				} else {
					SetBackground(SmartPager.SPConnected);
					Utils.writeLogDirectly(getApplicationContext(), "SERVICE",
							"MA.startDroidPagerService2", "USER-"+Utils.getPinAndUser(sp, globalVars, getApplicationContext()), Logger.LogType.Info);
				}
				firstTimeOpen = false;
				// The final paint is always the waiting state, overriding any connected paint just
				// above.
				SetBackground(SmartPager.SPWaiting);
			}
		} else {
			
			// The service is already running, so only the current user is logged.
			Utils.writeLogDirectly(getApplicationContext(), "SERVICE",
					"MA.startDroidPagerService3","USER-"+ Utils.getPinAndUser(sp, globalVars, getApplicationContext()), Logger.LogType.Info);
			
		}
	}

	/**************************************************
	 * Richiede il PIN: se il reparto non è noto chiede prima la lista dei reparti
	 */
	private void requestPin() {
		// When no department is known, the department list is requested first. The reply leads to
		// the selection dialog, whose OK button calls requestPinFromDep.
		if (globalVars.getDepartment().equals("")) {
			waitDepartmentList();
		} else {
			requestPinFromDep(globalVars.getDepartment());
		}

	}

	/**
	 * The widget is shown only when the service was not stopped by hand and this screen is still
	 * the active display. Screens opened from here change the active display first, so moving to
	 * them does not bring up the widget.
	 */
	@Override
	protected void onStop() {
		if (ActivityStarted){
			Utils.stopFunction(getContext(), sp);
		}
		if (!globalVars.getManuallyStopped() && globalVars.getActiveDisplay()== SmartPager.MainActivityDispl) {
			Utils.startWidget(getContext(), sp);
		}
		super.onStop();
	}

	// ---------------------------------------------------------------------------
	/**
	 *Stop DroidPagerService
	 */
	private void stopDroidPagerService() {
		// Logs, hides the widget, paints not connected, and stops the service if it runs. The
		// calling thread then sleeps 2 s, so callers such as restartService that start the service
		// right after this returns get a pause between stop and start.
		Utils.sendLogMessage(getApplicationContext(), "SMARTPAGER", "MA.stopDroidPagerService", "STOP "+Utils.getPinAndUser(sp, globalVars, getApplicationContext()), Logger.LogType.Info);
		
		Utils.stopWidget(this, sp);
		SetBackground(SmartPager.SPNotConnected);
		
		// When the service is not running, the method returns at once with no pause.
		if (Utils.ServiceRunning(getApplicationContext())) {
			stopService(new Intent(this, DroidPagerService.class));
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	// ---------------------------------------------------------------------------
	/** Il PIN è valido se è un numero di 5 cifre */
	private boolean isValidPin(String pin) {
		try {
			// Accepts values from 10000 to 99999 inclusive. A value that parses to 1234 fails, and
			// padding around 12345 is trimmed so it passes. A NumberFormatException from parsing
			// counts as invalid.
			int pinCode = Utils.strToInt(mActivity, pin.trim(),"pin1");
			if (pinCode < 10000 || pinCode > 99999)
				return false;

		} catch (NumberFormatException e) {
			return false;
		}
		return true;

	}

	// ---------------------------------------------------------------------------
	/** Controlla che ci sia una rete attiva */
	private boolean isValidConfiguration() {
		// Valid when the active network is connected or connecting. With no active network the
		// lookup gives null, and the exception from using it leads to the fallback check.
		boolean valid = false;
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
			valid = activeNetwork.isConnectedOrConnecting();
		} catch (Exception e) {
			// The fallback uses isConnected, which requires the CONNECTED state. If that also
			// fails, the no-connection alert offers a restart or the Wi-Fi settings.
			if (!isConnected(getApplicationContext())) {
				valid = false;
				showAllertConn(getString(R.string.errorConnected),
						getString(R.string.check_connected));
			}else {
				valid=true;
			}
		}
		return valid;
	}

	@Override
	protected void onStart() {

		super.onStart();
		Log.d("A1", "onStart");
	}



	// ---------------------------------------------------------------------------
	/**
	 * Set allarme tic con il numero di allarmi non Tic
	 */
	private void refreshAlarmTic(int numAllNotTic) {
		
		// A positive count is shown on the badge, the button and badge blink, and the button turns
		// red. Zero or a negative count hides the badge, stops both animations and restores the
		// plain button.
		Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), 
				R.anim.blink);          
		
		if (numAllNotTic>0){
			
			badge1.setText(Integer.toString(numAllNotTic));
			badge1.show(Integer.toString(numAllNotTic));
			
			btnAlarmList.startAnimation(animation);
			badge1.startAnimation(animation);
			
			btnAlarmList.setBackgroundResource(R.drawable.main_page_button_red);
		} else {	
			badge1.hide();
			
			btnAlarmList.clearAnimation();
			badge1.clearAnimation();
			
			btnAlarmList.setBackgroundResource(R.drawable.main_page_button);
		}
	}
	// ---------------------------------------------------------------------------
	/**
	 * Set Background
	 * 
	 * @param backContion 0=Default | 1=Ready | 2=Errore | 3=Attesa
	 */
	private int oldBck = 0;
	public boolean isPortrain = true;
	/**
	 * Central painter for the connection state. Code 0 paints grey, 1 connected, 2 red or yellow
	 * error, and 3 waiting; 4 and 5 only switch the sound icon. The sound, battery and
	 * configuration icons and the error text are refreshed on every call, whatever the code.
	 */
	public void SetBackground(int backContion) {
		
		if (Utils.ServiceRunning(getApplicationContext())){
		
			// oldBck holds the previous code, so the reload runs only on the transition into
			// connected while the service runs, not on repeated connected calls. Buttons are
			// hidden here, and setConnectBck shows them again.
			if (oldBck!=backContion && backContion == SmartPager.SPConnected) {
	
				Log.d("Reload Lista allarmi", "OldBck " + oldBck);
	
				showButtons(false);
	
				// In No CMS mode no requests are sent to the server.
				if (!globalVars.getNoCMSConnection()) {
					Utils.sendNumAllNotTic(getApplicationContext());
					Utils.sendRequestUserList(getApplicationContext());
					
					Utils.sendVersion(getApplicationContext(), "3.26.1.6");
				}
			}
		}
		
		
		// The incoming code is saved before the No CMS override below, so oldBck keeps the
		// requested code, not the forced error.
		oldBck = backContion;
		Log.v("BCK", "SetBck" + String.valueOf(backContion));

		// The stored VOLUME setting drives the icon: the default 2 counts as active, and any value
		// of 1 or below as inactive.
		setSoundIcon((sp.getInt("VOLUME", 2)) > 1);
		setBatteryLevelIcon();
		setConfigFromServerIcon();



		//Se c'è la configurazione No CMS allora setta il background a SPError
		if (globalVars.getNoCMSConnection()){
			// With No CMS active, any requested code becomes the error path with a red screen and
			// error number 4. setError runs after this override.
			globalVars.setRedScreen(true);
			backContion = SmartPager.SPError;
			globalVars.setConnectionError(4);
		}

		setError();

		switch (backContion) {
		case 0: // GRAY
			setNotConnectBck();
			break;
		// Connected artwork appears only when the service was not stopped by hand. A manual stop
		// shows the grey state instead.
		case 1:
			if (!globalVars.getManuallyStopped())
				setConnectBck();
			else
				setNotConnectBck();
			break;
		case 2: // RED
			// Error artwork is also replaced by grey when the service was stopped by hand.
			if (!globalVars.getManuallyStopped()){
				setErrorBck();
			}
			else
			{
				setNotConnectBck();
			}
			break;
		case 3:
			setWaitBck();
			break;
		// Codes 4 and 5 leave the background as it is and only switch the sound icon on or off.
		case 4:
			setSoundIcon(true);
			break;
		case 5:
			setSoundIcon(false);
			break;
		default:
			break;
		}

	}

	/**
	 * The icon is visible only when configuration comes from the phone, that is, when
	 * TakeServerConfig is not 1. The drawable is still loaded and sized in both cases.
	 */
	private void setConfigFromServerIcon() {
		confFromServer.setText("");
		int nouserConfigFromServer = 1;
		boolean prefServerConfig = sp.getInt("TakeServerConfig", nouserConfigFromServer) == 1;
		Drawable imgConfiguration= prefServerConfig ? Utils.getDraw(R.drawable.conf_from_server, getApplicationContext()) : Utils.getDraw(R.drawable.conf_from_phone, getApplicationContext());
		confFromServer.setVisibility(View.GONE);
		if (!prefServerConfig)
			confFromServer.setVisibility(View.VISIBLE);
		// Scaled to 70 percent: a 100 by 60 intrinsic size is drawn at 70 by 42. The int cast
		// truncates fractions.
		imgConfiguration.setBounds(0, 0, (int) (imgConfiguration.getIntrinsicWidth() * 0.7), (int) (imgConfiguration.getIntrinsicHeight() * 0.7));
		confFromServer.setCompoundDrawables(imgConfiguration, null, null, null);

	}

	/**
	 * show enables the alarm list and sets the bed list and code blue visibility. This can
	 * override what showHideButtons chose on resume.
	 */
	private void showButtons(boolean show) {
		int isVisible = show ? View.VISIBLE : View.GONE;
		btnAlarmList.setEnabled(show);
		btnBedList.setVisibility(isVisible);
		btnCodeBlue.setVisibility(isVisible);
		// The silence button stays hidden whenever a silence period is running, even when the
		// other buttons are shown.
		if (globalVars.getSilenceRoomTime() > 0)
			btnSilenceRoom.setVisibility(View.GONE);
		else 
			btnSilenceRoom.setVisibility(isVisible);
	}

	// Inizio Set differenti background in base al connection status

	private void setWaitBck() {
		// Waiting state: the stop menu items are enabled, the waiting text is shown, waiting is
		// stored, the not-connected artwork is drawn and the buttons are hidden. It logs
		// STATUS-BLACK, the same tag as the grey state.
		Utils.sendLogMessage(getApplicationContext(), "MAIN", "STATUS-BLACK", "", Logger.LogType.Base);
		bStopService = true;
		isConnected.setText(R.string.wait_connected);
		globalVars.setSPConnection(SmartPager.SPWaiting);
		if (isPortrain)
			setNotConnectedBrandVert();
		else
			setNotConnectedBrandLand();

		btnAlarmList.setTextColor(Color.WHITE);
		showButtons(false);
	}

	private void setNotConnectedBrandVert() {

		// Picks the not-connected artwork for the configured brand. Brands without their own
		// drawable, and unknown values, use the default vertical image.
		switch (Utils.currentBrand(sp))
        {
            case Constants.BrandSWT:
                body.setBackgroundResource(R.drawable.not_connected_vert);
                break;
            case Constants.BrandMindray:
                body.setBackgroundResource(R.drawable.not_connected_vert_mindray);
                break;
            case Constants.BrandNKC:
                body.setBackgroundResource(R.drawable.not_connected_vert);
                break;
            case Constants.BrandMobile:
                body.setBackgroundResource(R.drawable.not_connected_vert_mobile);
                break;
            case Constants.BrandNK:
                body.setBackgroundResource(R.drawable.not_connected_vert);
                break;
            case Constants.BrandTerumo:
                body.setBackgroundResource(R.drawable.not_connected_vert_terumo);
                break;
            default:
                body.setBackgroundResource(R.drawable.not_connected_vert);
        }

	}

	private void setNotConnectedBrandLand() {

		// Landscape counterpart of the brand switch above, with the same fallback to the default
		// image.
		switch (Utils.currentBrand(sp))
		{
			case Constants.BrandSWT:
				body.setBackgroundResource(R.drawable.not_connected_land);
				break;
			case Constants.BrandMindray:
				body.setBackgroundResource(R.drawable.not_connected_land_mindray);
				break;
			case Constants.BrandNKC:
				body.setBackgroundResource(R.drawable.not_connected_land);
				break;
			case Constants.BrandMobile:
				body.setBackgroundResource(R.drawable.not_connected_land_mobile);
				break;
			case Constants.BrandNK:
				body.setBackgroundResource(R.drawable.not_connected_land);
				break;
			case Constants.BrandTerumo:
				body.setBackgroundResource(R.drawable.not_connected_land_terumo);
				break;
			default:
				body.setBackgroundResource(R.drawable.not_connected_land);
		}
        }

	/**
	 * Error state: the stop items are enabled and error is stored. The artwork and log tag depend
	 * on globalVars.isRedScreen, and the current error text is logged in both branches.
	 */
	private void setErrorBck() {
		firstTimeOpen = false;
		bStopService = true;
		globalVars.setSPConnection(SmartPager.SPError);

		//Se non è richiesto lo schermo rosso lo sfondo diventa giallo
		if (globalVars.isRedScreen()){
			isConnected.setText(R.string.errorConnected);
			if (isPortrain)
				setErrorBrandVert();
			else
				setErrorBrandLand();
			Utils.sendLogMessage(getApplicationContext(), "MAIN", "STATUS-RED", "" + showError.getText(), Logger.LogType.Base);
		} else {
			isConnected.setText(R.string.yellow_screen);
			if (isPortrain)
				setWaitingBrandVert();
			else
				setWaitingBrandLand();
			Utils.sendLogMessage(getApplicationContext(), "MAIN", "STATUS-YELLOW", "" + showError.getText(), Logger.LogType.Base);
		}

		btnAlarmList.setTextColor(Color.WHITE);
		showButtons(false);
	}


	private void setErrorBrandVert() {
		// Red artwork per brand for portrait; unmatched brands get the default error image.
		switch (Utils.currentBrand(sp))
		{
			case Constants.BrandSWT:
				body.setBackgroundResource(R.drawable.error_vert);
				break;
			case Constants.BrandMindray:
				body.setBackgroundResource(R.drawable.error_vert_mindray);
				break;
			case Constants.BrandNKC:
				body.setBackgroundResource(R.drawable.error_vert);
				break;
			case Constants.BrandMobile:
				body.setBackgroundResource(R.drawable.error_vert_mobile);
				break;
			case Constants.BrandNK:
				body.setBackgroundResource(R.drawable.error_vert);
				break;
			case Constants.BrandTerumo:
				body.setBackgroundResource(R.drawable.error_vert_terumo);
				break;
			default:
				body.setBackgroundResource(R.drawable.error_vert);
		}
	}

	private void setErrorBrandLand() {
		switch (Utils.currentBrand(sp))
		{
			case Constants.BrandSWT:
				body.setBackgroundResource(R.drawable.error_land);
				break;
			case Constants.BrandMindray:
				body.setBackgroundResource(R.drawable.error_land_mindray);
				break;
			case Constants.BrandNKC:
				body.setBackgroundResource(R.drawable.error_land);
				break;
			case Constants.BrandMobile:
				body.setBackgroundResource(R.drawable.error_land_mobile);
				break;
			case Constants.BrandNK:
				body.setBackgroundResource(R.drawable.error_land);
				break;
			case Constants.BrandTerumo:
				body.setBackgroundResource(R.drawable.error_land_terumo);
				break;
			default:
				body.setBackgroundResource(R.drawable.error_land);
		}
	}

	private void setWaitingBrandVert() {
		switch (Utils.currentBrand(sp))
		{
			case Constants.BrandSWT:
				body.setBackgroundResource(R.drawable.waiting_vert);
				break;
			case Constants.BrandMindray:
				body.setBackgroundResource(R.drawable.waiting_vert_mindray);
				break;
			case Constants.BrandNKC:
				body.setBackgroundResource(R.drawable.waiting_vert);
				break;
			case Constants.BrandMobile:
				body.setBackgroundResource(R.drawable.waiting_vert_mobile);
				break;
			case Constants.BrandNK:
				body.setBackgroundResource(R.drawable.waiting_vert);
				break;
			case Constants.BrandTerumo:
				body.setBackgroundResource(R.drawable.waiting_vert_terumo);
				break;
			default:
				body.setBackgroundResource(R.drawable.waiting_vert);
		}
	}

	private void setWaitingBrandLand() {
		switch (Utils.currentBrand(sp))
		{
			case Constants.BrandSWT:
				body.setBackgroundResource(R.drawable.waiting_land);
				break;
			case Constants.BrandMindray:
				body.setBackgroundResource(R.drawable.waiting_land_mindray);
				break;
			case Constants.BrandNKC:
				body.setBackgroundResource(R.drawable.waiting_land);
				break;
			case Constants.BrandMobile:
				body.setBackgroundResource(R.drawable.waiting_land_mobile);
				break;
			case Constants.BrandNK:
				body.setBackgroundResource(R.drawable.waiting_land);
				break;
			case Constants.BrandTerumo:
				body.setBackgroundResource(R.drawable.waiting_land_terumo);
				break;
			default:
				body.setBackgroundResource(R.drawable.waiting_land);
		}
	}

	/**
	 * Echo is always turned on. Everything else happens only while the service runs: the error
	 * text is cleared, a notification is cancelled by id, connected is stored and the buttons are
	 * shown. When the service is not running, the previous artwork stays.
	 */
	private void setConnectBck() {
		globalVars.setStartEcho(true);
		if (Utils.ServiceRunning(getApplicationContext())){
			showError.setText("");
			NotificationManager notMng = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Cancels the notification with this fixed id. The same id must be used where that
			// notification is posted.
			notMng.cancel(5000004);
			bStopService = true;
			isConnected.setText(R.string.connected);
			firstTimeOpen = false;
			globalVars.setSPConnection(SmartPager.SPConnected);

			if (isPortrain)
				setConnectedBrandVert();
			else
				setConnectedBrandLand();

			showButtons(true);
		}
	}

	private void setConnectedBrandVert() {
		switch (Utils.currentBrand(sp))
		{
			case Constants.BrandSWT:
				body.setBackgroundResource(R.drawable.connected_vert);
				break;
			case Constants.BrandMindray:
				body.setBackgroundResource(R.drawable.connected_vert_mindray);
				break;
			case Constants.BrandNKC:
				body.setBackgroundResource(R.drawable.connected_vert);
				break;
			case Constants.BrandMobile:
				body.setBackgroundResource(R.drawable.connected_vert_mobile);
				break;
			case Constants.BrandNK:
				body.setBackgroundResource(R.drawable.connected_vert);
				break;
			case Constants.BrandTerumo:
				body.setBackgroundResource(R.drawable.connected_vert_terumo);
				break;
			default:
				body.setBackgroundResource(R.drawable.connected_vert);
		}
	}

	private void setConnectedBrandLand() {
		switch (Utils.currentBrand(sp))
		{
			case Constants.BrandSWT:
				body.setBackgroundResource(R.drawable.connected_land);
				break;
			case Constants.BrandMindray:
				body.setBackgroundResource(R.drawable.connected_land_mindray);
				break;
			case Constants.BrandNKC:
				body.setBackgroundResource(R.drawable.connected_land);
				break;
			case Constants.BrandMobile:
				body.setBackgroundResource(R.drawable.connected_land_mobile);
				break;
			case Constants.BrandNK:
				body.setBackgroundResource(R.drawable.connected_land);
				break;
			case Constants.BrandTerumo:
				body.setBackgroundResource(R.drawable.connected_land_terumo);
				break;
			default:
				body.setBackgroundResource(R.drawable.connected_land);
		}
	}

	/**
	 * Grey state. This is the only painter that sets bStopService to false, which disables the
	 * stop items in both menus.
	 */
	private void setNotConnectBck() {
		Utils.sendLogMessage(getApplicationContext(), "MAIN", "STATUS-BLACK", "", Logger.LogType.Base);
		bStopService = false;
		isConnected.setText(R.string.notConnected);
		globalVars.setSPConnection(SmartPager.SPNotConnected);
		if (isPortrain)
			setNotConnectedBrandVert();
		else
			setNotConnectedBrandLand();

		btnAlarmList.setTextColor(Color.WHITE);
		showButtons(false);
	}

	// Fine Set differenti background in base al connection status

	// ---------------------------------------------------------------------------
	/**
	 * imposto l'icona della batteria
	 */
	private void setBatteryLevelIcon() {

		// When Utils returns -10 no icon is set, so the view keeps whatever it showed before.
		int idIconBattery = Utils.getImageBatteryLevel(getApplicationContext());
		if (idIconBattery != -10) {
			Drawable imgBat = Utils.getDraw(idIconBattery, getApplicationContext());
			imgBat.setBounds(0, 0, (int) (imgBat.getIntrinsicWidth() * 0.7), (int) (imgBat.getIntrinsicHeight() * 0.7));

			batteryLevel.setCompoundDrawables(null, imgBat, null, null);
			batteryLevel.setText("");
		}
	}

	// ---------------------------------------------------------------------------
	/**
	 * Controllo : C'è una connessione ?
	 */
	public static boolean isConnected(Context context){

		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = null;
		boolean connected = false;
		try {
			if (manager != null) {
				info = manager.getActiveNetworkInfo();
			}
			if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
				connected = true;
			}
		} catch (Exception ignored) {
		}

		return connected;
	}
	
	/**
	 * Both menu callbacks rebuild the whole menu from scratch, so it always reflects the admin
	 * flag and preferences at the moment it is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (ActivityStarted){
			createMenu(menu);
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (ActivityStarted){
			createMenu(menu);

		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * super is called only after setup; before that, closing the menu does nothing.
	 */
	@Override
	public void onOptionsMenuClosed(Menu menu) {
		if (ActivityStarted){
			super.onOptionsMenuClosed(menu);
		}
	}
	


	/**
	 * Clears and inflates the full menu, then shows either the admin or the user items according
	 * to globalVars.getIsAdmin; restart is visible in both. The titles are recoloured last, white
	 * when enabled and grey when disabled, so this must follow all the enabling decisions.
	 */
	private void createMenu(Menu menu) {
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu_full, menu);
		
		
		showAdminUserItems(menu);

		//Controllo sullo show/hide delle varie voci
		//a seconda che siamo admin o meno
		showHideAdminItems(menu, globalVars.getIsAdmin());
		showHideUserItems(menu, !globalVars.getIsAdmin());

		
		// With SHOWPAGERASSIGNMENT set to 1, the status item is relabelled. When selected, it then
		// asks for a login instead of opening the status page directly.
		if (sp.getInt("SHOWPAGERASSIGNMENT", 0) == 1)
			menu.findItem(R.id.menu_status).setTitle(R.string.pager_assignment);
		else
			menu.findItem(R.id.menu_status).setTitle(R.string.menu_status);
		
		//Colora il testo del menu
		if (menu != null)
			for (int i = 0; i < menu.size(); i++) {
				MenuItem mi = menu.getItem(i);

				String menuTitle = mi.getTitle().toString();
				Spannable newTitle = new SpannableString(menuTitle);
				if (mi.isEnabled()){
					newTitle.setSpan(new ForegroundColorSpan(Color.WHITE), 0, newTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else {
					newTitle.setSpan(new ForegroundColorSpan(Color.GRAY), 0, newTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				mi.setTitle(newTitle);
			}
	}

	/**
	 * Shows the user items only for non-admins. The enabling rules below apply only when isUser is
	 * true; each one reads a flag from preferences.
	 */
	private void showHideUserItems(Menu menu, boolean isUser) {
		
		//Ottiene le varie preferenze per comprendere se la voce deve
		//essere visibile o meno
		menu.findItem(R.id.menu_admin).setVisible(isUser);
		menu.findItem(R.id.menu_help).setVisible(isUser);
		menu.findItem(R.id.menu_status).setVisible(isUser);
		menu.findItem(R.id.menu_info).setVisible(isUser);
		menu.findItem(R.id.menu_bed_list).setVisible(isUser);
		menu.findItem(R.id.menu_only_service).setVisible(isUser);
		menu.findItem(R.id.menu_stop_service).setVisible(isUser);
		menu.findItem(R.id.change_department).setVisible(isUser);
		menu.findItem(R.id.setPublicUser).setVisible(isUser);

		if (isUser) {
			//Abilito una voce di menu solo se l'impostazione è settata a 1
			if (sp.getInt("ShowBackgroundMode", 0) == 1){
				if (sp.getBoolean("onBackgroundMode", false))
					menu.findItem(R.id.menu_only_service).setTitle(
							R.string.menu_normal_mode);
				else
					menu.findItem(R.id.menu_only_service).setTitle(
							R.string.menu_only_service);

				menu.findItem(R.id.menu_only_service).setEnabled(true);
			}else
				menu.findItem(R.id.menu_only_service).setEnabled(false);


			// The second call overrides the first, so with ShowStop set to 1 the item follows
			// bStopService, which is false only in the grey state.
			if (sp.getInt("ShowStop", 0) == 1){
				menu.findItem(R.id.menu_stop_service).setEnabled(true);
				menu.findItem(R.id.menu_stop_service).setEnabled(bStopService);
			}else 
				menu.findItem(R.id.menu_stop_service).setEnabled(false);

			//Abilito le voci del menu solo se le impostazioni di
			//display stringa sono a 1
			if (sp.getInt("ShowBedList", 1) == 1)
				menu.findItem(R.id.menu_bed_list).setEnabled(true);
			else
				menu.findItem(R.id.menu_bed_list).setEnabled(false);
			
			// The bed list item is hidden no matter what ShowBedList set, so its enabled state has
			// no visible effect.
			menu.findItem(R.id.menu_bed_list).setVisible(false);


			//Sblocco il menu se l'host pubblico è impostato
			if (!sp.getString("TCPHOSTPUBLIC", "").equals("")) 
				menu.findItem(R.id.setPublicUser).setEnabled(true);
			else 
				menu.findItem(R.id.setPublicUser).setEnabled(false);
			
			//Voce disabilitata se il settaggio è 0
			if (sp.getInt("ShowChangeDepartment", 1) == 1)
				menu.findItem(R.id.change_department).setEnabled(true);
			else 
				menu.findItem(R.id.change_department).setEnabled(false);
		} 
	}
	/**
	 * Admin counterpart of showHideUserItems. The public-host item is enabled only when
	 * TCPHOSTPUBLIC is not empty.
	 */
	private void showHideAdminItems(Menu menu, boolean isAdmin) {
		
		//Ottiene le varie preferenze per comprendere se la voce deve
		//essere visibile o meno
		menu.findItem(R.id.menu_stop).setVisible(isAdmin);
		menu.findItem(R.id.menu_settings).setVisible(isAdmin);
		menu.findItem(R.id.menu_normal).setVisible(isAdmin);
		menu.findItem(R.id.menu_index).setVisible(isAdmin);
		menu.findItem(R.id.menu_statistics).setVisible(isAdmin);
		menu.findItem(R.id.menu_update).setVisible(isAdmin);
		menu.findItem(R.id.setPublicAdmin).setVisible(isAdmin);

		if (isAdmin){
			//Sblocco il menu se l'host pubblico è impostato
			if (!sp.getString("TCPHOSTPUBLIC", "").equals("")) 
				menu.findItem(R.id.setPublicAdmin).setEnabled(true);
			else 
				menu.findItem(R.id.setPublicAdmin).setEnabled(false);
		}
		

		// This sits outside the admin branch, so the admin stop item follows bStopService even
		// while it is hidden.
		menu.findItem(R.id.menu_stop).setEnabled(bStopService);
		
	}

	private void showAdminUserItems(Menu menu) {
		//Il Restart è sempre disponibile
		menu.findItem(R.id.menu_restart).setVisible(true);
	}

	// -------------------------------------------------------------------------
	/**
	 * OPZIONE MENU
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Dispatch depends on the admin flag, so the same item id can lead to different handlers.
		// Returns true when handled; unknown ids go to super.
		boolean bOperationDone = false;
		if (globalVars.getIsAdmin())
		{
			// Handle item selection
			switch (item.getItemId()) {
			case R.id.menu_info:
				bOperationDone = true;
				showProductInformation();

				break;
			case R.id.menu_help: 
				bOperationDone = true;
				showWeb(setConnection("/help?"));
				break;
			case R.id.menu_restart:
				bOperationDone = true;
				restartService();
				break;
			case R.id.menu_settings:
				bOperationDone = true;
				configurationDroidPagerService();
				break;
			case R.id.menu_index:
				bOperationDone = true;
				showWeb(setConnection("/index?"));
				break;
			case R.id.setPublicAdmin:
				bOperationDone = true;
				setPublic();
				break;
			case R.id.menu_normal:
				bOperationDone = true;
				setAdminUser(false);
				break;
			case R.id.menu_update:
				bOperationDone = true;
				openBrowser(setConnection("/app?sp=1"));
				
				break;
			case R.id.menu_statistics:
				bOperationDone = true;
				showStatistics();
				break;
			case R.id.menu_status:
				bOperationDone = true;

				if (sp.getInt("SHOWPAGERASSIGNMENT", 0) == 1)
					askUser();
				else
					showWeb(setConnection("/stato?"));

				break;
			case R.id.menu_stop:
				bOperationDone = true;
				AskStopConfirm();
				break;
			default:
				return super.onOptionsItemSelected(item);
			}
		}
		else
		{
	        // Handle item selection
	        switch (item.getItemId()) {
	            case R.id.menu_info:
	            	bOperationDone = true;
	                showProductInformation();
	                break;
		        case R.id.menu_only_service:
		        	bOperationDone = true;
		            //Uscendo dalla modalità solo servizio il widget
		            //si nasconde
		            boolean onBackgroundMode = sp.getBoolean("onBackgroundMode", false);
		            // Entering background mode needs confirmation, and that path also turns the
		            // widget on. Leaving it happens at once and turns the widget off.
		            if (!onBackgroundMode)
		            	AskBackgroundModeConfirm(onBackgroundMode);
		        	else{
			            Utils.putEditInt(sp, "ShowWidget", 0);
			            Utils.putEditBoolean(sp, "onBackgroundMode", !onBackgroundMode);
		        	}
	                break;
		        case R.id.menu_restart:
	            	bOperationDone = true;
	                restartService();
	                break;
	            case R.id.menu_admin:
	            	bOperationDone = true;
	                setAdminUser(true);
	                break;
		        case R.id.menu_status:
		        	bOperationDone = true;
	                if (sp.getInt("SHOWPAGERASSIGNMENT", 0) == 1)
	                	askUser();
	                else
	                	showWeb(setConnection("/stato?"));
	                break;
		        case R.id.menu_bed_list:
		        	bOperationDone = true;
		            showWeb(setConnection("/monitors?"));
		            break;
			        case R.id.setPublicUser:
			        	bOperationDone = true;
			        	setPublic();
		                break;
			        case R.id.menu_stop_service:
		        		bOperationDone = true;
			            AskStopConfirm();
			            break;
	            case R.id.menu_help: 
	            	bOperationDone = true;
	                showWeb(setConnection("/help?"));
	                break;
		        case R.id.change_department:
	            	bOperationDone = true;
	            	// Drops any live install connection, opens a new one and asks for the
	            	// department list, which leads to the picker and a new PIN.
	            	if (installConnection != null && installConnection.isConnected())
	            		installConnection.disconnect();
	            	installConnection = ApolloConnection.sendRequestInstallMessage(sp, installListener, mContext);
	            	waitDepartmentList();
		            break;
	            default:
	                return super.onOptionsItemSelected(item);
	        }
		}
		return bOperationDone;
	}


	/**
	 * canChange is set before every screen switch in this class, including this info screen, whose
	 * extras carry name, version, company and a product label address.
	 */
	private void showProductInformation() {
		globalVars.setCanChange(true);
		Intent intent = new Intent(getApplicationContext(), InfoActivity.class);
		intent.putExtra("modulename", getString(R.string.app_name));
		intent.putExtra("moduleversion",  Utils.getAboutOnlyVersion(this.getApplicationContext(), sp, mVersionName, mVersionCode));
		intent.putExtra("companyname", getString(R.string.company_name) );
		intent.putExtra("productlabelurl", setConnection("/product_label.html"));
		startActivity(intent);
	}


	/**
	 * Set in onCreate and passed to Utils.getAboutOnlyVersion to build the version text for the
	 * info screen.
	 */
	String mVersionName = "";
	int mVersionCode = 0;
	
	// -------------------------------------------------------------------------
	/**
	 * Apri una pagina web con il browser
	 */
	private void openBrowser(String url) {
		//Si apre solo se il servizio è stato fermato
		if (globalVars.getManuallyStopped()){
			// The browser opens only after the service has been stopped by hand.
			Uri webpage = Uri.parse(url);
			globalVars.setCanChange(true);
			startActivity(new Intent(Intent.ACTION_VIEW, webpage));
		} else {
			
			// While the service runs, only a reminder dialog is shown and no page is opened.
			AlertDialog.Builder alertDial = new AlertDialog.Builder(this);
			alertDial.setTitle(R.string.menu_update);
			alertDial.setIcon(R.drawable.smartpager);
			alertDial.setMessage(R.string.remember_stop);
			alertDial.setCancelable(false);
			alertDial.setPositiveButton(getString(R.string.ok_string),
					new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface arg0, int arg1) {
				}
			}).create();
			alertDial.create().show();
		}
	}
	
	
	// -------------------------------------------------------------------------
	/**
	 * Mostra il documento informativo
	 */
	public void showHelp() {
		// Opens a fixed information document in ViewAlarm and marks the web display as active.
		globalVars.setCanChange(true);
		Intent intent = new Intent(getApplicationContext(), ViewAlarm.class); 
		intent.putExtra("url", "http://docs.google.com/gview?embedded=true&url=http://www.pager-docs.example/smartlink_docs/SmartLink_Info-en.pdf");
		globalVars.setActiveDisplayWeb(); 
		startActivity(intent);
	}
	
		/**
		 * Same as showHelp, but for the safety document.
		 */
		public void showSafety() {
			globalVars.setCanChange(true);
			Intent intent = new Intent(getApplicationContext(), ViewAlarm.class); 
			intent.putExtra("url", "http://docs.google.com/gview?embedded=true&url=http://www.pager-docs.example/smartlink_docs/SmartLink_Safety-en.pdf");
			globalVars.setActiveDisplayWeb(); 
			startActivity(intent);
		}


	// -------------------------------------------------------------------------
    /**
     * Apri una pagina web con un query commandQuerystr
     */
    public void showWeb(String commandQuery)
    {
    	// Every web page in this class is shown in ViewAlarm. Marking the web display active keeps
    	// onStop from showing the widget while the page is open.
    	globalVars.setCanChange(true);
        Intent intent = new Intent(getApplicationContext(), ViewAlarm.class); 
        intent.putExtra("url", commandQuery);
        globalVars.setActiveDisplayWeb();    
        startActivity(intent);
    }   


	// ---------------------------------------------------------------------------
	/**
	 * On New Intent
	 */
	@Override
	protected void onNewIntent(Intent intent) {

		// Reloads preferences, orientation and globalVars before dispatching, since an intent can
		// arrive at any point. The action string then picks the handler. super.onNewIntent is
		// called both before and after the dispatch.
		String action="";
		Bundle extras;
		droidPagerPref = PreferenceManager.getDefaultSharedPreferences(this);
		// Poi recupero il nome del qualificatore
		droidPagerStr = droidPagerPref.getString("droidpager", "empty");
		// Per ultima la sharedpreferences
		sp = getSharedPreferences(droidPagerStr, Context.MODE_PRIVATE);
	    if (globalVars==null)
	    	globalVars=(SmartPager)getApplication();

	    Utils.setOrientation(sp, this);
		// Portrait unless screen_portrait is 0. This is the only place isPortrain is set, so until
		// a first new intent arrives the artwork is always vertical.
		isPortrain = sp.getInt("screen_portrait", 1)==1;
		super.onNewIntent(intent);
		globalVars.setActiveDisplayMainActivity();
		// A null action becomes the empty string, which matches no branch and falls through to
		// Utils.ManageHelpIntent.
		if (intent.getAction()!=null)
			action=intent.getAction();

		// With the main alarm station option on, the action is ignored. A manually stopped service
		// is restarted and marked connected, then the alarm screen for the current orientation
		// opens.
		if (sp.getInt("useMainAlarmStation", 0) == 1) {
			if ( globalVars.getManuallyStopped()) {
				globalVars.setManuallyStopped(false);
				startDroidPagerService();
				globalVars.setSPConnection(SmartPager.SPConnected);
			}

			if (isPortrain)
				sendIntentLoadAlarmList();
			else
				sendIntentLoadMainAlarmStation();
		} 
		else if (action.equals("Restart")) {
			restartIntent();
		} else if  (action.equals("start")) {
			// The start action clears the stored lastguidal before a full restart.
			Utils.putEditString(sp,"lastguidal","");
			restartService();
		} else if  (action.equals("notconnected")) {
			SetBackground(SmartPager.SPError);
		} else if  (action.equals("newAlarm")) {
		    globalVars.setActiveDisplayAlarmDetail();
			extras = intent.getExtras();
			if (extras != null)
				showAllert(extras.getString("titleAlarm"),extras.getString("textAlarm"), "red" );
		} else if  (action.equals("update_num_all")) {
			extras = intent.getExtras();
			updateNumAll(extras);
		} else if  (action.equals("setDepartmensVersion")) {
			extras = intent.getExtras();
			setDepartmentAndVersion(extras); 
		} else if  (action.equals("setPin")) {
			// setPin arrives from ApolloListener after the PIN has been stored. initChoseMode runs
			// the service start again, which now passes the PIN check, and the new PIN is shown in
			// a green dialog.
			initChoseMode();
			showAllert(getString(R.string.pin_title), sp.getString("TCPPIN",""), "green");
		} else if  (action.equals("update_list")) {
			Utils.sendNumAllNotTic(getApplicationContext());
		} else if  (action.equals("killApp")) {
			stopService(new Intent(this, DroidPagerService.class));
		} else if  (action.equals("silenceRoom")) {
			// The task runs on the thread pool executor, so it is not queued behind AsyncTasks on
			// the default serial executor.
			silenceRoomTask = new SilenceRoomTask(MainActivity.this, sp);
			silenceRoomTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
		} 
		else if  (action.equals("showNewAlarmPopUp")) {
			
			String messageTitle = "";
		    String alertBodyTxt = "";
			String alertPriority = ""; 
			String guidAlarm = ""; 
			
			extras = intent.getExtras();
			if (extras != null) {
				// Loads the alarm by its guid. The title becomes bed and ward plus the alarm
				// title, and the body adds par1 and val1 only when val1 is not empty. Without
				// extras the popup still shows, with empty strings.
				Allarme alarmFromDb = new Allarme(mActivity);
				 guidAlarm = extras.getString("guidAl");
				 alarmFromDb.setAllarmeFromDB(guidAlarm);
				 alertPriority = extras.getString("theAlarm");
			     messageTitle = alarmFromDb.getBed() + " - " + alarmFromDb.getWard() + "\n" + extras.getString("alarmTitle");
			     alertBodyTxt = alarmFromDb.getVal1().equals("") ? getString(R.string.new_alarm_popup)  : alarmFromDb.getPar1() + " - "  +  alarmFromDb.getVal1() + "\n\n\n" +  getString(R.string.new_alarm_popup);
			}
		    
			showNewAlarm(messageTitle, alertBodyTxt, alertPriority, guidAlarm, Color.parseColor("#ff0000"));

			// The extras are cleared only after the popup has been built from them.
			if (extras != null)
				extras.clear();

		}

			else   {
				// Any other action, including the empty one, is handed to Utils.ManageHelpIntent
				// together with its extras.
				extras = intent.getExtras();
				Utils.ManageHelpIntent(mContext, mActivity, action, extras);
		    }
		
		super.onNewIntent(intent);
	}
	
	/**
	 * The department picker appears only when there is a bundle. The version and hospital name are
	 * stored either way, as empty strings when no bundle came. The version key written is
	 * spVersione.
	 */
	private void setDepartmentAndVersion(Bundle bundle) {
		String[] departments = null;
		String spVersion = ""; 
		String hospitalName = ""; 
		
		if (bundle != null){
			departments =  bundle.getStringArray("departments");
			spVersion = bundle.getString("spVersion");
			hospitalName = bundle.getString("hospitalName");
			showSelectDepartmentsDialog(departments);
		}
		
		Utils.putEditString(sp, "spVersione", spVersion);
		Utils.putEditString(sp, "hospitalName", hospitalName);
	}

	/**
	 * A missing bundle means a count of zero, which hides the badge. The buttons are shown in
	 * either case.
	 */
	private void updateNumAll(Bundle bundle) {
		int numAllNotTic = 0;
		
		if (bundle != null){
			numAllNotTic = bundle.getInt("numAllNotTic");
		}
		
		refreshAlarmTic(numAllNotTic);
		showButtons(true);
	}

	/**
	 * Restart only refreshes the status and stops the service; it does not start it again.
	 */
	private void restartIntent() {
		// Set Text Status
		setTextStatus();
		stopDroidPagerService();
		Log.d("MainActivity", "onNewIntentA");
	}

	
	/**
	 * The departments fill a spinner. OK requests a PIN for the selected name, and Cancel closes
	 * the install connection.
	 */
	private void showSelectDepartmentsDialog(String [] departments) {

		final Spinner spin = new Spinner(this);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, departments);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin.setAdapter(adapter);

		AlertDialog.Builder alertDial = new AlertDialog.Builder(
				this);
		alertDial.setTitle(R.string.select_department);
		alertDial.setIcon(R.drawable.generic);
		alertDial.setView(spin);
		alertDial.setCancelable(false);
		alertDial.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// Cancel assumes installConnection was set, as it is on the paths that lead to
				// this dialog.
				if (installConnection.isConnected())
					installConnection.disconnect();
			}
		}).create();
		alertDial.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface arg0, int arg1) {
				String department =  spin.getSelectedItem().toString();
				requestPinFromDep(department);
			}

		}).create();
		alertDial.create().show();
		
	}

	// -------------------------------------------------------------------------
	/**
	 * Costruisce l'indirizzo web sull'host privato o pubblico
	 */
	public String setConnection(String commandQuery) {
		if (!sp.getBoolean("PUBLICMODE", false))
			return "http://" + sp.getString("TCPHOST", "localhost") + ":"
					+ sp.getString("INDEXPORT", getString(R.string.index_port_default)) + commandQuery;
		else
			return "http://" + sp.getString("TCPHOSTPUBLIC", getString(R.string.host_public_default)) + ":"
					+ sp.getString("INDEXPORTPUBLIC", getString(R.string.index_port_public_default)) + commandQuery;
	}

	// -------------------------------------------------------------------------
	/**
	 * Restarta il Service
	 */
	public void restartService() {
		// Stops the service, clears manual stop and the disconnected-seconds counter, paints
		// waiting, then starts again. The 2 s pause inside stopDroidPagerService means the start
		// finds the service stopped and runs all checks anew.
		Utils.sendLogMessage(getApplicationContext(), "SMARTPAGER", "MA.restartService", "RESTARTED "+Utils.getPinAndUser(sp, globalVars, getApplicationContext()), Logger.LogType.Info);
		stopDroidPagerService();
		globalVars.setManuallyStopped(false);
		globalVars.setSecDisconnected(0);
		SetBackground(SmartPager.SPWaiting);
		startDroidPagerService();
	}

	// -------------------------------------------------------------------------
	/**
	 * onKeyDown: il tasto back è disabilitato
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// super is skipped for Back, so the key is not tracked and its key-up does not reach
		// onBackPressed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The text comes from Utils.getConnectionError, which takes globalVars, so it shows whatever
	 * error code was set just before.
	 */
	public void setError() {
		String connectionErrMesg = Utils.getConnectionError(globalVars, getApplicationContext());
		showError.setText(connectionErrMesg);
	}
	
	// ---------------------------------------------------------------------------
	/**
	 * 
	 * @param isActive
	 */
	public void setSoundIcon(Boolean isActive) {

		// Active picks one of two "on" icons depending on Hideassignonsound, so the icon shows
		// whether tapping will open the assignment page. Inactive shows audio off. The icon is
		// drawn at 70 percent of its intrinsic size.
		Drawable imgAudio;
		sound.setText("");
		if (isActive) {
			boolean hideAssignOnSound = sp.getString("Hideassignonsound", "")
					.equals("1");
			if (hideAssignOnSound)
				imgAudio = Utils.getDraw(R.drawable.audio_on_only, getApplicationContext());
			else
				imgAudio = Utils.getDraw(R.drawable.audio_on, getApplicationContext());
		}
		else
			imgAudio = Utils.getDraw(R.drawable.audio_off, getApplicationContext());

		imgAudio.setBounds(0, 0, (int) (imgAudio.getIntrinsicWidth() * 0.7), (int) (imgAudio.getIntrinsicHeight() * 0.7));
		sound.setCompoundDrawables(imgAudio, null, null, null);
	}
	
	// ---------------------------------------------------------------------------
	/**
	 * Set Text Status
	 */
	public void setTextStatus() {
		// The status text is built by Utils from the preferences and shared state.
		String txtStatus = Utils.getTextStatus(sp, globalVars, getApplicationContext());
		textStatus.setText(txtStatus);
	}
	
	@Override
	protected void onDestroy() {
		Log.d("ACTIVITY_MAIN", "ON_DESTROY TASKID:" + getTaskId());
		super.onDestroy();
	}

	/**
	 * Returns the application context captured in InitializeMainActivity; it is null before the
	 * first onCreate. ApolloListener and onStop rely on it.
	 */
	public static Context getContext() {
		return mContext;
	}

	// ---------------------------------------------------------------------------
	/**
	 * Invio dell'intent
	 */
	private void sendIntentLoadAlarmList() {
		// The active display is set before sending, so onStop on this screen sees another display
		// and does not show the widget.
		globalVars.setCanChange(true);
		globalVars.setActiveDisplayAlarmList();
		Intent intent = new Intent(getApplicationContext(), AlarmList.class);
		intent.setAction("ricarica_lista");
		// Request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending intent and replaces
		// its extras. FLAG_IMMUTABLE is required for pending intents on API 31 and later.
		PendingIntent pIntent =  PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		try {
			globalVars.setActiveDisplayAlarmList();
			pIntent.send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}

	private void sendIntentLoadMainAlarmStation() {
		globalVars.setCanChange(true);
		globalVars.setActiveDisplayMainAlarmStationDispl();
		Intent intent = new Intent(getApplicationContext(), AlarmMainStationActivity.class);
		intent.setAction("ricarica_lista");
		PendingIntent pIntent =  PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		try {
			globalVars.setActiveDisplayMainAlarmStationDispl();
			pIntent.send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The action string tells BedListActivity its mode: blue_code, silence_mode or ricarica_lista.
	 * Callers store the matching bed list action in globalVars before calling.
	 */
	private void sendIntentLoadBedList(String intentAction) {
		Intent intent = new Intent(getApplicationContext(), BedListActivity.class);
		intent.setAction(intentAction);
		PendingIntent pIntent =  PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		try {
			globalVars.setCanChange(true);
			globalVars.setActiveDisplayBedListDispl();
			pIntent.send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}
	// ---------------------------------------------------------------------------
	/**
	 * Configurazione del DroidPager Service
	 */
	private void configurationDroidPagerService() {

		// OK marks the service as manually stopped and paints grey before opening
		// ConfigurationActivity; the service itself is not stopped here. Back does nothing.
		AlertDialog.Builder alertDial = new AlertDialog.Builder(this);
		alertDial.setTitle(R.string.config_stop_service_title);
		alertDial.setIcon(R.drawable.admin); 
		alertDial.setMessage(R.string.config_stop_service_text);
		alertDial.setCancelable(false);
		alertDial.setPositiveButton(getString(R.string.ok_string),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface arg0, int arg1) {
						SetBackground(SmartPager.SPNotConnected);
			            // Sospendo il servizio fino alla notifica
			            globalVars.setManuallyStopped(true);
						globalVars.setCanChange(true);
						Intent intent = new Intent(getApplicationContext(),
								ConfigurationActivity.class); 
						globalVars.setActiveDisplayConfig();
						startActivity(intent);
					}
				}).create();
		alertDial.setNegativeButton(getString(R.string.back_string),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface arg0, int arg1) {
						// cancel
					}
				}).create();
		alertDial.create().show();
	}   

	/***
	 *
	 * CHANGE MODE
	 */


	/**
	 * Passa dalla modalità privata a quella pubblica e viceversa
	 */
	public void setPublic() {
		//Controllo l'esistenza del tcphostpublic e in caso negativo invio un messaggio
		//in caso positivo chiedo se cambiare modalità
		if (!sp.getString("TCPHOSTPUBLIC", "").equals("")){
			// OK flips PUBLICMODE, marks a manual stop, waits 2 s and restarts. The next start
			// builds addresses from the other host, and restartService clears the manual stop
			// again. Without a public host only a toast appears.
			AlertDialog.Builder alertDial = new AlertDialog.Builder(this);
			Utils.setTitleBuilder(alertDial, getString(R.string.change_mode));
			alertDial.setIcon(R.drawable.smartpager);
			alertDial.setCancelable(false);
			alertDial.setPositiveButton(getString(R.string.ok_string),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) 
			{
							//Imposto se il server si trova all'interno o all'esterno
							if (sp.getBoolean("PUBLICMODE", false))
								Utils.putEditBoolean(sp, "PUBLICMODE", false);
				else
					Utils.putEditBoolean(sp, "PUBLICMODE", true);
				// Grey is painted both before and after the flag is set; the second call sees the
				// manual stop.
				SetBackground(SmartPager.SPNotConnected);
				globalVars.setManuallyStopped(true);
				SetBackground(SmartPager.SPNotConnected);
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				restartService();
			}
			}).create();
			alertDial.setNegativeButton(getString(R.string.back_string),
					new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface arg0, int arg1) {
					// cancel
				}
			}).create();
			alertDial.create().show();
		}else 
			Toast.makeText(getApplicationContext(), getString(R.string.public_ip_no_set), Toast.LENGTH_LONG).show();
	}




	public EditText titleText;
	//Chiedo se l'utente vuole fare il relogon
	public void askUser() 
	{
		// loginAsk is set while the dialog is open. Back clears it; OK does not.
		globalVars.setLoginAsk(true);
		
		LinearLayout subLL = new LinearLayout(this);
		subLL.setOrientation(LinearLayout.VERTICAL);
		EditText editUser = new EditText(this);
		editUser.setInputType(InputType.TYPE_CLASS_TEXT);


		editUser.setHint("User");
		// A known login name is pre-filled and locked, so only the password can be entered.
		if (!globalVars.getLoginName().equals("")){
			editUser.setText(globalVars.getLoginName());
			editUser.setEnabled(false);
		} else {
			editUser.setEnabled(true);
		}

		subLL.addView(editUser);
		
		
		final EditText editPassword = new EditText(this);
		editPassword.setHint("Password");
		editPassword.setInputType(InputType.TYPE_CLASS_TEXT| InputType.TYPE_TEXT_VARIATION_PASSWORD);


		subLL.addView(editPassword);

		
		
		AlertDialog.Builder alertDial = new AlertDialog.Builder(this);
		alertDial.setIcon(R.drawable.password);
		Utils.setTitleBuilder(alertDial, getString(R.string.login));
		alertDial.setView(subLL);
		alertDial.setCancelable(false);



		final EditText finalUser = editUser;
		
	
		alertDial.setNegativeButton(R.string.back_string, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface arg0, int arg1) {
		            globalVars.setLoginAsk(false);
				// cancel
			}
		}).create();
		alertDial.setPositiveButton(R.string.ok_string, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface arg0, int arg1) {
				// An empty password opens the plain status page. Otherwise the user and password
				// are appended as the U and P query parameters.
				if (editPassword.getText().toString().equals("")){
					
					showWeb(setConnection("/stato?"));
					
					
				}else {					
					//Costruisco l'indirizzo con utente e password
					showWeb(setConnection("/stato?U=" + finalUser.getText().toString()+ "&P=" + editPassword.getText().toString()));
				}
			}

		}).create();
		alertDial.create().show();

	}

	/**
	 * Reuses the shared titleText field. The entered text is sent only as the U parameter of the
	 * status page.
	 */
	public void askPassword() {
		
		titleText = new EditText(this);
		titleText.setInputType(InputType.TYPE_CLASS_TEXT);

		AlertDialog.Builder alertDial = new AlertDialog.Builder(this);
		alertDial.setIcon(R.drawable.password);
		alertDial.setTitle(getString(R.string.password_title));

		alertDial.setView(titleText);
		alertDial.setCancelable(false);

		alertDial.setNegativeButton(R.string.back_string, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface arg0, int arg1) { }
		}).create();

		alertDial.setPositiveButton(R.string.ok_string, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				showWeb(setConnection("/stato?U=" + titleText.getText().toString()));
			}
		}).create();
		alertDial.create().show();
		
	}// FINE askPassword
	
	
	// ---------------------------------------------------------------------------
	/**
	 * Aggiorno la voce delle statistiche.
	 */
	public void showStatistics() {
		
		// Shows the app start time and the lost-connection and received-alarm counters from
		// preferences. Clear resets both counters to 0; cancel leaves them.
		AlertDialog.Builder alertDial = new AlertDialog.Builder(this);
		alertDial.setIcon(R.drawable.generic);
		alertDial.setTitle(getString(R.string.statistics_title));

		int nrConnectionLost = sp.getInt("STNOTCONNECTED", 0);
		String stringToShow = getString(R.string.statistics_body1) + globalVars.getDateTimeStartApp();
		stringToShow += "\n" + getString(R.string.statistics_body2) + " " + nrConnectionLost;
		stringToShow += "\n" + getString(R.string.statistics_body4) + " " + sp.getInt("STRECEIVEDALARM",0);
		alertDial.setMessage(stringToShow);
		alertDial.setCancelable(false);
		alertDial.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface arg0, int arg1) {
				// cancel
			}
		}).create();
		alertDial.setPositiveButton(R.string.clear, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface arg0, int arg1) {
				// Only the two counters are reset; the start time shown comes from globalVars and
				// is not touched.
				Utils.putEditInt(sp, "STNOTCONNECTED", 0);
				Utils.putEditInt(sp, "STRECEIVEDALARM", 0);
			}
		}).create();
		alertDial.create().show();
	}


	/**
	 * @param title : Titolo
	 * @param body : Messaggio
	 * @param tipo : "red" "yellow" "blue" etc.
	 * 
	 */
	public void showAllert(String title, String body, String tipo) {
		
		// The title background colour comes from Utils.getColorId for the tipo name. The dialog
		// cannot be cancelled, so OK is the only way out.
		AlertDialog.Builder alertDial = new AlertDialog.Builder(this);
		
		TextView titleTV = new TextView(this);
		Utils.setTitleTextView(titleTV, title); 
		

		int idColor = Utils.getColorId(tipo);
		titleTV.setBackgroundColor(idColor);
		

		titleTV.setTextColor(Color.WHITE);
		titleTV.setTextSize(20);

		TextView bodyTV = new TextView(this);
		bodyTV.setText(body);
		bodyTV.setPadding(10, 10, 10, 10);
		bodyTV.setGravity(Gravity.CENTER);
		bodyTV.setTextSize(15);

		alertDial.setCustomTitle(titleTV);
		alertDial.setView(bodyTV);

		alertDial.setIcon(R.drawable.generic);
		alertDial.setCancelable(false);

		alertDial.setPositiveButton(getString(R.string.ok_string),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface arg0, int arg1) {

					}
				}).create();
		// The extra button that opens the about page is added only when the title equals the
		// menu_info string.
		if (title.equals(getString(R.string.menu_info)))
			alertDial.setNeutralButton(getString(R.string.other),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					showWeb(setConnection("/about?"));
				}
			}).create();
		alertDial.create().show();
	}
	
	public void showAllertConn(String title, String body) {

		// Connection alert: restart calls restartService, and the other button opens the Wi-Fi
		// settings.
		AlertDialog.Builder alertDial = new AlertDialog.Builder(this);
		TextView titleTV = new TextView(this);
		Utils.setTitleTextView(titleTV, title);
		int idColor = Utils.getColorId("blue");
		titleTV.setBackgroundColor(idColor);
		
		titleTV.setTextColor(Color.WHITE);
		titleTV.setTextSize(20);


		TextView bodyTV = new TextView(this);
		bodyTV.setText(body);
		bodyTV.setPadding(10, 10, 10, 10);
		bodyTV.setGravity(Gravity.CENTER);
		bodyTV.setTextSize(15);


		alertDial.setCustomTitle(titleTV);
		alertDial.setView(bodyTV);
		alertDial.setCancelable(false);
		alertDial.setPositiveButton(getString(R.string.menu_restart),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				restartService();
			}
		}).create();
		alertDial.setNegativeButton(getString(R.string.open_setting),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				//Apro direttamente le impostazioni WIFI
				try {
					// The settings screen is opened by explicit package and class name. If that
					// throws, an error text appears on the main screen instead.
					Intent myIntent = new Intent(
							"android.intent.action.MAIN");
					myIntent.setClassName("com.android.settings",
							"com.android.settings.wifi.WifiSettings");
					startActivity(myIntent);
				} catch (Exception e) {
					showError.setText(R.string.spm_001_user);
				}
			}
		}).create();

		alertDial.create().show();

	}
	
	public void showAllertConnectionKO(String title, String body) {
		// Unlike showAllertConn, its restart button retries the PIN request for the stored
		// department rather than restarting the service.
		AlertDialog.Builder alertDial = new AlertDialog.Builder(this);
		TextView titleTV = new TextView(this);
		Utils.setTitleTextView(titleTV, title);
		int idColor = Utils.getColorId("blue");
		titleTV.setBackgroundColor(idColor);

		titleTV.setTextColor(Color.WHITE);
		titleTV.setTextSize(20);



		TextView bodyTV = new TextView(this);
		bodyTV.setText(body);
		bodyTV.setPadding(10, 10, 10, 10);
		bodyTV.setGravity(Gravity.CENTER);
		bodyTV.setTextSize(15);


		alertDial.setCustomTitle(titleTV);
		alertDial.setView(bodyTV);
		alertDial.setCancelable(false);
		alertDial.setPositiveButton(getString(R.string.menu_restart),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				requestPinFromDep(globalVars.getDepartment());
			}
		}).create();

		alertDial.create().show();

	}
	

	/**
	 * @param title : Titolo
	 * @param body : Messaggio
	 * @param tipo : "red" "yellow" "blue" etc.
	 * 
	 */
	public void showAllertIp(String title, String body, String tipo) {

		// Host entry dialog, pre-filled with the current host, with a clear icon on the right. Yes
		// stores the host and starts enrollment; Back sets error 5 and paints grey.
		titleText = new EditText(this);
		titleText.setText("");
		titleText.setText(Utils.getHost(getApplicationContext()));
		final Drawable x = Utils.getDraw(R.drawable.no, getApplicationContext());
		x.setBounds(0, 0, x.getIntrinsicWidth(), x.getIntrinsicHeight());
		boolean hostNull = getText(R.string.host_default).toString().equals("");
		titleText.setCompoundDrawables(null, null, hostNull ? null : x, null);
		// Clears the text when an up event lands within the icon from the right padding. With a
		// 600 px field, 20 px padding and a 48 px icon, any x above 532 clears. Returning false
		// lets the field handle the touch too.
		titleText.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				if (titleText.getCompoundDrawables()[2] == null) {
					return false;
				}
				if (event.getAction() != MotionEvent.ACTION_UP) {
					return false;
				}
				//Il tocco sull'icona a destra cancella il testo
				if (event.getX() > titleText.getWidth()
						- titleText.getPaddingRight() - x.getIntrinsicWidth()) {
					titleText.setText("");
					titleText.setCompoundDrawables(null, null, null, null);
				}
				return false;

			}
		});

		// The clear icon appears whenever the text is not empty and disappears when it is.
		titleText.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				titleText.setCompoundDrawables(null, null, titleText.getText()
						.toString().equals("") ? null : x, null);
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}

		});


		TextView titleTV = new TextView(this);
		Utils.setTitleTextView(titleTV, title); 
		int idColor = Utils.getColorId(tipo);
		titleTV.setBackgroundColor(idColor);
		titleTV.setTextColor(Color.WHITE);
		titleTV.setTextSize(20);

		AlertDialog.Builder alertDial = new AlertDialog.Builder(this);
		alertDial.setCustomTitle(titleTV);
		alertDial.setView(titleText);
		alertDial.setMessage(body);
		alertDial.setIcon(R.drawable.network);
		alertDial.setCancelable(false);
		alertDial.setPositiveButton(getString(R.string.yes),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface arg0, int arg1) {
						// The trimmed host goes to TCPHOST or TCPHOSTPUBLIC depending on
						// PUBLICMODE, matching how setConnection picks the host.
						String host = titleText.getText().toString().trim();
						//Imposto lo stato pubblico o privato
						if (!sp.getBoolean("PUBLICMODE", false))
							Utils.putEditString(sp, "TCPHOST", host);
						else 
							Utils.putEditString(sp, "TCPHOSTPUBLIC", host);
						// The install connection gets the error listener as well, so error frames
						// also reach ApolloListener.message, and then the department list is
						// requested.
						if (isValidTcp()) 
						{
							
							installConnection = ApolloConnection.sendRequestInstallMessage(sp, installListener, mContext);
							installConnection.addErrorListener(installErrorListener);

							waitDepartmentList();
						} else {
							showAllertIp(getString(R.string.error_ip),
									getString(R.string.check_ip), "red");
						}

					}
				}).create();
		alertDial.setNegativeButton(getString(R.string.back_string),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface arg0, int arg1) {
						// cancel
						globalVars.setConnectionError(5);
						SetBackground(SmartPager.SPNotConnected);	
					}

				}).create();

		alertDial.create().show();
	}
	
	private boolean isValidTcp() {
		return true;

	}
	
	/**
	 * Mostra l'alert per abilitare la modalità background
	 */
	private void AskBackgroundModeConfirm(final boolean onBackgroundMode) {
		

		// Yes toggles onBackgroundMode and sets ShowWidget to 1. It is only reached when
		// background mode is off, so it turns the mode on.
		AlertDialog.Builder alertDial = new AlertDialog.Builder(this);
		TextView titleTV = new TextView(this);
		titleTV.setText(getString(R.string.menu_only_service));
		int idColor = Utils.getColorId("blue");
		titleTV.setBackgroundColor(idColor);
		titleTV.setGravity(Gravity.CENTER);
		titleTV.setTextColor(Color.WHITE);
		titleTV.setTextSize(20);


		TextView bodyTV = new TextView(this);
		bodyTV.setText(getString(R.string.ask_menu_only_confirm));
		bodyTV.setPadding(10, 10, 10, 10);
		bodyTV.setGravity(Gravity.CENTER);
		bodyTV.setTextSize(15);


		alertDial.setCustomTitle(titleTV);
		alertDial.setView(bodyTV);


		alertDial.setIcon(R.drawable.important);
		alertDial.setCancelable(false);





		alertDial.setNegativeButton(getString(R.string.no),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface arg0, int arg1) {
						// cancel
					}
				}).create();


		alertDial.setPositiveButton(getString(R.string.yes),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface arg0, int arg1) {
						// ShowWidget is set together with the mode change.
						Utils.putEditBoolean(sp, "onBackgroundMode", !onBackgroundMode);				
						Utils.putEditInt(sp, "ShowWidget", 1);
					}
				}).create();

		alertDial.create().show();


	}
	/**
	 * Mostra l'alert per la conferma di STOP
	 **/
	private void AskStopConfirm() {
		

		// The manual stop flag is set before the dialog shows, so focus and stop handling treat
		// the service as stopped while the question is open. No clears the flag; Yes keeps it and
		// paints grey.
		AlertDialog.Builder alertDial = new AlertDialog.Builder(this);
		TextView titleTV = new TextView(this);
		titleTV.setText(getString(R.string.stop_service));
		int idColor = Utils.getColorId("blue");
		titleTV.setBackgroundColor(idColor);
		titleTV.setGravity(Gravity.CENTER);
		titleTV.setTextColor(Color.WHITE);
		titleTV.setTextSize(20);


		TextView bodyTV = new TextView(this);
		bodyTV.setText(getString(R.string.ask_stop_service_confirm));
		bodyTV.setPadding(10, 10, 10, 10);
		bodyTV.setGravity(Gravity.CENTER);
		bodyTV.setTextSize(15);


		alertDial.setCustomTitle(titleTV);
		alertDial.setView(bodyTV);


		alertDial.setIcon(R.drawable.important);
		alertDial.setCancelable(false);

		alertDial.setNegativeButton(getString(R.string.no),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface arg0, int arg1) {
						globalVars.setManuallyStopped(false);
						// cancel
					}
				}).create();


		alertDial.setPositiveButton(getString(R.string.yes),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface arg0, int arg1) {
						SetBackground(SmartPager.SPNotConnected);
						globalVars.setManuallyStopped(true);
						SetBackground(SmartPager.SPNotConnected);
					}
				}).create();
		AlertDialog ad = alertDial.create();
		// Set before show(), so SetBackground inside the Yes handler already sees the manual stop.
		globalVars.setManuallyStopped(true);
		ad.show();

	}

	/**
	 * Richiede la lista dei reparti al server
	 */
	protected void waitDepartmentList() {
		// Opens the install connection lazily, then sends ip 1 with the value of Utils.getImei.
		// The reply, a type 10 frame addressed to that value, is handled in ApolloListener.
		if (installConnection == null)
			installConnection = ApolloConnection.sendRequestInstallMessage(sp, installListener, mContext);

		Map<String, String> userParams = new HashMap<String, String>();
		userParams.put("ip", "1");
		userParams.put("mac", Utils.getImei(getApplicationContext()));

		// A failed send reopens the host dialog, blue for an empty host and red otherwise, so the
		// user can fix the address and retry.
		boolean messageOk = ApolloConnection.sendMessage(userParams, sp, getApplicationContext());

		if (!messageOk) {
			boolean hostNull = Utils.getHost(getApplicationContext()).equals("");
			if (hostNull)
				showAllertIp(getString(R.string.host_title),
						getString(R.string.check_ip), "blue");
			else
				showAllertIp(getString(R.string.error_ip),
						getString(R.string.check_ip), "red");
		}
	}

	/**
	 * Richiede il PIN per il reparto scelto
	 */
	private void requestPinFromDep(String department) {
		// Opens a connection when none exists or the old one dropped. It stores the department,
		// then sends ip 2 with the device value and the department. A type 11 reply carries the
		// PIN.
		if (installConnection == null || !installConnection.isConnected())
			installConnection = ApolloConnection.sendRequestInstallMessage(sp, installListener, mContext);

		globalVars.setDepartment(department);

		Map<String, String> userParams = new HashMap<String, String>();
		userParams.put("ip", "2");
		userParams.put("mac", Utils.getImei(getApplicationContext()));
		userParams.put("dep", department);

		boolean messageOk = ApolloConnection.sendMessage(userParams, sp, getApplicationContext());

		if (!messageOk) {
			showAllertConnectionKO(getString(R.string.errorConnected),
					getString(R.string.check_connected));
			// On failure a retry dialog is shown and the connection is closed. The retry opens a
			// new connection through the null-or-disconnected check above.
			if (installConnection.isConnected())
				installConnection.disconnect();
		}
	}


	/**
	 * Entering admin mode asks for a password. Leaving it shows no input field, so OK goes
	 * straight through. OK toggles the admin flag; the menus follow on their next rebuild.
	 */
	public void setAdminUser(final boolean isAdminMenu) {

		titleText = new EditText(this);
		titleText.setInputType(InputType.TYPE_CLASS_TEXT| InputType.TYPE_TEXT_VARIATION_PASSWORD);

		AlertDialog.Builder alertDial = new AlertDialog.Builder(this);

		if (isAdminMenu) {
			alertDial.setIcon(R.drawable.password);
			Utils.setTitleBuilder(alertDial, getString(R.string.password_title));
			alertDial.setView(titleText);
		} else {
			alertDial.setIcon(R.drawable.password);
			Utils.setTitleBuilder(alertDial, getString(R.string.normal_button));
		}
		alertDial.setCancelable(false);

		alertDial.setNegativeButton(R.string.back_string, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface arg0, int arg1) {
				// cancel
			}
		}).create();
		alertDial.setPositiveButton(R.string.ok_string, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface arg0, int arg1) {
				//Se si torna al menu dell'utente passa per forza, altrimenti
				//controllo il corretto settaggio della password
				if (!isAdminMenu || (titleText.getText().toString().equals(sp.getString("ADMINPASSWORD", getString(R.string.password_admin_default))) && isAdminMenu)){
					globalVars.setAdmin(!globalVars.getIsAdmin());
					if (isAdminMenu)
						showAllert(getString(R.string.password_ok), "", "green");
				} else {
					showAllert(getString(R.string.password_ko), "", "red");
				}
			}
		}).create();

		alertDial.create().show();

	}

	// Indica i secondi in cui la stanza rimane in silenzio 
	public void setSilenceText(String secToWait) {
		// Builds two lines: the bed string with the silenced bed's name, then the silence_for
		// string, the given seconds and the seconds string.
		String strSilenceRoom = getString(R.string.bed) + " " + globalVars.getSilenceRoomBedName() + "\n" +
		getString(R.string.silence_for) + " " + secToWait + " " + getString(R.string.seconds);
		txtSilenceRoom.setText(strSilenceRoom);
	}


	
	/***
	 * 
	 * 
	 * Dialog Allarmi entranti
	 * 
	 * 
	 */

	public  void showNewAlarm(String titleText, String bodyText, String alertPriority, String guidAlarm, int idColor) {
		
		// Alarm popup with a coloured title. Yes opens AlarmDetail with action alarm_send, passing
		// the guid, priority and title, and clears loginAsk. No cancels a notification by a fixed
		// id.
		AlertDialog.Builder alertDial = new AlertDialog.Builder(this);

		TextView titleTV = new TextView(this);
		titleTV.setText(titleText);
		titleTV.setBackgroundColor(idColor);
		titleTV.setGravity(Gravity.CENTER);
		titleTV.setTextColor(Color.WHITE);
		titleTV.setTextSize(20);


		TextView bodyTV = new TextView(this);
		bodyTV.setText(bodyText);
		bodyTV.setPadding(10, 10, 10, 10);
		bodyTV.setGravity(Gravity.CENTER);
		bodyTV.setTextSize(15);


		alertDial.setCustomTitle(titleTV);
		alertDial.setView(bodyTV);
		alertDial.setCancelable(false);

		alertDial.setPositiveButton(getString(R.string.yes),new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface arg0, int arg1) {
						globalVars.setLoginAsk(false);
						Intent intent = new Intent(getApplicationContext(), AlarmDetail.class);
						intent.setAction("alarm_send");
						intent.putExtra("guidAl", guidAlarm);
				        intent.putExtra("theAlarm", alertPriority);
				        intent.putExtra("alarmTitle", titleText);
				        PendingIntent pIntent =  PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				        try {
				            globalVars.setCanChange(true);
				            
				            globalVars.setActiveDisplayAlarmDetail(); 
				            pIntent.send();
				           
				        } catch (PendingIntent.CanceledException e) {
				            e.printStackTrace();
				        } 
				
					}
		}).create();
		alertDial.setNeutralButton(getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							NotificationManager notMng = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						    notMng.cancel(5000001);
						}
		}).create();


		alertDial.create();
		alertDial.create().show();

	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	
	/**
	 * 
	 *  CALLBACK BUS
	 * 
	 * 
	 */
	private class ApolloListener implements Listener
	{

		/**
		 * Reads header f as a frame whose fields come from Utils.getHL7 and getHL7Int. Field 1 is
		 * the type, 10 for departments and 11 for the PIN. Field 2 must equal this device's
		 * Utils.getImei value, so replies for other devices are ignored. Screen work is passed on
		 * as intents to MainActivity.
		 */
		@Override
		public void message(Map headers, String body) 
		{
			 	if (headers!=null)
				{
						String frame = headers.get("f").toString();

						// The type is parsed twice, once for each check. A frame whose type is
						// neither 10 nor 11 is ignored.
						boolean isDepartmentslMess = Utils.getHL7Int(MainActivity.getContext(), frame, 1) == 10;
						boolean isPinMess = Utils.getHL7Int(MainActivity.getContext(), frame, 1) == 11;
						if (isDepartmentslMess && Utils.getHL7(MainActivity.getContext(), frame, 2).equals(Utils.getImei(MainActivity.getContext())))
							manageDepartments(Utils.getHL7(MainActivity.getContext(), frame, 3), Utils.getHL7(MainActivity.getContext(), frame, 4), Utils.getHL7(MainActivity.getContext(), frame, 5));


						if (isPinMess && Utils.getHL7(MainActivity.getContext(), frame, 2).equals(Utils.getImei(MainActivity.getContext())))
						{
							String pin = Utils.getHL7(MainActivity.getContext(), frame, 3);
							Utils.putEditString(sp, "TCPPIN", pin);
							setPin(pin);
							// After the PIN is stored, the install connection is closed, ending
							// enrollment.
							if (installConnection.isConnected())
								installConnection.disconnect();
						}
				}
		}

		/**
		 * Sends the setPin action through Utils.sendGenericIntent along with the current active
		 * display. The PIN itself is read back from TCPPIN, not from the intent.
		 */
		private void setPin(String pin) {

			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			intent.setAction("setPin");

			//Invio intent
			Utils.sendGenericIntent(intent, getApplicationContext(), sp, globalVars.getActiveDisplay(), true);

		}
		
		/**
		 * Splits the comma-separated list into the array used by the spinner; "A,B,C" gives three
		 * entries. The version and hospital name travel as extras to setDepartmentAndVersion.
		 */
		private void manageDepartments(String department, String spVersion,
				String hospName) {

			String [] departments = department.split(",");

			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			intent.setAction("setDepartmensVersion");
			intent.putExtra("departments", departments); 
			intent.putExtra("spVersion", spVersion); 
			intent.putExtra("hospitalName", hospName); 
			//Invio intent
			Utils.sendGenericIntent(intent, getApplicationContext(), sp, globalVars.getActiveDisplay(), true);

		}
	}
	

}
