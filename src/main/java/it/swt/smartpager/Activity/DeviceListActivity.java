/*
 * Shows the devices attached to one bed and sends a tapped device to the matching viewer. An
 * intent with action "ricarica_lista" carries the bed id and name. manageIntent stores that bed id
 * in the shared SmartPager application object, fills the list from the application's device list
 * through caricaLista, and starts a DeviceListTask unless the application flags one as active. A
 * tap is routed by the device's app type to a web view, an external app, a browser URL, an
 * external viewer started for a result, or the built-in DeviceDetailActivity. onNewIntent reads
 * the application's mobile-viewer flags and stored device to fall back to the built-in screen,
 * while patient (ADT) fields come from the tapped bed in the application's bed list.
 */
package it.swt.smartpager.Activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.swt.smartpager.Adapters.RowDeviceAdapter;
import it.swt.smartpager.Classes.Bed;
import it.swt.smartpager.Classes.Device;
import it.swt.smartpager.Classes.Logger;
import it.swt.smartpager.CommonLibrary.MyCallBack;
import it.swt.smartpager.Communication.DeviceListTask;
import it.swt.smartpager.R;
import it.swt.smartpager.SmartPager;
import it.swt.smartpager.Utilities.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class DeviceListActivity extends Activity {

    /**
     * Most recently started loader. Leaving for the home or bed list screen cancels it and clears
     * the application's active flag, so a later sendDeviceRequest can start a fresh one.
     */
    private DeviceListTask devListTask = null;

    /**
     * Rows behind the list. caricaLista replaces it with the application's device list, so item
     * clicks index the same list the adapter shows.
     */
    private ArrayList<Device> devList = new ArrayList<>();
    public RowDeviceAdapter adapter;

    public ProgressBar progressBar;

    ListView listView;
    TextView txtConnected;
    private TextView btnCloseBed;
    private TextView btnCloseHome;
    private TextView btnRequestADTInfo;

    private SmartPager globalVars;
    private SharedPreferences droidPagerPref;
    private String droidPagerStr;
    public SharedPreferences sp;
    TextView txtBedName;
    TextView txtPatientInfo;

    public TextView btnMineBeds;
    public TextView btnAllBeds;
    /**
     * Which filter button is highlighted. Every manageIntent resets it to false, the "mine" state.
     */
    public boolean showAll = false;
    Handler collapseNotificationHandler;
    /**
     * Together with isPaused, this decides whether collapseNow starts or keeps repeating its
     * status bar loop.
     */
    boolean currentFocus;
    boolean isPaused;

    /**
     * Set only in onCreate, when the "RequestADTInfo" preference equals "1". It decides the ADT
     * button's visibility and the width share of the bottom buttons.
     */
    private boolean IsADTActive;

    /**
     * Snapshot of the tapped bed's patient data, filled by setADTInformation and sent as extras by
     * requestADTInfo. clearAll resets all of them except fDepartment.
     */
    private String fDepartment;
    private String fPatientName;
    private String fPatientSurname;
    private String fPatientID;
    private String fPatientNotes;
    private String fBedName;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        currentFocus = hasFocus;
        // Nothing is done while the application reports a manual stop or while the
        // "onBackgroundMode" preference is true.
        if (!globalVars.getManuallyStopped()) {

            if (!sp.getBoolean("onBackgroundMode", false)) {

                if (!hasFocus) {

                    // Created lazily on the first loss of focus and reused afterwards, so all
                    // posted runnables share one queue.
                    if (collapseNotificationHandler == null) {
                        collapseNotificationHandler = new Handler();
                    }

                    // The collapse loop runs only below Android 10.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        collapseNow();

                    }
                }
            }
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Posts a runnable that fires 300 ms later. It looks up android.app.StatusBarManager by
     * reflection and invokes collapsePanels on the "statusbar" system service, then reposts itself
     * every 100 ms while the window still lacks focus and the activity is not paused. The outer
     * check keeps a loop from starting if focus already returned or the activity is paused.
     */
    public void collapseNow() {
        if (!currentFocus && !isPaused) {
            collapseNotificationHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Object statusBarService = getSystemService("statusbar");
                    Class<?> statusbarManager = null;
                    try {
                        statusbarManager = Class.forName("android.app.StatusBarManager");
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                    Method collapse = null;
                    try {
                        collapse = statusbarManager.getMethod("collapsePanels");
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    }
                    //noinspection ConstantConditions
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
                    // The flags are checked again on every run, so the loop ends once
                    // onWindowFocusChanged reports focus or onPause sets isPaused.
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
        // Setting this ends any running collapse loop at its next 100 ms step.
        isPaused = true;
        Utils.CheckOnPause(getApplicationContext(), globalVars, this, sp);

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes the same "DEV-LS" tag that this screen's log messages use.
        Utils.globalHandlerException(getApplicationContext(), "DEV-LS");

        // The name of the preference file is itself stored in the default preferences under
        // "droidpager", with "empty" as fallback. onResume and manageIntent repeat this lookup, so
        // sp follows a change of that name.
        droidPagerPref = PreferenceManager.getDefaultSharedPreferences(DeviceListActivity.this);
        droidPagerStr = droidPagerPref.getString("droidpager", "empty");
        sp = getSharedPreferences(droidPagerStr, MODE_PRIVATE);
        setContentView(R.layout.activity_device_list);
        listView = (ListView) findViewById(R.id.deviceListView);
        txtConnected = findViewById(R.id.textConnectList);
        btnCloseHome = (TextView) findViewById(R.id.btnCloseDeviceHome);
        btnCloseHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The task is cancelled and the flag cleared before MainActivity is marked active
                // and started.
                if (devListTask != null) {
                    devListTask.cancel(true);
                }

                globalVars.setDeviceListTaskActive(false);

                Utils.sendNumAllNotTic(getApplicationContext());

                globalVars.setCanChange(true);

                globalVars.setActiveDisplayMainActivity();
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);

            }
        });

        btnCloseBed = (TextView) findViewById(R.id.btnCloseDeviceBed);

        btnCloseBed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToBedList();
            }
        });
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        txtBedName = (TextView) findViewById(R.id.textBedName);
        txtPatientInfo = findViewById(R.id.textPatientInfo);

        btnAllBeds = findViewById(R.id.btnAllBeds);

        btnMineBeds = findViewById(R.id.btnMinBeds);
        // The "mine" button is relabelled with the device_connected text.
        btnMineBeds.setText(getString(R.string.device_connected));

        // The screen starts with the "mine" button highlighted.
        setButtons(false);

        btnAllBeds.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showAll = true;

                setButtons(showAll);

                sendDeviceRequest();
            }
        });


        btnMineBeds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showAll = false;
                setButtons(showAll);
                sendDeviceRequest();
            }
        });


        btnRequestADTInfo = (TextView) findViewById(R.id.btnADTRequestInfo);
        // Button on click listener to request ADT information
        btnRequestADTInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The host is TCPHOST, or TCPHOSTPUBLIC when PUBLICMODE is true. The port is
                // always 20010 over plain http.
                String tcpHost = sp.getString("TCPHOST", getString(R.string.host_default));

                if (sp.getBoolean("PUBLICMODE", false)) {
                    tcpHost = sp.getString("TCPHOSTPUBLIC", getString(R.string.host_default));
                }

                String urlConGetEye = "http://" + tcpHost + ":" + 20010;

                // Authorization is asked when "AskAuthenticationInADTActive" is 1 (the default) or
                // no login name is stored. On success, setADTInformation refreshes the patient
                // fields before requestADTInfo copies them. On failure nothing happens here.
                if (sp.getInt("AskAuthenticationInADTActive", 1) == 1 || globalVars.getLoginName().equals("")) {

                    Utils.requestAuthorization(urlConGetEye, v.getContext(), new MyCallBack() {
                        @Override
                        public void execute(Context context, boolean authorizationSuccess, String errorMessage) {
                            if (authorizationSuccess) {
                                setADTInformation();
                                requestADTInfo();
                            }
                        }
                    });
                } else {
                    setADTInformation();
                    requestADTInfo();
                }


            }
        });
        if (sp.getString("RequestADTInfo", "0").equals("1")) {
            // RequestADTInfo is equal to '1' so the request ADT information button will be visible
            IsADTActive = true;
        }
        if (!IsADTActive) {
            // ADT Information is not present so I will not show the requestADTInfo button
            btnRequestADTInfo.setVisibility(View.GONE);
        }
        // Clear all values for patient information panel
        clearAll();

        // Runs only after IsADTActive is known, since it decides the widths from that flag.
        AdjustObjectsVisibilityAndWidth();
        Intent intent = getIntent();
        // Assigned after the listeners are registered but before manageIntent, which needs it. The
        // listeners read it only when clicked.
        if (globalVars == null) {
            globalVars = (SmartPager) getApplication();
        }
        manageIntent(intent);
    }

    // Adjust button visibility and width
    private void AdjustObjectsVisibilityAndWidth() {

        // Height for buttons are expressed in dp, so I need to convert it into pixels:
        int intHeightPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, getResources().getDisplayMetrics());

        // A single 55 dp high LayoutParams object is shared by all three buttons. With ADT active
        // each button takes weight 0.33 of the row; without it the two close buttons take 0.50
        // each. For example, at display density 2.0 the height becomes 110 px.
        LinearLayout.LayoutParams lpRequestADTInfo = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, intHeightPixels);

        if (IsADTActive) {
            lpRequestADTInfo.weight = 0.33f;
            btnRequestADTInfo.setVisibility(View.VISIBLE);
            btnCloseBed.setVisibility(View.VISIBLE);
            btnCloseHome.setVisibility(View.VISIBLE);
        } else {
            lpRequestADTInfo.weight = 0.50f;
            btnRequestADTInfo.setVisibility(View.GONE);
            btnCloseBed.setVisibility(View.VISIBLE);
            btnCloseHome.setVisibility(View.VISIBLE);
        }

        btnCloseHome.setLayoutParams(lpRequestADTInfo);
        btnCloseBed.setLayoutParams(lpRequestADTInfo);
        btnRequestADTInfo.setLayoutParams(lpRequestADTInfo);
    }


    /**
     * Sends an "edit_adt_info" intent for ADTInfoActivity through Utils.sendGenericIntent with the
     * ADTInfo display code. The values are those last written by setADTInformation, or the empty
     * strings from clearAll. fDepartment stays null until a bed has been read.
     */
    private void requestADTInfo() {
        // Create the intent for ADTInfo Activity
        Intent intent = new Intent(getApplicationContext(), ADTInfoActivity.class);
        // Set the action
        intent.setAction("edit_adt_info");
        // put into the intent the patient information
        intent.putExtra("department", fDepartment);
        intent.putExtra("patient_id", fPatientID);
        intent.putExtra("patient_surname", fPatientSurname);
        intent.putExtra("patient_name", fPatientName);
        intent.putExtra("patient_notes", fPatientNotes);
        intent.putExtra("bed_name", fBedName);
        Utils.sendGenericIntent(intent, getApplicationContext(), sp, SmartPager.ADTInfo, true);
    }


    @Override
    protected void onStop() {
        Utils.stopFunction(getApplicationContext(), sp);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clearing the flag lets the next loss of focus start the collapse loop again.
        isPaused = false;

        droidPagerPref = PreferenceManager.getDefaultSharedPreferences(DeviceListActivity.this);
        droidPagerStr = droidPagerPref.getString("droidpager", "empty");
        sp = getSharedPreferences(droidPagerStr, MODE_PRIVATE);
        globalVars.setActiveDisplayDeviceListDispl();
        Utils.stopWidget(getApplicationContext(), sp);


    }

    /**
     * Cancels the loader and clears its flag, then sends a PendingIntent that opens
     * BedListActivity with "ricarica_lista". With request code 0, FLAG_UPDATE_CURRENT replaces the
     * extras of a matching pending intent. The application is marked as showing the bed list
     * before the send, and a cancelled send is only printed.
     */
    public void goToBedList() {
        if (devListTask != null) {
            devListTask.cancel(true);
        }

        globalVars.setDeviceListTaskActive(false);

        Intent i = new Intent(getApplicationContext(), BedListActivity.class);
        i.setAction("ricarica_lista");
        PendingIntent pendingIntent = PendingIntent.getActivity(
                getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        try {

            globalVars.setCanChange(true);
            globalVars.setActiveDisplayBedListDispl();
            pendingIntent.send();

        } catch (PendingIntent.CanceledException e) {

            e.printStackTrace();
        }
    }


    /**
     * Resets the mobile-viewer check to false with a seconds value of -2, the same values
     * onNewIntent uses once it handles the check. It then binds the adapter and the click handler
     * to the application's device list. When that list is null, the cleared local list shows no
     * rows.
     */
    public void caricaLista() {



        globalVars.setCheckMobileViewerOpen(false);
        globalVars.setSecondsMobileViewerOpen(-2);

        devList.clear();

        if (globalVars.getDeviceList() != null) {
            devList = globalVars.getDeviceList();
        }


        adapter = new RowDeviceAdapter(this, devList);


        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                Device device = devList.get(position);

                // Clearing this flag keeps onNewIntent from jumping to the bed list after the
                // chosen viewer returns.
                globalVars.setForceBedListPage(false);

                checkRealTimeToUse(device);


            }
        });


    }

    /**
     * When "UseMobileViewer" is true (the default) and the device has a non-empty patient id,
     * starts the external viewer action with the id as "medicalNo", for a result with request code
     * 1000. Any earlier activity started with that code is closed first. The stored device and the
     * seconds counter set to 0 let onNewIntent fall back to LoadRealTime. A failure to start, or a
     * missing id, falls back immediately.
     */
    private void openRealTime(Device dev) {
        if (sp.getBoolean("UseMobileViewer", true)) {
            final String patid = dev.getPatientID();

            globalVars.setDeviceToOpen(dev);
            globalVars.setCheckMobileViewerOpen(true);
            globalVars.setSecondsMobileViewerOpen(0);

            if (patid.length() > 0) {

                Intent intent = new Intent();
                try {

                    finishActivity(1000);

                    intent.setAction("com.mindray.cmsviewer.SHOW_ACTIVITY");
                    intent.putExtra("medicalNo", patid);
                    this.startActivityForResult(intent, 1000);

                } catch (Exception e) {
                    LoadRealTime(dev);
                }
            } else {
                LoadRealTime(dev);
            }
        } else {
            LoadRealTime(dev);
        }
    }

    protected void LoadRealTime(Device dev) {

        // "devRoom" is the bed name currently shown in txtBedName, not a value taken from the
        // device.
        Intent intDisp = new Intent(getApplicationContext(), DeviceDetailActivity.class);
        intDisp.setAction("load_device");
        int bedid = dev.getBedId();
        int devid = dev.getDevId();
        intDisp.putExtra("bedId", bedid);
        intDisp.putExtra("devId", devid);
        intDisp.putExtra("bedName", dev.getBedName());
        intDisp.putExtra("devName", dev.getDevName());
        intDisp.putExtra("devStatus", dev.getDevStatus());
        intDisp.putExtra("devSpStatus", dev.getDevSpStatus());
        intDisp.putExtra("devRoom", txtBedName.getText());
        Utils.sendGenericIntent(intDisp, getApplicationContext(), sp, SmartPager.DeviceDetailDispl, true);

    }

    private void checkRealTimeToUse(Device dev) {
        // 1 = WebViewer
        // 2 = External App Android
        // 4 = External app opened in the browser
        // anything else = real time
        if (dev.getAppType() == 1) {
            // For type 1 the app URL opens in ViewAlarm. The bed id comes from the application,
            // not from the device, and one camera is requested.
            String url = dev.getAppUrl();
            globalVars.setCanChange(true);
            Intent intentWeb = new Intent(getApplicationContext(), ViewAlarm.class);
            intentWeb.putExtra("url", url);
            // apptype equal to "1" means that url is a  WebViewer request
            intentWeb.putExtra("apptype", "1");
            intentWeb.putExtra("bedid", globalVars.getBedId());
            intentWeb.putExtra("numcamera", 1);
            globalVars.setActiveDisplayWeb();
            startActivity(intentWeb);
        } else if (dev.getAppType() == 2) {
            openExternalApp(dev);
        } else if (dev.getAppType() == 4) {
            openBrowserExternalApp(dev);
        } else {
            // Types 3, 0 and any other value go to openRealTime.
            openRealTime(dev);
        }
    }

    /**
     * Always replaces %bedname%, and replaces %patid% only when it occurs, then passes the result
     * through Utils.getsubHl7 with param. The openers call it with 1 for the extra's name and 2
     * for its value. For example, "Bed %bedname%" with bed name "B3" becomes "Bed B3" before
     * getsubHl7.
     */
    private String parseAppString(Device dev, String extra, int param) {
        extra = extra.replace("%bedname%", dev.getBedName());

        if (extra.indexOf("%patid%") > -1) {
            extra = extra.replace("%patid%", dev.getPatientID());
        }
        extra = Utils.getsubHl7(extra, param); // Param is used by getsubHl7 method
        return extra;
    }

    private void openExternalApp(Device dev) {
        globalVars.setDeviceToOpen(dev);
        globalVars.setCheckMobileViewerOpen(true);
        globalVars.setSecondsMobileViewerOpen(0);
        // Lets parse AppExtra to check if we have to pass additional info to the external app
        String appParamName = parseAppString(dev, dev.getAppExtra(), 1);
        String appParamValue = parseAppString(dev, dev.getAppExtra(), 2);

        // For type 2 the app URL holds a package name. A null launch intent means no launchable
        // package was found, and the built-in detail screen is used instead.
        Intent intent = getPackageManager().getLaunchIntentForPackage(dev.getAppUrl()); // Get Intent for external app
        if (intent != null) {

            // The extra is added only when the parsed name is non-empty.
            if (appParamName.length() > 0) {
                intent.putExtra(appParamName, appParamValue);
            }
            startActivity(intent);
        } else {
            LoadRealTime(dev);
        }
    }

    private void openBrowserExternalApp(Device dev) {
        globalVars.setDeviceToOpen(dev);
        globalVars.setCheckMobileViewerOpen(true);
        globalVars.setSecondsMobileViewerOpen(0);
        // Lets parse AppExtra to check if we have to pass additional info to the external app
        String appParamName = parseAppString(dev, dev.getAppExtra(), 1);
        String appParamValue = parseAppString(dev, dev.getAppExtra(), 2);

        String url = dev.getAppUrl();

        if (appParamName.length() > 0) {
            url = url + "?" + appParamName + "=" + appParamValue;
        }
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);

        // On Android 10 and later the browser is started directly, with a fallback on any
        // exception. Earlier releases check resolveActivity first.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            try {
                startActivity(intent);
            } catch (Exception e) {
                LoadRealTime(dev);
            }
        } else if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            LoadRealTime(dev);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (globalVars == null) {
            globalVars = (SmartPager) getApplication();
        }

        // Handles a return while a viewer check is pending and fewer than 2 seconds are counted.
        // For example, a counter of 1 opens the stored device in DeviceDetailActivity, while a
        // counter of 3 skips this block. Without a stored device, a forced bed list request is
        // served instead.
        if (globalVars.isCheckMobileViewerOpen() && globalVars.getSecondsMobileViewerOpen() < 2) {
            globalVars.setCheckMobileViewerOpen(false);
            globalVars.setSecondsMobileViewerOpen(-2);

            if (globalVars.getDeviceToOpen() != null) {

                Device dev = globalVars.getDeviceToOpen();
                globalVars.setDeviceToOpen(null);

                globalVars.setForceBedListPage(false);
                LoadRealTime(dev);
            } else if (globalVars.isForceBedListPage()) {
                globalVars.setForceBedListPage(false);
                goToBedList();
            }
        }

        // The earlier branch clears the force flag, so the bed list is not opened twice and
        // manageIntent still runs in that case.
        if (globalVars.isForceBedListPage()) {
            globalVars.setForceBedListPage(false);
            goToBedList();
        } else {
            manageIntent(intent);
        }
    }

    /**
     * Does nothing unless the service is running, which leaves the screen without data. Otherwise
     * it reloads sp, applies the orientation, resets the filter to "mine" and marks this screen
     * active. It then handles "ricarica_lista" or a help action, and paints the connection banner.
     */
    private void manageIntent(Intent intent) {

        // Only if service is running
        if (!Utils.ServiceRunning(getApplicationContext())) {
            return;
        }

        droidPagerPref = PreferenceManager.getDefaultSharedPreferences(DeviceListActivity.this);
        droidPagerStr = droidPagerPref.getString("droidpager", "empty");
        sp = getSharedPreferences(droidPagerStr, MODE_PRIVATE);
        Utils.setOrientation(sp, DeviceListActivity.this);

        showAll = false;
        setButtons(showAll);

        globalVars.setActiveDisplayDeviceListDispl();

        String action = "";
        if (intent.getAction() != null) {
            action = intent.getAction();
        }


        if (action.equals("ricarica_lista")) {

            // The bed id is reset first, so an intent without extras leaves -1. getInt yields 0
            // when the "bedId" key is missing.
            globalVars.setBedId(-1);

            if (intent.getExtras() != null) {
                int bedid = intent.getExtras().getInt("bedId");
                globalVars.setBedId(bedid);
                String bedName = intent.getExtras().getString("bedName");

                txtBedName.setText(bedName);
                Utils.sendLogMessage(getApplicationContext(), "DEV-LS", "001", "BedId:" + Utils.intToStr(getApplicationContext(), globalVars.getBedId()), Logger.LogType.Advanced);
            }

            caricaLista();
            sendDeviceRequest();

        } else {
            // Check if we have an help activity here
            Utils.ManageHelpIntent(getApplicationContext(), DeviceListActivity.this, action, intent.getExtras());
        }

        int sp_connection = globalVars.getSPConnection();


        // Without a CMS connection the state is shown as not connected
        if (globalVars.getNoCMSConnection()) {
            sp_connection = SmartPager.SPError;
        }

        // The banner is green only when the connection is SPConnected and a CMS connection exists.
        // Otherwise all notifications are stopped and the banner turns red.
        if (sp_connection == SmartPager.SPConnected) {
            txtConnected.setText(R.string.connected);
            txtConnected.setBackgroundColor(Color.parseColor("#8cb313"));
        } else {
            Utils.StopAllNotifications(getApplicationContext(), "DeviceListActivity", "manageIntent", "", "");

            txtConnected.setText(R.string.notConnected);
            txtConnected.setBackgroundColor(Color.parseColor("#ff0000"));
        }

        setADTInformation();
    }

    /**
     * The progress bar is hidden. A new DeviceListTask is started on the thread pool only while
     * the application flag reports none active, and it receives this activity and sp. This class
     * only ever clears that flag.
     */
    private void sendDeviceRequest() {
        progressBar.setVisibility(View.GONE);
        if (!globalVars.getDeviceListTaskActive()) {
            devListTask = new DeviceListTask(DeviceListActivity.this, sp);
            devListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {


        // Back is not passed to super, so the default back handling does not run on this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    // Button color functionality
    private void setButtons(boolean stateAll) {
        // The highlighted button gets green "#33cc33" text and the Utils.green drawable tint, and
        // the other gets black. setCompoundDrawableTintList needs API 23.
        if (stateAll) {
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

    /**
     * fDepartment is left unchanged, so it keeps any value from an earlier setADTInformation call.
     */
    private void clearAll() {
        fPatientName = "";
        fPatientSurname = "";
        fPatientID = "";
        fPatientNotes = "";
        fBedName = "";
    }

    private void setADTInformation()

    {
        // Check my reference to globalVars:
        if (globalVars.getBedList() != null && globalVars.getBedListTapPosition() != -1) {

            String patName = "";
            String patSurName = "";
            String patID = "";
            String BedName = "";

            Bed b = globalVars.getBedList().get(globalVars.getBedListTapPosition());
            if (b != null) {
                // Patient Name:
                patName = b.getPatientName();
                fPatientName = patName;
                // Patient SurName:
                patSurName = b.getPatientSurName();
                fPatientSurname = patSurName;
                // Patient ID:
                patID = b.getPatientID();
                fPatientID = patID;
                // patient notes:
                fPatientNotes = b.getPatientNotes();
                // Bed Name
                BedName = b.getBedName();
                fBedName = BedName;
                // Department Name
                fDepartment = b.getDepartment();
                // Build string for Patient
                String patientInfoString = patSurName.trim() + " " + patName.trim();
                // Check patient id to add it to var string
                if (!patID.equals("")) {
                    String patID1 = patID.trim();
                    // With surname "X", name "Y" and id "42" the text becomes "X Y\n42". With both
                    // names empty, " " trims to length 0 and the text is just "42".
                    if (patientInfoString.trim().length() > 0) {
                        patientInfoString = patientInfoString + "\n" + patID1;
                    } else {
                        patientInfoString = patID1;
                    }
                }
                // Show information
                txtPatientInfo.setText(patientInfoString);

            }
        }


    }

}
