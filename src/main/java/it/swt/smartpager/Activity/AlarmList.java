/*
 * Shows the most recent alarms from the local database in a list. The user can filter it between
 * their own beds and all beds, open an alarm's detail, go to the bed list or the main screen, and
 * see the connection status. Both the launch intent and later intents go through manageIntent. It
 * adapts the bottom buttons to the main-alarm-station setting, reacts to the intent action and
 * refreshes the connection banner. Refreshing is handed to an AlarmListTask, which sendAlarmList
 * starts only while a flag on the SmartPager application object is clear; the navigation buttons
 * cancel the task and clear that flag before leaving. On releases before Android Q, while the
 * window is unfocused and the activity is not paused, a reflective loop keeps collapsing the
 * status-bar panels.
 */
package it.swt.smartpager.Activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.swt.smartpager.Adapters.RowAlarmAdapter;
import it.swt.smartpager.Classes.Allarme;
import it.swt.smartpager.Classes.DataBaseList;
import it.swt.smartpager.Communication.AlarmListTask;
import it.swt.smartpager.R;
import it.swt.smartpager.SmartPager;
import it.swt.smartpager.Utilities.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Most of its state is views looked up once in onCreate and reused by manageIntent and the click
 * handlers.
 */
public class AlarmList extends Activity {

    private DataBaseList mAlarmDB = null;
    private AlarmListTask alarmListTask = null;
    ListView listView;
    /**
     * Backing list for the adapter; caricaLista clears and refills it, and item clicks index into
     * it by position, so it must stay in step with what the adapter shows.
     */
    private ArrayList<Allarme> alarmsList = new ArrayList<Allarme>();
    public RowAlarmAdapter adapter;
    private TextView btnCloseAlarm;
    private TextView btnBedList;
    TextView txtConnected;
    private TextView txtDeviceInfo;
    private TextView txtErrorStatus;
    public TextView btnMineBeds;
    public TextView btnAllBeds;
    private LinearLayout buttonLayout;
    private LinearLayout filterMenu;
    public ProgressBar progressBar;
    /**
     * Filter choice: true for all beds, false for the user's own beds. Set by the two filter
     * buttons, by the ShowAllBed preference on list actions, and forced to true when the filter
     * menu is hidden.
     */
    public boolean showAll = false;
    /**
     * Mirrors the SHOWPAGERASSIGNMENT preference, where any non-zero int shows the filter menu; it
     * is re-read in onCreate, onResume and manageIntent.
     */
    private boolean CandisplayAlarmsFilter;
    private String droidPagerStr;
    private LinearLayout expandableLayout;
    private SmartPager globalVars;
    /**
     * True between onPause and onResume; the collapse loop checks it before starting and at the
     * end of each run, so it stops once the activity is paused.
     */
    boolean isPaused;


    /**
     * Starts the collapse loop only when focus is lost, the service was not stopped by hand and
     * background mode is off. The Handler is created on first need and reused by later focus
     * losses. On Android Q and later nothing is posted, but the focus state is still recorded.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        this.currentFocus = hasFocus;
        if (!globalVars.getManuallyStopped() && !sp.getBoolean("onBackgroundMode", false) && !hasFocus) {
            if (collapseNotificationHandler == null) {
                collapseNotificationHandler = new Handler();

            }
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                    collapseNow();
        }

        super.onWindowFocusChanged(hasFocus);

    }

    /**
     * Schedules collapse runs on the thread that created it, the UI thread here; stays null until
     * the first qualifying focus loss.
     */
    Handler collapseNotificationHandler;
    /**
     * Latest focus state from onWindowFocusChanged, read by the collapse loop to decide whether to
     * run again.
     */
    boolean currentFocus;


