/*
 * Holds process-wide app state in one Application object that screens and background tasks read
 * and write through plain getters and setters: the current screen code, connection state, login
 * data, bed and device lists, battery readings, silence-room settings and flags for which list
 * tasks are running. At process start onCreate subscribes to the process lifecycle, creates the
 * shared help-me list and registers eight notification channels. Four channels are for alarm
 * levels and four for disconnection sounds, each with its own sound resource and vibration
 * pattern. The two lifecycle callbacks keep the static appInBackground flag in step with whether
 * any of the app's activities is in the foreground. Screen codes, connection codes and bed-list
 * actions are plain static ints that callers compare against.
 */
package it.swt.smartpager;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.net.Uri;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import it.swt.smartpager.Classes.Bed;
import it.swt.smartpager.Classes.Device;
import it.swt.smartpager.Classes.HelpMeCheck;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * As an Application subclass it lives as long as the process, so its fields outlive any single
 * activity and are reached through the application context; implementing LifecycleObserver lets
 * the annotated methods at the bottom receive process lifecycle events.
 */
public class SmartPager extends Application implements LifecycleObserver {

    private boolean canChange = true;
    /**
     * Holds one of the ...Displ screen codes below and starts as MainActivityDispl, which has no
     * initializer and so is 0; this class changes it only through setGenericActiveDisplay and the
     * setActive... methods.
     */
    private int activeDisplay = MainActivityDispl;

    private boolean isAdmin = false;
    private boolean isNoCMSConnection = false;

    private String loginName = "";
    private String nameUser = "";

    /**
     * Null until setBedList is called; the getter hands out this same list object, so a caller
     * that edits it changes what every other reader sees.
     */
    private ArrayList<Bed> bedList;
    private ArrayList<Device> deviceList;

    private String beds = "";

    /**
     * Both counters start at 0 and are only stored here; any counting or resetting is done by the
     * callers through the setters.
     */
    private int secDisconnected = 0;
    private int notConnectedSeconds = 0;

    /**
     * Both levels start at -1 and are only stored here; comparing the previous level with the
     * current one is left to callers.
     */
    private int oldBatteryLev = -1;
    private int battery = -1;

    private boolean manuallyStopped = false;

    private boolean startEcho = false;

    //LISTE SERVICE IN CORSO
    private boolean isAlarmListTaskActive = false;
    /**
     * Flags for the running list and detail tasks, all false at start; nothing in this class
     * checks them, callers set and read them to track their own tasks.
     */
    private boolean isBedListTaskActive = false;
    private boolean isDeviceListTaskActive = false;
    private boolean isDeviceDetailTaskActive = false;

    /**
     * Starts at -1 like bedId and devId below; the class never validates these against the size of
     * any list.
     */
    private int bedListTapPosition = -1;

    //Serve per individuare il letto nella lista letti
    private int bedId = -1;
    /**
     * Starts at -1 like bedId; read and written only through getDevId and setDevId.
     */
    private int devId = -1;

    //Lista letti con allarmi con possibilità di tap
    private int bedListAction = ListView;

    /**
     * Silence-room time, bed number and bed name are stored together but set independently, so
     * callers must update all three to keep them consistent.
     */
    private int silenceRoomTime = 0;
    private int silenceRoomBed = 0;
    private String silenceRoomBedName = "";

    //Costanti
    public static final String CHANNEL_ALARM_GENERIC = "SmartPagerChannelAlarmGeneric";
    /**
     * These IDs are what ties a notification to a channel's sound and vibration; changing a string
     * creates a new channel on the next start while a device that already registered the old ID
     * keeps it.
     */
    public static final String CHANNEL_ALARM_MID = "SmartPagerChannelAlarmMid";
    public static final String CHANNEL_ALARM_HIGH = "SmartPagerChannelAlarmHigh";
    public static final String CHANNEL_ALARM_BLUE_CODE = "SmartPagerChannelAlarmBlueCode";

