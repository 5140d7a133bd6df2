/*
 * Shows one alarm read from the local alarm store by its guid and reacts to every intent sent to
 * this screen according to its action string. Both onCreate and onNewIntent hand the intent to
 * setAlarm. setAlarm reloads the alarm, redraws it through the setta* helpers, and then sets the
 * connection banner and the widths of the bottom bar. The buttons send take-in-charge, help-me and
 * realtime requests through ApolloConnection, or move to other screens through PendingIntents,
 * after marking the change on the shared SmartPager application object. A ViewFlipper acts as a
 * lock page tracked by islock, and every dialog this screen opens is kept in a list so onDestroy
 * can dismiss it.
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import it.swt.smartpager.Classes.Allarme;
import it.swt.smartpager.Classes.HelpMeCheck;
import it.swt.smartpager.Classes.Logger;
import it.swt.smartpager.Communication.ApolloConnection;
import it.swt.smartpager.R;
import it.swt.smartpager.SmartPager;
import it.swt.smartpager.Utilities.BadgeView;
import it.swt.smartpager.Utilities.Constants;
import it.swt.smartpager.Utilities.NonLeakingWebView;
import it.swt.smartpager.Utilities.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * AlarmDetail - Apollo alarm detail activity.
 */
public class AlarmDetail extends Activity
{
    /**
     * Minimum rightward travel in pixels, measured as e2.getX() minus e1.getX(), before a fling
     * counts as the unlock swipe in SwipeGestureDetector.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    /**
     * Minimum absolute horizontal fling speed in pixels per second for the unlock swipe; both this
     * and SWIPE_MIN_DISTANCE must be exceeded.
     */
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    /**
     * The alarm on screen. setAlarm replaces it for most actions, and manageAlarmIntent replaces
     * it when a newer alarm wins the priority check. Button listeners read it when clicked, not
     * when they are created.
     */
    Allarme alarm;
    ViewFlipper mViewFlipper;
    Button btnHelp, btnTic, btnAlarmsList, btnRealTime;
    private TextView btnClose, btnReject, btnDetails, btnInfo;
    TextView txtBed, txtParameter, txtTitle, txtConnect, txtData, txtAlarmParameters, slideButton;

