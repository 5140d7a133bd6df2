/*
 * Lets the user view and change the pager's settings, stored in a private SharedPreferences file
 * whose name is read from the default preferences under "droidpager" (falling back to "empty").
 * Most setting buttons open a modal dialog built on the spot: a text field for free values, a
 * Yes/No spinner for flags, or a list spinner for multi-choice settings. Each dialog preselects
 * from the stored value and writes back through the Utils.putEdit* helpers only on OK. The file
 * name is read again before each read and again inside each OK handler, so every access uses the
 * name current at that moment. The close label, the home menu item and the Back key all return to
 * MainActivity with action "start", after recording in the SmartPager application object that the
 * main screen is active.
 */
package it.swt.smartpager.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import it.swt.smartpager.R;
import it.swt.smartpager.SmartPager;
import it.swt.smartpager.Utilities.Utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * Configurazione della parte applicativa di SMARTPAGER. 
 */
public class ConfigurationActivity extends Activity {

	/**
	 * Setting buttons from activity_configuration, bound in initComponent; all except bShowWidget
	 * get a click listener that opens that setting's dialog.
	 */
	private Button bTcpHost, 
				   bTcpPort,  
				   bUsername,  
				   bPassword,  
				   bSetSound,
				   bMinSound,
				   bSetSoundDeconnection, 
				   bPublicHost, 
				   bPublicPort, 
				   bPin,
				   bSetLoopEcho,
				   bSetLoopDummy,
				   bAdminPassword,
				   bPath,
				   bAskConfirmTic,
				   bAskConfirmHelp,
				   bSecondCloseDetail,
				   bAskLog,
				   bPercBattery,
				   bAssistenceMode,
				   bShowAlarmHow,
				   bBackgroundMode,
				   bShowStop,
				   bShowAllBeds,
				   bIndexPort,
				   bPublicIndexPort,
				   bServerConfig,
				   bShowBedList,
				   bDoctorPager,
				   bUseMainAlarmStation,
				   bScreenPortrait,
				   bShowChangeDepartment,
				   bShowWidget,
				   bSilenceRoomMovementActive,
				   bAskAuthenticationInADTActive;
	/**
	 * btnClose is a TextView used as a clickable close control rather than a Button.
	 */
	private TextView btnClose,textUser, textPublic;
	/**
	 * Text field of the dialog opened by setParameters; it is replaced on every call, so the
	 * touch, text and OK listeners always act on the field of the latest dialog.
	 */
	public EditText titleText;
	public ToggleButton canClose;
	/**
	 * Spinners recreated by each dialog method; the OK handlers read the current selection back
	 * from these fields rather than from locals.
	 */
	public Spinner setSoundSpinner, setGenericSpinner, setSoundDeconnectionSpinner, setAskLog,  setMinSoundVolume, setShowAlarm;
	/**
	 * Settings file named by droidPagerStr; reassigned in onCreate, onResume, onNewIntent,
	 * initComponent and setConnection, while the dialog methods use local variables of the same
	 * name.
	 */
	public SharedPreferences sp;
	/**
	 * Default preferences, used only to look up the name of the settings file under the key
	 * "droidpager".
	 */
	private SharedPreferences droidPagerPref; 
	/**
	 * Name of the settings file, or "empty" when "droidpager" is missing from the default
	 * preferences.
	 */
	private String droidPagerStr;
	/**
	 * Application object, taken from getApplication() in onCreate or onNewIntent; it records which
	 * screen is active before each screen change.
	 */
	SmartPager globalVars;
	