    //CHANNEL NO-ALARM SOUNDS
    public static final String CHANNEL_DISCONNECTION_SOUND_OFF = "SmartPagerChannelDisconnectionSoundOff";
    /**
     * Disconnection channel IDs, registered at the end of onCreate with short vibration patterns
     * and their own sound resources.
     */
    public static final String CHANNEL_DISCONNECTION_SOUND_DISCONNECT = "SmartPagerChannelDisconnectionSoundDisconnect";
    public static final String CHANNEL_DISCONNECTION_SOUND_DISCONNECT_2 = "SmartPagerChannelDisconnectionSoundDisconnect2";
    public static final String CHANNEL_DISCONNECTION_SOUND_DISCONNECT_3 = "SmartPagerChannelDisconnectionSoundDisconnect3";


    /**
     * Holds one of SPNotConnected, SPConnected, SPError or SPWaiting; the initial 0 equals
     * SPNotConnected.
     */
    private int SPConnection = 0;
    private String alarmGuid = "";
    private int connectionError = 0;

    /**
     * No initializer, so it is 0, which puts the screen codes in sequence 0 to 12; all of them are
     * non-final, so reassigning one at runtime changes every comparison and setter that uses it.
     */
    public static int MainActivityDispl;
    public static int AlarmListDispl = 1;
    public static int AlarmDetailDispl = 2;
    public static int AlarmRealtimeDispl = 3;
    public static int WebDispl = 4;
    public static int ConfigDispl = 5;
    public static int NewDeviceConn = 6;
    public static int BedListDispl = 7;
    public static int DeviceListDispl = 8;
    public static int DeviceDetailDispl = 9;
    public static int MainAlarmStationDispl = 10;
    public static int ShowVideoDispl = 11;
    public static int ADTInfo = 12;

    /**
     * False from process start until the first ON_STOP; in this class only onAppBackgrounded and
     * onAppForegrounded write it.
     */
    public static boolean appInBackground;

    /**
     * Starts true; like the other fields here it is only stored and returned.
     */
    private boolean redScreen = true;
    private String department = "";
    private String dateTimeStartApp = "";
    private boolean loginAsk = false;
    private boolean forceBedListPage = false;
    /**
     * Starts at -2 rather than 0; this class only stores the value and never counts it.
     */
    private int secondsMobileViewerOpen = -2;
    private boolean checkMobileViewerOpen = false;

    /**
     * Log tag constants; LOG_ADT and LOG_ADTINFOACTIVITY share the value "ADT", so filtering the
     * log by that tag shows lines from both.
     */
    public static final String LOG_SMARTPAGER = "SMARTPAGER";
    public static final String LOG_BEDLISTACTIVITY = "BED";
    public static final String LOG_MAINACTIVITY = "MAIN";
    public static final String LOG_APOLLOCONNECTION = "APOLLO";
    public static final String LOG_SILENCEROOMTASK = "SILENCE-TASK";
    public static final String LOG_TAKECHARGE_ALARM = "TAKECHARGE";
    public static final String LOG_REALTIMETASK = "RT-TASK";
    public static final String LOG_CONFIGURATIONACTIVITY = "CONF";
    public static final String LOG_ADT = "ADT";
    public static final String LOG_USER = "USER-";
    public static final String LOG_ALLARME = "AL-CL";
    public static final String LOG_ALARMLIST = "AL-LS";
    public static final String LOG_ALARMDETAIL = "AL-DT";
    public static final String LOG_BEDLISTMASTASK = "BL-MAS-TASK";
    public static final String LOG_ALARMREALTIME = "AL-RT";
    public static final String LOG_SLIDE_ALARM = "SLIDE";
    public static final String LOG_ADD_ALARM = "ALARM";
    public static final String LOG_UTILS = "UTI";
    public static final String LOG_EXCEPTION = "EXC-";
    public static final String LOG_STATUS = "STATUS-";
    public static final String LOG_VIEWALARM = "AL-VW";
    public static final String LOG_UNCAUGHTEXCEPTION = "UNC-EXC";
    public static final String LOG_WIFIRECEIVER = "WIFI";
    public static final String LOG_DROIDPAGERSERVICE = "SERVICE";
    public static final String LOG_SILENCE = "SILENCE";
    public static final String LOG_DB = "DB";
    public static final String LOG_DB_UPDATE = "UPD-";
    public static final String LOG_START = "STARTED";
    public static final String LOG_RESTART = "RESTARTED";
    public static final String LOG_STOP =  "STOP";
    public static final String LOG_ADTINFOACTIVITY = "ADT";
    public static final String LOG_BLUECODE = "BLUECODE";
    public static final String LOG_BEDLISTTASK = "BL-TASK";
    public static final String LOG_ALARMLISTTASK = "AL-LS-TASK";
    public static final String LOG_ALARMLISTMASTASK = "AL-LS-MAS-TASK";
    public static final String LOG_DEVICEDETAILTASK = "DV-DET-TASK";
    public static final String LOG_WIDGET = "WIDGET";
    public static final String LOG_DEVICELISTTASK = "DV-LS-TASK";
    public static final String LOG_DEVICEDETAILACTIVITY = "DEV-DET";
    public static final String LOG_DEVICELISTACTIVITY = "DEV-LS";
    public static final String LOG_PERMISSIONSACTIVITY = "PERM";
    public static final String LOG_ALARMMAINSTATIONACTIVITY = "MAS";
    public static final String LOG_NEWDEVICECONNECTED = "NEW-DEV";
    public static final String LOG_STOMP_EXCEPTION = "STOMP-EXC";
    public static final String LOG_HELPME = "HELPME";
    public static final String LOG_SHOWVIDEO = "VIDEO";

