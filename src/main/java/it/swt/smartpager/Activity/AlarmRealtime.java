/*
 * Shows one alarm in real time and acts on each intent that reaches it, choosing its work by the
 * intent action in setAlarm, which both onCreate and onNewIntent call. Alarms are loaded from the
 * local database by guid into an Allarme. Then settaParametri, settaImmagine and settaTic paint
 * the values, colors, trend arrows and icons, while a multidevice alarm switches to a list layout
 * filled through RealTimeTask and caricaPagina. The preference file sp is named by the droidpager
 * entry of the default preferences and is resolved again on create, on each intent and on resume.
 * The SmartPager application object holds the shared alarm guid, the bed and device ids, and which
 * screen is active. Each of the three navigation buttons first sends an rt 0 message for the
 * current alarm through closeRealtime, and below Android Q the status bar is collapsed repeatedly
 * while the window lacks focus.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.swt.smartpager.Adapters.RowParameterAdapter;
import it.swt.smartpager.Classes.Allarme;
import it.swt.smartpager.Classes.Device;
import it.swt.smartpager.Classes.Logger;
import it.swt.smartpager.Communication.ApolloConnection;
import it.swt.smartpager.Communication.RealTimeTask;
import it.swt.smartpager.R;
import it.swt.smartpager.SmartPager;
import it.swt.smartpager.Utilities.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class AlarmRealtime extends Activity {

	/**
	 * Header views are bound by initComponentBase for both layouts; the four name, value and trend
	 * rows and imgStop are bound only by initComponent.
	 */
	TextView txtBed, txtTitle, txtConnected, txtData, txtTime, txtParameter, txtAlarmParameters, txtParameter2,
			txtAlarmParameters2, txtParameter3, txtAlarmParameters3, txtParameter4,
			txtAlarmParameters4;
	ImageView alarmType, imgStop, imgTic, imgTrend, imgTrend2, imgTrend3, imgTrend4;
	RelativeLayout body;

	/**
	 * Alarm currently shown, set by the ask_real_time and alarm_status_change actions and read by
	 * the buttons on leaving; it stays null until one of those actions runs.
	 */
	Allarme alarm;
	private TextView btnClose, btnAlarmList, btnAlarmDetail;
	public Button btnRefresh;
	public SharedPreferences sp;
	private SharedPreferences droidPagerPref;
	private String droidPagerStr;
	/**
	 * Assigned in onCreate and, if still null, again in onNewIntent.
	 */
	private SmartPager globalVars;
	
	// per il refresh del dispositivo
	public RealTimeTask devDetailTask = null;

	public ListView listView;
	public RowParameterAdapter adapter;

	HashMap<String, String> map = new HashMap<String, String>();
	boolean hack = false;

	/**
	 * Created on the first loss of focus; currentFocus and isPaused are read by the collapse loop
	 * on every tick to decide whether to keep going.
	 */
	Handler collapseNotificationHandler;
	boolean currentFocus;
	boolean isPaused;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Stored before any check so a running collapse loop sees focus come back and stops.
		this.currentFocus = hasFocus;

		// Collapsing applies only when the pager was not stopped by hand and is not in background
		// mode.
		if(!globalVars.getManuallyStopped())
		{
			if (!sp.getBoolean("onBackgroundMode", false)) {
				if (!hasFocus) {
					if (collapseNotificationHandler == null) {
						collapseNotificationHandler = new Handler();
					}
					// On Q and later nothing is posted, although the handler is still created.
					if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
						collapseNow();
					}
				}
			}
		}
		super.onWindowFocusChanged(hasFocus);
	}

	// chiude la barra di stato finché l'activity non ha il focus
	public void collapseNow() {
		if (!currentFocus && !isPaused) {
			// The first collapse runs 300 ms after focus is lost, then every 100 ms; the loop ends
			// on the first tick that finds focus regained or the activity paused, since the
			// runnable reposts itself only while both flags allow it.
			collapseNotificationHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The service is fetched by its string name and collapsePanels is looked up at
					// run time because StatusBarManager is not part of the public SDK.
					Object statusBarService = getSystemService("statusbar");
					Class<?> statusBarManager = null;
					Method collapse = null;

					try {
						statusBarManager = Class.forName("android.app.StatusBarManager");
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
					try {
						collapse = statusBarManager.getMethod("collapsePanels");
					} catch (NoSuchMethodException e) {
						e.printStackTrace();
					}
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

					if (!currentFocus && !isPaused) {
						collapseNotificationHandler.postDelayed(this, 100L);
					}

				}
			}, 300L);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Setting this makes the collapse loop stop at its next tick.
		isPaused = true;
		Utils.CheckOnPause(getApplicationContext(), globalVars, this, sp);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (globalVars == null)
			globalVars = (SmartPager) getApplication();

		this.setAlarm(intent);
	}

	@Override
	protected void onStop() {
		Utils.stopFunction(getApplicationContext(), sp);
		super.onStop();
	}

	private void settaTic(Allarme alarm) {
		imgTic.setImageResource(Utils.getTicOffImg(alarm));
	}

	private void settaImmagine(Allarme alarm) {
		// A result of -1 means no icon for this alarm, so the image shown before is kept.
		int imgAl = Utils.getAlarmIco(alarm, sp);
		if (imgAl != -1)
			alarmType.setImageResource(imgAl);
	}

	/**
	 * Fills the four parameter rows: for slot N the name goes to the txtAlarmParameters view, the
	 * value to the txtParameter view, both take the color from Utils.getColor(colN), and the trend
	 * arrow comes from trdN. Example: par2 "IMG" with val2 "37" shows the nd string in both views
	 * of row 2.
	 */
	private void settaParametri(Allarme alarm) {

		// prendo i trend e i colori
		int t_parameter1 = alarm.getTrd1();
		int t_parameter2 = alarm.getTrd2();
		int t_parameter3 = alarm.getTrd3();
		int t_parameter4 = alarm.getTrd4();
		int c_parameter1 = alarm.getCol1();
		int c_parameter2 = alarm.getCol2();
		int c_parameter3 = alarm.getCol3();
		int c_parameter4 = alarm.getCol4();

		String bed = alarm.getBed();
		String reparto = alarm.getWard();
		String data = alarm.getDt_inv();

		String parametro1 = alarm.getPar1();
		String parametro2 = alarm.getPar2();
		String parametro3 = alarm.getPar3();
		String parametro4 = alarm.getPar4();

		String valore1 = alarm.getVal1();
		String valore2 = alarm.getVal2();
		String valore3 = alarm.getVal3();
		String valore4 = alarm.getVal4();

		String dataOraAl = alarm.getDt_al();

		// controllo se compare IMG al posto di un valore
		if (parametro1.equals("IMG")) {
			parametro1 = "";
			valore1 = "";
		}
		if (parametro2.equals("IMG")) {
			parametro2 = "";
			valore2 = "";
		}
		if (parametro3.equals("IMG")) {
			parametro3 = "";
			valore3 = "";
		}
		if (parametro4.equals("IMG")) {
			parametro4 = "";
			valore4 = "";
		}

		// parametri allarme
		if (!parametro1.equals("")) {
			txtAlarmParameters.setText(parametro1);
		} else {
			txtAlarmParameters.setText(R.string.nd);
		}
		if (!parametro2.equals("")) {
			txtAlarmParameters2.setText(parametro2);
		} else {
			txtAlarmParameters2.setText(R.string.nd);
		}
		if (!parametro3.equals("")) {
			txtAlarmParameters3.setText(parametro3);
		} else {
			txtAlarmParameters3.setText(R.string.nd);
		}
		if (!parametro4.equals("")) {
			txtAlarmParameters4.setText(parametro4);
		} else {
			txtAlarmParameters4.setText(R.string.nd);
		}

		// parametri real time
		if (!valore1.equals("")) {
			txtParameter.setText(valore1);
		} else {
			txtParameter.setText(R.string.nd);
		}
		txtParameter.setTextColor(Utils.getColor(c_parameter1));
		txtAlarmParameters.setTextColor(Utils.getColor(c_parameter1));
		imgTrend.setImageResource(Utils.getImgTrend(t_parameter1));

		if (!valore2.equals("")) {
			txtParameter2.setText(valore2);
		} else {
			txtParameter2.setText(R.string.nd);
		}
		txtParameter2.setTextColor(Utils.getColor(c_parameter2));
		txtAlarmParameters2.setTextColor(Utils.getColor(c_parameter2));
		imgTrend2.setImageResource(Utils.getImgTrend(t_parameter2));

		if (!valore3.equals("")) {
			txtParameter3.setText(valore3);
		} else {
			txtParameter3.setText(R.string.nd);
		}
		txtParameter3.setTextColor(Utils.getColor(c_parameter3));
		txtAlarmParameters3.setTextColor(Utils.getColor(c_parameter3));
		imgTrend3.setImageResource(Utils.getImgTrend(t_parameter3));

		if (!valore4.equals("")) {
			txtParameter4.setText(valore4);
		} else {
			txtParameter4.setText(R.string.nd);
		}
		txtParameter4.setTextColor(Utils.getColor(c_parameter4));
		txtAlarmParameters4.setTextColor(Utils.getColor(c_parameter4));
		imgTrend4.setImageResource(Utils.getImgTrend(t_parameter4));

		// Header fields are overwritten only when the alarm has data for them; an empty bed or
		// ward leaves the earlier text in place.
		if (!bed.equals("") && !reparto.equals(""))
			txtBed.setText(alarm.getBed() + " - " + alarm.getWard());
		if (!data.equals(""))
			txtData.setText(alarm.getDt_inv());
		if (!dataOraAl.equals(""))
			txtTime.setText(dataOraAl);

		// Runs last so the masked text replaces the bed line written above.
		if (sp.getInt("assistenceMode", 0) == 1) { // se non ha permessi per area paziente sono a *********
			txtBed.setText(alarm.getBed() + " - ********* ");
		}
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Utils.globalHandlerException(getApplicationContext(), "AL-RT");
		// The droidpager entry falls back to the literal name "empty" when it is not set.
		droidPagerPref = PreferenceManager.getDefaultSharedPreferences(this);
		droidPagerStr = droidPagerPref.getString("droidpager", "empty");
		sp = getSharedPreferences(droidPagerStr, Activity.MODE_PRIVATE);

		// The single-device layout is set first so initComponent can bind its views; setAlarm may
		// then swap to the multidevice layout.
		setContentView(R.layout.activity_alarm_realtime);
		if (globalVars == null)
			globalVars = (SmartPager) getApplication();
		initComponent();
		this.setAlarm(this.getIntent());
	}

	private void setAlarm(Intent intent) {
		// Resolved again on every intent, so a change of the droidpager name takes effect without
		// recreating the activity.
		droidPagerPref = PreferenceManager.getDefaultSharedPreferences(this);
		droidPagerStr = droidPagerPref.getString("droidpager", "empty");
		sp = getSharedPreferences(droidPagerStr, Activity.MODE_PRIVATE);
		Utils.setOrientation(sp, this);
		globalVars.setActiveDisplayAlarmRealtime();

		String action = "";
		// utilizzo azione per vedere da cosa proviene: sleep o notifica?
		if (intent.getAction() != null)
			action = intent.getAction();
		Log.d("tipologia update", action);

		// ask_real_time opens a stored alarm by its guid extra; the guid is also saved globally so
		// alarm_status_change can reload it later.
		if (action.equals("ask_real_time")) {
			// primo avvio con allarme
			Bundle extras = intent.getExtras();
			if (extras != null) {
				alarm = new Allarme(getApplicationContext());
				String alarmID = extras.getString("guidAl");

				globalVars.setAlarmGuid(alarmID);

				alarm = new Allarme(getApplicationContext());
				alarm.setAllarmeFromDB(alarmID);

				// Any id other than empty or 0 selects the list layout, and the bed and device ids
				// are stored globally as ints under the tags given to strToInt.
				if (alarm.getId_bed().equals("") || alarm.getId_bed().equals("0")) { // non è un allarme multidevice
					setContentView(R.layout.activity_alarm_realtime);
					initComponent();
				} else {
					setContentView(R.layout.activity_alarm_realtime_new);
					initComponentNew();
					globalVars.setBedId(Utils.strToInt(getApplicationContext(), alarm.getId_bed(), "idBedRealTime"));
					globalVars.setDevId(Utils.strToInt(getApplicationContext(), alarm.getId_device(), "idDeviceRealTime"));

					// A new fetch starts only if no device list task is already running; the list
					// is hidden while it starts.
					if (!globalVars.getDeviceListTaskActive()){
						listView.setVisibility(View.GONE);
						devDetailTask = new RealTimeTask(this, sp);
						devDetailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
					}

				}

				String testo1 = "";
				testo1 = alarm.getBed() + " - " + alarm.getWard();
				txtTitle.setText(alarm.getTitle());
				txtBed.setText(testo1);

				settaParametri(alarm);
				settaImmagine(alarm);
				settaTic(alarm);
			}
		} else if (action.equals("newAlarm")) {
			// nuovo allarme: popup di conferma
			String alarmTitolo = "";
			String alarmTesto = "";
			String hl7 = "";
			String idAlarm = "";

			Bundle extras = intent.getExtras();
			if (extras != null) {

				Allarme alarm = new Allarme(getApplicationContext());
				idAlarm = extras.getString("guidAl");

				alarm.setAllarmeFromDB(idAlarm);

				hl7 = extras.getString("theAlarm");
				alarmTitolo = alarm.getBed() + " - " + alarm.getWard() + "\n"

						+ extras.getString("alarmTitle");

				// With no first value the message is only the prompt text; otherwise the first
				// parameter and value come first, e.g. "HR - 140", then blank lines and the
				// prompt.
				if (alarm.getVal1().equals("")) {
					alarmTesto = getString(R.string.new_alarm_popup);
				} else {
					alarmTesto = alarm.getPar1() + " - " + alarm.getVal1() + "\n\n\n"

							+ getString(R.string.new_alarm_popup);
				}
			}

			// Shown even when extras are null, then with empty title, text and ids.
			showNewAlarm(alarmTitolo, alarmTesto, hl7, idAlarm, Color.parseColor("#ff0000"));

			// The extras are cleared only after the popup has copied what it needs.
			if (extras != null)
				extras.clear();

			Log.v("BCKAC", "postmessaggio");

		} else if (action.equals("update_real_time")) {
			// intent da socket durante real time

			Bundle extras = intent.getExtras();
			String alarmRealInv = "";

			if (extras != null) {
				alarmRealInv = extras.getString("alarm_rt");
			}
			Allarme al = new Allarme(getApplicationContext());

			// The alarm_rt extra is turned into HL7 by Utils.getHL7, loaded into a fresh Allarme,
			// stored for real time under its guid and repainted; the stop icon is cleared since a
			// live update arrived.
			String hl7 = Utils.getHL7(getApplicationContext(), alarmRealInv, 1);
			al.setAllarme(hl7, alarmRealInv);
			al.setDBAllarmForRealTime(al.getGuid());

			settaParametri(al);
			settaImmagine(al);
			settaTic(al);
			imgStop.setImageResource(R.drawable.empty);

		} else if (action.equals("update_real_time_stop")) {
			// Only the stopped icon changes; the values stay as last painted.
			imgStop.setImageResource(R.drawable.stoped);
		} else if (action.equals("alarm_status_change")) {

			alarm = new Allarme(getApplicationContext());

			// Reloads by the guid saved globally, so it repaints the alarm that ask_real_time
			// opened last.
			String alarmId = globalVars.getAlarmGuid();
			alarm = new Allarme(getApplicationContext());
			alarm.setAllarmeFromDB(alarmId);
			String testo = "";

			testo = alarm.getBed() + " - " + alarm.getWard();
			txtTitle.setText(alarm.getTitle());
			txtBed.setText(testo);

			settaParametri(alarm);
			settaImmagine(alarm);
			settaTic(alarm);
		} else {
			// Any other action goes to Utils.ManageHelpIntent with its extras.
			Utils.ManageHelpIntent(getApplicationContext(), this, action, intent.getExtras());
		}

		// After every action the connection banner is refreshed; a missing CMS connection counts
		// as an error even when getSPConnection reports connected.
		int connessione = globalVars.getSPConnection();
		if (globalVars.getNoCMSConnection()) {
			connessione = SmartPager.SPError;
		}

		if (connessione == SmartPager.SPConnected) {
			txtConnected.setText("");
			// Alpha 00 makes the banner fully transparent while connected.
			txtConnected.setBackgroundColor(Color.parseColor("#008cb313"));
		} else {

			// In any state other than SPConnected, all notifications are stopped, the red
			// not-connected banner shows and the stop icon is set.
			Utils.StopAllNotifications(getApplicationContext(), "AlarmRealtime", "SetAlarm", "", "");
			txtConnected.setText(R.string.notConnected);
			txtConnected.setBackgroundColor(Color.parseColor("#ff0000"));
			imgStop.setImageResource(R.drawable.stoped);
		}

	}

	/**
	 * Binds the header views and the three navigation buttons common to both layouts.
	 */
	private void initComponentBase() {
		txtBed = (TextView) findViewById(R.id.textBed);
		txtTitle = (TextView) findViewById(R.id.textTitle);
		txtConnected = (TextView) findViewById(R.id.textConnectAlarmRealTime);
		imgTic = (ImageView) findViewById(R.id.imgTicRT);
		txtData = (TextView) findViewById(R.id.textData);
		txtTime = (TextView) findViewById(R.id.textTime);
		alarmType = (ImageView) findViewById(R.id.imageAlarmType);


		btnClose = (TextView) findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The global flags canChange and the active display are switched before
				// MainActivity is started.
				closeRealtime(alarm);

				// sbianco le notifiche in alto a sinistra
				Utils.sendNumAllNotTic(getApplicationContext());

				globalVars.setCanChange(true);
				globalVars.setActiveDisplayMainActivity();

				Intent i = new Intent(getApplicationContext(), MainActivity.class);
				startActivity(i);

			}
		});

		btnAlarmList = (TextView) findViewById(R.id.btnAlarmList);
		btnAlarmList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeRealtime(alarm);

				// Request code 0 with FLAG_UPDATE_CURRENT means a pending intent for the same
				// target is reused with this intent's data.
				Intent intent = new Intent(getApplicationContext(), it.swt.smartpager.Activity.AlarmList.class);
				intent.setAction("ricarica_lista");
				PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

				try {
					globalVars.setCanChange(true);
					globalVars.setActiveDisplayAlarmList();
					pendingIntent.send();
				} catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
				}
			}

		});

		btnAlarmDetail = (TextView) findViewById(R.id.btnAlarmDetail);
		btnAlarmDetail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A screen opened by newAlarm has no alarm of its own, so there is no detail to open.
				if (alarm == null)
					return;
				closeRealtime(alarm);

				Intent intent = new Intent(getApplicationContext(), it.swt.smartpager.Activity.AlarmDetail.class);
				intent.setAction("alarm_send");
				// The guid extra lets AlarmDetail open this same alarm.
				intent.putExtra("guidAl", alarm.getGuid());
				PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

				try {
					// esco, ed avvio il dettaglio di un allarme
					globalVars.setCanChange(true);
					globalVars.setActiveDisplayAlarmDetail();
					pendingIntent.send();
				} catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
				}

			}
		});
	}


	/**
	 * Multidevice layout: the header views plus the parameter list and its refresh button.
	 */
	private void initComponentNew() {
		initComponentBase();

		listView = (ListView)findViewById(R.id.view1);
		// adapter is still null on first use; caricaPagina later sets a filled one.
		listView.setAdapter(adapter);

		btnRefresh = (Button)findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The list is hidden and the button disabled while a new RealTimeTask runs, so
				// taps cannot start another task until the button is enabled again.
				listView.setVisibility(View.GONE);
				btnRefresh.setEnabled(false);
				devDetailTask = new RealTimeTask(AlarmRealtime.this, sp);
				devDetailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
			}
		});
	}

	/**
	 * Single-device layout: the header views plus the four name, value and trend rows and the stop
	 * icon.
	 */
	void initComponent() {
		initComponentBase();

		txtParameter = (TextView) findViewById(R.id.textParameters);
		txtAlarmParameters = (TextView) findViewById(R.id.textAlarmParametersType);
		imgTrend = (ImageView) findViewById(R.id.imgTrend);

		txtParameter2 = (TextView) findViewById(R.id.textParameters2);
		txtAlarmParameters2 = (TextView) findViewById(R.id.textAlarmParametersType2);
		imgTrend2 = (ImageView) findViewById(R.id.imgTrend2);

		txtParameter3 = (TextView) findViewById(R.id.textParameters3);
		txtAlarmParameters3 = (TextView) findViewById(R.id.textAlarmParametersType3);
		imgTrend3 = (ImageView) findViewById(R.id.imgTrend3);

		txtParameter4 = (TextView) findViewById(R.id.textParameters4);
		txtAlarmParameters4 = (TextView) findViewById(R.id.textAlarmParametersType4);
		imgTrend4 = (ImageView) findViewById(R.id.imgTrend4);

		imgStop = (ImageView) findViewById(R.id.imgStop);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clearing isPaused lets a later loss of focus start the collapse loop again.
		isPaused = false;
		droidPagerPref = PreferenceManager.getDefaultSharedPreferences(this);
		droidPagerStr = droidPagerPref.getString("droidpager", "empty");
		sp = getSharedPreferences(droidPagerStr, Activity.MODE_PRIVATE);
		globalVars.setActiveDisplayAlarmRealtime();
		Utils.stopWidget(getApplicationContext(), sp);
	}

	/**
	 * Sends the guid, rt 0 and the pager pin through ApolloConnection; with a null alarm nothing
	 * is sent.
	 */
	protected void closeRealtime(Allarme alarm) {
		if (alarm != null) {
			Map<String, String> outMsg = new HashMap<String, String>();
			outMsg.put("guid", alarm.getGuid());
			outMsg.put("rt", "0");
			outMsg.put("pager", ApolloConnection.getPin(sp));
			ApolloConnection.sendMessage(outMsg, sp, getApplicationContext());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns false without calling super, so Activity's own key-down handling never runs
		// for it.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return false;
		// back disable
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	AlertDialog alert;

	/**
	 * Builds a popup that cannot be cancelled, with a colored title view; Yes opens AlarmDetail
	 * for idAlarm with the hl7 and title extras, No only cancels the notification with the fixed
	 * id used there.
	 */
	public void showNewAlarm(String sTitolo, String sMessaggio, final String hl7, final String idAlarm, int colorTitle) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		final String title = sTitolo;

		TextView titleView = new TextView(this);
		titleView.setText(sTitolo);
		titleView.setBackgroundColor(colorTitle);
		titleView.setGravity(Gravity.CENTER);
		titleView.setTextColor(Color.WHITE);
		titleView.setTextSize(20);

		TextView myMsg = new TextView(this);
		myMsg.setText(sMessaggio);
		myMsg.setPadding(10, 10, 10, 10);
		myMsg.setGravity(Gravity.CENTER);
		myMsg.setTextSize(15);

		builder = builder.setCustomTitle(titleView);
		builder = builder.setView(myMsg);

		builder.setCancelable(false);

		builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// esego il detatto dell'allarme specifico (guid)
				// mostro il dettaglio
				Intent intent = new Intent(getApplicationContext(), it.swt.smartpager.Activity.AlarmDetail.class);
				intent.setAction("alarm_send");
				intent.putExtra("guidAl", idAlarm);
				intent.putExtra("theAlarm", hl7);
				intent.putExtra("alarmTitle", title);
				PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				try {
					// esco, ed avvio il dettaglio di un allarme
					closeRealtime(alarm);

					globalVars.setCanChange(true);
					globalVars.setActiveDisplayAlarmDetail();
					pendingIntent.send();
				} catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
				}
			}
		}).create();

		builder.setNeutralButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(5000001);
			}
		}).create();

		try {
			// A popup still showing from an earlier newAlarm is dismissed first, so only the
			// latest stays on screen; failures to show are logged as EXC-300 instead of being
			// thrown.
			if (alert != null) {
				alert.dismiss();
			}

			alert = builder.create();

			alert.show();
		} catch (Exception ex) {
			Utils.sendLogMessage(this, "AL-RT", "EXC-300", ex.getMessage(), Logger.LogType.Error);
		}

	}

	/**
	 * Rebuilds the parameter list from the device held in global state and shows its time; with no
	 * device the list and time stay as they were.
	 */
	public void caricaPagina() {
		Device device = globalVars.getDeviceDetail();
		if (device != null) {
			adapter = new RowParameterAdapter(AlarmRealtime.this, device.getParamList());
			listView.setAdapter(adapter);
			txtTime.setText(device.getDateTime());
		}
	}
}