    /**
     * Posts a runnable after 300 ms that closes the notification panels by calling the hidden
     * StatusBarManager.collapsePanels method through reflection. The runnable then re-posts itself
     * every 100 ms. The loop only begins and continues while the window has no focus and the
     * activity is not paused, so regaining focus or onPause ends it at the next tick.
     */
    public void collapseNow() {
        if (!currentFocus && !isPaused) {
            collapseNotificationHandler.postDelayed(new Runnable() {
                @SuppressLint({"WrongConstant", "PrivateApi", "UseRequiresApi"})
                @Override
                public void run() {

                    // The returned service object is the instance that collapsePanels is invoked
                    // on below.
                    Object statusBarService = getSystemService("statusbar");
                    Class<?> statusBarManager = null;

                    try {
                        statusBarManager = Class.forName("android.app.StatusBarManager");
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }

                    Method collapseStatusBar = null;

                    try {
                        collapseStatusBar = statusBarManager.getMethod("collapsePanels");
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    }

                    collapseStatusBar.setAccessible(true);

                    // Failures of the call itself are printed and not rethrown, so the loop below
                    // still reschedules.
                    try {
                        collapseStatusBar.invoke(statusBarService);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }

                    // Both flags are checked again at the end of every run, so the loop ends
                    // itself without removing callbacks.
                    if (!currentFocus && !isPaused)
                        collapseNotificationHandler.postDelayed(this, 100L);

                }
            }, 300L);

        }

    }