    ImageView imgTrend, alarmType, alarmStatusImg;
    BadgeView badge1, badge2, badge3;
    /**
     * Mirrors the ViewFlipper page: true means the lock page is showing. Every showNext call in
     * this class toggles it at the same time, so the two stay in step only while nothing else
     * flips the view.
     */
    public Boolean islock;
    private Animation.AnimationListener mAnimationListener;
    /**
     * Preference file whose name is stored under "droidpager" in the default preferences, with
     * "empty" as the default name. It is looked up again in onCreate, initComponent, setAlarm and
     * onResume, so a change of that name is picked up on the next pass.
     */
    public SharedPreferences sp;
    private String droidPagerStr;
    private SharedPreferences droidPagerPref;
    /**
     * Assigned in every settaParametri call, which also hides it. ShowImg dereferences it, so
     * settaParametri must run before ShowImg.
     */
    private NonLeakingWebView webView;
    View blackPannel;
    /**
     * Updated on every focus change. Together with isPaused it decides whether the status-bar
     * collapse loop in collapseNow keeps running.
     */
    boolean currentFocus;
    boolean isPaused;
    /**
     * Created on the first loss of focus in onWindowFocusChanged. collapseNow posts to it, and
     * collapseNow is only called from there after the handler exists.
     */
    Handler collapseNotificationHandler;
    GestureDetector detector;
    private SmartPager globalVars;
    /**
     * Guid used by rejectAlarm and by the swipe's sendSlide. It is set by alarm_send,
     * alarm_status_change and setOnTopAlarm, and by newAlarm only when no alarm is loaded yet;
     * message and ticHelpMe intents leave it unchanged.
     */
    private String guidAlarm = "";
    HashMap<String, String> map = new HashMap<String, String>();
    boolean hack = false;
    /**
     * Dialogs opened by askConfirm, showInfo and showNewAlarm. onDestroy dismisses those still
     * showing and then empties the list.
     */
    private ArrayList<AlertDialog> dialogShownList = new ArrayList<AlertDialog>();
    /**
     * Returns to the main screen through closeAlarmDetail when the button becomes checked;
     * unchecking does nothing.
     */
    public CompoundButton.OnCheckedChangeListener btnNavBarClose = new CompoundButton.OnCheckedChangeListener()
    {

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
	    if (isChecked)
	    {
		closeAlarmDetail();
	    }
	}
    };

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
	// Focus is recorded before the checks so that a collapse loop already running sees regained
	// focus and stops at its next tick.
	this.currentFocus = hasFocus;
	// Acts only when focus is lost, the service was not stopped by hand, and "onBackgroundMode" is
	// off.
	if (!globalVars.getManuallyStopped() && !sp.getBoolean("onBackgroundMode", false) && !hasFocus)
	{
	    if (collapseNotificationHandler == null)
	    {
		collapseNotificationHandler = new Handler();
	    }
	    // The collapse loop is started only below Android Q; on newer versions losing focus does
	    // nothing further here.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
	    {
		collapseNow();
	    }
	}
	super.onWindowFocusChanged(hasFocus);
    }

    public void collapseNow()
    {
	// Starts a loop that first runs after 300 ms and then every 100 ms. Each pass collapses the
	// status bar panels, then reposts itself while the window still lacks focus and the activity
	// is not paused, so regaining focus or onPause ends it.
	if (!currentFocus && !isPaused)
	{
	    collapseNotificationHandler.postDelayed(new Runnable()
	    {

		@Override
		public void run()
		{
		    // The status bar service and its collapsePanels method are reached by name through
		    // reflection; each lookup or invoke failure is only printed.
		    Object statusBarService = getSystemService("statusbar");
		    Class<?> statusbarManager = null;
		    try
		    {
			statusbarManager = Class.forName("android.app.StatusBarManager");
		    }
		    catch (ClassNotFoundException e)
		    {
			e.printStackTrace();
		    }
		    Method collapseStatusBar = null;

		    try
		    {
			collapseStatusBar = statusbarManager.getMethod("collapsePanels");
		    }
		    catch (NoSuchMethodException e)
		    {
			e.printStackTrace();
		    }

		    collapseStatusBar.setAccessible(true);

		    try
		    {
			collapseStatusBar.invoke(statusBarService);
		    }
		    catch (IllegalArgumentException ex)
		    {
			ex.printStackTrace();
		    }
		    catch (IllegalAccessException ex2)
		    {
			ex2.printStackTrace();
		    }
		    catch (InvocationTargetException ex3)
		    {
			ex3.printStackTrace();
		    }

		    // Checked again before reposting, because focus or the pause state may have changed
		    // during the 100 ms or 300 ms wait.
		    if (!currentFocus && !isPaused)
			collapseNotificationHandler.postDelayed(this, 100);
		}
	    }, 300);
	}
    }

    @Override
    protected void onPause()
    {
	super.onPause();
	Log.d("ACTIVITY_ALARM_DETAIL", "ON_PAUSE TASKID:" + getTaskId());
	// Setting isPaused ends any collapse loop at its next tick, since collapseNow and its runnable
	// both test it.
	isPaused = true;
	Utils.CheckOnPause(getApplicationContext(), globalVars, this, sp);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
	super.onNewIntent(intent);
	Log.d("ALARM_DETAIL_NEW_INTENT", "TASKID:" + getTaskId());
	// setAlarm calls globalVars methods right away, so the application object must be set before
	// the intent is routed.
	if (globalVars == null)
	{
	    globalVars = (SmartPager) getApplication();
	}
	// A new intent runs through the same dispatcher as onCreate and may replace the alarm on
	// screen.
	setAlarm(intent);
    }

    /**
     * Only clickability changes; visibility and the enabled state set by settaTic stay as they
     * were. Buttons are made unclickable while the alarm sits behind the lock page.
     */
    private void EnableButtons(boolean value)
    {
	btnTic.setClickable(value);
	btnAlarmsList.setClickable(value);
	btnHelp.setClickable(value);
	btnRealTime.setClickable(value);
    }

    /**
     * val is the count from Allarme.countAlarmTic. For example, 3 shows a "3" badge and a blinking
     * red list button with white text; 0 or a negative value hides the badge, stops the blinking
     * and restores the gray button.
     */
    private void refreshAlarmTic(int val)
    {
	// aggiorna il numero di allarmi no tic
	if (val > 0)
	{
	    badge1.setText(Integer.toString(val));
	    badge1.show(Integer.toString(val));
	    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink);
	    btnAlarmsList.startAnimation(animation);
	    badge1.startAnimation(animation);
	    btnAlarmsList.setBackgroundResource(R.drawable.detail_button_red);
	    btnAlarmsList.setTextColor(Color.WHITE);

	}
	else
	{
	    badge1.hide();
	    btnAlarmsList.clearAnimation();
	    badge1.clearAnimation();
	    btnAlarmsList.setBackgroundResource(R.drawable.detail_button_gray);
	    btnAlarmsList.setTextColor(Color.BLACK);

	}
    }

    @Override
    protected void onStop()
    {
	Log.d("ALARM_DETAIL_ON_PAUSE", "TASKID:" + getTaskId());
	// Utils.stopFunction is called before super.onStop, using the preference file loaded at the
	// last resume or intent.
	Utils.stopFunction(getApplicationContext(), sp);
	super.onStop();
    }

    // aggiorna il numero di allarmi no tic
    private void settaListaAllarmi(Allarme alm)
    {
	int num = Allarme.countAlarmTic(getApplicationContext(), alm.getGuid());
	refreshAlarmTic(num);
    }

    // aggiorna lo stato del bottone tic
    private void settaTic(Allarme alm)
    {
	try
	{
	    // A tic value of "1" means the alarm is taken in charge. The button turns green with a
	    // badge and is disabled so the request cannot be sent twice; any other value restores the
	    // gray, enabled button and hides the badge.
	    if (alm.getTic().equals("1"))
	    {
		btnTic.setBackgroundResource(R.drawable.detail_button_green);
		btnTic.setTextColor(Color.WHITE);
		badge2.setBackgroundResource(R.drawable.take_charge_ico);
		badge2.show();
		btnTic.setEnabled(false);
	    }
	    else
	    {
		btnTic.setBackgroundResource(R.drawable.detail_button_gray);
		btnTic.setTextColor(Color.BLACK);
		if (badge2.isShown())
		{
		    badge2.hide();
		}
		btnTic.setEnabled(true);
	    }
	}
	catch (Exception e)
	{
	    if (alm.getTic().equals("1"))
		btnAlarmsList.setText(R.string.alarm_list);
	    else
	    {
		btnAlarmsList.setText(getString(R.string.take_in_charge) + "V ");
	    }
	}
    }

    // aggiorna lo stato del bottone tic help me
    private void settaTicHelpMe(Allarme alm)
    {
	try
	{
	    // A non-empty tic_help_me value means someone has answered the help request, so the help
	    // button turns green with a badge. Unlike settaTic, the button stays enabled in both
	    // cases.
	    if (!alm.getTic_help_me().equals(""))
	    {
		btnHelp.setBackgroundResource(R.drawable.detail_button_green);
		btnHelp.setTextColor(Color.WHITE);
		badge3.setBackgroundResource(R.drawable.take_charge_ico);
		badge3.show();
	    }
	    else
	    {
		btnHelp.setBackgroundResource(R.drawable.detail_button_gray);
		btnHelp.setTextColor(Color.BLACK);
		if (badge3.isShown())
		{
		    badge3.hide();
		}
	    }
	}
	catch (Exception e)
	{
	    if (alm.getTic().equals("1"))
		btnHelp.setText(R.string.help_me);
	    else
	    {
		btnHelp.setText(getString(R.string.help_me) + "V ");
	    }
	}
    }

    // aggiorna l'icona riferita al tipo di allarme
    private void settaImmagine(Allarme alm)
    {
	int id = Utils.getAlarmIco(alm, sp);
	// Utils.getAlarmIco returns -1 when it has no icon, and then the previous image stays in
	// place.
	if (id != -1)
	    alarmType.setImageResource(id);
    }

    /**
     * Joins the par values of the enabled slots (sw equal to "1") with "|" and returns "IMG" when
     * that text contains IMG after position 0, otherwise an empty string. Example: slots 1 and 2
     * enabled with HR and IMG give "HR|IMG"; IMG is found at index 3, so the result is "IMG".
     */
    private String checkImagePresent(Allarme alm, int VersioneUsata)
    {
	String result = "";
	String strHL7 = "";
	try
	{
	    if (alm.getSw1().equals("1"))
	    {
		strHL7 = alm.getPar1();
	    }
	    if (alm.getSw2().equals("1"))
	    {
		strHL7 += "|" + alm.getPar2();
	    }
	    if (alm.getSw3().equals("1"))
	    {
		strHL7 += "|" + alm.getPar3();
	    }
	    if (alm.getSw4().equals("1"))
	    {
		strHL7 += "|" + alm.getPar4();
	    }
	}
	catch (Exception e)
	{
	}

	// If an exception stops the loop early, the test runs on whatever text was joined before the
	// exception.
	if (strHL7.indexOf("IMG") > 0)

	    result = "IMG";

	return result;
    }

    // popola la vista dell'allarme selezionato
    private void settaParametri(Allarme alm, Boolean flag)
    {
	// Scans slots 1 to 4 in order, so the last enabled non-image slot supplies the text, color and
	// trend, and the last enabled IMG slot supplies the image value. Example: slots 1 and 3
	// enabled with SpO2 and HR display the HR reading. An exception resets color and trend to 0
	// but keeps the text gathered so far.
	String parametro = "";
	String Parameter = "";
	String Value = "";
	int color = 0;
	int trend = 0;
	String ImageParameter = "";
	try
	{
	    if (alm.getSw1().equals("1"))
	    {

		if (alm.getPar1().equals("IMG"))
		{
		    ImageParameter = alm.getPar1();
		    Value = alm.getVal1();
		}
		else
		{
		    parametro = alm.getVal1();
		    Parameter = alm.getPar1();
		    color = alm.getCol1();
		    trend = alm.getTrd1();
		}

	    }

	    if (alm.getSw2().equals("1"))
	    {
		if (alm.getPar2().equals("IMG"))
		{
		    ImageParameter = alm.getPar2();
		    Value = alm.getVal2();
		}
		else
		{
		    parametro = alm.getVal2();
		    Parameter = alm.getPar2();
		    color = alm.getCol2();
		    trend = alm.getTrd2();
		}
	    }

	    if (alm.getSw3().equals("1"))
	    {
		if (alm.getPar3().equals("IMG"))
		{
		    ImageParameter = alm.getPar3();
		    Value = alm.getVal3();
		}
		else
		{
		    parametro = alm.getVal3();
		    Parameter = alm.getPar3();
		    color = alm.getCol3();
		    trend = alm.getTrd3();
		}
	    }
	    if (alm.getSw4().equals("1"))
	    {
		if (alm.getPar4().equals("IMG"))
		{
		    ImageParameter = alm.getPar4();
		    Value = alm.getVal4();
		}
		else
		{
		    parametro = alm.getVal4();
		    Parameter = alm.getPar4();
		    color = alm.getCol4();
		    trend = alm.getTrd4();
		}
	    }
	}
	catch (Exception e)
	{
	    color = 0;
	    trend = 0;
	}
	// The image view is hidden and cleared on every redraw so the previous alarm's waveform never
	// stays visible; ShowImg shows it again only when an IMG slot exists.
	webView = (NonLeakingWebView) findViewById(R.id.webViewImg);
	webView.setVisibility(View.GONE);
	webView.clearView();
	if (ImageParameter.equals("IMG"))
	    ShowImg(Value);

	// The parameter panel needs a non-image parameter and no image, so an image takes precedence
	// over text values.
	if (!Parameter.equals("") && !ImageParameter.equals("IMG"))
	{
	    txtParameter.setVisibility(View.VISIBLE);
	    txtAlarmParameters.setVisibility(View.VISIBLE);
	    blackPannel.setVisibility(View.VISIBLE);
	    txtParameter.setText(parametro);
	    txtParameter.setTextColor(Utils.getColor(color));
	    txtAlarmParameters.setTextColor(Utils.getColor(color));
	    txtAlarmParameters.setText(Parameter);
	}
	else
	{
	    txtParameter.setVisibility(View.GONE);
	    txtAlarmParameters.setVisibility(View.GONE);
	    blackPannel.setVisibility(View.GONE);
	}
	txtBed.setText(alm.getBed() + " - " + alm.getWard());

	// In assistenceMode 1 the help and take-in-charge buttons are hidden and the ward is replaced
	// by asterisks.
	if (sp.getInt("assistenceMode", 0) == 1)
	{
	    btnHelp.setVisibility(View.GONE);
	    btnTic.setVisibility(View.GONE);

	    txtBed.setText(alm.getBed() + " - " + "********* ");
	}
	else
	{
	    btnHelp.setVisibility(View.VISIBLE);
	    btnTic.setVisibility(View.VISIBLE);
	}

	// The Hide* preferences are applied after the mode check, so a value of "1" hides a button
	// even when the mode above made it visible.
	if (sp.getString("Hidehelpmealarm", "").equals("1"))
	    btnHelp.setVisibility(View.GONE);
	if (sp.getString("Hiderealtimealarm", "").equals("1"))
	    btnRealTime.setVisibility(View.GONE);
	if (sp.getString("Hidechargealarm", "").equals("1"))
	    btnTic.setVisibility(View.GONE);
	if (sp.getString("Hidelistalarm", "").equals("1"))
	    btnAlarmsList.setVisibility(View.GONE);

	txtData.setText(alm.getDt_al());
	// When no slot set a trend, the value is 0 and Utils.getImgTrend decides the image.
	imgTrend.setImageResource(Utils.getImgTrend(trend));
    }

    /**
     * Puts bed in place of the %bedname% and %patid% placeholders, then returns the part of the
     * result that Utils.getsubHl7 selects with key_value. The realtime listener calls it with 1 to
     * get an extra name and with 2 to get its value, passing the patient id as bed when the
     * template holds %patid%.
     */
    private String parseAppString(String bed, String str, int key_value)
    {
	String result = "";
	String mybed = str.replace("%bedname%", bed);

	if (mybed.indexOf("%patid%") > -1)
	    mybed = mybed.replace("%patid%", bed);

	result = Utils.getsubHl7(mybed, key_value);

	return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
	Utils.globalHandlerException(getApplicationContext(), "AL-DT");
	Log.d("ACTIVITY_ALARM_DETAIL", "ON_CREATE TASKID:" + getTaskId());
	// The preference file name comes from the default preferences, so both lookups must come
	// before any sp read.
	droidPagerPref = PreferenceManager.getDefaultSharedPreferences(this);
	droidPagerStr = droidPagerPref.getString("droidpager", "empty");
	sp = getSharedPreferences(droidPagerStr, MODE_PRIVATE);
	setContentView(R.layout.activity_alarm_detail);
	// The layout starts on the lock page, so islock must be true before setAlarm decides whether
	// to flip it.
	islock = true;
	initComponent();

	// setAlarm and every listener below call globalVars, so it is set before the first intent is
	// handled.
	if (globalVars == null)
	    globalVars = (SmartPager) getApplication();
	globalVars.setActiveDisplayAlarmDetail();

	// Listeners are attached after the first setAlarm, but they read the alarm field only when
	// clicked, so they always act on the alarm shown at that moment.
	setAlarm(getIntent());
	btnAlarmsList.setOnClickListener(new View.OnClickListener()
	{

	    @Override
	    public void onClick(View v)
	    {
		// Opens the alarm list with the "ricarica_lista" action through an immutable
		// PendingIntent; the SmartPager flags are set before sending so the change of screen is
		// allowed.
		Intent i = new Intent(getApplicationContext(), AlarmList.class);
		i.setAction("ricarica_lista");
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, i,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		try
		{
		    globalVars.setCanChange(true);
		    globalVars.setActiveDisplayAlarmDetail();
		    pendingIntent.send();

		}
		catch (PendingIntent.CanceledException e)
		{
		    e.printStackTrace();
		}
	    }

	});

	btnTic.setOnClickListener(new View.OnClickListener()
	{

	    @Override
	    public void onClick(View v)
	    {
		// With askConfirmTic at 0 the take-in-charge request is sent at once; any other value
		// first asks through a dialog tagged "T".
		if (sp.getInt("askConfirmTic", 0) == 0)
		{
		    sendTakeInCharge(alarm);
		}
		else
		{
		    askConfirm("T", alarm);
		}
	    }

	});
	btnRealTime.setOnClickListener(new View.OnClickListener()
	{

	    @Override
	    public void onClick(View v)
	    {
	      
			// UseMobileViewer, which defaults to true, needs a patient id. The viewer is started
			// for request code 1000 after finishing any earlier one with that code. If starting it
			// throws, for example when no activity handles the action, EL builds close the detail
			// and others open realtime.
			if (sp.getBoolean("UseMobileViewer", true))
			{
			    if (alarm.getPatient_id().length() > 0)
				{
					
				String medicalNo = "";
					  if (alarm.getPatient_id().length()>0 )
					  {
					 	 medicalNo = alarm.getPatient_id();
					  }
				if (medicalNo.length() > 0)
				{	Intent intent = new Intent();
					try
					{
					 finishActivity(1000);
					  intent.setAction("com.mindray.cmsviewer.SHOW_ACTIVITY");
					  intent.putExtra("medicalNo", medicalNo);
					  startActivityForResult(intent,1000);
					}
					catch (Exception ex)
					{
						if (sp.getString("spVersione", "SE").equals("EL"))
					    	closeAlarmDetail();
						else
							sendRealtime(alarm);
					}
					
				}
			    }
			    else
			    {
				// An empty patient id only shows a toast; no request is sent.
				Toast.makeText(getApplicationContext(), "PatientID not present", Toast.LENGTH_LONG).show();
			    }
			}
			else
			{
			    // Without the mobile viewer, brands NK and NKC with UseApp above 0 open an
			    // external app or URL built from the UrlApp and ExtraApp preferences; every other
			    // case falls back to close or realtime as below.
			    int actualVersion = Utils.currentBrand(sp);
			    int UseApp = sp.getInt("UseApp", 1);
			    String packageName = sp.getString("UrlApp", "");
			    String ValueApp = sp.getString("ExtraApp", "");

			    if ((actualVersion == Constants.BrandNK || actualVersion == Constants.BrandNKC) && UseApp > 0)
			    {

				String keyApp = alarm.getBed();

				try
				{
				    // The key defaults to the bed name and switches to the patient id only when
				    // the ExtraApp template holds %patid%.
				    if ((ValueApp).indexOf("%patid%") > -1)
				    {
					keyApp = alarm.getPatient_id();
				    }
				    String field = parseAppString(keyApp, ValueApp, 1);
				    String value = parseAppString(keyApp, ValueApp, 2);
				    // UseApp 2 launches the package named in UrlApp with an optional extra. UseApp
				    // 5 opens UrlApp as a URL for request code 1000 after finishing the earlier
				    // request. Any other positive value opens the URL with a plain startActivity.
				    // Example: with field "bed" and value "12", UrlApp becomes UrlApp followed by
				    // "?bed=12".
				    if (UseApp == 2)
				    {

					Intent i = getPackageManager().getLaunchIntentForPackage(packageName);
					if (field.length() > 0)
					    i.putExtra(field, value);
					startActivity(i);

				    }
				    else if (UseApp == 5)
				    {
					finishActivity(1000);

					String myURL = packageName;
					if (field.length() > 0)
					{

					    myURL += "?" + field + "=" + value;
					}
					Intent MyBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(myURL));
					startActivityForResult(MyBrowser, 1000);

				    }
				    else
				    {
					String myURL = packageName;
					if (field.length() > 0)
					{

					    myURL += "?" + field + "=" + value;
					}
					Intent MyBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(myURL));

					startActivity(MyBrowser);
				    }

				}
				catch (Exception e)
				{
				    sendRealtime(alarm);
				}

			    }
			    else
			    {
				if (sp.getString("spVersione", "SE").equals("EL"))
				    closeAlarmDetail();
				else
				    sendRealtime(alarm);
			    }
			}
		    }
	    
	});
	btnHelp.setOnClickListener(new View.OnClickListener()
	{

	    @Override
	    public void onClick(View v)
	    {
		// With askConfirmHelp at 0 the help request is sent at once; otherwise a dialog tagged "H"
		// asks first.
		if (sp.getInt("askConfirmHelp", 0) == 0)
		{
		    sendHelpMe(alarm);
		}
		else
		{
		    askConfirm("H", alarm);
		}
	    }

	});
    }

    /**
     * str selects the action: "T" means take in charge and "H" means help me. The yes label sits
     * on the negative button and runs the action; the no label on the positive button only closes
     * the dialog. It cannot be cancelled with back.
     */
    protected void askConfirm(String str, Allarme alm)
    {
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	Utils.setTitleBuilder(builder, getString(R.string.confirm));
	builder.setIcon(R.drawable.important);
	builder.setCancelable(false);
	builder.setNegativeButton(getString(R.string.yes), new DialogInterface.OnClickListener()
	{
	    public void onClick(DialogInterface dialog, int which)
	    {
		if (str.equals("T"))
		{
		    sendTakeInCharge(alm);
		}
		else if (str.equals("H"))
		{
		    sendHelpMe(alm);
		}

	    }
	}).create();
	builder.setPositiveButton(getString(R.string.no), new DialogInterface.OnClickListener()
	{
	    public void onClick(DialogInterface dialog, int which)
	    {

	    }
	}).create();
	AlertDialog alert = builder.create();
	alert.show();
	// Tracked so that onDestroy can dismiss it if the activity ends while the dialog is open.
	dialogShownList.add(alert);
    }

    /**
     * Clears the stored help-me answer and its time when the alarm exists locally (checkAlarmExist
     * returns an id above 0). It then reloads the alarm and redraws the help button, which turns
     * gray, and finally sends the request with guid, hl=1 and the pager pin.
     */
    protected void sendHelpMe(Allarme alm)
    {
	Map<String, String> extras = new HashMap<String, String>();
	int alarm_id = Allarme.checkAlarmExist(getApplicationContext(), alarm.getGuid(), "");
	if (alarm_id > 0)
	{
	    Allarme.updateValue(getApplicationContext(), "tic_help_me", "", alarm_id);
	    Allarme.updateValue(getApplicationContext(), "tic_help_me_ora", "", alarm_id);
	    Utils.sendLogMessage(getApplicationContext(), "DB", "HELPME-1", "id:" + alarm_id + "; ", Logger.LogType.Info);
	}
	alarm.setAllarmeFromDB(alarm.getGuid());
	settaTicHelpMe(alm);
	extras.put("guid", alarm.getGuid());
	extras.put("hl", "1");
	extras.put("pager", ApolloConnection.getPin(sp));
	ApolloConnection.sendMessage(extras, sp, getApplicationContext());
    }

    protected void sendRealtime(Allarme alm)
    {
	// The rt=1 request goes to the server only when the alarm has no bed id ("" or "0"). In every
	// case the realtime screen then opens with the alarm guid as "guidAl".
	if (alm.getId_bed().equals("") || alm.getId_bed().equals("0"))
	{
	    Map<String, String> extras = new HashMap<String, String>();
	    extras.put("guid", alm.getGuid());
	    extras.put("rt", "1");
	    extras.put("pager", ApolloConnection.getPin(sp));
	    ApolloConnection.sendMessage(extras, sp, getApplicationContext());
	}
	Intent i = new Intent(getApplicationContext(), AlarmRealtime.class);
	i.setAction("ask_real_time");
	i.putExtra("guidAl", alm.getGuid());
	PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, i,
		PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	try
	{
	    globalVars.setCanChange(true);
	    globalVars.setActiveDisplayAlarmRealtime();
	    pendingIntent.send();

	}
	catch (PendingIntent.CanceledException e)
	{
	    e.printStackTrace();
	}

    }

    /**
     * Sends ch=1 with guid and pager pin, then marks the in-memory alarm as taken in charge
     * without waiting for a reply. The button turns green and is disabled at once; the stored
     * alarm is not updated here.
     */
    private void sendTakeInCharge(Allarme alm)
    {
	Map<String, String> extras = new HashMap<String, String>();
	extras.put("guid", alm.getGuid());
	extras.put("ch", "1");
	extras.put("pager", ApolloConnection.getPin(sp));
	ApolloConnection.sendMessage(extras, sp, getApplicationContext());
	alm.setTic("1");
	settaTic(alm);
	alarmStatusImg.setImageResource(Utils.getTicOffImg(alm));
    }

    private void setAlarm(Intent intent)
    {
	Log.d("ALARM_DETAIL_SET_ALARM", "TASKID:" + getTaskId());
	// Preferences are reloaded on every intent so orientation, hide flags and modes follow the
	// current settings.
	droidPagerPref = PreferenceManager.getDefaultSharedPreferences(this);
	droidPagerStr = droidPagerPref.getString("droidpager", "empty");
	sp = getSharedPreferences(droidPagerStr, MODE_PRIVATE);
	Utils.setOrientation(sp, this);
	DisplayMetrics metrics = getResources().getDisplayMetrics();
	// The bottom bar buttons are 55dp high, converted to pixels; for example, at density 2.0 that
	// is 110 px. spp is shared by all of them at the end of this method.
	int pix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55f, metrics);
	LinearLayout.LayoutParams spp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, pix);
	globalVars.setActiveDisplayAlarmDetail();
	String action = "";
	if (intent.getAction() != null)
	{
	    action = intent.getAction();
	}
	Log.d("receivedIntent", action);
	Bundle extras;
	// alarm_send loads the alarm named by "guidAl" and saves its guid in SmartPager, so later
	// message, ticHelpMe and alarm_status_change intents reload that same alarm. Buttons stay
	// unclickable until the lock decision below.
	if (action.equals("alarm_send"))
	{
	    EnableButtons(false);

	    extras = intent.getExtras();
	    if (extras != null)
	    {
		alarm = new Allarme(getApplicationContext());
		String guid_alarm = extras.getString("guidAl");
		guidAlarm = guid_alarm;
		globalVars.setAlarmGuid(guidAlarm);
		alarm.setAllarmeFromDB(guid_alarm);
		txtTitle.setText(alarm.getTitle());
		if (guid_alarm.length() == 0)
		    Utils.sendLogMessage(getApplicationContext(), "AL-DT", "002", "guid empty", Logger.LogType.Advanced);
		Utils.sendLogMessage(getApplicationContext(), "AL-DT", "003", "guid alarm = " + guid_alarm + ";time = " + alarm.getDt_al(), Logger.LogType.Advanced);
		settaParametri(alarm, true);
		settaImmagine(alarm);
		settaTic(alarm);
		alarmStatusImg.setImageResource(Utils.getTicOffImg(alarm));
		settaTicHelpMe(alarm);
		settaListaAllarmi(alarm);
		// Priority 5 hides realtime and take-in-charge. The Hide* preferences are checked again
		// afterwards because the else branch may have shown those buttons again.
		if (alarm.getPriority() == 5)
		{
		    btnRealTime.setVisibility(View.GONE);
		    btnTic.setVisibility(View.GONE);
		}
		else
		{
		    btnRealTime.setVisibility(View.VISIBLE);
		    btnTic.setVisibility(View.VISIBLE);
		}

		if (sp.getString("Hiderealtimealarm", "").equals("1"))
		    btnRealTime.setVisibility(View.GONE);
		if (sp.getString("Hidechargealarm", "").equals("1"))
		    btnTic.setVisibility(View.GONE);
		// A missing toLock extra reads as false. Unlocked means the lock page is flipped away if
		// showing, buttons become clickable and the notifications for this alarm id stop. toLock
		// true brings the lock page back and leaves the buttons unclickable.
		if (!extras.getBoolean("toLock"))
		{
		    if (islock)
		    {
			mViewFlipper.showNext();
			islock = false;
		    }
		    EnableButtons(true);
		    Utils.StopAllNotifications(getApplicationContext(), "AlarmDetail", "SetAlarm",Allarme.ALARM_ID,alarm.getAlarm_id());

		}
		else
		{
		    if (!islock)
		    {
			mViewFlipper.showNext();
			islock = true;
		    }
		}
	    }
	    else
	    {
		Utils.sendLogMessage(getApplicationContext(), "AL-DT", "004", "Extras = null", Logger.LogType.Advanced);
	    }
	}
	// This if starts a new chain, so an alarm_send intent also passes through the else branches
	// below and reaches Utils.ManageHelpIntent.
	if (action.equals("newAlarm"))
	{
	    extras = intent.getExtras();
	    if (extras != null)
	    {
		String guid_alarm = extras.getString("guidAl");
		// the alarm on screen stays until manageAlarmIntent puts the new one on top
		if (alarm == null)
		{
		    alarm = new Allarme(getApplicationContext());
		    guidAlarm = guid_alarm;
		    globalVars.setAlarmGuid(guidAlarm);
		    alarm.setAllarmeFromDB(guid_alarm);
		}
		if (guid_alarm.length() == 0)
		    Utils.sendLogMessage(getApplicationContext(), "AL-DT", "002", "guid empty", Logger.LogType.Advanced);
		Utils.sendLogMessage(getApplicationContext(), "AL-DT", "003", "guid alarm = " + guid_alarm + ";time = " + alarm.getDt_al(), Logger.LogType.Advanced);
		manageAlarmIntent(intent);
	    }
	}
	else
	{
	    // Chat and help intents reload the alarm from the guid saved in SmartPager, not from the
	    // intent, redraw it, and pass the extras to Utils.manageMessageReceived.
	    if (action.equals("message") || action.equals("myHelp") || action.equals("otherHelp"))
	    {
		alarm = new Allarme(getApplicationContext());
		String guid_alarm = globalVars.getAlarmGuid();
		alarm.setAllarmeFromDB(guid_alarm);
		txtTitle.setText(alarm.getTitle());
		settaParametri(alarm, false);
		settaImmagine(alarm);
		extras = intent.getExtras();
		Utils.manageMessageReceived(getApplicationContext(), this, extras, action);
	    }
	    else
	    {
		// The help button turns green only when the intent's "guid" matches the alarm on screen;
		// extras may be null, which leaves the guid empty so no match occurs.
		if (action.equals("ticHelpMe"))
		{
		    globalVars.setCanChange(true);
		    extras = intent.getExtras();
		    String guid_alarm = "";
		    if (extras != null)
			guid_alarm = extras.getString("guid");
		    alarm = new Allarme(getApplicationContext());
		    String guid_saved = globalVars.getAlarmGuid();
		    alarm.setAllarmeFromDB(guid_saved);
		    txtTitle.setText(alarm.getTitle());
		    settaParametri(alarm, false);
		    settaImmagine(alarm);
		    Utils.sendLogMessage(getApplicationContext(), "AL-DT", "ticHelpMe", "Guid - " + guid_alarm + " - AlarmGuid - " + alarm.getGuid() + "- AlarmID - " + alarm.getAlarm_id(),
			    Logger.LogType.Advanced);
		    if (guid_alarm.equals(alarm.getGuid()))
		    {
			btnHelp.setBackgroundResource(R.drawable.detail_button_green);
			btnHelp.setTextColor(Color.WHITE);
			badge3.setBackgroundResource(R.drawable.take_charge_ico);
			badge3.show();
		    }
		    Utils.manageTicHelpMeMessage(extras, getApplication(), this);
		}
		else
		{
		    if (action.equals("alarm_status_change"))
		    {
			alarm = new Allarme(getApplicationContext());
			String guid_alarm = globalVars.getAlarmGuid();
			guidAlarm = guid_alarm;
			alarm.setAllarmeFromDB(guid_alarm);
			Utils.sendLogMessage(getApplicationContext(), "AL-DT", "alarm_status_change",
				"Guid - " + guid_alarm + " - AlarmGuid - " + alarm.getGuid() + "- AlarmID - " + alarm.getAlarm_id(), Logger.LogType.Advanced);
			txtTitle.setText(alarm.getTitle());
			settaParametri(alarm, false);
			settaImmagine(alarm);
			settaTic(alarm);
			alarmStatusImg.setImageResource(Utils.getTicOffImg(alarm));
			settaTicHelpMe(alarm);
			settaListaAllarmi(alarm);
			// toLock is fixed at false, so a status change always makes the buttons clickable and
			// never moves the flipper.
			boolean toLock = false;
			if (!toLock)
			{
			    EnableButtons(true);

			}
			else
			{
			    if (!islock)
			    {
				mViewFlipper.showNext();
				islock = true;
			    }
			}
		    }
		    else
		    {
			// A blank or "N/A" title means no alarm is loaded, so the screen returns home and
			// skips the banner and bottom bar setup below.
			if (action.equals("setconnection"))
			{
			    Utils.sendLogMessage(getApplicationContext(), "AL-DT", "AAA", "setconnection", Logger.LogType.Advanced);
			    if ((txtTitle.getText().toString().trim().length() == 0) || (txtTitle.getText().toString().equals("N/A")))
			    {
				Utils.sendLogMessage(getApplicationContext(), "AL-DT", "003", "Return to home no alarm", Logger.LogType.Advanced);
				closeAlarmDetail();
				return;
			    }
			}
			else
			{
			    // Any other action, including alarm_send reaching here, goes to
			    // Utils.ManageHelpIntent with its extras.
			    extras = intent.getExtras();
			    Utils.ManageHelpIntent(getApplicationContext(),this,action,extras);
			}
		    }
		}
	    }
	}

	// The no-CMS flag overrides the SmartPager connection state and forces the not-connected
	// banner.
	int connection = globalVars.getSPConnection();
	if (globalVars.getNoCMSConnection())
	{
	    connection = SmartPager.SPError;
	}

	if (connection == SmartPager.SPConnected)
	{
	    NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    // Once connected, the notification with this id is cancelled and the banner text is
	    // cleared.
	    nManager.cancel(5000004);
	    txtConnect.setText("");
	    txtConnect.setBackgroundColor(Color.parseColor("#008cb313"));
	}
	else
	{
	    txtConnect.setText(R.string.notConnected);
	    txtConnect.setBackgroundColor(Color.parseColor("#ff0000"));
	}
	// The bottom bar weights depend on how many buttons are visible. With the bed list on, close,
	// info and details get .33 each, or .25 each when reject also shows; with the bed list off,
	// close and info get .50 each, or .33 each with reject.
	String RejectAlarmActive = sp.getString("RejectAlarmActive", "0");

	int VersioneUsata = Utils.currentBrand(sp);
	String hasImage = checkImagePresent(alarm, VersioneUsata);
	if (sp.getInt("ShowBedList", 1) == 1)
	{
	    if (!RejectAlarmActive.equals("1"))
	    {
		btnReject.setVisibility(View.GONE);
		spp.weight = .33f;
	    }
	    else
	    {
		btnReject.setVisibility(View.VISIBLE);
		btnReject.setLayoutParams(spp);
		spp.weight = 0.25f;
	    }
	    btnClose.setLayoutParams(spp);
	    btnInfo.setLayoutParams(spp);
	    btnDetails.setLayoutParams(spp);
	    btnDetails.setVisibility(View.VISIBLE);

	}
	else
	{
	    if (!RejectAlarmActive.equals("1"))
	    {
		btnReject.setVisibility(View.GONE);
		spp.weight = .50f;
	    }
	    else
	    {
		btnReject.setVisibility(View.VISIBLE);
		btnReject.setLayoutParams(spp);
		spp.weight = 0.33f;
	    }
	    btnClose.setLayoutParams(spp);
	    btnInfo.setLayoutParams(spp);
	    btnDetails.setVisibility(View.GONE);
	}

    }

    private void manageAlarmIntent(Intent i)
    {
	// A lower priority number wins. Example: shown 2 and new 3 keep the alarm on screen in both
	// checks; shown 3 and new 2 replace it; equal values pass the first check but the strict
	// second check replaces it, so an equal-priority alarm also goes on top.
	int priority_current = alarm.getPriority();
	Bundle extras = i.getExtras();
	if (extras != null)
	{
	    // Fill area no notifications
	    settaListaAllarmi(alarm);

	    Allarme almTemp = new Allarme(getApplicationContext());
	    String guid_alarm = extras.getString("guidAl");
	    almTemp.setAllarmeFromDB(guid_alarm);
	    int priority = almTemp.getPriority();
	    int AlarmShow = sp.getInt("AlarmShow", 1);

	    // AlarmShow 1 replaces silently, 2 leaves the screen as it is, and 3 asks through a popup
	    // whose yes button reopens this screen with alarm_send.
	    if (AlarmShow == 1)
	    {
		if (priority_current <= priority)
		    settaListaAllarmi(alarm);
		else
		{
		    alarm = almTemp;
		    setOnTopAlarm(extras, guid_alarm);
		}
		if (priority_current < priority)
		    settaListaAllarmi(alarm);
		else
		{
		    alarm = almTemp;
		    setOnTopAlarm(extras, guid_alarm);
		}
	    }
	    else if (AlarmShow == 2)
	    {
		// mode 2: no popup
	    }
	    else
		if (AlarmShow == 3)
		{

		    String title = "";
		    String theAlarm = "";
		    if (extras != null)
		    {
			Allarme al = new Allarme(getApplicationContext());
			al.setAllarmeFromDB(guid_alarm);
			guid_alarm = extras.getString("guidAl");
			theAlarm = extras.getString("theAlarm");
			title = getString(R.string.new_alarm) + "\n " + al.getBed();

		    }
		    // Uses the "alarmTitle" and "theAlarm" extras; the new alarm's bed name becomes the
		    // popup title.
		    String title_popup = getString(R.string.alarm) + ":" + extras.getString("alarmTitle") + "\n\n" + getString(R.string.open);
		    showNewAlarm(title, title_popup, theAlarm, guid_alarm, Color.parseColor("#ff0000"));
		    extras.clear();
		    Log.v("BCKAC", "postmessaggio");

		}
	}

    }

    private void setOnTopAlarm(Bundle extras, String guid_alarm)
    {

	// Runs the same redraw as alarm_send for the alarm already assigned to the field. Buttons are
	// made unclickable here and this method never makes them clickable again; a later swipe,
	// alarm_status_change or alarm_send does.
	EnableButtons(false);
	guidAlarm = guid_alarm;
	globalVars.setAlarmGuid(guid_alarm);
	txtTitle.setText(alarm.getTitle());
	settaParametri(alarm, false);
	settaImmagine(alarm);
	settaTic(alarm);
	alarmStatusImg.setImageResource(Utils.getTicOffImg(alarm));
	settaTicHelpMe(alarm);
	settaListaAllarmi(alarm);
	if (!extras.getBoolean("toLock"))
	{
	    if (islock)
	    {
		mViewFlipper.showNext();
		islock = false;
	    }
	    Utils.StopAllNotifications(getApplicationContext(), "AlarmDetail", "SetOnTopAlarm",Allarme.ALARM_ID,alarm.getAlarm_id());
	}
	else
	{
	    if (!islock)
	    {
		mViewFlipper.showNext();
		islock = true;
	    }
	}
    }

    private void ShowImg(String img)
    {
	String currentHost, url;
	String index_port;
	if (!sp.getBoolean("PUBLICMODE", false))
	{
	    currentHost = sp.getString("TCPHOST", getString(R.string.host_default));
	    index_port = sp.getString("INDEXPORT", getString(R.string.index_port_default));
	    url = "http://" + currentHost + ":" + index_port + "/wave?B=" + img;

	}
	else
	{
	    currentHost = sp.getString("TCPHOSTPUBLIC", getString(R.string.host_public_default));
	    index_port = sp.getString("INDEXPORTPUBLIC", getString(R.string.index_port_public_default));
	    url = "http://" + currentHost + ":" + index_port + "/wave?B=" + img;
	}
	try
	{

	    webView.setVisibility(View.VISIBLE);
	    webView.setBackgroundColor(Color.BLACK);
	    webView.setWebViewClient(new Callback());
	    webView.canScrollHorizontally(0);

	    final WebSettings settings = webView.getSettings();

	    settings.setBuiltInZoomControls(true);
	    settings.setDisplayZoomControls(false);
	    webView.getSettings().setLoadWithOverviewMode(true);
	    webView.getSettings().setUseWideViewPort(true);

	    webView.getSettings().setJavaScriptEnabled(true);

	    webView.loadUrl(url);
	    webView.setWebChromeClient(new WebChromeClient());
	    // enable plugins
	    webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);

	}
	catch (Exception e)
	{
	    // Any failure hides the image area and shows the exception message in a toast.
	    webView.setVisibility(View.GONE);
	    Toast.makeText(getApplicationContext(), "Message: " + e.getMessage(), Toast.LENGTH_LONG).show();
	}

    }

    /**
     * Returning false lets the WebView load every navigation itself rather than passing it to
     * another app.
     */
    private class Callback extends WebViewClient
    { // HELPER CLASS FOR WEBSETTINGS

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{

	    return (false);

	}
    }

    // Inizializza componenti
    void initComponent()
    {
	// The gesture detector receives events through the flipper's touch listener set at the end of
	// this method.
	detector = new GestureDetector(this, new SwipeGestureDetector());
	txtConnect = (TextView) findViewById(R.id.textConnectAlarmDetail);
	txtTitle = (TextView) findViewById(R.id.textTitle);
	txtParameter = (TextView) findViewById(R.id.textParameters);
	txtBed = (TextView) findViewById(R.id.textBed);
	txtAlarmParameters = (TextView) findViewById(R.id.textAlarmParametersType);
	txtData = (TextView) findViewById(R.id.textData);
	btnAlarmsList = (Button) findViewById(R.id.btnAlarmList);
	btnHelp = (Button) findViewById(R.id.btnHelp);
	btnTic = (Button) findViewById(R.id.btnTic);
	btnClose = (TextView) findViewById(R.id.btnClose);
	btnClose.setOnClickListener(new View.OnClickListener()
	{

	    @Override
	    public void onClick(View v)
	    {
		closeAlarmDetail();
	    }

	});
	btnReject = (TextView) findViewById(R.id.btnReject);
	btnReject.setOnClickListener(new View.OnClickListener()
	{

	    @Override
	    public void onClick(View v)
	    {
		rejectAlarm();
	    }

	});
	btnDetails = (TextView) findViewById(R.id.btnDetails);
	btnDetails.setOnClickListener(new View.OnClickListener()
	{

	    @Override
	    public void onClick(View v)
	    {
		// Opens ViewAlarm with the /patientAlarms URL plus the alarm's link query on the host and
		// port chosen by PUBLICMODE, and passes the guid along.
		globalVars.setCanChange(true);
		Intent i = new Intent(getApplicationContext(), ViewAlarm.class);
		String currentHost, url;
		String index_port;

		if (!sp.getBoolean("PUBLICMODE", false))
		{
		    currentHost = sp.getString("TCPHOST", getString(R.string.host_default));
		    index_port = sp.getString("INDEXPORT", getString(R.string.index_port_default));
		    url = "http://" + currentHost + ":" + index_port + "/patientAlarms?" + alarm.getLink();
		}
		else
		{
		    currentHost = sp.getString("TCPHOSTPUBLIC", getString(R.string.host_public_default));
		    index_port = sp.getString("INDEXPORTPUBLIC", getString(R.string.index_port_public_default));
		    url = "http://" + currentHost + ":" + index_port + "/patientAlarms?" + alarm.getLink();
		}
		i.putExtra("url", url);
		i.putExtra("Guid", alarm.getGuid());
		globalVars.setActiveDisplayWeb();
		startActivity(i);
	    }

	});
	btnInfo = (TextView) findViewById(R.id.btnInfo);
	btnInfo.setOnClickListener(new View.OnClickListener()
	{

	    @Override
	    public void onClick(View v)
	    {
		// Opens the take-in-charge and help-me summary in a dark blue title dialog.
		showInfo(alarm, Color.parseColor("#000066"));
	    }

	});
	btnRealTime = (Button) findViewById(R.id.btnRealTime);
	// Buttons start unclickable, and setAlarm makes them clickable only when the alarm is not
	// locked.
	EnableButtons(false);
	alarmType = (ImageView) findViewById(R.id.imageAlarmType);
	alarmStatusImg = (ImageView) findViewById(R.id.imageAlarmStatus);
	imgTrend = (ImageView) findViewById(R.id.imgTrendDet);
	// Each badge is anchored to its button: 1 holds the not-taken count, 2 the take-in-charge
	// mark, 3 the help-me mark.
	badge1 = new BadgeView(this, btnAlarmsList);
	badge2 = new BadgeView(this, btnTic);
	badge3 = new BadgeView(this, btnHelp);

	slideButton = (TextView) findViewById(R.id.slideButton);
	blackPannel = findViewById(R.id.view1);
	droidPagerPref = PreferenceManager.getDefaultSharedPreferences(this);
	droidPagerStr = droidPagerPref.getString("droidpager", "empty");
	sp = getSharedPreferences(droidPagerStr, MODE_PRIVATE);
	// EL builds hide details and close and relabel the realtime button as close; its listener
	// closes the detail in the EL branches.
	String assetVersion = sp.getString("spVersione", "");
	if (assetVersion.equals("EL"))
	{
	    btnDetails.setVisibility(View.GONE);
	    btnClose.setVisibility(View.GONE);
	    btnRealTime.setText(R.string.menu_close);
	}
	else
	{
	    btnDetails.setVisibility(View.VISIBLE);
	    btnClose.setVisibility(View.VISIBLE);
	    btnRealTime.setText(R.string.real_time);
	}

	mViewFlipper = (ViewFlipper) findViewById(R.id.SlidingDrawer);
	// Returning true consumes every touch, so the detector receives the whole gesture from the
	// down event onward.
	mViewFlipper.setOnTouchListener(new View.OnTouchListener()
	{
	    public boolean onTouch(View v, MotionEvent event)
	    {
		detector.onTouchEvent(event);
		return true;
	    }
	});

    }

    private void closeAlarmDetail()
    {
	// Sends the not-taken count first, then opens the main screen through Utils.sendGenericIntent
	// using the display SmartPager last recorded.
	Utils.sendNumAllNotTic(getApplicationContext());
	Intent i = new Intent(getApplicationContext(), MainActivity.class);
	Utils.sendGenericIntent(i, getApplicationContext(), sp, globalVars.getActiveDisplay(), true);

    }

    private void rejectAlarm()
    {

	// Uses guidAlarm, which some actions do not update, so it may differ from the alarm field.
	Utils.sendRejectAlarm(guidAlarm, getApplicationContext());
    }

    class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener
    {

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
	    try
	    {
		// Only a left-to-right fling qualifies. Example: moving from x 50 to x 200 at 300 px/s
		// gives 150 > 120 and 300 > 200, so it is accepted. Any other fling returns false.
		if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
		{
		    // left to right swipe
		    mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.right_in));
		    mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.right_out));
		    mViewFlipper.getInAnimation().setAnimationListener(mAnimationListener);

		    // Unlocking happens only from the lock page. It stops all notifications, flips the
		    // view, sends the slide event, also takes the alarm in charge when
		    // SlideAsTakeInChargeActive is "1", and makes the buttons clickable.
		    if (islock)
		    {
			Utils.StopAllNotifications(getApplicationContext(), "AlarmDetail", "onFling", "", "");
			mViewFlipper.showNext();
			islock = false;
			if (!sp.getString("SlideAsTakeInChargeActive", "0").equals("1"))
			{
			    Utils.sendSlide(guidAlarm, getApplicationContext());
			}
			else
			{
			    Utils.sendSlide(guidAlarm, getApplicationContext());
			    sendTakeInCharge(alarm);

			}
			EnableButtons(true);
		    }

		    // A qualifying fling is consumed even when the view is already unlocked.
		    return true;
		}

	    }
	    catch (Exception e)
	    {
		e.printStackTrace();
	    }
	    return false;
	}
    }

    @Override
    protected void onResume()
    {
	super.onResume();
	Log.d("ACTIVITY_ALARM_DETAIL", "ON_RESUME TASKID:" + getTaskId());
	// Clearing isPaused lets the next loss of focus start the collapse loop again.
	isPaused = false;
	droidPagerPref = PreferenceManager.getDefaultSharedPreferences(this);
	droidPagerStr = droidPagerPref.getString("droidpager", "empty");
	sp = getSharedPreferences(droidPagerStr, MODE_PRIVATE);
	globalVars.setActiveDisplayAlarmDetail();
	Utils.stopWidget(getApplicationContext(), sp);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
	switch (keyCode)
	{
	case KeyEvent.KEYCODE_BACK:

	    // The back key is swallowed: super is not called for it, so the default back handling
	    // never starts from here.
	    return (false);
	}
	return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy()
    {
	Log.d("ACTIVITY_ALARM_DETAIL", "ON_DESTROY TASKID:" + getTaskId());
	// SmartPager.helpMeList is static and shared, so this screen dismisses every help alert still
	// showing and then empties the list for all users.
	for (HelpMeCheck hlp : SmartPager.helpMeList)
	{
	    if (hlp.getHelpAlert() != null)
	    {
		if (hlp.getHelpAlert().isShowing())
		{
		    hlp.getHelpAlert().dismiss();
		}
	    }
	}
	SmartPager.helpMeList.clear();
	for (AlertDialog al : dialogShownList)
	{
	    if (al != null)
	    {
		if (al.isShowing())
		{
		    al.dismiss();
		}
	    }
	}
	dialogShownList.clear();
	super.onDestroy();
    }

    public void showInfo(Allarme almInfo, int color)
    {
	AlertDialog.Builder builder;

	builder = new AlertDialog.Builder(this);
	TextView title = new TextView(this);
	// Reloads the alarm from storage so the dialog shows the latest take-in-charge and help-me
	// data. ticinfo always starts with the department line, so the blank line before the help
	// section is always added.
	almInfo.setAllarmeFromDB(almInfo.getGuid());
	String mytitle = getString(R.string.info_alarm);
	String ticinfo = getString(R.string.department) + ": " + globalVars.getDepartment() + "\n\n";
	if ((almInfo.getTic_da() != null) && !almInfo.getTic_da().equals(""))
	{
	    ticinfo += getString(R.string.alarm_tic_from);
	    ticinfo += "\n" + almInfo.getTic_da() + "\n\n" + getString(R.string.alarm_tic_at) + "\n" + almInfo.getTic_ora();
	}
	if ((almInfo.getTic_help_me() != null) && !almInfo.getTic_help_me().equals(""))
	{
	    if (!ticinfo.equals(""))
	    {
		ticinfo += "\n\n";
	    }

	    ticinfo += getString(R.string.help_tic_from) + "\n" + almInfo.getTic_help_me() + "\n\n" + getString(R.string.help_tic_at) + "\n" + almInfo.getTic_help_me_ora();
	}
	title.setBackgroundColor(color);
	title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
	title.setTextColor(Color.WHITE);
	title.setTextSize(20);
	TextView bedText = new TextView(this);

	if ((almInfo.getTic_ora() != null) && !almInfo.getTic_ora().equals(""))
	{

	    bedText.setText(getString(R.string.alarm_tic_at) + "  " + almInfo.getTic_ora());
	}
	else
	{
	    title.setText(R.string.alarm_not_tic);
	}
	Utils.setTitleTextView(title, mytitle);
	// The body always ends up as ticinfo, whichever text was set above.
	bedText.setText(ticinfo);
	bedText.setPadding(10, 10, 10, 10);
	bedText.setGravity(Gravity.LEFT);
	bedText.setTextSize(15);
	builder.setCancelable(false);
	builder.setCustomTitle(title);
	builder.setView(bedText);

	builder.setPositiveButton(getString(R.string.ok_string), new DialogInterface.OnClickListener()
	{
	    public void onClick(DialogInterface dialog, int which)
	    {

	    }
	}).create();

	AlertDialog alert = builder.create();
	alert.show();
	dialogShownList.add(alert);
    }

    /**
     * bedName becomes the dialog title and the alarmTitle extra. Yes reopens this activity with
     * alarm_send for guidAl, so setAlarm swaps in the chosen alarm; No only closes the dialog.
     */
    public void showNewAlarm(String bedName, String theAlarm, final String hl, final String guidAl, int color)
    {

	AlertDialog.Builder builder;

	builder = new AlertDialog.Builder(this);
	TextView title = new TextView(this);
	title.setText(bedName);
	title.setBackgroundColor(color);
	title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
	title.setTextColor(Color.WHITE);
	title.setTextSize(20);
	TextView bedText = new TextView(this);
	bedText.setText(theAlarm);
	bedText.setPadding(10, 10, 10, 10);
	bedText.setGravity(Gravity.CENTER);
	bedText.setTextSize(15);
	builder.setCustomTitle(title);
	builder.setView(bedText);
	builder.setCancelable(false);
	builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
	{
	    public void onClick(DialogInterface dialog, int which)
	    {

		Intent i = new Intent(getApplicationContext(), AlarmDetail.class);
		i.setAction("alarm_send");
		i.putExtra("guidAl", guidAl);
		i.putExtra("theAlarm", hl);
		i.putExtra("alarmTitle", bedName);
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, i,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		try
		{
		    globalVars.setCanChange(true);
		    globalVars.setActiveDisplayAlarmDetail();
		    // The flags are set before sending so SmartPager allows the change back to this
		    // screen.
		    pendingIntent.send();

		}
		catch (PendingIntent.CanceledException e)
		{
		    e.printStackTrace();
		}
	    }
	}).create();
	builder.setNeutralButton(getString(R.string.no), new DialogInterface.OnClickListener()
	{
	    public void onClick(DialogInterface dialog, int which)
	    {

	    }
	}).create();

	AlertDialog alert = builder.create();
	alert.show();
	dialogShownList.add(alert);
    }
}
