/*
 * Lists beds fetched by a background task and, depending on the action held in the SmartPager
 * application object, a tapped bed opens its device list, sends a blue-code request after
 * confirmation, or picks a silence time and returns to the main screen. Each incoming intent, at
 * creation or as a new intent, picks the mode from its action string, sets the header text and
 * colour and the all/mine toggle, then starts the fetch. The task later calls caricaLista to fill
 * the ListView from the global bed list. State is shared through the application object and a
 * per-pager SharedPreferences file whose name comes from the default preferences. While the window
 * has lost focus but is not paused, below Android Q, the status bar panel is collapsed over and
 * over.
 */
package it.swt.smartpager.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.swt.smartpager.Adapters.RowBedAdapter;
import it.swt.smartpager.Classes.Bed;
import it.swt.smartpager.Classes.Device;
import it.swt.smartpager.Classes.Logger;
import it.swt.smartpager.Communication.ApolloConnection;
import it.swt.smartpager.Communication.BedListTask;
import it.swt.smartpager.R;
import it.swt.smartpager.SmartPager;
import it.swt.smartpager.Utilities.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BedListActivity extends Activity {

    ListView listView;
    public RowBedAdapter adapter;

    /**
     * Set true in onPause and false in onResume; together with currentFocus it decides whether the
     * status bar collapse loop keeps running.
     */
    boolean isPaused;
    /**
     * Last value passed to onWindowFocusChanged; the collapse Runnable reads it on every pass to
     * know when focus has come back.
     */
    boolean currentFocus;
    private TextView btnClose;
    /**
     * Per-pager preference file, opened under the name stored at "droidpager" in the default
     * preferences and reopened in onCreate, onResume and manageIntent so a changed name takes
     * effect.
     */
    public SharedPreferences sp;
    TextView txtStatus;

    public TextView btnAllBeds;
    public TextView btnMineBeds;

    public ProgressBar progressBar;
    private SharedPreferences droidPagerPref;
    private String droidPagerStr;
    /**
     * Stays null until callList starts a task; the close button and the silence choice cancel it
     * before leaving this screen.
     */
    private BedListTask bedListTask = null;

    private SmartPager globalVars;
    /**
     * After caricaLista runs, this usually refers to the very list object the application holds,
     * not a copy.
     */
    private ArrayList<Bed> bedList = new ArrayList<>();
    /**
     * True selects the all-beds view and false the user's own beds; setButtons styles the toggle
     * from it.
     */
    public boolean showAll = false;
    TextView txtConnected;

    /**
     * Created lazily on the first loss of focus, so collapseNow must only run after
     * onWindowFocusChanged has set it.
     */
    Handler collapseNotificationHandler;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        currentFocus=hasFocus;
        // A manual stop or the "onBackgroundMode" flag turns off panel collapsing entirely; focus
        // is still recorded above.
        if(globalVars.getManuallyStopped() || sp.getBoolean("onBackgroundMode",false)){
            //do nothing
        } else {
            if (!hasFocus) {
                if (collapseNotificationHandler == null) {
                    collapseNotificationHandler = new Handler();
                }
                // The reflective collapse is attempted only on versions below Android 10.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    collapseNow();
                }
            }
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Starts a loop that first collapses the panel after 300 ms and then every 100 ms, until focus
     * returns or the activity is paused.
     */
    public void collapseNow() {

        // If window focus has been lost && activity is not in a paused state
        // Its a valid check because showing of notification panel
        // steals the focus from current activity's window, but does not
        // 'pause' the activity
        if (!currentFocus && !isPaused) {

            // Post a Runnable with some delay - currently set to 300 ms
            collapseNotificationHandler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    // Use reflection to trigger a method from 'StatusBarManager'
                    Object statusBarService = getSystemService("statusbar");
                    Class<?> statusbarManager = null;

                    try {
                        statusbarManager = Class.forName("android.app.StatusBarManager");
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                    Method collapseStatusPanel = null;

                    try {

                        collapseStatusPanel = statusbarManager.getMethod("collapsePanels");

                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    }

                    collapseStatusPanel.setAccessible(true);

                    try {
                        collapseStatusPanel.invoke(statusBarService);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }

                    // Check if the window focus has been returned
                    // If it hasn't been returned, post this Runnable again
                    // Currently, the delay is 100 ms.
                    if (!currentFocus && !isPaused) {
                        // Reposts the same Runnable, so the loop ends only through the focus and
                        // pause checks just above.
                        collapseNotificationHandler.postDelayed(this, 100L);
                    }

                }
            }, 300L);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Pausing stops the collapse loop at its next check, since opening another screen pauses
        // the activity, unlike pulling down the notification panel.
        isPaused=true;
        Utils.CheckOnPause(getApplicationContext(),globalVars,this,sp);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.globalHandlerException(getApplicationContext(), "BED");
        droidPagerPref = PreferenceManager.getDefaultSharedPreferences(
                BedListActivity.this);
        // If the default preferences have no "droidpager" entry, the file named "empty" is used.
        droidPagerStr = droidPagerPref.getString("droidpager", "empty");
        sp = getSharedPreferences(droidPagerStr, MODE_PRIVATE);

        setContentView(R.layout.activity_bed_list);

        listView = (ListView) findViewById(R.id.bedListView);
        txtConnected = (TextView) findViewById(R.id.textConnectList);
        txtStatus = (TextView) findViewById(R.id.txtStatus);
        btnClose = (TextView) findViewById(R.id.btnCloseBed);
        // Closing cancels any running fetch, clears the global task flag, marks the main screen as
        // active and opens MainActivity.
        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (bedListTask != null) {
                    bedListTask.cancel(true);
                }
                // Clearing this flag is needed; otherwise the next callList would see a task as
                // still active and start no fetch.
                globalVars.setBedListTaskActive(false);
                Utils.sendNumAllNotTic(getApplicationContext());
                globalVars.setCanChange(true);
                globalVars.setActiveDisplayMainActivity();
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        btnAllBeds = (TextView) findViewById(R.id.btnAllBeds);
        btnMineBeds = (TextView) findViewById(R.id.btnMinBeds);
        // The toggle starts styled as the user's own beds; manageIntent may restyle it from the
        // intent's mode.
        setButtons(false);

        checkHideButtonAllBeds();

        btnAllBeds.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showAll = true;
                setButtons(showAll);
                callList();
            }
        });
        btnMineBeds.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showAll = false;
                setButtons(showAll);
                callList();
            }
        });


        Intent currentIntent = getIntent();
        // The application object must be set before manageIntent, which reads and writes it;
        // listeners set above only use it later, on click.
        if (globalVars == null) {
            globalVars = (SmartPager) getApplication();
        }
        manageIntent(currentIntent);

    }

    @Override
    protected void onStop() {
        Utils.stopFunction(getApplicationContext(), sp);
        super.onStop();
    }


    /**
     * Hides the progress bar and disables both toggle buttons, then starts a fetch only when the
     * global flag shows none is active, so taps made while a fetch runs start no second task.
     */
    public void callList() {
        progressBar.setVisibility(View.GONE);
        btnAllBeds.setEnabled(false);
        btnMineBeds.setEnabled(false);
        if (!globalVars.getBedListTaskActive()) {
            bedListTask = new BedListTask(BedListActivity.this,sp);
            // The thread pool executor lets this task run alongside other AsyncTasks instead of
            // waiting in the default serial queue.
            bedListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        }
    }


    @Override
    protected void onResume() {
        // Marks the bed list as the active display and clears the forced bed-list flag each time
        // the screen comes back.
        super.onResume();
        isPaused=false;
        droidPagerPref = PreferenceManager.getDefaultSharedPreferences(
                BedListActivity.this);
        droidPagerStr = droidPagerPref.getString("droidpager", "empty");
        sp = getSharedPreferences(droidPagerStr, MODE_PRIVATE);
        globalVars.setActiveDisplayBedListDispl();
        globalVars.setForceBedListPage(false);
        Utils.stopWidget(getApplicationContext(), sp);
    }


    /**
     * Fills the list from the application's bed list; when that is null, the local list just
     * cleared stays empty and an empty list is shown.
     */
    public void caricaLista() {
        // If an earlier call already pointed bedList at the global list, this empties that shared
        // object too.
        bedList.clear();
        if (globalVars.getBedList() != null) {
            bedList = globalVars.getBedList();
        }
        progressBar.setVisibility(View.GONE);
        adapter = new RowBedAdapter(this, bedList
        );
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The global bed-list action picks what a tap does; any other value makes the tap
                // do nothing.
                if (globalVars.getBedListAction() == SmartPager.ListView) {
                    globalVars.setForceBedListPage(false);

                    Intent intent = new Intent(getApplicationContext(), DeviceListActivity.class);
                    intent.setAction("ricarica_lista");
                    Bed bed = bedList.get(position);
                    intent.putExtra("bedId", bed.getBedId());
                    intent.putExtra("bedName", bed.getBedRoom());
                    globalVars.setBedListTapPosition(position);
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and
                    // replaces its extras, so the bed id and name sent are always those of the row
                    // just tapped.
                    PendingIntent p = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
                    try {
                        globalVars.setCanChange(true);
                        globalVars.setActiveDisplayDeviceListDispl();
                        p.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }

                } else if (globalVars.getBedListAction() == SmartPager.BlueCode) {
                    // The bed id is turned into a string because the blue-code message map only
                    // holds strings.
                    Bed bed = bedList.get(position);
                    int bedCap=bed.getBedId();
                    String bedId=Integer.toString(bedCap);
                    askConfirm(bedId);

                } else if (globalVars.getBedListAction() == SmartPager.SilenceMode) {
                    Bed bed = bedList.get(position);
                    int bedCap=bed.getBedId();

                    showDialogTimeSelected(bed);
                }
            }
        });

    }

    private Device loadSingleDevice(Bed bed) {
        return null;
    }

    private int countDevice(Bed bed) {
        return bed.getDeviceCheck() + bed.getDeviceConnected() + bed.getDeviceError() + bed.getDeviceNotConnected() + bed.getDeviceOffline() + bed.getDeviceWaiting();
    }

    /**
     * Offers silence durations in minutes, which depend on "SilenceRoomMovementActive" (default
     * 1): with 1 the choices are 1, 2, 5, 10, 15 and 30, with any other value 1 to 5; for example,
     * the third row gives "5" in the first case and "3" in the second.
     */
    protected void showDialogTimeSelected(final Bed singleBed) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.timer);
        builder.setTitle(getString(R.string.silence_for) + " " + getString(R.string.minute) + ":");
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);
        int silenceRoomMovementActive = sp.getInt("SilenceRoomMovementActive", 1);
        if (silenceRoomMovementActive == 1) {
            arrayAdapter.add("1");
            arrayAdapter.add("2");
            arrayAdapter.add("5");
            arrayAdapter.add("10");
            arrayAdapter.add("15");
            arrayAdapter.add("30");
        } else {
            arrayAdapter.add("1");
            arrayAdapter.add("2");
            arrayAdapter.add("3");
            arrayAdapter.add("4");
            arrayAdapter.add("5");

        }

        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String timeSelected = arrayAdapter.getItem(which);

                // The chosen minutes, bed id and bed name are stored in the application object
                // before MainActivity is opened with the "silenceRoom" action.
                globalVars.setSilenceRoomTime(Utils.strToInt(getApplicationContext(), timeSelected, "SilentRoom"));
                globalVars.setSilenceRoomBed(singleBed.getBedId());
                globalVars.setSilenceRoomBedName(singleBed.getBedName());

                if (bedListTask != null) {
                    bedListTask.cancel(true);
                }
                globalVars.setBedListTaskActive(false);
                Utils.sendNumAllNotTic(getApplicationContext());
                globalVars.setActiveDisplayMainActivity();
                globalVars.setCanChange(true);
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.setAction("silenceRoom");
                startActivity(intent);
            }
        });
        builder.show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (globalVars == null) {
            globalVars = (SmartPager) getApplication();
        }
        manageIntent(intent);
    }

    /**
     * Only ever hides the all-beds button, and INVISIBLE keeps its space in the layout, so callers
     * set it VISIBLE first to undo an earlier hide.
     */
    private void checkHideButtonAllBeds() {
        String hideAllBeds=sp.getString("Hideallbeds","");
        if(hideAllBeds.equals("1")){
            btnAllBeds.setVisibility(View.INVISIBLE);
        }
    }

    private void manageIntent(Intent intent) {
        // When the service is not running, the method returns at once, so neither the mode nor the
        // connection indicator is updated.
        if (Utils.ServiceRunning(getApplicationContext()) == false) {
            return;
        } else {
            droidPagerPref = PreferenceManager.getDefaultSharedPreferences(
                    BedListActivity.this);
            droidPagerStr = droidPagerPref.getString("droidpager", "empty");
            sp = getSharedPreferences(droidPagerStr, MODE_PRIVATE);
            Utils.setOrientation(sp, this);

            globalVars.setActiveDisplayBedListDispl();
            String mask = "";
            // A null action is treated as an empty string and goes to the final branch.
            if (intent.getAction() != null) {
                mask = intent.getAction();
            } else {
                mask = "";
            }
            if (mask.equals("ricarica_lista")) {
                btnAllBeds.setVisibility(View.VISIBLE);
                btnMineBeds.setVisibility(View.VISIBLE);
                checkHideButtonAllBeds();
                // The "ShowAllBed" preference, default 0, picks the starting view: 1 means all
                // beds, anything else the user's own.
                if(sp.getInt("ShowAllBed",0)==1){
                    showAll = true;
                } else {
                    showAll = false;
                }
                setButtons(showAll);

                txtStatus.setText(getString(R.string.beds_list));
                txtStatus.setBackgroundColor(Color.parseColor("#000000"));
                callList();
            } else if (mask.equals("blue_code")) {
                btnAllBeds.setVisibility(View.VISIBLE);
                btnMineBeds.setVisibility(View.VISIBLE);
                txtStatus.setText(getString(R.string.code_blu_title_linear));
                txtStatus.setBackgroundColor(Color.parseColor("#0000FF"));
                showAll = true;
                setButtons(showAll);
                callList();

            } else if (mask.equals("silence_mode")) {
                btnAllBeds.setVisibility(View.VISIBLE);
                btnMineBeds.setVisibility(View.VISIBLE);
                checkHideButtonAllBeds();
                txtStatus.setText(getString(R.string.silence_room_linear));
                txtStatus.setBackgroundColor(Color.parseColor("#00ff00"));
                showAll = false;
                setButtons(showAll);
                callList();
            } else {
                // Any other action, including the empty one, is handed to Utils.ManageHelpIntent
                // along with the intent's extras.
                Utils.ManageHelpIntent(getApplicationContext(), this, mask,intent.getExtras());
            }

        }
        int stateConnection = globalVars.getSPConnection();
        // A lost CMS connection overrides the pager connection state and is shown as not
        // connected.
        if (globalVars.getNoCMSConnection()) {
            stateConnection = SmartPager.SPError;
        }
        if (stateConnection == SmartPager.SPConnected) {
            txtConnected.setText(R.string.connected);
            txtConnected.setBackgroundColor(Color.parseColor("#8cb313"));

        } else {


            // In every state other than connected, all notifications are stopped before the red
            // indicator is shown.
            Utils.StopAllNotifications(getApplicationContext(), "BedListActivity", "ManageIntent", "", "");

            txtConnected.setText(R.string.notConnected);
            txtConnected.setBackgroundColor(Color.parseColor("#ff0000"));

        }
    }

    /**
     * Shows the active choice with green text and a green icon tint and the other in black.
     */
    private void setButtons(boolean showAll) {
        if (showAll) {
            btnMineBeds.setTextColor(Color.parseColor("#000000"));
            btnAllBeds.setTextColor(Color.parseColor("#33cc33"));
            btnAllBeds.setCompoundDrawableTintList(Utils.green);
            btnMineBeds.setCompoundDrawableTintList(Utils.black);

        } else {
            btnMineBeds.setTextColor(Color.parseColor("#33cc33"));
            btnAllBeds.setTextColor(Color.parseColor("#000000"));
            btnAllBeds.setCompoundDrawableTintList(Utils.black);
            btnMineBeds.setCompoundDrawableTintList(Utils.green);

        }
    }

    /**
     * Back presses are not passed to the superclass, so its default back handling does not run
     * from here; leaving goes through the close button.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Asks to confirm a blue code for the given bed id; the dialog cannot be cancelled, so one of
     * the two buttons must be chosen.
     */
    protected void askConfirm(final String bed) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        Utils.setTitleBuilder(builder, getString(R.string.blue_code));
        builder.setMessage(getString(R.string.confirm_blue_code) + "?");
        builder.setIcon(R.drawable.important);
        builder.setCancelable(false);

        // The "yes" label sits on the negative button, and this is the button that sends the
        // request.
        builder.setNegativeButton(getString(R.string.yes), new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The message carries "hl" set to "2", the pager pin from the preferences
                        // and the bed id; the same pin and bed are then logged as info.
                        Map<String, String> map = new HashMap<>();
                        map.put("hl", "2");
                        map.put("pager", ApolloConnection.getPin(sp));
                        map.put("bedid", bed);
                        ApolloConnection.sendMessage(map, sp, getApplicationContext());

                        Utils.sendLogMessage(getApplicationContext(), "DB", "BLUECODE", "pager:" + ApolloConnection.getPin(sp) + "; bed:" + bed + ";", Logger.LogType.Info);
                    }
                }).create();

        // The "no" label sits on the positive button, whose empty listener only lets the dialog
        // close without sending anything.
        builder.setPositiveButton(getString(R.string.no), new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create();
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