    /**
     * Sets the paused flag before Utils.CheckOnPause runs, so a pending collapse run sees it and
     * stops.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
        Utils.CheckOnPause(getApplicationContext(), globalVars, this, sp);
    }

    /**
     * Order matters: sp must be loaded before anything reads it, filterMenu must be found before
     * DisplayAlarmFilter, and manageIntent runs last because it touches nearly every view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.globalHandlerException(getApplicationContext(), "AL-LS");
        Log.d("ALARM_LIST", "TASKID:" + getTaskId());
        SharedPreferences droidPagerPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The default preferences hold the name of a second preferences file; sp opens that file,
        // and every setting in this class is read from it.
        droidPagerStr = droidPagerPref.getString("droidpager", "empty");
        sp = getSharedPreferences(droidPagerStr, Context.MODE_PRIVATE);
        if (globalVars == null){
            globalVars = (SmartPager) getApplication();
        }

        setContentView(R.layout.activity_list_alarm);
        listView = findViewById(R.id.alarmListView);
        this.txtConnected = findViewById(R.id.textConnectList);
        expandableLayout = findViewById(R.id.expandable);
        // The connection details panel starts collapsed; the banner click toggles it, and
        // manageIntent opens it when disconnected.
        expandableLayout.setVisibility(LinearLayout.GONE);
        txtDeviceInfo = findViewById(R.id.txtDeviceInfo);
        txtErrorStatus = findViewById(R.id.txtErrorStatus);
        String txt = Utils.getTextStatus(sp, globalVars, getApplicationContext());
        txtDeviceInfo.setText(txt);
        String txterr = Utils.getConnectionError(globalVars, getApplicationContext());
        txtErrorStatus.setText(txterr);

        this.txtConnected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (expandableLayout.getVisibility() == LinearLayout.GONE) {
                    // Apro il layout
                    expandLayout();
                } else {
                    // Chiudo il layout
                    collapseLayout();
                }

            }
        });

        btnCloseAlarm = findViewById(R.id.btnCloseAlarm);
        btnBedList = findViewById(R.id.btnBedsList);
        btnCloseAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancels any running list task and clears the shared flag before navigating, so
                // the next sendAlarmList is not blocked by a stale flag.
                if (alarmListTask != null)
                    alarmListTask.cancel(true);
                globalVars.setAlarmListTaskActive(false);
                Utils.sendNumAllNotTic(getApplicationContext());
                globalVars.setCanChange(true);
                globalVars.setActiveDisplayMainActivity();
                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(i);
            }
        });

        // In main-alarm-station mode a long press opens the admin password prompt. Returning false
        // leaves the long press unconsumed, so the normal click can still fire when the finger
        // lifts.
        if (sp.getInt("useMainAlarmStation", 0) == 1) {
            setTitle(R.string.main_alarm_station);
            btnCloseAlarm.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    setAdminUser();
                    return false;
                }
            });

        }

        if (btnBedList != null) {
            btnBedList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (alarmListTask != null)
                        alarmListTask.cancel(true);
                    globalVars.setAlarmListTaskActive(false);
                    Intent i1 = new Intent(getApplicationContext(), BedListActivity.class);
                    i1.setAction("ricarica_lista");
                    // The bed list is opened through a PendingIntent with request code 0 and
                    // FLAG_CANCEL_CURRENT, so an earlier matching pending intent is cancelled and
                    // replaced.
                    PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, i1, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    try {
                        globalVars.setCanChange(true);
                        globalVars.setActiveDisplayBedListDispl();
                        pendingIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }

                }
            });
        }
        buttonLayout = (LinearLayout) findViewById(R.id.buttonLayout);
        progressBar = findViewById(R.id.progressBar);
        btnAllBeds = findViewById(R.id.btnAllBeds);
        btnMineBeds = findViewById(R.id.btnMinBeds);
        // The initial highlight is on "my beds"; the two buttons swap text colour and drawable
        // tint to show which one is selected.
        btnMineBeds.setTextColor(Color.parseColor("#33cc33"));
        btnAllBeds.setTextColor(Color.BLACK);

        CandisplayAlarmsFilter = (sp.getInt("SHOWPAGERASSIGNMENT", 0) != 0);
        filterMenu = (LinearLayout) findViewById(R.id.filterMenu);
        // Hiding the menu here also forces showAll to true, so without the filter the list covers
        // every bed.
        DisplayAlarmFilter(CandisplayAlarmsFilter);
        btnAllBeds.setCompoundDrawableTintList(Utils.black);
        btnMineBeds.setCompoundDrawableTintList(Utils.green);

        btnAllBeds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each filter button records the choice, updates both buttons' highlight and asks
                // for a new list.
                showAll = true;
                btnAllBeds.setTextColor(Color.parseColor("#33cc33"));
                btnMineBeds.setTextColor(Color.BLACK);
                btnAllBeds.setCompoundDrawableTintList(Utils.green);
                btnMineBeds.setCompoundDrawableTintList(Utils.black);
                sendAlarmList();
            }
        });
        btnMineBeds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAll = false;
                btnMineBeds.setTextColor(Color.parseColor("#33cc33"));
                btnAllBeds.setTextColor(Color.BLACK);
                btnAllBeds.setCompoundDrawableTintList(Utils.black);
                btnMineBeds.setCompoundDrawableTintList(Utils.green);
                sendAlarmList();
            }
        });



        // The launching intent takes the same path as later intents delivered to onNewIntent.
        final Intent intent = getIntent();
        if (intent != null)
            manageIntent(intent);

    }

    @Override
    protected void onStop() {
        Utils.stopFunction(getApplicationContext(), sp);
        super.onStop();

    }


    private void expandLayout() {
        expandableLayout.setVisibility(LinearLayout.VISIBLE);

    }

    private void collapseLayout() {
        expandableLayout.setVisibility(LinearLayout.GONE);

    }


    /**
     * When hidden, showAll becomes true; a later "new_alarm" or "ricarica_lista" intent still
     * overwrites it from the ShowAllBed preference.
     */
    private void DisplayAlarmFilter(boolean candisplay) {
        if (candisplay) {
            filterMenu.setVisibility(LinearLayout.VISIBLE);
        } else {
            filterMenu.setVisibility(LinearLayout.GONE);
            this.showAll = true;
        }
    }