    /**
     * Set in onCreate, so it is null if read before the Application has been created.
     */
    public static NotificationManager notificationManager;
    /**
     * Reused for each channel built in onCreate, so afterwards it holds the last one, the
     * DISCONNECT_3 channel.
     */
    public static NotificationChannel notificationChannel;
    /**
     * Created in onCreate, so it is null before that and starts empty on each process start; the
     * synchronized wrapper guards single calls, but iterating it needs a synchronized block on the
     * list itself.
     */
    public static List<HelpMeCheck> helpMeList;

    /**
     * Values for bedListAction: ListView has no initializer and is 0, followed by BlueCode 1 and
     * SilenceMode 2.
     */
    public static int ListView;
    public static int BlueCode = 1;
    public static int SilenceMode = 2;

    /**
     * Values stored in SPConnection through setSPConnection.
     */
    public static int SPNotConnected = 0;
    public static int SPConnected = 1;
    public static int SPError = 2;
    public static int SPWaiting = 3;


    /**
     * Runs once per process before any activity, so the observer, the help-me list and all
     * channels exist before a screen or service can post a notification.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Observes the process as a whole rather than one activity, so ON_START and ON_STOP fire
        // when the first activity of the app starts and after the last one stops.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        helpMeList = Collections.synchronizedList(new ArrayList<HelpMeCheck>());

        // All eight channels use IMPORTANCE_HIGH, which lets their notifications make sound and
        // show as heads-up pop-ups.
        int importanceGeneric = NotificationManager.IMPORTANCE_HIGH;
        notificationChannel = new NotificationChannel(CHANNEL_ALARM_GENERIC, "SmartPager Alarm Generic Channel", importanceGeneric);

        notificationChannel.setDescription("SmartPager Alarm Generic Channel");

        // The sound is addressed as a raw resource of this package by its numeric id in an
        // android.resource URI; each channel points at a different id.
        Uri path = Uri.parse("android.resource://it.swt.smartpager/2131427335");
        // Sonification content with notification usage makes the channel sound play as a
        // notification and follow the notification volume.
        AudioAttributes att = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        notificationChannel.setSound(path, att);
        notificationChannel.enableVibration(true);
        // First value is the delay, then on and off times in milliseconds: vibrations of 1 to 7
        // seconds separated by 0.7 second pauses, 28 seconds of vibration and 4.2 of pause, 32.2
        // seconds in all.
        notificationChannel.setVibrationPattern(new long[]{0, 1000, 700, 2000, 700, 3000, 700, 4000, 700, 5000, 700, 6000, 700, 7000});
        // Register the channel with the system; you can't change the importance
        // or other notification behaviors after this
        notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(notificationChannel);


        //CHANNEL MID ALARM
        int importanceMid = NotificationManager.IMPORTANCE_HIGH;
        // Built the same way as the generic channel, with the same importance, attributes and
        // vibration pattern; only the ID, name and sound resource differ.
        notificationChannel = new NotificationChannel(CHANNEL_ALARM_MID, "SmartPager Alarm Mid Channel", importanceMid);

        notificationChannel.setDescription("SmartPager Alarm Mid Channel");

        path = Uri.parse("android.resource://it.swt.smartpager/2131427329");
        att = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        notificationChannel.setSound(path, att);
        notificationChannel.enableVibration(true);
        notificationChannel.setVibrationPattern(new long[]{0, 1000, 700, 2000, 700,3000, 700,4000, 700 ,5000, 700, 6000, 700,7000});
        // Register the channel with the system; you can't change the importance
        // or other notification behaviors after this
        notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(notificationChannel);


        //CHANNEL HIGH ALARM
        int importanceHigh = NotificationManager.IMPORTANCE_HIGH;
        // Same setup again for the high-level alarm channel, with its own sound resource.
        notificationChannel = new NotificationChannel(CHANNEL_ALARM_HIGH, "SmartPager Alarm High Channel", importanceHigh);

        notificationChannel.setDescription("SmartPager Alarm High Channel");

        path = Uri.parse("android.resource://it.swt.smartpager/2131427330");
        att = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        notificationChannel.setSound(path, att);
        notificationChannel.enableVibration(true);
        notificationChannel.setVibrationPattern(new long[]{0, 1000, 700, 2000, 700,3000, 700,4000, 700 ,5000, 700, 6000, 700,7000});
        // Register the channel with the system; you can't change the importance
        // or other notification behaviors after this
        notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(notificationChannel);


        //CHANNEL CODE BLU ALARM SOUND
        int importanceBlueCode = NotificationManager.IMPORTANCE_HIGH;
        // Same setup again for the blue-code alarm channel, with its own sound resource.
        notificationChannel = new NotificationChannel(CHANNEL_ALARM_BLUE_CODE, "SmartPager Alarm Blue Code Channel", importanceBlueCode);

        notificationChannel.setDescription("SmartPager Alarm Blue Code Channel");

        path = Uri.parse("android.resource://it.swt.smartpager/2131427328");
        att = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        notificationChannel.setSound(path, att);
        notificationChannel.enableVibration(true);
        notificationChannel.setVibrationPattern(new long[]{0, 1000, 700, 2000, 700,3000, 700,4000, 700 ,5000, 700, 6000, 700,7000});
        // Register the channel with the system; you can't change the importance
        // or other notification behaviors after this
        notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(notificationChannel);


        // Despite the local name this channel is also IMPORTANCE_HIGH, so its notifications still
        // sound and pop up.
        int importanceNothing = NotificationManager.IMPORTANCE_HIGH;
        notificationChannel = new NotificationChannel(CHANNEL_DISCONNECTION_SOUND_OFF, "SmartPager Disconnection SOUND OFF Channel", importanceNothing);

        notificationChannel.setDescription("SmartPager Disconnection SOUND OFF Channel");

        path = Uri.parse("android.resource://it.swt.smartpager/2131427336");
        att = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        notificationChannel.setSound(path, att);
        notificationChannel.enableVibration(true);
        // Only the four disconnection channels call setShowBadge(true) explicitly.
        notificationChannel.setShowBadge(true);
        // Pattern is no delay, 0 ms on and 700 ms off, so this channel produces no vibration even
        // though vibration is enabled.
        notificationChannel.setVibrationPattern(new long[]{0, 0, 700});
        // Register the channel with the system; you can't change the importance
        // or other notification behaviors after this
        notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(notificationChannel);


        int importanceDisconnect = NotificationManager.IMPORTANCE_HIGH;
        // Disconnect channel: same importance and attributes as the others, with a 200 ms
        // vibration followed by a 700 ms pause.
        notificationChannel = new NotificationChannel(CHANNEL_DISCONNECTION_SOUND_DISCONNECT, "SmartPager Disconnection SOUND DISCONNECT Channel", importanceDisconnect);

        notificationChannel.setDescription("SmartPager Disconnection SOUND DISCONNECT Channel");

        path = Uri.parse("android.resource://it.swt.smartpager/2131427332");
        att = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        notificationChannel.setSound(path, att);
        notificationChannel.enableVibration(true);
        notificationChannel.setShowBadge(true);
        //così il dispositivo vibra per 0.2 al secondo
        notificationChannel.setVibrationPattern(new long[]{0, 200, 700});
        // Register the channel with the system; you can't change the importance
        // or other notification behaviors after this
        notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(notificationChannel);


        int importanceDisconnect2 = NotificationManager.IMPORTANCE_HIGH;
        // Same setup as the first disconnect channel, differing only by ID, name and sound
        // resource.
        notificationChannel = new NotificationChannel(CHANNEL_DISCONNECTION_SOUND_DISCONNECT_2, "SmartPager Disconnection SOUND DISCONNECT_2 Channel", importanceDisconnect2);

        notificationChannel.setDescription("SmartPager Disconnection SOUND DISCONNECT_2 Channel");

        path = Uri.parse("android.resource://it.swt.smartpager/2131427333");
        att = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        notificationChannel.setSound(path, att);
        notificationChannel.enableVibration(true);
        notificationChannel.setShowBadge(true);
        //così il dispositivo vibra per 0.2 al secondo
        notificationChannel.setVibrationPattern(new long[]{0, 200, 700});
        // Register the channel with the system; you can't change the importance
        // or other notification behaviors after this
        notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(notificationChannel);


        int importanceDisconnect3 = NotificationManager.IMPORTANCE_HIGH;
        // Same setup again for the third disconnect channel, the last one registered, which leaves
        // notificationChannel pointing at it.
        notificationChannel = new NotificationChannel(CHANNEL_DISCONNECTION_SOUND_DISCONNECT_3, "SmartPager Disconnection SOUND DISCONNECT_3 Channel", importanceDisconnect3);

        notificationChannel.setDescription("SmartPager Disconnection SOUND DISCONNECT_3 Channel");

        path = Uri.parse("android.resource://it.swt.smartpager/2131427334");
        att = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        notificationChannel.setSound(path, att);
        notificationChannel.enableVibration(true);
        notificationChannel.setShowBadge(true);
        //così il dispositivo vibra per 0.2 al secondo
        notificationChannel.setVibrationPattern(new long[]{0, 200, 700});
        // Register the channel with the system; you can't change the importance
        // or other notification behaviors after this
        notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Getter and setter only store the flag; any timing of the mobile viewer happens in callers.
     */
    public boolean isCheckMobileViewerOpen() {
        return checkMobileViewerOpen;
    }