	/** Inizializza la schermata con i componenti grafici.
	 * @param p_savedInstanceState Istanza salvata.
	 */
	private void initComponent(Bundle p_savedInstanceState) {
		// The lookups rely on setContentView having already inflated activity_configuration, which
		// is why onCreate calls setContentView before this method.
		bTcpHost = (Button) findViewById(R.id.setTcpHost);
		bTcpPort = (Button) findViewById(R.id.setTcpPort);
		bIndexPort = (Button) findViewById(R.id.setIndexPort);
		bUsername = (Button) findViewById(R.id.setUsername);
		bPassword = (Button) findViewById(R.id.setPassword);
		bPath = (Button) findViewById(R.id.setPath);
		bSetSound = (Button) findViewById(R.id.setSound);
		bMinSound = (Button) findViewById(R.id.minSoundVolume);
		bSetSoundDeconnection = (Button) findViewById(R.id.setSoundDeconnection);
		bPublicHost = (Button) findViewById(R.id.setPublicHost);
		bPublicPort = (Button) findViewById(R.id.setPublicPort);
		bPublicIndexPort = (Button) findViewById(R.id.setPublicIndexPort);
		bPin = (Button) findViewById(R.id.setPin);
		bSetLoopEcho =  (Button) findViewById(R.id.loopEcho);
		bSetLoopDummy =  (Button) findViewById(R.id.loopDummy);
		bAdminPassword =  (Button) findViewById(R.id.adminPass);
		textUser =  (TextView) findViewById(R.id.TitleUsername);
		textPublic =(TextView) findViewById(R.id.TitlePublic);
		bAskConfirmTic =  (Button) findViewById(R.id.askConfirmTic);
		bAskConfirmHelp = (Button) findViewById(R.id.askConfirmHelp);
		bSilenceRoomMovementActive =  (Button) findViewById(R.id.silenceRoomMovementActive);
		bAskAuthenticationInADTActive = (Button) findViewById(R.id.askAuthenticationInADTActive);
		bSecondCloseDetail = (Button) findViewById(R.id.secondCloseDetail);
		bAskLog = (Button) findViewById(R.id.askLog);
		bPercBattery = (Button) findViewById(R.id.percBattery);
		bAssistenceMode = (Button) findViewById(R.id.assistenceMode);
		bShowAlarmHow = (Button) findViewById(R.id.showAlarmHow);
		bBackgroundMode = (Button) findViewById(R.id.showBackgroundMode);
		bShowStop = (Button) findViewById(R.id.showStopButton);
		bShowAllBeds = (Button) findViewById(R.id.showAllBed);
		bServerConfig = (Button) findViewById(R.id.takeServerConfig);
		bShowWidget = (Button) findViewById(R.id.showWidget);
		// The widget option is hidden and given no listener, so it cannot be used from this
		// screen.
		bShowWidget.setVisibility(View.GONE);
		bShowBedList = (Button) findViewById(R.id.showBedList);
		bDoctorPager = (Button) findViewById(R.id.doctorPager);
		bUseMainAlarmStation = (Button) findViewById(R.id.onlyAlarmList);
		bShowChangeDepartment = (Button) findViewById(R.id.showChangeDepartment);
		bScreenPortrait = (Button) findViewById(R.id.screenOrientation);
		
		btnClose = (TextView) findViewById(R.id.btnClose);
	    // Same exit path as the home menu item and the Back key: notify through Utils, mark the
	    // main screen active, then start MainActivity with action "start".
	    btnClose.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				Utils.sendNumAllNotTic(getApplicationContext());
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		    	intent.setAction("start");
		       	globalVars.setActiveDisplayMainActivity();
				startActivity(intent);
			}
		});
	    
	    // Refreshes the settings file name and sp here as well as in onCreate; the listeners below
	    // read the name again on every click.
	    droidPagerPref = PreferenceManager.getDefaultSharedPreferences(this);
	    droidPagerStr = droidPagerPref.getString("droidpager", "empty");
	    sp = getSharedPreferences(droidPagerStr, MODE_PRIVATE);
	    Log.d("sp",droidPagerStr);
		
		bSetSound.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setSoundAlert();				
			}
		});
		
		bMinSound.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setMinSoundVolume();				
			}
		});
		
		bSetSoundDeconnection.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setSoundDeconnectionAlert();				
			}
		});		
		
		// Passing true for the last argument adds the OK button; on OK the host keys are checked
		// by name resolution before saving.
		bTcpHost.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setParameters("TCPHOST", getText(R.string.host_title).toString(), getText(R.string.host_default).toString(), R.drawable.network, true);				
			}
		});
		
		// Port keys are checked only for being numeric; no range is enforced for them.
		bTcpPort.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setParameters("TCPPORT", getText(R.string.port_title).toString(), getText(R.string.port_default).toString(), R.drawable.port, true);				
			}
		});
		
		bIndexPort.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setParameters("INDEXPORT", getText(R.string.index_port_title).toString(), getText(R.string.index_port_default).toString(), R.drawable.port, true);				
			}
		});
		
		// Username, password and path pass false, so their dialogs show the stored value with only
		// Cancel and no OK button.
		bUsername.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setParameters("TCPUSERNAME", getText(R.string.username_title).toString(), getText(R.string.username_default).toString(), R.drawable.user, false);
			}
		});


		bPassword.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setParameters("TCPPASSWORD", getText(R.string.password_title).toString(), getText(R.string.password_default).toString(), R.drawable.password_conf, false);				
			}
		});
		
		bPath.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				setParameters("PATHSUBSCRIBE", getText(R.string.pathsubscribe_title).toString(), getText(R.string.pathsubscribe_default).toString(), R.drawable.path, false);				
			}
		});

		
		bPublicHost.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				setParameters("TCPHOSTPUBLIC", getText(R.string.host_public_title).toString(), getText(R.string.host_public_default).toString(), R.drawable.network,true);
			}
		});
		
		bPublicPort.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setParameters("TCPPORTPUBLIC", getText(R.string.port_public_title).toString(), getText(R.string.port_public_default).toString(), R.drawable.port, true);			
			}
		});
				
		bPublicIndexPort.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setParameters("INDEXPORTPUBLIC", getText(R.string.index_port_public_title).toString(), getText(R.string.index_port_public_default).toString(), R.drawable.port, true);			
			}
		});
		
		bPin.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setParameters("TCPPIN", getText(R.string.pin_title).toString(), getText(R.string.pin_default).toString(), R.drawable.pin, true);
			}
		});
		
		bSetLoopEcho.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setParameters("LOOPECHO", getText(R.string.loop_echo_title).toString(), getText(R.string.loop_echo_default).toString(), R.drawable.timer, true);				
			}
		});
	
		bSetLoopDummy.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setParameters("LOOPDUMMY", getText(R.string.loop_dummy_title).toString(), getText(R.string.loop_dummy_default).toString(), R.drawable.timer, true);				
			}
		});
		
		bAdminPassword.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The admin password field is masked because setParameters sets the password input
				// type for ADMINPASSWORD and TCPPASSWORD.
				setParameters("ADMINPASSWORD", getText(R.string.password_admin).toString(), getText(R.string.password_admin_default).toString(), R.drawable.password_conf, true);				
			}
		});		
		
		bAskConfirmTic.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The last argument of setSpinnerYesNo is the value assumed when the key is
				// missing: 0 preselects No, 1 preselects Yes.
				setSpinnerYesNo(R.string.request_confirm_tic, R.drawable.ask_confirm, "askConfirmTic", 0);
			}
		});		
		
		bAskConfirmHelp.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setSpinnerYesNo(R.string.request_confirm_help, R.drawable.ask_confirm, "askConfirmHelp", 0);
			}
		});	
		
		bSecondCloseDetail.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Validated on OK to lie between 10 and 3000 inclusive.
				setParameters("secondCloseDetail", getText(R.string.second_close_detail).toString(), getText(R.string.second_close_detail_default).toString(), R.drawable.timer, true);			
			}
		});
		
		bAskLog.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setLog();
			}
		});		
	
		bPercBattery.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Validated on OK to lie between 0 and 110 inclusive.
				setParameters("LOWPERCENTBATTERY", getText(R.string.percent_battery).toString(), getText(R.string.percent_battery_default).toString(), R.drawable.battery_config, true);				
			}
		});		
		
		bShowAlarmHow.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setShowAlarm();				
			}
		});
		
		bBackgroundMode.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setSpinnerYesNo(R.string.show_background_mode, R.drawable.show_background_opt, "ShowBackgroundMode", 0);
			}
		});
		
		bShowStop.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setSpinnerYesNo(R.string.show_stop_opz, R.drawable.show_stop_opt, "ShowStop", 0);
			}
		});
		
		bShowAllBeds.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setSpinnerYesNo(R.string.show_all_config, R.drawable.bedlist, "ShowAllBed", 0);
			}
		});
		
		bServerConfig.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Default 1, so Yes is preselected until a value has been stored.
				setSpinnerYesNo(R.string.take_from_server, R.drawable.server_conf, "TakeServerConfig", 1);
			}
		});
	
		bShowBedList.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setSpinnerYesNo(R.string.show_bed_list, R.drawable.bed_list_conf, "ShowBedList", 1);
			}
		});
		
		bDoctorPager.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setSpinnerYesNo(R.string.doctor_pager, R.drawable.generic, "IsDoctorPager", 0);
			}
		});	
		
		bUseMainAlarmStation.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// This button is hidden by onResume when ACTIVE_SHOW_MAS is 0, and the key is then
				// forced to 0.
				setSpinnerYesNo(R.string.show_only_alarm_list, R.drawable.generic, "useMainAlarmStation", 0);
			}
		});	
		
		bShowChangeDepartment.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setSpinnerYesNo(R.string.show_change_department, R.drawable.change_dep, "ShowChangeDepartment", 1);
			}
		});
		
		bScreenPortrait.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setSpinnerYesNo(R.string.orentation_portrait, R.drawable.screen_orientation, "screen_portrait", 1);
			}
		});
		
		bAssistenceMode.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setSpinnerYesNo(R.string.assistence_mode, R.drawable.assistance_mode, "assistenceMode", 0);
			}
		});
		
		bSilenceRoomMovementActive.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setSpinnerYesNo(R.string.active_silence_movement, R.drawable.ask_confirm, "SilenceRoomMovementActive", 1);
			}
		});		
		
		bAskAuthenticationInADTActive.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setSpinnerYesNo(R.string.is_authentication_required_in_adt, R.drawable.ask_confirm, "AskAuthenticationInADTActive", 1);
			}
		});	
}
	
	/**
	 * Maps the stored int AlarmShow (default 1) to one of three labels and back. For example, a
	 * stored 2 selects the high_or_same_priority label at spinner position 1, and confirming that
	 * label writes 2 again.
	 */
	protected void setShowAlarm(){
		droidPagerStr = droidPagerPref.getString("droidpager", "empty");
		SharedPreferences sp = getSharedPreferences(droidPagerStr, MODE_PRIVATE);
		setShowAlarm = new Spinner(this);
		ArrayList<String> items = new ArrayList<String>();
		items.add(getString(R.string.high_proprity_first));
		items.add(getString(R.string.high_or_same_priority));
		items.add(getString(R.string.confirm));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		setShowAlarm.setAdapter(adapter);
		int pos = -1;
		// The three reads of AlarmShow return the same value, because nothing writes the file
		// between them.
		if (sp.getInt("AlarmShow", 1) == 1)
			pos = adapter.getPosition(getString(R.string.high_proprity_first));
		else  if (sp.getInt("AlarmShow", 1) == 2)
			pos = adapter.getPosition(getString(R.string.high_or_same_priority));
		else  if (sp.getInt("AlarmShow", 1) == 3)
			pos = adapter.getPosition(getString(R.string.confirm));
		setShowAlarm.setSelection(pos);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Utils.setTitleBuilder(builder, getString(R.string.how_show_alarm));
		builder.setIcon(R.drawable.how_show_alarm);
		builder.setView(setShowAlarm);
		builder.setCancelable(false);
		builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			}).create();
		// The OK handler converts the chosen label back to an int by comparing text with the
		// string resources, so the three labels must differ for the mapping to be one-to-one.
		builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {	
					// The file name is read again at confirmation time, so the value goes to the
					// file named now, not the one read when the dialog opened.
					droidPagerStr = droidPagerPref.getString("droidpager", "empty");
					SharedPreferences p = getSharedPreferences(droidPagerStr, MODE_PRIVATE);
					String question = setShowAlarm.getSelectedItem().toString();
					if (question.equals(getString(R.string.high_proprity_first)))
						Utils.putEditInt(p, "AlarmShow",1);
					else if (question.equals(getString(R.string.high_or_same_priority)))
						Utils.putEditInt(p, "AlarmShow",2);
					else if (question.equals(getString(R.string.confirm)))
						Utils.putEditInt(p, "AlarmShow",3);
				}
		}).create();
		AlertDialog dialog = builder.create();
		dialog.show();	
	}
	
	/**
	 * Generic Yes/No dialog for an int flag under key: stored 1 shows Yes, stored 0 shows No, and
	 * alt is used when the key is absent. For example, ShowBedList missing with alt 1 gives getInt
	 * 1, so "yes" at position 0 is selected.
	 */
	protected void setSpinnerYesNo(int header, int icon,final String key, int alt){
		droidPagerStr = droidPagerPref.getString("droidpager", "empty");
		SharedPreferences sp = getSharedPreferences(droidPagerStr, MODE_PRIVATE);
		setGenericSpinner = new Spinner(this);
		ArrayList<String> items = new ArrayList<String>();
		items.add(getString(R.string.yes));
		items.add(getString(R.string.no));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		setGenericSpinner.setAdapter(adapter);
		int pos = -1;
		if (sp.getInt(key, alt) == 0)
			pos = adapter.getPosition(getString(R.string.no));
		else  if (sp.getInt(key, alt) == 1)
			pos = adapter.getPosition(getString(R.string.yes));
		setGenericSpinner.setSelection(pos);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(header);
		builder.setIcon(icon);
		builder.setView(setGenericSpinner);
		builder.setCancelable(false);
		builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			}).create();
		builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {	
					droidPagerStr = droidPagerPref.getString("droidpager", "empty");
					SharedPreferences p = getSharedPreferences(droidPagerStr, MODE_PRIVATE);
					// Only the Yes label stores 1; any other selection stores 0.
					boolean question = setGenericSpinner.getSelectedItem().toString().equals(getString(R.string.yes)) ? true : false;
					if (question)
						Utils.putEditInt(p, key, 1);
					else
						Utils.putEditInt(p, key, 0);
				}
		}).create();
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Maps askLog (default 0) to three labels: 0 is the default log level, 1 is base and 2 is
	 * advanced; OK maps the chosen label back to the same numbers.
	 */
	protected void setLog() {
		droidPagerStr = droidPagerPref.getString("droidpager", "empty");
		SharedPreferences sp = getSharedPreferences(droidPagerStr, MODE_PRIVATE);
		setAskLog = new Spinner(this);
		ArrayList<String> items = new ArrayList<String>();
		items.add(getString(R.string.log_default));
		items.add(getString(R.string.base));
		items.add(getString(R.string.advance));
		ArrayAdapter<String>adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		setAskLog.setAdapter(adapter);
		int pos = -1;
		if (sp.getInt("askLog", 0) == 0)
			pos = adapter.getPosition(getString(R.string.log_default));
		else  if (sp.getInt("askLog", 0) == 1)
			pos = adapter.getPosition(getString(R.string.base));
		else if (sp.getInt("askLog", 0) == 2)
			pos = adapter.getPosition(getString(R.string.advance));
		setAskLog.setSelection(pos);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String title = getString(R.string.request_log);
		// The title goes through Utils.fillSpaces before being set on the builder.
		title = Utils.fillSpaces(title);
		builder.setTitle(title);
		builder.setIcon(R.drawable.active_log);
		builder.setView(setAskLog);
		builder.setCancelable(false);
		builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			}).create();
		builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					droidPagerStr = droidPagerPref.getString("droidpager", "empty");
					SharedPreferences p = getSharedPreferences(droidPagerStr, MODE_PRIVATE);
					String question = setAskLog.getSelectedItem().toString();
					if (question.equals(getString(R.string.log_default)))
						Utils.putEditInt(p,"askLog",0);
					else if (question.equals(getString(R.string.base)))
						Utils.putEditInt(p, "askLog",1);
					else if (question.equals(getString(R.string.advance)))					
						Utils.putEditInt(p, "askLog",2);	
				}
		}).create();
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/** Genera il dialog per la richiesta del parametro da configurare con i relativi controlli e 
	 * una chiamata a {@link SharedPreferences} per modificare il valore. 
	 * @param p_key La variabile in {@link SharedPreferences}
	 * @param p_header Il titolo del parametro
	 * @param p_alt Il valore di default
	 * @param p_icon L'icona del parametro
	 * @param p_mand Se mostrare il pulsante di conferma per salvare il valore
	 */
	private void setParameters(final String p_key,final String p_header, final String p_alt, int p_icon,  boolean p_mand) {
		// The field starts with the stored string, or with p_alt when the key has never been
		// saved.
		droidPagerStr = droidPagerPref.getString("droidpager", "empty");
		SharedPreferences sp = getSharedPreferences(droidPagerStr, MODE_PRIVATE);
		titleText  = new EditText(this);
		titleText.setText(sp.getString(p_key, p_alt));
		
		// setCompoundDrawables draws using the drawable's own bounds, so the bounds are set to its
		// intrinsic size first, or the icon would not appear.
		final Drawable x = Utils.getDraw(R.drawable.no, getApplicationContext());
		x.setBounds(0, 0, x.getIntrinsicWidth(), x.getIntrinsicHeight());
		// The clear icon is shown at first only when the default p_alt is non-empty; from then on
		// the text watcher decides from the current text.
		titleText.setCompoundDrawables(null, null, p_alt.equals("")?null : x, null);
		
		// Un tocco sull'icona a destra svuota il campo
		titleText.setOnTouchListener( new OnTouchListener() { 
			public boolean onTouch(View v, MotionEvent event) { 
				// Index 2 is the right-hand drawable; when it has been removed, touches never
				// clear the field.
				if (titleText.getCompoundDrawables()[2] == null) 
					return false; 
			
				// Clearing happens only when the finger is lifted, so a single tap clears once.
				if (event.getAction() != MotionEvent.ACTION_UP) 
					return false; 
			
				// Hit test for the icon area at the right edge. For example, with width 600, right
				// padding 20 and icon width 48, touches at x greater than 532 clear the field.
				if (event.getX() > 
					titleText.getWidth() - 
					titleText.getPaddingRight() - 
					x.getIntrinsicWidth()) 
							{
								titleText.setText("");
								titleText.setCompoundDrawables(null, null, null, null); } 
					// Returning false lets the EditText still handle the touch (cursor, keyboard)
					// after the clear.
					return false; 
			 } 
		}); 
		titleText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Keeps the clear icon visible only while the field has text, which also turns the
				// touch-to-clear behavior on and off.
				titleText.setCompoundDrawables(null, null, titleText.getText().toString().equals("")?null : x, null);
			}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			public void afterTextChanged(Editable s) {}
		});

		// The password keys get a field that masks what is typed.
		if (p_key.equals("TCPPASSWORD") || p_key.equals("ADMINPASSWORD"))				
			titleText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Utils.setTitleBuilder(builder, p_header);
		builder.setIcon(p_icon);
		builder.setView(titleText);
		builder.setCancelable(false);
		builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {}
			}).create();
		// Without p_mand the dialog has no OK button, so nothing typed here can be stored.
		if (p_mand){
			builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						droidPagerStr = droidPagerPref.getString("droidpager", "empty");
						SharedPreferences p = getSharedPreferences(droidPagerStr, MODE_PRIVATE);
						Boolean canSave = true;
						
						// Newlines, carriage returns and tabs are stripped and the result trimmed;
						// this cleaned string is what is validated and what gets saved.
						String cString = titleText.getText().toString().replace("\n","").replace("\r","").replace("\t","").trim();
						
						// Starts at -1, the value that also marks a failed conversion in the check
						// below.
						int cInt = -1;
						// For both host keys an empty string is sent into the same catch branch as
						// an unresolvable name. Only TCPHOSTPUBLIC accepts empty, which lets the
						// public host be cleared; for TCPHOST, empty or unresolvable shows
						// ip_error and blocks saving.
						if (p_key.equals("TCPHOSTPUBLIC") || p_key.equals("TCPHOST")){
							try {
								if (cString.equals("")) throw new UnknownHostException();
								// InetAddress.getByName accepts a literal IP or resolves a host
								// name, throwing UnknownHostException when it cannot.
								InetAddress.getByName(cString);
							} catch (UnknownHostException e) {
								if (p_key.equals("TCPHOSTPUBLIC") && cString.equals("")) 
									canSave = true;
								else {
									showError(getString(R.string.ip_error));
									canSave = false;
								}
							}
						} else if (p_key.equals("LOWPERCENTBATTERY") || p_key.equals("TCPPIN") || p_key.equals("TCPPORT") || p_key.equals("TCPPORTPUBLIC") || 
								p_key.equals("INDEXPORT") || p_key.equals("INDEXPORTPUBLIC") || p_key.equals("LOOPECHO") || p_key.equals("LOOPDUMMY") || p_key.equals("secondCloseDetail")) {
							// All numeric keys go through Utils.strToInt; a result of -1 blocks
							// saving, and the per-key ranges below add further limits.
							try	{
							   cInt = Utils.strToInt(getApplicationContext(), cString, "LOWPERCENTBATTERY");
							   if (cInt == -1) canSave = false;
							
								if (p_key.equals("LOWPERCENTBATTERY"))
									if (cInt < 0 || cInt > 110) {
										showError(getString(R.string.percent_battery_error));
										canSave = false;
									}
								
								if (p_key.equals("LOOPECHO") || p_key.equals("LOOPDUMMY"))
									if (cInt < 3 || cInt > 20) {
										showError(getString(R.string.loop_error));
										canSave = false;
									}
								
								// Reuses loop_error as its message, with bounds of 10 and 3000
								// inclusive; for example, 2500 passes and 5 fails.
								if (p_key.equals("secondCloseDetail"))
									if (cInt < 10 || cInt > 3000) {
										showError(getString(R.string.loop_error));
										canSave = false;
									}
								
								if (p_key.equals("TCPPIN"))
									if (cInt < 10000 || cInt > 99999) {
										showError(getString(R.string.error_pin));
										canSave = false;
									}
							} catch (NumberFormatException e) {
								showError(getString(R.string.error_numeric));
								canSave = false;
							}
						}
						// The value is stored as a string even for numeric keys, so readers must
						// use getString and convert it themselves.
						if (canSave) Utils.putEditString(p, p_key, cString);
					}
			}).create();
		}
	 // Only the PIN dialog gets a third button, which opens the server's "/authentic?" page
	 // through setConnection and showWeb.
	 if (p_key.equals("TCPPIN"))
		 builder.setNeutralButton(R.string.new_string, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					showWeb(setConnection("/authentic?"));
				}
			}).create();
	 builder.create().show();
}
		
	public String setConnection(String type){
		// Also refreshes the shared droidPagerPref, droidPagerStr and sp fields as a side effect.
		droidPagerPref = PreferenceManager.getDefaultSharedPreferences(this);
		droidPagerStr = droidPagerPref.getString("droidpager", "empty");
		sp = getSharedPreferences(droidPagerStr, MODE_PRIVATE);
		
		String whatShow = type;
		
		if (!sp.getBoolean("PUBLICMODE", false)) 
			whatShow = "http://" + sp.getString("TCPHOST", "localhost") + ":" + sp.getString("INDEXPORT", getString(R.string.index_port_default)) + whatShow;
		else 
			whatShow = "http://" + sp.getString("TCPHOSTPUBLIC", getString(R.string.host_public_default)) + ":" + sp.getString("INDEXPORTPUBLIC", getString(R.string.index_port_public_default)) + whatShow;
		
		return whatShow;
	}	
		
	/** Messaggio di errore tramite {@link Toast}
	 * @param p_message Il messaggio da mostrare.
	 */
     public void showError(String p_message) {
		 // Uses the application context and a long toast; validation errors are shown this way
		 // rather than inside the open dialog.
		 Toast.makeText(getApplicationContext(), p_message, Toast.LENGTH_LONG).show();
	 }
	  
	 /** Visualizza l'indirizzo web.
	 * @param p_alarmUrl L'indirizzo "http" della pagina web.
	 */
	public void showWeb(String p_alarmUrl) {
		// Marks the web screen active before starting ViewAlarm, which receives the URL both as
		// intent data and as the "url" extra.
		globalVars.setActiveDisplayWeb();
	
		Intent intent = new Intent(getApplicationContext(), ViewAlarm.class);
		Uri uri = Uri.parse(p_alarmUrl);
		intent.setData(uri);
		intent.putExtra("url",p_alarmUrl);
		startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle p_savedInstanceState) {
		super.onCreate(p_savedInstanceState);
		// Installs the handler through Utils with tag "CONF" before any other setup.
		Utils.globalHandlerException(getApplicationContext(), "CONF");
		droidPagerPref = PreferenceManager.getDefaultSharedPreferences(this);
		droidPagerStr = droidPagerPref.getString("droidpager", "empty");
		sp = getSharedPreferences(droidPagerStr, MODE_PRIVATE);
		// The application object is fetched only if not already set; it must be available before
		// setActiveDisplayConfig is called.
		if (globalVars == null) 					
			globalVars = (SmartPager)getApplication();
       	globalVars.setActiveDisplayConfig();
		// Must come before initComponent, whose findViewById calls need the inflated layout.
		setContentView(R.layout.activity_configuration);
		initComponent(p_savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		droidPagerPref = PreferenceManager.getDefaultSharedPreferences(this);
		droidPagerStr = droidPagerPref.getString("droidpager", "empty");
		sp = getSharedPreferences(droidPagerStr, MODE_PRIVATE);
		globalVars.setActiveDisplayConfig();
		// Runs on every resume, so the main-alarm-station option follows ACTIVE_SHOW_MAS as it is
		// now. When that flag is 0, the option is hidden and useMainAlarmStation is reset to 0, so
		// it cannot stay enabled while its button is unreachable.
		if (sp.getInt("ACTIVE_SHOW_MAS", 0) == 0){
			bUseMainAlarmStation.setVisibility(View.GONE);
			Utils.putEditInt(sp, "useMainAlarmStation", 0);
		}else
			bUseMainAlarmStation.setVisibility(View.VISIBLE);
	}
		
	@Override
	protected void onNewIntent(Intent intent) {
		// When the activity is brought forward with a new intent, the settings file name and the
		// active-screen marker are refreshed without rebuilding the views.
		super.onNewIntent(intent);
		droidPagerPref = PreferenceManager.getDefaultSharedPreferences(this);
		droidPagerStr = droidPagerPref.getString("droidpager", "empty");
		sp = getSharedPreferences(droidPagerStr, MODE_PRIVATE);
		if (globalVars == null) 					
			globalVars = (SmartPager)getApplication();
		globalVars.setActiveDisplayConfig();
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_configuration, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// Same exit sequence as the close label and the Back key.
		case R.id.menu_home:
			Utils.sendNumAllNotTic(getApplicationContext());
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
	    	intent.setAction("start");
	        globalVars.setActiveDisplayMainActivity();
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Two parallel lists: sound holds the stored identifiers and items the displayed labels, and
	 * index i in both refers to the same choice. The OK handler maps the selected position through
	 * sound, so both lists must keep the same order.
	 */
	private void setSoundAlert() {
		droidPagerStr = droidPagerPref.getString("droidpager", "empty");
		SharedPreferences sp = getSharedPreferences(droidPagerStr, MODE_PRIVATE);
		setSoundSpinner = new Spinner(this);
		ArrayList<String> sound = new ArrayList<String>();
		ArrayList<String> items = new ArrayList<String>();
	
		// Preparo i nomi del suono per il file di configurazione
		sound.add("alarm_high");
		sound.add("alarm_mid");
		sound.add("default");
		sound.add("Off");
		sound.add("Vibrate");
		sound.add("alarm_repeat");
		
		// Preparo i nomi del suono per la modalità visuale
		items.add(getString(R.string.alarm_sound_message));
		items.add(getString(R.string.alarm_mid_message));
		items.add(getString(R.string.alarm_default_message));
		items.add(getString(R.string.alarm_off_message));
		items.add(getString(R.string.alarm_vibrate_message));		
		items.add(getString(R.string.alarm_repeat_message));
				
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		setSoundSpinner.setAdapter(adapter);
		
		int pos;
		// Preselection order: VOLUME 0 means Off, VOLUME 1 means Vibrate, alarm_high with
		// REPEAT_SOUND means the repeat entry, and otherwise the stored SOUNDID itself. For
		// example, VOLUME 2 with SOUNDID "alarm_mid" selects index 1.
		if (sp.getInt("VOLUME", 2) == 0) 
			pos = sound.indexOf("Off");
		else if (sp.getInt("VOLUME", 2) == 1) 
			pos = sound.indexOf("Vibrate");
		else if (sp.getString("SOUNDID", "alarm_high").equals("alarm_high") && sp.getBoolean("REPEAT_SOUND", false)) 
			pos = sound.indexOf("alarm_repeat");
		else
			pos = sound.indexOf(sp.getString("SOUNDID", "alarm_high"));
	
		setSoundSpinner.setSelection(pos);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.set_sound);
		builder.setIcon(R.drawable.change_sound);
		builder.setView(setSoundSpinner);
		builder.setCancelable(false);
		builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			}).create();
		builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {	
					String question;
					droidPagerStr = droidPagerPref.getString("droidpager", "empty");
					SharedPreferences p = getSharedPreferences(droidPagerStr, MODE_PRIVATE);
					// The stored identifier comes from the parallel sound list by position, not
					// from the displayed text.
					question = sound.get(setSoundSpinner.getSelectedItemPosition());
					// Off and Vibrate change only VOLUME, leaving SOUNDID and REPEAT_SOUND as they
					// were.
					if (question.equals("Off"))
						Utils.putEditInt(p, "VOLUME", 0);
					else if (question.equals("Vibrate"))
							Utils.putEditInt(p, "VOLUME", 1);
					else if (question.equals("alarm_repeat")) {
						// The repeat choice is stored as alarm_high with REPEAT_SOUND true and
						// VOLUME 2, which is exactly the combination the preselection above
						// recognizes.
						Utils.putEditString(p, "SOUNDID", "alarm_high");
						Utils.putEditInt(p, "VOLUME", 2);
						Utils.putEditBoolean(p, "REPEAT_SOUND", true);
					} 
					else {
						// Any other choice stores its identifier as SOUNDID, with VOLUME 2 and
						// repeat turned off.
						Utils.putEditString(p, "SOUNDID", question);	
						Utils.putEditInt(p, "VOLUME", 2);
						Utils.putEditBoolean(p, "REPEAT_SOUND", false);
						}
				}
		}).create();
		AlertDialog dialog = builder.create();
		dialog.show();	
	}
	
	/**
	 * Offers volumes from 1 up to one less than the notification stream maximum, so position i
	 * holds value i+1. For example, with a maximum of 7 the list is "1" to "6", and the default 5
	 * selects position 4.
	 */
	private void setMinSoundVolume(){
		droidPagerStr = droidPagerPref.getString("droidpager", "empty");
		SharedPreferences sp = getSharedPreferences(droidPagerStr, MODE_PRIVATE);
		setMinSoundVolume = new Spinner(this);
		AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		int notificationMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
		ArrayList<String> items = new ArrayList<String>();
		
		for(int i=1; i < notificationMaxVolume; i++)
			items.add(Utils.intToStr(getApplicationContext(),i));
		
		ArrayAdapter<String>adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		setMinSoundVolume.setAdapter(adapter);
		int pos = sp.getInt("MIN_SOUND_VOLUME", 5);

		setMinSoundVolume.setSelection(pos-1);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.min_volume);
		builder.setIcon(R.drawable.change_sound);
		builder.setView(setMinSoundVolume);
		builder.setCancelable(false);
		builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			}).create();
		builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					droidPagerStr = droidPagerPref.getString("droidpager", "empty");
					SharedPreferences p = getSharedPreferences(droidPagerStr, MODE_PRIVATE);
					String question = setMinSoundVolume.getSelectedItem().toString();
					// The chosen label is parsed back to an int and stored as MIN_SOUND_VOLUME.
					Utils.putEditInt(p, "MIN_SOUND_VOLUME",Utils.strToInt(getApplicationContext(), question, "SetMinVolume"));					
				}
		}).create();
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	/**
	 * Maps DECONNECTION_RINGTONE (default 0): 0 is sound, 1 is increasing, and any other value
	 * shows vibrate. On OK, anything that is neither of the first two labels stores 2.
	 */
	private void setSoundDeconnectionAlert() {
		droidPagerStr = droidPagerPref.getString("droidpager", "empty");
		SharedPreferences sp = getSharedPreferences(droidPagerStr, MODE_PRIVATE);
		setSoundDeconnectionSpinner = new Spinner(this);
		ArrayList<String> items = new ArrayList<String>();
		items.add(getString(R.string.deconnection_sound));
		items.add(getString(R.string.deconnection_increasing));
		items.add(getString(R.string.deconnection_vibrate));
		ArrayAdapter<String>adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		setSoundDeconnectionSpinner.setAdapter(adapter);
		int pos;
		if ( sp.getInt("DECONNECTION_RINGTONE", 0) == 0)
			pos = adapter.getPosition(getString(R.string.deconnection_sound));
		else	if (sp.getInt("DECONNECTION_RINGTONE", 0) == 1)
					pos = adapter.getPosition(getString(R.string.deconnection_increasing));
		 else
				pos = adapter.getPosition(getString(R.string.deconnection_vibrate));
		setSoundDeconnectionSpinner.setSelection(pos);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.set_sound_deconnection);
		builder.setIcon(R.drawable.change_sound);
		builder.setView(setSoundDeconnectionSpinner);
		builder.setCancelable(false);
		builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			}).create();
		builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {	
					droidPagerStr = droidPagerPref.getString("droidpager", "empty");
					SharedPreferences p = getSharedPreferences(droidPagerStr, MODE_PRIVATE);
					String question = setSoundDeconnectionSpinner.getSelectedItem().toString();
					if (question.equals(getString(R.string.deconnection_sound)))
						Utils.putEditInt(p,"DECONNECTION_RINGTONE",0);
					else	if (question.equals(getString(R.string.deconnection_increasing)))
								Utils.putEditInt(p, "DECONNECTION_RINGTONE",1);
							else
								Utils.putEditInt(p, "DECONNECTION_RINGTONE",2);
				}
		}).create();
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back starts MainActivity and still passes the key to super, so the default Back handling
	    // also runs.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
			Utils.sendNumAllNotTic(getApplicationContext());
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
	    	intent.setAction("start");
	        globalVars.setActiveDisplayMainActivity();
			startActivity(intent);
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	/** Domanda sullo stop del servizio e uscita dall'applicazione.
	 */
	private void killServiceAndApp(){
		AskKillApp();
	}
	/** Costruzione del Dialog per l'uscita dall'applicazione.
	 */
	private void AskKillApp() {
		// Builds a confirmation dialog whose title is a custom red TextView in place of the
		// standard title.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		TextView tv = new TextView(this);
		tv.setText(getString(R.string.kill_smartpager));
		tv.setBackgroundColor(Utils.getColorId("red"));
		tv.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		tv.setTextColor(Color.WHITE);
	    tv.setTextSize(20);
	    
	    TextView msg = new TextView(this);
	    msg.setText(getString(R.string.kill_aks));
	    msg.setPadding(10, 10, 10, 10);											
	    msg.setGravity(Gravity.CENTER);
	    msg.setTextSize(15);

	    builder.setCustomTitle(tv);
		builder.setView(msg);
		builder.setIcon(R.drawable.kill_sp);
		builder.setCancelable(false);
		builder.setNegativeButton(getString(R.string.no),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			}).create();
		// The Yes handler builds an intent with action "killApp" and marks the main screen as
		// active.
		builder.setPositiveButton(getString(R.string.yes),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {	
				 Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				 intent.setAction("killApp");
			     globalVars.setActiveDisplayMainActivity();
				}
		}).create();
		AlertDialog dialog = builder.create();
		dialog.show();
	}

}