    /**
     * Clears the paused flag so the collapse loop can run again on the next focus loss. It
     * re-applies the filter preference, since that can change while the activity is not in front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
        SharedPreferences droidPagerPref = PreferenceManager.getDefaultSharedPreferences(this);
        droidPagerStr = droidPagerPref.getString("droidpager", "empty");
        CandisplayAlarmsFilter = (sp.getInt("SHOWPAGERASSIGNMENT", 0) != 0);
        DisplayAlarmFilter(CandisplayAlarmsFilter);
        globalVars.setActiveDisplayAlarmList();
        Utils.stopWidget(getApplicationContext(), sp);

    }

    /**
     * Reads at most 20 alarm guids, newest first by dt_ord, and lets each Allarme load its own
     * fields from its guid. A new adapter and click listener are installed on each call. If the
     * query throws SQLiteException, the error is logged and any rows added before the failure are
     * still shown; with no rows the list is empty.
     */
    public void caricaLista() {
        alarmsList.clear();
        mAlarmDB = new DataBaseList(getApplicationContext());
        SQLiteDatabase db = mAlarmDB.getWritableDatabase();
        Cursor cursor = null;
        try {

            String query = "SELECT guid FROM Alarm order by dt_ord desc LIMIT 20";
            cursor = db.rawQuery(query, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        Allarme al = new Allarme(getApplicationContext());
                        al.setAllarmeFromDB(cursor.getString(cursor.getColumnIndex("guid")));
                        alarmsList.add(al);
                    }
                    while (cursor.moveToNext());
                }
            }

        } catch (SQLiteException se) {
            Log.e(getClass().getSimpleName(), "Could not create or Open the database");
        } finally {
            // Cursor and database are closed in finally, so a failed query does not leave them
            // open.
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
        adapter = new RowAlarmAdapter(this, alarmsList, sp);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes alarmsList. The guid is passed as "guidAl" and also saved as
                // "lastguidal" in sp before the PendingIntent is sent.
                Intent i1 = new Intent(getApplicationContext(), AlarmDetail.class);
                i1.setAction("alarm_send");
                String guid = alarmsList.get(position).getGuid();
                i1.putExtra("guidAl", guid);
                i1.putExtra("toLock", false);
                Utils.putEditString(sp, "lastguidal", guid);
                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, i1, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                try {
                    globalVars.setCanChange(true);
                    globalVars.setActiveDisplayAlarmDetail();
                    pendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("ACTIVITY_ALARM_LIST", "NEW_INTENT TASKID:" + getTaskId());
        if (globalVars == null){
            globalVars = (SmartPager) getApplication();
        }
        // Later intents are routed through manageIntent like the launch intent.
        manageIntent(intent);


    }

    /**
     * Returns at once when Utils.ServiceRunning reports false, leaving the screen as onCreate
     * built it. Otherwise it re-applies filter and orientation, lays out the bottom buttons for
     * the station mode, handles the intent action and then sets the connection banner.
     */
    private void manageIntent(Intent intent) {
        if (!Utils.ServiceRunning(getApplicationContext())) {
            return;
        }
        CandisplayAlarmsFilter = (sp.getInt("SHOWPAGERASSIGNMENT", 0) != 0);
        DisplayAlarmFilter(CandisplayAlarmsFilter);
        Utils.setOrientation(sp, this);
        globalVars.setActiveDisplayAlarmList();
        // Converts 55 dp to pixels for the current density; for example, at density 2.0 this gives
        // 110 px.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, getResources().getDisplayMetrics());
        LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height);
        if (sp.getInt("useMainAlarmStation", 0) == 1) {
            // A weight of 0.5 on both buttons makes them share the row equally with the bed-list
            // button visible; the close button becomes an icon-only refresh button.
            para.weight = 0.5f;
            btnBedList.setLayoutParams(para);
            btnCloseAlarm.setLayoutParams(para);
            btnBedList.setVisibility(View.VISIBLE);
            btnCloseAlarm.setText("");
            btnCloseAlarm.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.refresh, 0, 0);
            // The count from Allarme.countAlarmTic drives the blinking red state through
            // refreshAlarmTic.
            int numTic = Allarme.countAlarmTic(getApplicationContext(), "");
            refreshAlarmTic(numTic);
            btnBedList.setLayoutParams(para);
            btnCloseAlarm.setLayoutParams(para);
            btnBedList.setVisibility(View.VISIBLE);
            setTitle(R.string.main_alarm_station);
        } else {
            // Outside station mode the bed-list button is hidden and the close button shows only a
            // home icon.
            setTitle(R.string.title_activity_alarm_list);
            if (btnBedList != null) {
                btnBedList.setVisibility(View.GONE);
            }

            btnCloseAlarm.setText("");
            btnCloseAlarm.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home, 0, 0);
        }
        // A null action becomes "" so the equals checks below cannot throw; an action matching
        // neither case goes to Utils.ManageHelpIntent.
        String action = "";
        if (intent.getAction() != null)
            action = intent.getAction();

        // Both list actions show the filter buttons, take showAll from ShowAllBed (1 means all
        // beds) and start a list refresh. "new_alarm" also paints the close button red and
        // refreshes the ticket blink state.
        if (action.equals("new_alarm")) {
            btnAllBeds.setVisibility(View.VISIBLE);
            btnMineBeds.setVisibility(View.VISIBLE);
            showAll = (sp.getInt("ShowAllBed", 0) == 1);
            setButtons(showAll);
            Animation blinkAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink);
            btnCloseAlarm.setBackgroundColor(Color.RED);
            int numTicketsOpen = Allarme.countAlarmTic(getApplicationContext(), "");
            refreshAlarmTic(numTicketsOpen);
            sendAlarmList();

        }
        else if (action.equals("ricarica_lista")) {
            btnAllBeds.setVisibility(View.VISIBLE);
            btnMineBeds.setVisibility(View.VISIBLE);
            showAll = (sp.getInt("ShowAllBed", 0) == 1);

            setButtons(showAll);
            sendAlarmList();
            NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        } else {
            Utils.ManageHelpIntent(getApplicationContext(), this, action, intent.getExtras());
        }

        // A missing CMS connection overrides the SmartPager connection state and counts as
        // SPError, so the banner turns red whatever getSPConnection would report.
        int isConnected = 0;
        if (globalVars.getNoCMSConnection()) {
            isConnected = SmartPager.SPError;
        } else {
            isConnected = globalVars.getSPConnection();
        }

        // Connected gives a green banner, cleared error text and collapsed details. Any other
        // state gives a red banner with the current error text and expanded details.
        if (isConnected == SmartPager.SPConnected) {

            txtConnected.setText(R.string.connected);
            txtConnected.setBackgroundColor(Color.parseColor("#8cb313"));
            expandableLayout.setBackgroundColor(Color.parseColor("#8cb313"));
            txtErrorStatus.setText("");
            collapseLayout();
        } else {


            NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            txtConnected.setText(R.string.notConnected);
            txtConnected.setBackgroundColor(Color.parseColor("#ff0000"));
            expandableLayout.setBackgroundColor(Color.parseColor("#ff0000"));
            String txt = Utils.getConnectionError(globalVars, getApplicationContext());
            txtErrorStatus.setText(txt);
            expandLayout();

        }


    }


    /**
     * Any count above zero starts the blink animation and red backgrounds on the bottom buttons
     * and their row. Zero or a negative count stops the animation and restores the normal
     * backgrounds. One Animation instance is shared by all three views.
     */
    private void refreshAlarmTic(int numTic) {
        if (numTic > 0) {
            Animation blinkAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink);
            btnCloseAlarm.startAnimation(blinkAnim);
            btnCloseAlarm.setBackgroundResource(R.drawable.main_page_button_red);
            if (btnBedList != null) {
                btnBedList.startAnimation(blinkAnim);
                btnBedList.setBackgroundResource(R.drawable.main_page_button_red);
            }
            buttonLayout.startAnimation(blinkAnim);
            buttonLayout.setBackgroundColor(Color.RED);

        } else {
            btnCloseAlarm.clearAnimation();
            btnCloseAlarm.setBackgroundResource(R.drawable.main_page_button);
            if (btnBedList != null) {
                btnBedList.clearAnimation();
                btnBedList.setBackgroundResource(R.drawable.main_page_button);
            }
            buttonLayout.clearAnimation();
            buttonLayout.setBackgroundColor(Color.BLACK);

        }

    }

    /**
     * Starts an AlarmListTask on the thread-pool executor only when the global flag reports no
     * active task; otherwise the call only hides the progress bar and disables the buttons. Both
     * filter buttons are disabled before the check, and nothing in this class enables them again.
     */
    private void sendAlarmList() {
        progressBar.setVisibility(View.GONE);
        btnAllBeds.setEnabled(false);
        btnMineBeds.setEnabled(false);
        if (!globalVars.getAlarmListTaskActive()) {
            alarmListTask = new AlarmListTask(this, sp);
            alarmListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        }

    }

    /**
     * For the back key it returns false without calling super, so Activity's default back handling
     * is not started and the key does not leave the screen. Other keys go to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return false;

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Settings file named by the "droidpager" default preference. It is assigned in onCreate
     * before any other use and shared with the adapter, the list task and the Utils helpers.
     */
    public SharedPreferences sp;

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Confirmation shown after a correct admin password. OK marks the service as manually stopped,
     * which also stops onWindowFocusChanged from starting the collapse loop, and then opens
     * ConfigurationActivity; Back only closes the dialog.
     */
    private void configurationDroidPagerService() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(R.string.config_stop_service_title);
        adb.setIcon(R.drawable.admin);
        adb.setMessage(R.string.config_stop_service_text);
        adb.setCancelable(false);
        adb.setPositiveButton(getString(R.string.ok_string), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                globalVars.setManuallyStopped(true);
                globalVars.setCanChange(true);
                Intent i = new Intent(getApplicationContext(), ConfigurationActivity.class);
                globalVars.setActiveDisplayConfig();
                startActivity(i);
            }
        }).create();

        adb.setNegativeButton(getString(R.string.back_string), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        }).create();

        AlertDialog alert = adb.create();
        alert.show();
    }

    /**
     * Prompts for a password in a masked field and compares it with the ADMINPASSWORD preference,
     * falling back to a resource default when that preference is unset. A match toggles the admin
     * flag on the application object and then shows the stop-service dialog; a wrong entry closes
     * the dialog with no effect.
     */
    public void setAdminUser() {
        final EditText titleText = new EditText(this);
        titleText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        AlertDialog.Builder aInfo = new AlertDialog.Builder(this);
        aInfo.setIcon(R.drawable.password);
        Utils.setTitleBuilder(aInfo,getString(R.string.password_title));
        aInfo.setView(titleText);
        aInfo.setCancelable(false);
        aInfo.setNegativeButton(R.string.back_string, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create();
        aInfo.setPositiveButton(R.string.ok_string, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (titleText.getText().toString().equals(sp.getString("ADMINPASSWORD", getString(R.string.password_admin_default)))) {
                    globalVars.setAdmin(!globalVars.getIsAdmin());
                    configurationDroidPagerService();
                }
            }
        }).create();
        aInfo.create().show();
    }

    /**
     * Applies the same highlight as the filter click handlers, without starting a list refresh.
     */
    private void setButtons(boolean showAll) {
        if (showAll) {
            btnMineBeds.setTextColor(Color.BLACK);
            btnAllBeds.setTextColor(Color.parseColor("#33cc33"));
            btnAllBeds.setCompoundDrawableTintList(Utils.green);
            btnMineBeds.setCompoundDrawableTintList(Utils.black);

        } else {
            btnMineBeds.setTextColor(Color.parseColor("#33cc33"));
            btnAllBeds.setTextColor(Color.BLACK);
            btnAllBeds.setCompoundDrawableTintList(Utils.black);
            btnMineBeds.setCompoundDrawableTintList(Utils.green);
        }
    }


}