    public void setCheckMobileViewerOpen(boolean checkMobileViewerOpen) {
        this.checkMobileViewerOpen = checkMobileViewerOpen;
    }

    public int getSecondsMobileViewerOpen() {
        return secondsMobileViewerOpen;
    }

    public void setSecondsMobileViewerOpen(int secondsMobileViewerOpen) {
        this.secondsMobileViewerOpen = secondsMobileViewerOpen;
    }

    /**
     * Null until setDeviceToOpen is called; stored as given.
     */
    private Device deviceToOpen;

    public Device getDeviceToOpen() {
        return deviceToOpen;
    }

    public void setDeviceToOpen(Device deviceToOpen) {
        this.deviceToOpen = deviceToOpen;
    }

    public boolean isForceBedListPage() {
        return forceBedListPage;
    }

    public void setForceBedListPage(boolean forceBedListPage) {
        this.forceBedListPage = forceBedListPage;
    }

    public boolean isLoginAsk() {
        return loginAsk;
    }

    public void setLoginAsk(boolean loginAsk) {
        this.loginAsk = loginAsk;
    }

    /**
     * Getter and setter pairs for the task flags; they do no locking, so two callers can both see
     * false and both start a task.
     */
    public boolean getDeviceListTaskActive() {
        return isDeviceListTaskActive;
    }

