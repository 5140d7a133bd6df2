/*
 * Shows a main-station screen with two lists: the most recent alarms read from a local SQLite
 * table, and beds taken from the application object. Each list has an "all"/"mine" toggle that
 * refreshes it through a background task. onCreate and onNewIntent both hand the intent to
 * manageIntent, which reloads the lists for the "new_alarm" and "ricarica_lista" actions and
 * passes any other action to Utils.ManageHelpIntent. While the window lacks focus and the activity
 * is not paused, a Handler loop on Android versions before Q keeps collapsing the status bar
 * through reflection. That loop and the lifecycle callbacks share the currentFocus and isPaused
 * flags.
 */
package it.swt.smartpager.Activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.swt.smartpager.Adapters.RowAlarmAdapter;
import it.swt.smartpager.Adapters.RowBedAdapter;
import it.swt.smartpager.Classes.Allarme;
import it.swt.smartpager.Classes.Bed;
import it.swt.smartpager.Classes.DataBaseList;
import it.swt.smartpager.Communication.AlarmListMASTask;
import it.swt.smartpager.Communication.BedListMASTask;
import it.swt.smartpager.R;
import it.swt.smartpager.SmartPager;
import it.swt.smartpager.Utilities.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class AlarmMainStationActivity extends Activity  {

    /**
     * Application object, cast in onCreate before manageIntent runs. It holds shared state such as
     * the task-active flags, the bed list and which display is active. onWindowFocusChanged and
     * onResume dereference it, so they depend on onCreate having set it.
     */
    private SmartPager globalVars;

    /**
     * Preferences file whose name is read from the default preferences key "droidpager", falling
     * back to "empty". It is opened once in onCreate and then passed to the tasks, the alarm
     * adapter and the Utils helpers.
     */
    public SharedPreferences sp;
    private SharedPreferences droidPagerPref;
    private String droidPagerStr;

    private LinearLayout buttonLayout;
    ListView alarmListView;
    ListView bedListView;
    public ProgressBar alarmProgressBar;
    public ProgressBar bedProgressBar;

    public RowAlarmAdapter alarmAdapter;
    public RowBedAdapter bedAdapter;

    /**
     * Paired toggles: the selected one gets green text and a green drawable tint, and the other
     * gets black.
     */
    public TextView alarmBtnAll,alarmBtnMine,bedBtnAll,bedBtnMine;

    private DataBaseList mAlarmDB = null;

    private AlarmListMASTask alarmListTask = null;
    private ArrayList<Allarme> alarmsList = new ArrayList<Allarme>();

    private BedListMASTask bedListTask = null;
    private ArrayList<Bed> bedList = new ArrayList<Bed>();

    /**
     * Set by the toggles; alarmShowAll is also set from the "ShowAllBed" preference in
     * manageIntent. Both are public, so any class holding this activity can read them.
     */
    public boolean alarmShowAll = false;
    public boolean bedShowAll = false;

    /**
     * Written by the lifecycle and focus callbacks on the main thread and read by the collapse
     * Runnable to decide whether to post itself again.
     */
    boolean currentFocus;
    boolean isPaused;
    /**
     * Created lazily on the first focus loss. collapseNow dereferences it, so it must exist before
     * that call.
     */
    Handler collapseNotificationHandler;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Stored before the checks below, so the collapse loop sees the latest focus even when no
        // new collapse is scheduled.
        currentFocus = hasFocus;

        // Collapsing only starts if the app was not manually stopped, the "onBackgroundMode"
        // preference is false and focus was lost. On Q and later only the Handler is created.
        if (!globalVars.getManuallyStopped()){
            if (!sp.getBoolean("onBackgroundMode", false)) {
                if(!hasFocus) {
                    if (collapseNotificationHandler == null) {
                        collapseNotificationHandler = new Handler();
                    }
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        collapseNow();
                    }
                }
            }
        }

        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * The first attempt runs after 300 ms, and each attempt then posts itself again every 100 ms.
     * The loop ends once focus returns (onWindowFocusChanged(true)) or onPause sets isPaused.
     */
    public void collapseNow() {
        // If window is has not focus and while app is not paused...
        if (!currentFocus && !isPaused) {
            // Post delay collapse panel...
            collapseNotificationHandler.postDelayed(new Runnable() {
                @SuppressLint("WrongConstant")
                @Override
                public void run() {
                    // Collapse status bar
                    @SuppressLint("WrongConstant") Object statusBarService = AlarmMainStationActivity.this.getSystemService("statusbar");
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
                    try {
                        collapseStatusBar.invoke(statusBarService);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                    // Check if the window focus has been returned
                    // If it hasn't been returned, post this Runnable again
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
        // Setting this stops any running collapse loop at its next check.
        isPaused = true;

        // Hands the pause handling to Utils.CheckOnPause with the app context, the global state,
        // this activity and sp.
        Utils.CheckOnPause(getApplicationContext(),globalVars,this,sp);
    }

    @SuppressLint("WrongConstant")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.globalHandlerException(getApplicationContext(), "MAS");

        setContentView(R.layout.activity_alarm_main_station_landscape);

        droidPagerPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The value under "droidpager" names the private preferences file opened on the next line.
        droidPagerStr = droidPagerPref.getString("droidpager", "empty");
        sp = getSharedPreferences(droidPagerStr, MODE_PRIVATE);

        alarmListView = findViewById(R.id.alarmListView);
        bedListView = findViewById(R.id.bedListView);

        buttonLayout = findViewById(R.id.buttonLayout);

        alarmProgressBar = findViewById(R.id.alarmProgressBar);
        bedProgressBar = findViewById(R.id.bedProgressBar);

        // The toggles must be looked up and wired before manageIntent, which changes their
        // visibility and colours.
        setAlarmListButton();
        setBedListButton();

        Intent intent = getIntent();

        // globalVars must be set before manageIntent, which uses it immediately.
        if (globalVars == null) {
            globalVars = (SmartPager) this.getApplication();
        }

        manageIntent(intent);
    }

    /**
     * The bed toggles start with "mine" selected, matching the default bedShowAll of false. Each
     * click sets the flag, swaps the colours and requests a fresh bed list.
     */
    private void setBedListButton() {
        bedBtnAll = findViewById(R.id.bedBtnAll);
        bedBtnMine = findViewById(R.id.bedBtnMine);

        bedBtnMine.setTextColor(Color.parseColor("#33cc33"));
        bedBtnAll.setTextColor(Color.parseColor("#000000"));

        bedBtnAll.setCompoundDrawableTintList(Utils.black);
        bedBtnMine.setCompoundDrawableTintList(Utils.green);

        bedBtnAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bedShowAll = true;
                bedBtnAll.setTextColor(Color.parseColor("#33cc33"));
                bedBtnMine.setTextColor(Color.parseColor("#000000"));
                bedBtnAll.setCompoundDrawableTintList(Utils.green);
                bedBtnMine.setCompoundDrawableTintList(Utils.black);
                sendBedList();
            }
        });

        bedBtnMine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bedShowAll = false;
                bedBtnMine.setTextColor(Color.parseColor("#33cc33"));
                bedBtnAll.setTextColor(Color.parseColor("#000000"));
                bedBtnAll.setCompoundDrawableTintList(Utils.black);
                bedBtnMine.setCompoundDrawableTintList(Utils.green);
                sendBedList();
            }
        });
    }

    /**
     * Same scheme as the bed toggles, applied to the alarm list and alarmShowAll.
     */
    private void setAlarmListButton() {
        alarmBtnAll = findViewById(R.id.alarmBtnAll);
        alarmBtnMine = findViewById(R.id.alarmBtnMine);

        alarmBtnMine.setTextColor(Color.parseColor("#33cc33"));
        alarmBtnAll.setTextColor(Color.parseColor("#000000"));

        alarmBtnAll.setCompoundDrawableTintList(Utils.black);
        alarmBtnMine.setCompoundDrawableTintList(Utils.green);

        alarmBtnAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alarmShowAll = true;
                alarmBtnAll.setTextColor(Color.parseColor("#33cc33"));
                alarmBtnMine.setTextColor(Color.parseColor("#000000"));
                alarmBtnAll.setCompoundDrawableTintList(Utils.green);
                alarmBtnMine.setCompoundDrawableTintList(Utils.black);
                sendAlarmList();
            }
        });

        alarmBtnMine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alarmShowAll = false;
                alarmBtnMine.setTextColor(Color.parseColor("#33cc33"));
                alarmBtnAll.setTextColor(Color.parseColor("#000000"));
                alarmBtnAll.setCompoundDrawableTintList(Utils.black);
                alarmBtnMine.setCompoundDrawableTintList(Utils.green);
                sendAlarmList();
            }
        });
    }

    /**
     * Hides the progress bar and starts an AlarmListMASTask, but only when the application flag
     * says no alarm task is active; otherwise the request is dropped. THREAD_POOL_EXECUTOR lets it
     * run alongside the bed task instead of queuing behind it on AsyncTask's serial executor.
     */
    private void sendAlarmList() {
        alarmProgressBar.setVisibility(View.GONE);
        if (!globalVars.getAlarmListTaskActive()) {
            alarmListTask = new AlarmListMASTask(this, sp);
            alarmListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        }
    }

    /**
     * Bed counterpart of sendAlarmList, gated by the application's bed-task flag.
     */
    private void sendBedList() {
        bedProgressBar.setVisibility(View.GONE);
        if (!globalVars.getBedListTaskActive()) {
            bedListTask = new BedListMASTask(this, sp);
            bedListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        }
    }

    @Override
    protected void onStop() {
        // Utils.stopFunction runs before super.onStop.
        Utils.stopFunction(getApplicationContext(),sp);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
        // Re-reads the preference name and marks this screen as the active display in application
        // state, then calls Utils.stopWidget.
        droidPagerPref = PreferenceManager.getDefaultSharedPreferences(this);
        droidPagerStr = droidPagerPref.getString("droidpager", "empty");
        globalVars.setActiveDisplayMainAlarmStationDispl();
        Utils.stopWidget(getApplicationContext(),sp);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent delivered to the running activity goes through the same path as the one from
        // onCreate.
        manageIntent(intent);
    }

    @SuppressLint("WrongConstant")
    private void manageIntent(Intent intent) {

        // Nothing is reloaded unless Utils.ServiceRunning reports true; the screen then keeps
        // whatever it last showed.
        if(!Utils.ServiceRunning(getApplicationContext())) {
            return;
        }

        globalVars.setActiveDisplayMainAlarmStationDispl();

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Converts 55 dp to pixels for the current density; for example, at density 2.0 this gives
        // 110 px.
        int heightText = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, displayMetrics);

        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        heightText);

        // A null action becomes the empty string, so the equals checks below cannot throw, and
        // such an intent falls through to the final else branch.
        String act = "";
        if (intent.getAction() != null) {
            act = intent.getAction();
        }

        if (act.equals("new_alarm")) {

            alarmBtnAll.setVisibility(View.VISIBLE);
            alarmBtnMine.setVisibility(View.VISIBLE);

            // A "ShowAllBed" value of 1 selects "all"; any other value, including a missing key
            // (0), selects "mine". Only the alarm toggles are updated here.
            alarmShowAll = (sp.getInt("ShowAllBed",0) == 1);
            setButtons(alarmShowAll);

            Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink);
            // Alarm count from Allarme.countAlarmTic with an empty filter; a count above zero
            // turns the button bar red and blinking.
            refreshAlarmTic(Allarme.countAlarmTic(getApplicationContext(),""));

            // Both lists are first filled from local sources and then fresh data is requested from
            // the tasks.
            caricaListaAllarmi();
            caricaListaLetti();

            sendAlarmList();
            sendBedList();

        }else if (act.equals("ricarica_lista")) {

            alarmBtnAll.setVisibility(View.VISIBLE);
            alarmBtnMine.setVisibility(View.VISIBLE);

            alarmShowAll = (sp.getInt("ShowAllBed",0) == 1);
            setButtons(alarmShowAll);

            // Only the alarm list is reloaded from the database; the bed list keeps its adapter,
            // but a bed refresh is still requested. All notifications are then stopped.
            caricaListaAllarmi();

            sendAlarmList();
            sendBedList();

            Utils.StopAllNotifications(getApplicationContext(),"AlarmMainStationActivity","ManageIntent","","");

        }else {
            // Any other action goes, with its extras, to the shared help-intent handler.
            Utils.ManageHelpIntent(getApplicationContext(), this, act, intent.getExtras());
        }
    }

    /**
     * Replaces the local list reference with the application's bed list when that is non-null,
     * then builds a new adapter on it. The click handler indexes that same list, so positions
     * match the rows shown.
     */
    public void caricaListaLetti() {
        bedList.clear();

        if (globalVars.getBedList() != null) {
            bedList = globalVars.getBedList();
        }

        bedProgressBar.setVisibility(View.GONE);

        bedAdapter = new RowBedAdapter(this, bedList);
        bedListView.setAdapter(bedAdapter);

        bedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

                // A tap does something only when the application's bed-list action equals
                // SmartPager.ListView. It then opens DeviceListActivity for that bed. Request code
                // 0 with FLAG_UPDATE_CURRENT means the bed id and room in an existing matching
                // PendingIntent are replaced rather than left stale.
                if (globalVars.getBedListAction() == SmartPager.ListView) {
                    Intent infoIntent = new Intent(getApplicationContext(), DeviceListActivity.class);
                    infoIntent.setAction("ricarica_lista");
                    Bed bed = bedList.get(position);
                    infoIntent.putExtra("bedId", bed.getBedId());
                    infoIntent.putExtra("bedName", bed.getBedRoom());
                    PendingIntent pendingInfoIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                            infoIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    try {
                        globalVars.setCanChange(true);
                        globalVars.setActiveDisplayDeviceListDispl();
                        pendingInfoIntent.send();
                    } catch (CanceledException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Loads up to 20 alarm guids, newest dt_ord first, and rebuilds each Allarme from the database
     * by its guid. On an SQLiteException it only logs, so the list stays empty or partly filled.
     * The cursor and the database are closed in finally before a new adapter is attached.
     */
    public void caricaListaAllarmi() {
        alarmsList.clear();
        SQLiteDatabase db;
        mAlarmDB = new DataBaseList(getApplicationContext());
        db = mAlarmDB.getWritableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT guid FROM Alarm order by dt_ord desc LIMIT 20", null);

            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        Allarme alarm = new Allarme(getApplicationContext());
                        alarm.setAllarmeFromDB(c.getString(c.getColumnIndex("guid")));
                        alarmsList.add(alarm);
                    } while (c.moveToNext());
                }
            }
        } catch (SQLiteException sle) {
            Log.e(this.getClass().getSimpleName(), "Could not create or Open the database");
        } finally {
            if (c != null)
                c.close();
            if (db != null)
                db.close();
        }

        alarmAdapter = new RowAlarmAdapter(this, alarmsList, sp);
        alarmListView.setAdapter(alarmAdapter);

        alarmListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Opens AlarmDetail with the alarm's guid and toLock false. Unlike a bed tap, it
                // marks this main-station screen, not the device list, as the active display.
                Intent infoIntent = new Intent(getApplicationContext(), AlarmDetail.class);
                infoIntent.setAction("alarm_send");
                infoIntent.putExtra("guidAl", alarmsList.get(position).getGuid());
                infoIntent.putExtra("toLock", false);
                PendingIntent pendingInfoIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                        infoIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                try {
                    globalVars.setCanChange(true);
                    globalVars.setActiveDisplayMainAlarmStationDispl();
                    pendingInfoIntent.send();
                } catch (CanceledException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Applies the alarm toggles' selected and unselected colours without starting a refresh; the
     * bed toggles are left unchanged.
     */
    private void setButtons(boolean showAll) {
        if (showAll) {
            alarmBtnMine.setTextColor(Color.parseColor("#000000"));
            alarmBtnAll.setTextColor(Color.parseColor("#33cc33"));
            alarmBtnAll.setCompoundDrawableTintList(Utils.green);
            alarmBtnMine.setCompoundDrawableTintList(Utils.black);
        }else{
            alarmBtnMine.setTextColor(Color.parseColor("#33cc33"));
            alarmBtnAll.setTextColor(Color.parseColor("#000000"));
            alarmBtnAll.setCompoundDrawableTintList(Utils.black);
            alarmBtnMine.setCompoundDrawableTintList(Utils.green);
        }
    }

    /**
     * Any pending alarm count (above zero) makes the button bar red and blinking; zero or less
     * stops the animation and restores black.
     */
    private void refreshAlarmTic(int count) {
        if (count > 0) {
            Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink);
            buttonLayout.startAnimation(shake);
            buttonLayout.setBackgroundColor(Color.RED);
        }else {
            buttonLayout.clearAnimation();
            buttonLayout.setBackgroundColor(Color.BLACK);
        }
    }
}