    public void setDeviceListTaskActive(boolean deviceListTaskActive) {
        isDeviceListTaskActive = deviceListTaskActive;
    }

    public boolean getBedListTaskActive() {
        return isBedListTaskActive;
    }

    public void setBedListTaskActive(boolean bedListTaskActive) {
        isBedListTaskActive = bedListTaskActive;
    }


    public boolean getAlarmListTaskActive() {
        return isAlarmListTaskActive;
    }

    public void setAlarmListTaskActive(boolean alarmListTaskActive) {
        isAlarmListTaskActive = alarmListTaskActive;
    }


    public boolean getStartEcho() {
        return startEcho;
    }

    public void setStartEcho(boolean startEcho) {
        this.startEcho = startEcho;
    }


    public boolean getManuallyStopped() {
        return manuallyStopped;
    }

    public void setManuallyStopped(boolean manuallyStopped) {
        this.manuallyStopped = manuallyStopped;
    }


    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }


    public int getOldBatteryLev() {
        return oldBatteryLev;
    }

    public void setOldBatteryLev(int oldBatteryLev) {
        this.oldBatteryLev = oldBatteryLev;
    }


    public int getNotConnectedSeconds() {
        return notConnectedSeconds;
    }

    public void setNotConnectedSeconds(int notConnectedSeconds) {
        this.notConnectedSeconds = notConnectedSeconds;
    }


    public int getSecDisconnected() {
        return secDisconnected;
    }

    public void setSecDisconnected(int secDisconnected) {
        this.secDisconnected = secDisconnected;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }


    public boolean getNoCMSConnection() {
        return isNoCMSConnection;
    }

    public void setNoCMSConnection(boolean noCMSConnection) {
        isNoCMSConnection = noCMSConnection;
    }


    public boolean getIsAdmin() {
        return isAdmin;
    }

    public void setAdmin(boolean admin) {
        isAdmin = admin;
    }


    /**
     * Returns the last screen code set; it can be compared with the ...Displ constants,
     * NewDeviceConn and ADTInfo.
     */
    public int getActiveDisplay() {
        return activeDisplay;
    }

    /**
     * Accepts any int with no range check, unlike the named setters below, which each store one
     * fixed constant.
     */
    public void setGenericActiveDisplay(int activeDisplay) {
        this.activeDisplay = activeDisplay;
    }

    /**
     * Each setter here stores a single screen code, for example this one stores NewDeviceConn,
     * which is 6.
     */
    public void setActiveDisplayNewDeviceConnected() {
        this.activeDisplay = NewDeviceConn;
    }

    public void setActiveDisplayBedListDispl() {
        this.activeDisplay = BedListDispl;
    }

    public void setActiveDisplayDeviceListDispl() {
        this.activeDisplay = DeviceListDispl;
    }

    public void setActiveDisplayMainActivity() {
        this.activeDisplay = MainActivityDispl;
    }

    public void setActiveDisplayAlarmList() {
        this.activeDisplay = AlarmListDispl;
    }

    public void setActiveDisplayAlarmDetail() {
        this.activeDisplay = AlarmDetailDispl;
    }

    public void setActiveDisplayAlarmRealtime() {
        this.activeDisplay = AlarmRealtimeDispl;
    }

    public void setActiveDisplayDeviceDetail() {
        this.activeDisplay = DeviceDetailDispl;
    }

    public void setActiveDisplayMainAlarmStationDispl() {
        this.activeDisplay = MainAlarmStationDispl;
    }


    public void setActiveDisplayWeb() {
        this.activeDisplay = WebDispl;
    }

    public void setActiveDisplayConfig() {
        this.activeDisplay = ConfigDispl;
    }

    /**
     * Stores ShowVideoDispl, which is 11.
     */
    public void setActiveShowVideoAcrivity() {
        this.activeDisplay = ShowVideoDispl;
    }

    public boolean getCanChange() {
        return canChange;
    }

    public void setCanChange(boolean canChange) {
        this.canChange = canChange;
    }


    /**
     * Returns the stored reference itself, so callers share one list; null until setBedList has
     * been called.
     */
    public ArrayList<Bed> getBedList() {
        return bedList;
    }

    public void setBedList(ArrayList<Bed> bedList) {
        this.bedList = bedList;
    }


    /**
     * Same sharing rule as getBedList: the live list is returned, or null if never set.
     */
    public ArrayList<Device> getDeviceList() {
        return deviceList;
    }

    public void setDeviceList(ArrayList<Device> deviceList) {
        this.deviceList = deviceList;
    }


    public int getBedId() {
        return bedId;
    }

    public void setBedId(int bedId) {
        this.bedId = bedId;
    }


    public boolean getIsDeviceDetailTaskActive() {
        return isDeviceDetailTaskActive;
    }

    public void setDeviceDetailTaskActive(boolean deviceDetailTaskActive) {
        isDeviceDetailTaskActive = deviceDetailTaskActive;
    }


    public int getDevId() {
        return devId;
    }

    public void setDevId(int devId) {
        this.devId = devId;
    }


    /**
     * Null until setDeviceDetail is called; kept separate from deviceToOpen, and nothing here
     * keeps the two in step.
     */
    private Device deviceDetail;

    public Device getDeviceDetail() {
        return deviceDetail;
    }

    public void setDeviceDetail(Device deviceDetail) {
        this.deviceDetail = deviceDetail;
    }

    /**
     * Beds are also kept as a single string, starting empty, separate from bedList; the class
     * never derives one from the other.
     */
    public String getBeds() {
        return beds;
    }

    public void setBeds(String beds) {
        this.beds = beds;
    }


    public String getNameUser() {
        return nameUser;
    }

    public void setNameUser(String nameUser) {
        this.nameUser = nameUser;
    }


    /**
     * Returns ListView, BlueCode or SilenceMode as set by callers; starts at ListView because that
     * constant is 0 when instances are created.
     */
    public int getBedListAction() {
        return bedListAction;
    }

    public void setBedListAction(int bedListAction) {
        this.bedListAction = bedListAction;
    }

    public int getSilenceRoomTime() {
        return silenceRoomTime;
    }

    public void setSilenceRoomTime(int silenceRoomTime) {
        this.silenceRoomTime = silenceRoomTime;
    }

    public int getSilenceRoomBed() {
        return silenceRoomBed;
    }

    public void setSilenceRoomBed(int silenceRoomBed) {
        this.silenceRoomBed = silenceRoomBed;
    }

    public String getSilenceRoomBedName() {
        return silenceRoomBedName;
    }

    public void setSilenceRoomBedName(String silenceRoomBedName) {
        this.silenceRoomBedName = silenceRoomBedName;
    }

    /**
     * Returns one of the SP... connection codes; setSPConnection accepts any int without checking
     * it.
     */
    public int getSPConnection() {
        return SPConnection;
    }

    public void setSPConnection(int SPConnection) {
        this.SPConnection = SPConnection;
    }

    public String getAlarmGuid() {
        return alarmGuid;
    }

    public void setAlarmGuid(String alarmGuid) {
        this.alarmGuid = alarmGuid;
    }

    public int getConnectionError() {
        return connectionError;
    }

    public void setConnectionError(int connectionError) {
        this.connectionError = connectionError;
    }

    public boolean isRedScreen() {
        return redScreen;
    }

    public void setRedScreen(boolean redScreen) {
        this.redScreen = redScreen;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getDateTimeStartApp() {
        return dateTimeStartApp;
    }

    public void setDateTimeStartApp(String dateTimeStartApp) {
        this.dateTimeStartApp = dateTimeStartApp;
    }

    public int getBedListTapPosition() {
        return bedListTapPosition;
    }

    public void setBedListTapPosition(int bedListTapPosition) {
        this.bedListTapPosition = bedListTapPosition;
    }

    /**
     * Stores ADTInfo, which is 12, the highest screen code.
     */
    public void setActiveADTInfoActivity() {
        this.activeDisplay = ADTInfo;
    }

    /**
     * Marks the app as backgrounded when the process lifecycle reaches ON_STOP, which happens
     * after the last visible activity stops, not on every activity change.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        appInBackground = true;
    }

    /**
     * Clears the flag when the first activity starts again, so appInBackground is false whenever
     * any activity of the app is started.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        appInBackground = false;
    }
}
