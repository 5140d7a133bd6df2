package it.swt.smartpager;

import static android.app.PendingIntent.FLAG_IMMUTABLE;
import static android.app.PendingIntent.FLAG_UPDATE_CURRENT;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import it.swt.smartpager.Activity.AlarmDetail;
import it.swt.smartpager.Activity.AlarmList;
import it.swt.smartpager.Activity.AlarmMainStationActivity;
import it.swt.smartpager.Activity.AlarmRealtime;
import it.swt.smartpager.Activity.BedListActivity;
import it.swt.smartpager.Activity.DeviceDetailActivity;
import it.swt.smartpager.Activity.DeviceListActivity;
import it.swt.smartpager.Activity.MainActivity;
import it.swt.smartpager.Activity.NewDeviceConnected;
import it.swt.smartpager.Activity.ViewAlarm;
import it.swt.smartpager.Classes.Allarme;
import it.swt.smartpager.Classes.HelpMeCheck;
import it.swt.smartpager.Classes.LogSender;
import it.swt.smartpager.Classes.Logger;
import it.swt.smartpager.Communication.ApolloConnection;
import it.swt.smartpager.Receivers.LoggerReceiver;
import it.swt.smartpager.Receivers.NetworkChangeReceiver;
import it.swt.smartpager.Utilities.Constants;
import it.swt.smartpager.Utilities.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import net.ser1.stomp.Client;
import net.ser1.stomp.Listener;

public class DroidPagerService
        extends Service {
    /**
     * Builds the STOMP client, the server URL, the port index, the connection type and the wait
     * time from prefs. It is created in onCreate, so every method below needs onCreate to have run
     * first.
     */
    ApolloConnection apolloClient;
    /**
     * A status frame (type 1) sets this to true. onCancelled, onDestroy and checkDummy's silence
     * threshold set it to false. doEcho sends nothing while it is false.
     */
    public boolean smartPagerServerActive = false; //campo booleano di verifica del terminale nei confronti del sw di gestione smartpager
    /**
     * Channel of the ongoing foreground notification; createNotificationChannel registers it on
     * every onStartCommand before the notification is built against it.
     */
    public static final String CHANNEL_ID = "SmartPagerServiceChannel";
    public BroadcastReceiver myReceiver;
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired or the
     * second unregister throws.
     */
    private BroadcastReceiver networkChangeReceiver;
    private BroadcastReceiver loggerReceiver;
    /**
     * Preference file whose name is stored under "droidpager" in the default preferences, with
     * "empty" when none is set. composeAndSendNotification reloads it on every call, so a changed
     * name takes effect from the next notification onward.
     */
    private SharedPreferences prefs;
    private SharedPreferences droidPagerPref;
    private String droidPagerStr;
    /**
     * The application object cast to SmartPager. It holds the active-screen code, the connection
     * state, the counters and the login data, which this service writes and the screens read.
     */
    private SmartPager globalVars;
    private DeviceNotification deviceNotification;
    /**
     * Replaced with a fresh client from apolloClient after every failure and whenever it is not
     * connected. Both the loop thread and the listener's send calls use whatever instance is
     * current.
     */
    private Client client = null;
    /**
     * Replaced by a new ApolloListener just before each subscribe, and cleared in onDestroy.
     */
    private Listener apListener = null;
    /**
     * Local timestamp of the latest status frame, sent as the guid of each periodic echo; it stays
     * empty until the first status frame arrives.
     */
    private String guidEcho = "";
    /**
     * Set once by startAlarmManager. A non-null value also means alarmReceiver is registered,
     * which onDestroy relies on before it unregisters.
     */
    private AlarmManager alarmManager;
    /**
     * Broadcast of the widget-refresh action that the repeating alarm fires; onDestroy cancels the
     * alarm with this same pending intent.
     */
    private PendingIntent pendingEcho;
    private BroadcastReceiver alarmReceiver;
    /**
     * The single connection-loop task started in onCreate and cancelled in onDestroy.
     */
    private ApolloTask apolloTask = null;
    /**
     * Counts status frames without realtime data (field 6 equal to "0") while the realtime screen
     * is open. Once the count passes 3, the screen gets a stop update and the count starts over.
     */
    private int countRT = 0;
    /**
     * Partial wake lock taken on the first onStartCommand and released in onDestroy.
     */
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Background thread started in onCreate and interrupted in onDestroy.
     */
    private LogSender logSender;

    /**
     * Set in onCreate and passed to Utils.getAboutSimple only for the start-up log line.
     */
    int mVersionCode = 0;
    String mVersionName = "";

    /**
     * Picks the notification channel name that goes with getSound for the same inputs. At VOLUME 4
     * with a new alarm (status 0), priority alone decides: 1 gives Mid, 3 gives Generic, anything
     * else High. Otherwise SOUNDID chooses a base channel, and later checks override it in order:
     * priority 3 with SetGenericAlarmSound 1 gives Generic, statuses 2, 3, 5 and 6 give Mid, 14
     * gives BlueCode, and REPEAT_SOUND on a new alarm gives Mid. Example: VOLUME 2, SOUNDID
     * alarm_high and status 14 end on BlueCode.
     */
    private String getChannel(int statusReceived, int priority) {
        String riturno;
        String soundSel = prefs.getString("SOUNDID", "alarm_high");
        int volume = prefs.getInt("VOLUME", 4);
        // Default kept when SOUNDID holds none of the four known values, so this method never
        // returns null.
        riturno = "SmartPagerChannelAlarmHigh";
        String riturnoSP ="SmartPagerChannelAlarmGeneric";

        // This fixed path ignores SOUNDID, SetGenericAlarmSound and REPEAT_SOUND entirely.
        if ((volume == 4) && (statusReceived == 0)) {
            if (priority == 1)
                riturno = "SmartPagerChannelAlarmMid";
            else if (priority == 3)
                riturno = "SmartPagerChannelAlarmGeneric";
            else
                riturno = "SmartPagerChannelAlarmHigh";
        } else {
            // "default" and "alarm_high" share the High channel here, while getSound gives
            // "default" the system ringtone instead.
            if (soundSel.equals("default"))
                riturno = "SmartPagerChannelAlarmHigh";
            else if (soundSel.equals("alarm_high"))
                riturno = "SmartPagerChannelAlarmHigh";
            else if (soundSel.equals("alarm_mid"))
                riturno = "SmartPagerChannelAlarmMid";
            else if (soundSel.equals("alarm_demo"))
                riturno = "SmartPagerChannelAlarmBlueCode";
            //Sistema: 0 mentre Generica: 1
            if ((priority == 3)&&(prefs.getInt("SetGenericAlarmSound", 1)==1))
                riturno = riturnoSP;

            // The status checks come after the priority check, so a status 2, 3, 5, 6 or 14 frame
            // keeps its status channel even when the priority is 3.
            if (statusReceived == 3 || statusReceived == 2)
                riturno = "SmartPagerChannelAlarmMid";
            if (statusReceived == 14)
                riturno ="SmartPagerChannelAlarmBlueCode";
            if (statusReceived == 6 || statusReceived == 5)
                riturno = "SmartPagerChannelAlarmMid";


            // This is the last check, so for a new alarm it wins over SOUNDID and the
            // generic-priority choice.
            if ((prefs.getBoolean("REPEAT_SOUND", false))&&(statusReceived == 0)) {
                riturno = "SmartPagerChannelAlarmMid";
            }
        }

        return riturno;
    }

    /**
     * Opens the screen matching the active display, or MainActivity for any other code, with the
     * caller's action and the title, message, status, colour and guid as extras. It then records
     * that screen as the active one. For icon 8 (messages) the pin text is reformatted: each #
     * becomes two line breaks and each $ a comma, and the result is both appended to the message
     * and sent as Status. Example: pin "A#B$C" gives A, a blank line, then "B,C". For every other
     * icon, pin goes out unchanged.
     */
    public void openDialog(String title, String msg, String pin, String color, String activity, int icon, String guid) {
        Intent newIntent = null;
        PendingIntent pIntent = null;
        // Only the fallback branch changes this value, so the stored display code stays as it was
        // unless the active screen was none of the listed ones.
        int displayActiveVariabile = globalVars.getActiveDisplay();

        if (globalVars.getActiveDisplay() == SmartPager.AlarmListDispl) {//alarm list
            newIntent = new Intent(getApplicationContext(), AlarmList.class);
        }
        else if (globalVars.getActiveDisplay() == SmartPager.AlarmDetailDispl) {//alarm detail
            newIntent = new Intent(getApplicationContext(), AlarmDetail.class);
        }
        else if (globalVars.getActiveDisplay() == SmartPager.AlarmRealtimeDispl) {//alarm realtime
            newIntent = new Intent(getApplicationContext(), AlarmRealtime.class);
        }
        else if (globalVars.getActiveDisplay() == SmartPager.BedListDispl) {//BedListDispl
            newIntent = new Intent(getApplicationContext(), BedListActivity.class);
        }
        else if (globalVars.getActiveDisplay() == SmartPager.DeviceListDispl) {//DeviceListDispl
            newIntent = new Intent(getApplicationContext(), DeviceListActivity.class);
        }
        else if (globalVars.getActiveDisplay() == SmartPager.DeviceDetailDispl) {//DeviceDetailDispl
            newIntent = new Intent(getApplicationContext(), DeviceDetailActivity.class);
        }
        else if (globalVars.getActiveDisplay() == SmartPager.WebDispl) {//sto lavorando sul web...
            newIntent = new Intent(getApplicationContext(), ViewAlarm.class);
        }
        else if (globalVars.getActiveDisplay() == SmartPager.MainAlarmStationDispl) {//Main Alarm Station
            newIntent = new Intent(getApplicationContext(), AlarmMainStationActivity.class);
        }
        else {
            displayActiveVariabile = SmartPager.MainActivityDispl;
            newIntent = new Intent(getApplicationContext(), MainActivity.class);
        }

        // The caller's action string (message, otherHelp, codeBlue or myHelp in this service)
        // becomes the intent action as given.
        newIntent.setAction(activity);
        newIntent.putExtra("Title", title);
        if (icon == 8) {
            msg = msg + "\n" + pin.replace("#", "\n\n").replace("$", ",");
            newIntent.putExtra("Status", pin.replace("#", "\n\n").replace("$", ","));
        } else {
            newIntent.putExtra("Status", pin);
        }
        newIntent.putExtra("Text", msg);
        newIntent.putExtra("Color", color);
        newIntent.putExtra("Guid", guid);

        // With request code 0 and FLAG_UPDATE_CURRENT, a pending intent for the same screen class
        // and action is reused with its extras replaced by these.
        pIntent = PendingIntent.getActivity(getApplicationContext(), 0, newIntent, FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE);
        try {
            // The canChange flag and the active display are set before send, so they are already
            // in place when the screen receives the intent.
            globalVars.setCanChange(true);
            globalVars.setGenericActiveDisplay(displayActiveVariabile);
            pIntent.send();
        } catch (CanceledException e) {
            Utils.sendLogMessage(getApplicationContext(), "SERVICE", "EXC-001", e.getMessage(), Logger.LogType.Error);
            e.printStackTrace();
        }
    }

    /**
     * Shows that someone took charge of a help request. It sends a ticHelpMe intent carrying the
     * guid, alarm description, bed, the pager that took charge and its time to the active screen,
     * in green, after stopping all notifications. Unlike openDialog it has no WebDispl case, so
     * from the web screen it opens MainActivity, and it never changes the stored active display.
     */
    public void sendTicHelpMe(String guid, String sAlarm, String sAll, String pager, String timepager) {
        Intent newIntent = null;
        PendingIntent pIntent = null;
        if (globalVars.getActiveDisplay() == SmartPager.AlarmListDispl) {//alarm list
            newIntent = new Intent(getApplicationContext(), AlarmList.class);
        } else if (globalVars.getActiveDisplay() == SmartPager.AlarmDetailDispl) {//alarm detail
            newIntent = new Intent(getApplicationContext(), AlarmDetail.class);
        } else if (globalVars.getActiveDisplay() == SmartPager.AlarmRealtimeDispl) {//alarm realtime
            newIntent = new Intent(getApplicationContext(), AlarmRealtime.class);
        } else if (globalVars.getActiveDisplay() == SmartPager.BedListDispl) {//BedListDispl
            newIntent = new Intent(getApplicationContext(), BedListActivity.class);
        } else if (globalVars.getActiveDisplay() == SmartPager.DeviceListDispl) {//DeviceListDispl
            newIntent = new Intent(getApplicationContext(), DeviceListActivity.class);
        } else if (globalVars.getActiveDisplay() == SmartPager.DeviceDetailDispl) {//DeviceDetailDispl
            newIntent = new Intent(getApplicationContext(), DeviceDetailActivity.class);
        } else if (globalVars.getActiveDisplay() == SmartPager.MainAlarmStationDispl) {//Main Alarm Station
            newIntent = new Intent(getApplicationContext(), AlarmMainStationActivity.class);
        } else {
            newIntent = new Intent(getApplicationContext(), MainActivity.class);
        }

        newIntent.setAction("ticHelpMe");
        newIntent.putExtra("guid", guid);
        newIntent.putExtra("Color", "green");
        newIntent.putExtra("AlarmDescr", sAlarm);
        newIntent.putExtra("Bed", sAll);
        newIntent.putExtra("WhoTic", pager);
        newIntent.putExtra("DateTimeTic", timepager);
        Utils.StopAllNotifications(getApplicationContext(), "DroidPagerService", "sendTicHelpMe", "", "");
        pIntent = PendingIntent.getActivity(getApplicationContext(), 0, newIntent, FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE);
        try {
            globalVars.setCanChange(true);
            pIntent.send();
        } catch (CanceledException e) {
            Utils.sendLogMessage(getApplicationContext(), "SERVICE", "EXC-002", e.getMessage(), Logger.LogType.Error);
            e.printStackTrace();
        }
    }

    private Uri getSound(int statusReceived, int priority) {
        Uri riturno = null;
        String soundSel = prefs.getString("SOUNDID", "alarm_high");
        int volume = prefs.getInt("VOLUME", 4);
        // At VOLUME 4 with a new alarm, priority 1 gives the alarm_mid sound, 3 gives
        // alarm_mid_gen and anything else alarm_high.
        if ((volume == 4) && (statusReceived == 0)) {
            if (priority == 1)
                riturno = Uri.parse("android.resource://it.swt.smartpager/" + R.raw.alarm_mid);
            else if (priority == 3)
                riturno = Uri.parse("android.resource://it.swt.smartpager/" + R.raw.alarm_mid_gen);
            else
                riturno = Uri.parse("android.resource://it.swt.smartpager/" + R.raw.alarm_high);
        } else {
            // "default" uses the system default URI for all ringtone types instead of an app
            // resource.
            if (soundSel.equals("default"))
                riturno = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALL);
            else if (soundSel.equals("alarm_high"))
                riturno = Uri.parse("android.resource://it.swt.smartpager/" + R.raw.alarm_high);
            else if (soundSel.equals("alarm_mid"))
                riturno = Uri.parse("android.resource://it.swt.smartpager/" + R.raw.alarm_mid);
            else if (soundSel.equals("alarm_demo"))
                riturno = Uri.parse("android.resource://it.swt.smartpager/" + R.raw.blue_code);

            if ((priority == 3)&&(prefs.getInt("SetGenericAlarmSound", 1)==1))
                riturno = Uri.parse("android.resource://it.swt.smartpager/" + R.raw.alarm_mid_gen);
            // The status checks follow the priority check, so statuses 2, 3, 5, 6 and 14 get their
            // own sound even with priority 3.
            if (statusReceived == 3 || statusReceived == 2)
                riturno = Uri.parse("android.resource://it.swt.smartpager/" + R.raw.alarm_mid);
            if (statusReceived == 14)
                riturno = Uri.parse("android.resource://it.swt.smartpager/" + R.raw.blue_code);
            if (statusReceived == 6 || statusReceived == 5)
                riturno = Uri.parse("android.resource://it.swt.smartpager/" + R.raw.alarm_mid);
            // For a new alarm, REPEAT_SOUND makes the mid sound win over every earlier choice in
            // this branch, as getChannel does with the mid channel.
            if ((prefs.getBoolean("REPEAT_SOUND", false))&&(statusReceived == 0)) {
                riturno = Uri.parse("android.resource://it.swt.smartpager/" + R.raw.alarm_mid);
            }
        }
        return riturno;
    }

    /**
     * Appends the query after "/patientalarms?" on the base URL that apolloClient derives from
     * prefs; no encoding is done here.
     */
    private String getUrl(String query) {
        return apolloClient.getCorrectUrl(prefs) + "/patientalarms?" + query;
    }

    /**
     * Asks BedListActivity to reload through the ricarica_lista action; the listener calls this
     * only while the bed list is the active screen. Unlike the other senders, a cancelled intent
     * here is printed but not logged.
     */
    private void sendRefreshBedList() {
        Intent refreshIntent = new Intent(getApplicationContext(), BedListActivity.class);
        refreshIntent.setAction("ricarica_lista");
        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, refreshIntent, FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE);
        try {
            pIntent.send();
        } catch (CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies a configuration frame (type 12) by reading numbered fields and storing them in
     * prefs, with the department kept in globalVars. Fields 3 to 5, 25, 26, 28 to 30 and 44 always
     * apply. All the others apply only when TakeServerConfig is 1, which is the default, so a
     * device set otherwise keeps its local display and sound options. The mobile viewer, app and
     * doctor-pager modes force background mode on, the widget shown and the background-mode option
     * hidden.
     */
    public void setConfiguration(String frame) {
        String hospitalName = Utils.getHL7(getApplicationContext(), frame, 3);
        if (!hospitalName.equals(prefs.getString("hospitalName", ""))) {
            Utils.putEditString(prefs, "hospitalName", hospitalName);
        }
        String department = Utils.getHL7(getApplicationContext(), frame, 4);
        if (!department.equals(globalVars.getDepartment())) {
            globalVars.setDepartment(department);
        }
        // Field 5 is stored on every frame, unlike the neighbouring fields that are written only
        // when they differ.
        String versionSP = Utils.getHL7(getApplicationContext(), frame, 5);
        Utils.putEditString(prefs, "versionSP", versionSP);
        int brand = Utils.getHL7Int(getApplicationContext(), frame, 26);
        Utils.putEditInt(prefs, "SetBrand", brand);
        int mobileViewer = Utils.getHL7Int(getApplicationContext(), frame, 25);
        int useApp = Utils.getHL7Int(getApplicationContext(), frame, 28);
        Utils.putEditInt(prefs, "UseApp", useApp);
        String urlApp = Utils.getHL7(getApplicationContext(), frame, 29);
        Utils.putEditString(prefs, "UrlApp", urlApp);
        String extraApp = Utils.getHL7(getApplicationContext(), frame, 30);
        Utils.putEditString(prefs, "ExtraApp", extraApp);

        //il mobile viewer è disponibile solo con il brand 2
        if (brand != Constants.BrandMindray || mobileViewer == 0) {
            // Reached when the brand does not match the constant or field 25 is 0. The viewer is
            // then stored off and the local value zeroed, so the block below acts on useApp alone.
            Utils.putEditBoolean(prefs, "UseMobileViewer", false);
            mobileViewer = 0;
        }
        if (useApp == 0) {
            Utils.putEditInt(prefs, "UseApp", 0);
        }
        // Either mode forces background mode on, sets ShowBackgroundMode to 0 and shows the
        // widget, overwriting whatever the user chose.
        if (mobileViewer > 0 || useApp > 0) {
            if (mobileViewer > 0) {
                Utils.putEditBoolean(prefs, "UseMobileViewer", true);
            }
            Log.d("DroidPagerService", "Force onBackgroundMode = true, ShowWidget a true, e non rendo modificabile l'opzione");
            Utils.putEditInt(prefs, "ShowBackgroundMode", 0);
            Utils.putEditBoolean(prefs, "onBackgroundMode", true);
            Utils.putEditInt(prefs, "ShowWidget", 1);
        }

        // Field 44 is stored as text, compared against a default of "0".
        String requestADTInfo = Utils.getHL7(getApplicationContext(), frame, 44);
        if (!requestADTInfo.equals(prefs.getString("RequestADTInfo", "0"))) {
            Utils.putEditString(prefs, "RequestADTInfo", requestADTInfo);
        }

        // TakeServerConfig 1, also the default when unset, lets the server override the local
        // options below.
        if (prefs.getInt("TakeServerConfig", 1) == 1) {
            int alarmShow = Utils.strToInt(getApplicationContext(), Utils.getHL7(getApplicationContext(), frame, 7), "Show Alarm");
            if (alarmShow != prefs.getInt("AlarmShow", 1)) {
                Utils.putEditInt(prefs, "AlarmShow", alarmShow);
            }

            // Field 8 goes into VOLUME as is; 3 also turns REPEAT_SOUND on, and every other value
            // turns it off. Since getSound and getChannel take their fixed priority path only at
            // VOLUME 4, a server value of 4 selects that path for new alarms.
            int sound = Utils.strToInt(getApplicationContext(), Utils.getHL7(getApplicationContext(), frame, 8), "setSound");
            if (sound == 3) {
                Utils.putEditInt(prefs, "VOLUME", sound);
                Utils.putEditBoolean(prefs, "REPEAT_SOUND", true);
            } else {
                Utils.putEditInt(prefs, "VOLUME", sound);
                Utils.putEditBoolean(prefs, "REPEAT_SOUND", false);
            }

            String adminPassword = Utils.getHL7(getApplicationContext(), frame, 9);
            if (!adminPassword.equals(prefs.getString("ADMINPASSWORD", "<ADMIN_PASSWORD>"))) {
                Utils.putEditString(prefs, "ADMINPASSWORD", adminPassword);
            }

            // Stored as text, with "20" as the default it is compared against.
            String lowPercentBattery = Utils.getHL7(getApplicationContext(), frame, 10);
            if (!lowPercentBattery.equals(prefs.getString("LOWPERCENTBATTERY", "20"))) {
                Utils.putEditString(prefs, "LOWPERCENTBATTERY", lowPercentBattery);
            }

            // Fields 11 to 20 follow the same pattern: converted with Utils.strToInt, then stored
            // only when different from the saved value or its default.
            int showBackgroundMode = Utils.strToInt(getApplicationContext(), Utils.getHL7(getApplicationContext(), frame, 11), "ShowBkgMode");
            if (showBackgroundMode != prefs.getInt("ShowBackgroundMode", 0)) {
                Utils.putEditInt(prefs, "ShowBackgroundMode", showBackgroundMode);
            }

            int showStop = Utils.strToInt(getApplicationContext(), Utils.getHL7(getApplicationContext(), frame, 12), "ShowStop");
            if (showStop != prefs.getInt("ShowStop", 0)) {
                Utils.putEditInt(prefs, "ShowStop", showStop);
            }

            int deconnectionRingtone = Utils.strToInt(getApplicationContext(), Utils.getHL7(getApplicationContext(), frame, 14), "DECONNECTION_RINGTONE");
            if (deconnectionRingtone != prefs.getInt("DECONNECTION_RINGTONE", 0)) {
                Utils.putEditInt(prefs, "DECONNECTION_RINGTONE", deconnectionRingtone);
            }

            int showBedList = Utils.strToInt(getApplicationContext(), Utils.getHL7(getApplicationContext(), frame, 15), "ShowBedList");
            if (showBedList != prefs.getInt("ShowBedList", 1)) {
                Utils.putEditInt(prefs, "ShowBedList", showBedList);
            }

            int showChangeDepartment = Utils.strToInt(getApplicationContext(), Utils.getHL7(getApplicationContext(), frame, 16), "ShowChangeDepartment");
            if (showChangeDepartment != prefs.getInt("ShowChangeDepartment", 1)) {
                Utils.putEditInt(prefs, "ShowChangeDepartment", showChangeDepartment);
            }

            int showPagerAssignment = Utils.strToInt(getApplicationContext(), Utils.getHL7(getApplicationContext(), frame, 17), "SHOWPAGERASSIGNMENT");
            if (showPagerAssignment != prefs.getInt("SHOWPAGERASSIGNMENT", 0)) {
                Utils.putEditInt(prefs, "SHOWPAGERASSIGNMENT", showPagerAssignment);
            }

            int askConfirmTic = Utils.strToInt(getApplicationContext(), Utils.getHL7(getApplicationContext(), frame, 18), "askConfirmTic");
            if (askConfirmTic != prefs.getInt("askConfirmTic", 0)) {
                Utils.putEditInt(prefs, "askConfirmTic", askConfirmTic);
            }

            int askConfirmHelp = Utils.strToInt(getApplicationContext(), Utils.getHL7(getApplicationContext(), frame, 19), "askConfirmHelp");
            if (askConfirmHelp != prefs.getInt("askConfirmHelp", 0)) {
                Utils.putEditInt(prefs, "askConfirmHelp", askConfirmHelp);
            }

            int activeRefused = Utils.strToInt(getApplicationContext(), Utils.getHL7(getApplicationContext(), frame, 20), "activeRefused");
            if (activeRefused != prefs.getInt("activeRefused", 0)) {
                Utils.putEditInt(prefs, "activeRefused", activeRefused);
            }

            // An empty field 21 leaves the stored value alone; the default is "120".
            String secondCloseDetail = Utils.getHL7(getApplicationContext(), frame, 21);
            if (!secondCloseDetail.equals("") && secondCloseDetail != prefs.getString("secondCloseDetail", "120")) {
                Utils.putEditString(prefs, "secondCloseDetail", secondCloseDetail);
            }

            //volume minimo espresso in decimi del volume massimo delle notifiche
            int minSoundVolume = Utils.getHL7Int(getApplicationContext(), frame, 22);
            // A field value of 0 leaves MIN_SOUND_VOLUME unchanged. Otherwise the result is
            // computed with integer division, e.g. a stream maximum of 7 and a field value of 3
            // give 7 * 3 / 10 = 2.
            if (minSoundVolume != 0) {
                int volume = ((AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) * minSoundVolume / 10;
                Utils.putEditInt(prefs, "MIN_SOUND_VOLUME", volume);
            }

            // A changed field 23 is stored as is. Only when the field is 0 and the saved value is
            // already 0 is useMainAlarmStation turned off, so a change to 0 switches the station
            // off at the next configuration frame.
            int activeShowMas = Utils.getHL7Int(getApplicationContext(), frame, 23);
            if (activeShowMas != prefs.getInt("ACTIVE_SHOW_MAS", 0)) {
                Utils.putEditInt(prefs, "ACTIVE_SHOW_MAS", activeShowMas);
            } else if (activeShowMas == 0) {
                Utils.putEditInt(prefs, "useMainAlarmStation", 0);
            }

            // A field value of -1 never overwrites the stored generic-sound setting.
            int genericAlarmSound = Utils.getHL7Int(getApplicationContext(), frame, 24);
            if (genericAlarmSound != prefs.getInt("SetGenericAlarmSound", 1) && genericAlarmSound != -1) {
                Utils.putEditInt(prefs, "SetGenericAlarmSound", genericAlarmSound);
            }

            // Field 27 is stored when different, with 1 as the default it is compared against.
            int silenceRoomMovement = Utils.getHL7Int(getApplicationContext(), frame, 27);
            if (silenceRoomMovement != prefs.getInt("SilenceRoomMovementActive", 1)) {
                Utils.putEditInt(prefs, "SilenceRoomMovementActive", silenceRoomMovement);
            }

            // Fields 31 to 42 are stored as text flags, each with "0" as its default.
            String slideAsTakeInCharge = Utils.getHL7(getApplicationContext(), frame, 31);
            if (slideAsTakeInCharge != prefs.getString("SlideAsTakeInChargeActive", "0")) {
                Utils.putEditString(prefs, "SlideAsTakeInChargeActive", slideAsTakeInCharge);
            }

            String rejectAlarm = Utils.getHL7(getApplicationContext(), frame, 32);
            if (rejectAlarm != prefs.getString("RejectAlarmActive", "0")) {
                Utils.putEditString(prefs, "RejectAlarmActive", rejectAlarm);
            }

            String hideBlueCode = Utils.getHL7(getApplicationContext(), frame, 33);
            if (hideBlueCode != prefs.getString("Hidebluecode", "0")) {
                Utils.putEditString(prefs, "Hidebluecode", hideBlueCode);
            }

            String hideSilence = Utils.getHL7(getApplicationContext(), frame, 34);
            if (hideSilence != prefs.getString("Hidesilence", "0")) {
                Utils.putEditString(prefs, "Hidesilence", hideSilence);
            }

            String hideBed = Utils.getHL7(getApplicationContext(), frame, 35);
            if (hideBed != prefs.getString("Hidebed", "0")) {
                Utils.putEditString(prefs, "Hidebed", hideBed);
            }

            String hideAssignOnSound = Utils.getHL7(getApplicationContext(), frame, 36);
            if (hideAssignOnSound != prefs.getString("Hideassignonsound", "0")) {
                Utils.putEditString(prefs, "Hideassignonsound", hideAssignOnSound);
            }

            String hideAllBeds = Utils.getHL7(getApplicationContext(), frame, 37);
            if (hideAllBeds != prefs.getString("Hideallbeds", "0")) {
                Utils.putEditString(prefs, "Hideallbeds", hideAllBeds);
            }

            String hideActiveDevice = Utils.getHL7(getApplicationContext(), frame, 38);
            if (hideActiveDevice != prefs.getString("Hideactivedevice", "0")) {
                Utils.putEditString(prefs, "Hideactivedevice", hideActiveDevice);
            }

            String hideHelpMeAlarm = Utils.getHL7(getApplicationContext(), frame, 39);
            if (hideHelpMeAlarm != prefs.getString("Hidehelpmealarm", "0")) {
                Utils.putEditString(prefs, "Hidehelpmealarm", hideHelpMeAlarm);
            }

            String hideRealtimeAlarm = Utils.getHL7(getApplicationContext(), frame, 40);
            if (hideRealtimeAlarm != prefs.getString("Hiderealtimealarm", "0")) {
                Utils.putEditString(prefs, "Hiderealtimealarm", hideRealtimeAlarm);
            }

            String hideChargeAlarm = Utils.getHL7(getApplicationContext(), frame, 41);
            if (hideChargeAlarm != prefs.getString("Hidechargealarm", "0")) {
                Utils.putEditString(prefs, "Hidechargealarm", hideChargeAlarm);
            }

            String hideListAlarm = Utils.getHL7(getApplicationContext(), frame, 42);
            if (hideListAlarm != prefs.getString("Hidelistalarm", "0")) {
                Utils.putEditString(prefs, "Hidelistalarm", hideListAlarm);
            }

            // Only an exact "1" in field 43 counts as a doctor pager. Turning the mode on also
            // forces background mode on and shows the widget, as the mobile-viewer path does;
            // turning it off leaves those settings as they are.
            String doctorPager = Utils.getHL7(getApplicationContext(), frame, 43);
            int isDoctorPager = doctorPager.equals("1") ? 1 : 0;
            if (isDoctorPager != prefs.getInt("IsDoctorPager", 0)) {
                if (isDoctorPager == 1) {
                    Utils.putEditInt(prefs, "ShowBackgroundMode", 0);
                    Utils.putEditBoolean(prefs, "onBackgroundMode", true);
                    Utils.putEditInt(prefs, "ShowWidget", 1);
                }
                Utils.putEditInt(prefs, "IsDoctorPager", isDoctorPager);
            }

            // An empty field 45 keeps askLog. Otherwise the text is compared with the stored int
            // written as text, and on a difference the text is converted and stored.
            String askLog = Utils.getHL7(getApplicationContext(), frame, 45);
            if (askLog.length() > 0 && !askLog.equals(String.valueOf(prefs.getInt("askLog", 0)))) {
                Utils.putEditInt(prefs, "askLog", Utils.strToInt(getApplicationContext(), askLog, "askLog"));
            }
        }
    }

    /**
     * Returns null, so the service cannot be bound and is used only through start requests.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Turns one status code into a system notification and/or a screen; composeAndSendNotification
     * is its only method.
     */
    private class DeviceNotification {
        /**
         * Each status kind has a fixed notification ID: 5000001 new alarm, 5000002 someone else's
         * help request, 5000014 blue code, 5000010 message, 5000003 alarm on or off, 5000005
         * about, 5000004 disconnection. Status 3 (my own help request) opens a screen without a
         * notification, and codes with no branch do nothing. The branches are separate ifs, but
         * only one flag can be true for a given code. currentAlarm is read only for status 0,
         * where it must not be null.
         */
        private void composeAndSendNotification(String title, String smsg, String pin, int statusReceived, int icona, Allarme currentAlarm, String guid) {
            Uri soundNotification = null;
            Boolean solo1Volta = false;
            int ID = 5000002;
            Boolean enablevibrate = true;

            Boolean isAlarm = (statusReceived == 0) ? true : false;                     // Nuovo allarme
            Boolean isAbout = (statusReceived == 2) ? true : false;                     // Messaggio di about
            Boolean isRequested = (statusReceived == 3) ? true : false;                 // Una richiesta di aiuto per me
            Boolean isOtherRequested = (statusReceived == 4) ? true : false;            // Una richiesta di aiuto per uno qualunque
            Boolean isAlarm_ON = (statusReceived == 5) ? true : false;                  // Un determinato allarme passa da OFF ad ON
            Boolean isAlarm_OFF = (statusReceived == 6) ? true : false;                 // Un determinato allarme si stacca
            Boolean isMessage = (statusReceived == 8) ? true : false;                   // Si riceve un messaggio da qualcuno
            Boolean isDisconnection = (statusReceived == 9) ? true : false;             // Disconnesione
            Boolean isBlueCode = (statusReceived == 14) ? true : false;

            // Prefs are reloaded on every call, so the getSound and getChannel calls below see the
            // current preference file.
            droidPagerPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            droidPagerStr = droidPagerPref.getString("droidpager", "empty");
            prefs = getSharedPreferences(droidPagerStr, MODE_PRIVATE);

            // A new alarm first opens a screen and then posts the notification with the sound and
            // channel chosen from its priority.
            if (isAlarm) {
                Intent intentAlarm;
                int displayActiveVariabile = globalVars.getActiveDisplay();
                // Priority 6 sets the NoCMSConnection flag. The listener clears it when a type 7
                // frame reports status 6.
                if (currentAlarm.getPriority() == 6) {
                    globalVars.setNoCMSConnection(true);
                }
                // An open detail or realtime screen gets newAlarm. The list gets new_alarm only
                // when useMainAlarmStation is 1. The main or web screen shows a popup only while a
                // login is pending. Every other case opens AlarmDetail with alarm_send and toLock.
                if (globalVars.getActiveDisplay() == SmartPager.AlarmDetailDispl) {//alarm detail
                    intentAlarm = new Intent(getApplicationContext(), AlarmDetail.class);
                    intentAlarm.setAction("newAlarm");
                    intentAlarm.putExtra("toLock", true);
                    displayActiveVariabile = SmartPager.AlarmDetailDispl;
                } else if (globalVars.getActiveDisplay() == SmartPager.AlarmRealtimeDispl) {//alarm realtime
                    intentAlarm = new Intent(getApplicationContext(), AlarmRealtime.class);
                    intentAlarm.setAction("newAlarm");
                    displayActiveVariabile = SmartPager.AlarmRealtimeDispl;
                } else if ((globalVars.getActiveDisplay() == SmartPager.AlarmListDispl) && ((prefs.getInt("useMainAlarmStation", 0) == 1))) {
                    intentAlarm = new Intent(getApplicationContext(), AlarmList.class);
                    intentAlarm.setAction("new_alarm");
                } else if ((globalVars.getActiveDisplay() == SmartPager.MainActivityDispl) && (globalVars.isLoginAsk())) {
                    intentAlarm = new Intent(getApplicationContext(), MainActivity.class);
                    intentAlarm.setAction("showNewAlarmPopUp");
                } else if ((globalVars.getActiveDisplay() == SmartPager.WebDispl) && (globalVars.isLoginAsk())) {
                    intentAlarm = new Intent(getApplicationContext(), ViewAlarm.class);
                    intentAlarm.setAction("showNewAlarmPopUp");
                } else {
                    intentAlarm = new Intent(getApplicationContext(), AlarmDetail.class);
                    intentAlarm.setAction("alarm_send");
                    intentAlarm.putExtra("toLock", true);
                    displayActiveVariabile = SmartPager.AlarmDetailDispl;
                }
                intentAlarm.putExtra("guidAl", currentAlarm.getGuid());
                intentAlarm.putExtra("theAlarm", currentAlarm.getHL7());
                intentAlarm.putExtra("alarmTitle", currentAlarm.getTitle());
                Utils.putEditString(prefs, "lastguidal", currentAlarm.getGuid());
                // False only when the detail screen is already the active one; it is passed to
                // sendGenericIntent together with the display chosen above.
                Boolean onCreateBool = (globalVars.getActiveDisplay() != SmartPager.AlarmDetailDispl);
                Utils.sendGenericIntent(intentAlarm, getApplicationContext(), prefs, displayActiveVariabile, onCreateBool);

                // STRECEIVEDALARM counts received alarms; the incremented value is saved before
                // the notification is posted.
                int strReceived = prefs.getInt("STRECEIVEDALARM", 0);
                soundNotification = getSound(statusReceived, currentAlarm.getPriority());
                String element = getChannel(statusReceived, currentAlarm.getPriority());

                Intent notificationIntent = new Intent(getApplicationContext(), SmartPager.class);
                PendingIntent pendingIntentNotification = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE);
                Utils.putEditInt(prefs, "STRECEIVEDALARM", ++strReceived);
                ID = 5000001;

                // The array has the form of an Android vibration pattern, alternating off and on
                // times in milliseconds: no wait, then buzzes of 1000 to 7000 ms, each 1000
                // longer, with 700 ms pauses, about 32 s in all.
                Utils.androidNotification(pendingIntentNotification, icona, title, smsg, soundNotification, ID, new long[]{0, 1000, 700, 2000, 700, 3000, 700, 4000, 700, 5000, 700, 6000, 700, 7000}, getApplicationContext(), enablevibrate, prefs, element);

            }
            // Another pager's help request passes priority 1, so the sound and channel come from
            // SOUNDID and the status override, never from the priority 3 generic case.
            if (isOtherRequested) {
                soundNotification = getSound(statusReceived, 1);
                String element = getChannel(statusReceived, 1);

                Intent notificationIntent = new Intent(getApplicationContext(), SmartPager.class);
                PendingIntent pendingIntentNotification = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE);
                ID = 5000002;

                Utils.androidNotification(pendingIntentNotification, icona, title, smsg, soundNotification, ID, new long[]{0, 1000, 700, 2000, 700, 3000, 700, 4000, 700, 5000, 700, 6000, 700, 7000}, getApplicationContext(), enablevibrate, prefs, element);
                // Icon 4 is not 8, so openDialog passes the empty pin as Status without
                // reformatting.
                openDialog(title, smsg, "", "red", "otherHelp", 4, guid);
            }

            if (isBlueCode) {
                soundNotification = getSound(statusReceived, 1);

                String element = getChannel(statusReceived, 1);

                Intent notificationIntent = new Intent(getApplicationContext(), SmartPager.class);
                PendingIntent pendingIntentNotification = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE);
                ID = 5000014;

                Utils.androidNotification(pendingIntentNotification, icona, title, smsg, soundNotification, ID, new long[]{0, 1000, 700, 2000, 700, 3000, 700, 4000, 700, 5000, 700, 6000, 700, 7000}, getApplicationContext(), enablevibrate, prefs, element);
                openDialog(title, smsg, "", "blue", "codeBlue", 4, guid);
            }

            // The message sound is a fixed resource URI. solo1Volta, which is false, is passed
            // where the alarm branches pass enablevibrate (true).
            if (isMessage) {
                soundNotification = Uri.parse("android.resource://it.swt.smartpager/2131099739");
                String element = getChannel(statusReceived, 1);

                Intent notificationIntent = new Intent(getApplicationContext(), SmartPager.class);
                // Request code 5000010 keeps this pending intent apart from the code-0 ones,
                // because pending intents whose intents differ only in extras and share a request
                // code are the same object.
                PendingIntent pendingIntentNotification = PendingIntent.getActivity(getApplicationContext(), 5000010, notificationIntent, FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE);
                ID = 5000010;

                Utils.androidNotification(pendingIntentNotification, icona, title, smsg, soundNotification, ID, new long[]{0, 1000, 700, 2000}, getApplication(), solo1Volta, prefs, element);
                // A message containing the reset_user text is shown in red, any other in green.
                // Its guid is "5000010", the same key manageListUsersPagers registers in
                // helpMeList.
                if (smsg.contains(getString(R.string.reset_user)))
                    openDialog(title, smsg, pin, "red", "message", 8, "5000010");
                else
                    openDialog(title, smsg, pin, "green", "message", 8, "5000010");
            }

            // ON and OFF share notification ID 5000003 and a short pattern; the patient name
            // passed as title also serves as the guid for openDialog.
            if (isAlarm_OFF || isAlarm_ON) {
                soundNotification = getSound(statusReceived, 1);
                String element = getChannel(statusReceived, 1);

                Intent notificationIntent = new Intent(getApplicationContext(), SmartPager.class);
                PendingIntent pendingIntentNotification = PendingIntent.getActivity(getApplicationContext(), 5000003, notificationIntent, FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE);
                Utils.androidNotification(pendingIntentNotification, icona, title, smsg, soundNotification, 5000003, new long[]{0, 500, 700, 500}, getApplication(), solo1Volta, prefs, element);

                if (isAlarm_OFF) {
                    openDialog(title, smsg, pin, "green", "message", 6, title);
                }

                if (isAlarm_ON) {
                    openDialog(title, smsg, pin, "red", "message", 5, title);
                }
            }
            // About messages post their notification and open a blue dialog with the title and
            // text only.
            if (isAbout) {
                soundNotification = getSound(statusReceived, 1);
                String element = getChannel(statusReceived, 1);

                Intent notificationIntent = new Intent(getApplicationContext(), SmartPager.class);
                PendingIntent pendingIntentNotification = PendingIntent.getActivity(getApplicationContext(), 5000005, notificationIntent, FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE);

                Utils.androidNotification(pendingIntentNotification, icona, title, smsg, soundNotification, 5000005, new long[]{0, 1000, 700, 2000}, getApplication(), solo1Volta, prefs, element);
                openDialog(title, smsg, "", "blue", "message", 2, guid);
            }
            // Only the myHelp screen opens; SendHelp has already built the text and title that
            // reach it.
            if (isRequested) {
                openDialog(title, smsg, "", "blue", "myHelp", 3, guid);
            }

            // The disconnection notification takes its channel from
            // Utils.getDisconnectionSoundChannel; no branch above runs for status 9, so
            // soundNotification is still null here.
            if (isDisconnection) {
                Intent notificationIntent = new Intent(getApplicationContext(), SmartPager.class);
                PendingIntent pendingIntentNotification = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE);

                String elementDisconnection = Utils.getDisconnectionSoundChannel(getApplicationContext(), prefs, statusReceived);


                Utils.androidNotification(pendingIntentNotification, icona, title, smsg, soundNotification, 5000004, new long[]{0, 0, 700}, getApplicationContext(), solo1Volta, prefs, elementDisconnection);
            }
        }
    }

    /*
     *  Task asincrono Apollo
     */
    private class ApolloTask
            extends AsyncTask<Void, String, Void> {

        int countScreenOff = 0;

        /**
         * Local time as yyyy/MM/dd HH:mm:ss, formatted by a new formatter on each call.
         */
        private String curdate() {
            return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new java.sql.Date(System.currentTimeMillis()));
        }

        /**
         * AsyncTask runs this on the thread that calls execute, before doInBackground starts, so
         * the widget-refresh alarm is set up as soon as the task is launched.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startAlarmManager();

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        /**
         * AsyncTask calls this on the main thread after doInBackground returns from a cancelled
         * task. It marks the server inactive, stops the echo and pushes the current connection
         * state to the screens.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            Utils.sendLogMessage(getApplicationContext(), "SERVICE", "EXC-019", "Close Socket", Logger.LogType.Error);
            globalVars.setStartEcho(false);
            smartPagerServerActive = false;
            Utils.sendIntentToActivity(globalVars.getSPConnection(), prefs, getApplicationContext());
        }

        /**
         * The connection loop. Each pass checks for cancellation, then either idles while the
         * service is manually stopped, or sleeps one tick, updates the counters, sends an echo
         * every LOOPECHO ticks, checks the sound and reconnects and resubscribes if the client is
         * down. Any exception in a pass disconnects and replaces the client, and the loop carries
         * on; only cancellation ends it.
         */
        @Override
        protected Void doInBackground(Void... params) {
            boolean dorecover;

            String timerEchoStr;
            int timerEcho;
            int cont;

            int sleepInterval;

            Utils.sendLogMessage(getApplicationContext(), "SERVICE", "1", "Enter doInBackground", Logger.LogType.Info);
            Thread.currentThread().setName("apolloTask");

            client = apolloClient.getConnectionClient(getApplicationContext(), prefs);
            // LOOPECHO counts ticks: with the default "5" and 1000 ms ticks, doEcho is called
            // about every 5 seconds, though it still sends only while smartPagerServerActive is
            // true.
            timerEchoStr = prefs.getString("LOOPECHO", "5");
            timerEcho = Utils.strToInt(getApplicationContext(), timerEchoStr, "LOOPECHO");
            cont = 0;

            sleepInterval = 1000;
            dorecover = false;

            while (true) {
                if (isCancelled())
                    break;


                Log.d("MANUALLY_STOPPED", String.valueOf(globalVars.getManuallyStopped()));
                Log.d("LAST_ACTIVITY", String.valueOf(globalVars.getActiveDisplay()));
                //se il servizio è fermato manualmente scollego il client e rallento il controllo
                if (globalVars.getManuallyStopped()) {
                    try {
                        Thread.sleep(sleepInterval);
                        // Disconnects on the first pass of a manual stop (dorecover false), and
                        // again whenever the client reports connected, then slows this idle check
                        // to 10 s. dorecover is reset on the first pass after the stop is lifted.
                        if((dorecover==false)||(client.isConnected())) {
                            client.disconnect();
                            sleepInterval = 10000;
                            dorecover = true;
                        }
                    } catch (InterruptedException ie) {
                        Utils.sendLogMessage(getApplicationContext(), "SERVICE", "EXC-093", ie.getMessage(), Logger.LogType.Error);
                    } catch (Exception e) {
                        client.disconnect();
                        client = apolloClient.getConnectionClient(getApplicationContext(), prefs);
                        Utils.sendLogMessage(getApplicationContext(), "SERVICE", "EXC-094", e.getMessage(), Logger.LogType.Error);
                    }
                    continue; //così immediatamente si aggiorna o si ferma se ho il manually stopped.
                }

                dorecover = false;
                try {
                    try {
                        Thread.sleep(sleepInterval);
                        // The 800 ms set after a reconnect lasts for one sleep only; the next
                        // ticks are back to 1000 ms.
                        sleepInterval = 1000;
                        checkMobileViewer();
                        // checkDummy adds one silent second on every tick, and only a status frame
                        // resets the count, so a connected but silent server still trips the
                        // disconnect threshold.
                        checkDummy();

                        cont++;

                        // Example: with LOOPECHO 5, doEcho runs on ticks 5, 10, 15 and so on.
                        if (cont >= timerEcho) {
                            cont = 0;
                            doEcho();
                        }
                        Utils.checkSound(prefs, getApplicationContext());

                        // A new listener and a new client are created before connecting, then the
                        // listener subscribes to PATHSUBSCRIBE. A failing connect throws and is
                        // caught below, so the next pass tries again.
                        if (!client.isConnected()) {
                            apListener = new ApolloListener();
                            client = apolloClient.getConnectionClient(getApplicationContext(), prefs);
                            sleepInterval = 800;
                            client.connect(true, Constants.SP_CONNECTION_TIMEOUT);
                            client.subscribe(prefs.getString("PATHSUBSCRIBE", getString(R.string.pathsubscribe_default)), apListener);
                        }

                    } catch (InterruptedException ie) {
                        client.disconnect();
                        client = apolloClient.getConnectionClient(getApplicationContext(), prefs);
                        Utils.sendLogMessage(getApplicationContext(), "SERVICE", "EXC-090", ie.getMessage(), Logger.LogType.Error);
                    }
                } catch (IOException ioe) {
                    client.disconnect();
                    client = apolloClient.getConnectionClient(getApplicationContext(), prefs);
                    Utils.sendLogMessage(getApplicationContext(), "SERVICE", "EXC-091", ioe.getMessage(), Logger.LogType.Error);
                } catch (Exception e) {
                    client.disconnect();
                    client = apolloClient.getConnectionClient(getApplicationContext(), prefs);
                    Utils.sendLogMessage(getApplicationContext(), "SERVICE", "EXC-092", e.getMessage(), Logger.LogType.Error);
                }
            }

            // Reached only after cancellation breaks the loop.
            Utils.sendLogMessage(getApplicationContext(), "SERVICE", "1", "Exit doInBackground", Logger.LogType.Info);
            return null;
        }

        /**
         * Counts ticks as seconds while the mobile viewer is marked open.
         */
        private void checkMobileViewer() {
            if (globalVars.isCheckMobileViewerOpen()) {
                globalVars.setSecondsMobileViewerOpen(globalVars.getSecondsMobileViewerOpen() + 1);
            }
        }

        /**
         * Adds one silent second and compares the total with the server wait time, given in ms,
         * divided by 1000 using integer division. Example: a wait of 30000 gives 30, so from the
         * 30th silent tick on, every tick sets the error, tells the screens, clears
         * smartPagerServerActive and disconnects the client, which makes the loop reconnect and
         * resubscribe. The error code names Wi-Fi when no network is active and the server
         * otherwise.
         */
        private void checkDummy() {
            globalVars.setSecDisconnected(globalVars.getSecDisconnected() + 1);
            Utils.secCheck++;

            int secLostConnection = apolloClient.getSecWait(prefs) / 1000;
            if (globalVars.getSecDisconnected() >= secLostConnection) {
                if (isConnectivityServiceOK())
                    globalVars.setConnectionError(Utils.SPM_002_Check_SmartPagerApollo);
                else
                    globalVars.setConnectionError(Utils.SPM_001_Check_Wifi);
                globalVars.setNotConnectedSeconds(globalVars.getSecDisconnected());

                Utils.sendDisconnectionToActivity(getApplicationContext());

                smartPagerServerActive = false;
                client.disconnect();//così forzo proprio la nuova iscrizione.
            } else {
                globalVars.setConnectionError(0);
            }
        }

        /**
         * Sets up, only once, a receiver for it.swt.smartpager.ALARM_REFRESH_ACTION that refreshes
         * the widget, and a repeating RTC_WAKEUP alarm broadcasting that action every 1000 ms from
         * one second after now. The null check keeps a second launch from registering twice;
         * onDestroy cancels and unregisters both.
         */
        private void startAlarmManager() {
            if (alarmManager == null) {
                alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                Intent intentEcho = new Intent("it.swt.smartpager.ALARM_REFRESH_ACTION");
                pendingEcho = PendingIntent.getBroadcast(getApplicationContext(), 0, intentEcho, FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE);

                alarmReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Utils.updateWidget(prefs, context);
                    }
                };

                IntentFilter alarmFilter = new IntentFilter("it.swt.smartpager.ALARM_REFRESH_ACTION");
                registerReceiver(alarmReceiver, alarmFilter);

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.add(Calendar.MILLISECOND, 1000);
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 1000, pendingEcho);
            }
        }

        /**
         * Returns false when no network is active, since getActiveNetworkInfo then returns null
         * and the exception is caught, and also when the network is neither connected nor
         * connecting.
         */
        private boolean isConnectivityServiceOK() {
            boolean riturno = false;
            try {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                riturno = cm.getActiveNetworkInfo().isConnectedOrConnecting();
            } catch (Exception e) {
                riturno = false;
            }

            return riturno;
        }

        /**
         * Sends an echo frame to /topic/echo with the last status guid, this pager's PIN, the
         * local time, the silent seconds and the battery level. On the realtime screen it also
         * adds the open alarm's guid and rt=2. It sends nothing until a status frame has marked
         * the server active, and a failed send is only logged, with the next attempt LOOPECHO
         * ticks later.
         */
        public void doEcho() {
            if (smartPagerServerActive) {
                //mappa per gli echi con il server principale SmartPager
                try {
                    int level = Utils.getInfoBatteryLevel(getApplicationContext());

                    Utils.generateLowBatteryNotification(getApplicationContext(), true);

                    Map<String, String> otherMapEcho = new HashMap<String, String>();
                    otherMapEcho.put("guid", guidEcho);
                    otherMapEcho.put("pager", ApolloConnection.getPin(prefs));
                    otherMapEcho.put("datereceive", curdate());
                    otherMapEcho.put("sec", Integer.toString(globalVars.getSecDisconnected()));

                    otherMapEcho.put("bat", Integer.toString(level));

                    if (globalVars.getActiveDisplay() == SmartPager.AlarmRealtimeDispl) {//alarm realtime
                        otherMapEcho.put("guidrt", globalVars.getAlarmGuid());
                        otherMapEcho.put("rt", "2");
                    }

                    client.send("/topic/echo", "echo", otherMapEcho);
                } catch (Exception e) {
                    Utils.sendLogMessage(getApplicationContext(), "SERVICE", "EXC-022", e.getMessage(), Logger.LogType.Error);
                }
            }

        }

    }


    /**
     * Subscription callback created fresh for each subscribe; it handles every frame that arrives
     * on the subscribed path.
     */
    private class ApolloListener
            implements Listener {
        public ApolloListener() {
        }

        private String curdate() {
            return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new java.sql.Date(System.currentTimeMillis()));
        }

        /**
         * Reads the frame from the "f" header, the type from field 1 and the target PIN list from
         * field 2, then handles one type per frame. A status frame (type 1) whose field 3 contains
         * this pager's PIN, once echo has started, raises a not-authorized notification and blocks
         * the rest of that frame's handling for this pager. A non-empty field 2 without the PIN
         * means the frame is not for this pager. Every exception is caught and written straight to
         * the log.
         */
        @SuppressWarnings("deprecation")
        public void message(Map header, String body) {
            String frame;
            String pinLocal = "";
            Integer iMessageType = -1;
            String title = "";
            int idNotificationToDel;

            String alarmForMe;

            try {

                // Takes a 10-second wake lock so the CPU stays on while the frame is handled.
                activateCPU();
                // PIN from TCPPIN. Recipient and not-authorized checks use
                // ApolloConnection.getPin, while realtime and help matching use this local value.
                pinLocal = prefs.getString("TCPPIN", "");

                if (header.get("f") != null) {
                    frame = header.get("f").toString();

                    iMessageType = Utils.getHL7Int(getApplicationContext(), frame, 1);
                    alarmForMe = Utils.getHL7(getApplicationContext(), frame, 2);
                } else {
                    // With no "f" header the frame is empty and the type stays -1, so no branch
                    // below matches.
                    Utils.sendLogMessage(getApplicationContext(), "SERVICE", "EXC-003", "No frame received", Logger.LogType.Error);
                    frame = "";
                    alarmForMe = "";
                }


                boolean IsNewAlarm = (iMessageType == 0) ? true : false;                    // Nuovo allarme
                boolean IsStatusAlarm = (iMessageType == 1) ? true : false;                 // Messaggio di status dal server
                boolean IsAboutAlarm = (iMessageType == 2) ? true : false;                  // Messaggio di about
                boolean IsMyHelpRequestAlarm = (iMessageType == 3) ? true : false;          // Una richiesta di aiuto per me
                boolean IsOtherHelpRequestAlarm = (iMessageType == 4) ? true : false;       // Una richiesta di aiuto per uno qualunque
                boolean IsAlarmONAlarm = (iMessageType == 5) ? true : false;                // Un determinato allarme passa da OFF ad ON
                boolean IsAlarmOFFAlarm = (iMessageType == 6) ? true : false;               // Un determinato allarme si stacca
                boolean IsStatusUPDAlarm = (iMessageType == 7) ? true : false;              // Aggiorna lo status di un allarme
                boolean IsUserListAlarm = (iMessageType == 8) ? true : false;               // Aggiorna stato di un utente
                boolean IsConfiguration = (iMessageType == 12) ? true : false;              // Ricezione della configurazione
                boolean IsNewDevice = (iMessageType == 13) ? true : false;                  // Ricezione di un nuovo errore device
                boolean IsBlueCode = (iMessageType == 14) ? true : false;                   // Ricezione di un bluecode globale
                boolean IsUserLogin = (iMessageType == 15) ? true : false;                  // Ritorno sull'utente a quale pager sia loggato in quel momento
                boolean IsRefreshBedList = (iMessageType == 16) ? true : false;             // Ricarico la lista delle stanze

                Log.d("MESSAGE_RECEIVED", String.valueOf(iMessageType));

                String sDeconnectionTag = "";
                boolean disconnected = false;
                boolean forMe = true;

                if (IsStatusAlarm) {
                    sDeconnectionTag = Utils.getHL7(getApplicationContext(), frame, 3);
                }

                // Field 3 is read only for type 1 frames, so for every other type disconnected
                // stays false and only forMe filters the frame. A match sets error SPM_100, and no
                // match clears the error.
                if (sDeconnectionTag.length() > 0 && globalVars.getStartEcho() == true) {
                    if (sDeconnectionTag.indexOf(ApolloConnection.getPin(prefs)) > -1) {
                        doNoAuthorized();
                        disconnected = true;
                        globalVars.setConnectionError(Utils.SPM_100_Check_MobilePin);
                    } else {
                        globalVars.setConnectionError(0);
                    }
                }

                // Matching is a plain substring search of the field text; an empty field means the
                // frame is meant for every pager.
                if (alarmForMe.length() > 0) {
                    if (alarmForMe.indexOf(ApolloConnection.getPin(prefs)) > -1) {
                        forMe = true;

                    } else {
                        forMe = false;
                    }
                } else {
                    forMe = true;
                }

                // A new alarm takes its title from the "alert" header, with an empty title when
                // that header is missing. The alarm is parsed from the frame, its id is stored in
                // the static Allarme.ALARM_ID (later passed to StopAllNotifications), the screen
                // is unlocked, the alarm is saved, the notification is raised, and finally an
                // alarm echo is sent with the alarm's guid.
                if ((IsNewAlarm)&&(disconnected==false)&&(forMe)) {
                    if (header.get("alert") != null) {
                        title = header.get("alert").toString();
                    } else {
                        title = "";
                        Utils.sendLogMessage(getApplicationContext(), "SERVICE", "EXC-023", "Missing alert", Logger.LogType.Base);
                    }

                    Allarme currentAlarm = new Allarme(getApplicationContext());
                    currentAlarm.setAllarme(title, frame);

                    Log.i("MM", "STOP - CurrentAlarm: " + currentAlarm.getAlarm_id()+ "bed: " + currentAlarm.getBed()+ " no:" + sDeconnectionTag + " pinLocal:" +pinLocal);

                    if ((sDeconnectionTag.indexOf(pinLocal) > -1)|| (sDeconnectionTag.length() == 0)) {

                        Allarme.ALARM_ID = currentAlarm.getAlarm_id();
                        Log.i("MM", "STOP - CurrentAlarm1: " + Allarme.ALARM_ID + "bed: " + currentAlarm.getBed()+ " no:" + sDeconnectionTag + " pinLocal:" +pinLocal);

                        Utils.unlockScreen(getApplicationContext());
                        Allarme.insertNewAlarmDB(getApplicationContext(), currentAlarm, frame);

                        // For a new alarm the bed becomes the notification text and the link is
                        // passed as pin.
                        deviceNotification.composeAndSendNotification(title, currentAlarm.getBed(), currentAlarm.getLink(), iMessageType, R.drawable.alarm, currentAlarm, "");

                        doEchoAlarm(currentAlarm.getGuid());
                    }
                } else if (IsStatusAlarm) {
                    // The server flag, the silence counter and guidEcho are updated for every
                    // status frame, even when it is not for this pager or its PIN was cut off.
                    smartPagerServerActive = true;//imposto a true il fatto che stiamo ricevendo messaggi da SP server

                    globalVars.setSecDisconnected(0);

                    guidEcho = curdate();

                    String sWhoHelpMe = "";
                    String allarmiSospesi = "";
                    String allarmReal_time = "";
                    String ticHelpMe = "";

                    // Field 4 is a take-in-charge entry, field 5 the count of alarms not taken in
                    // charge, field 6 realtime data and field 7 a help take-in-charge entry.
                    sWhoHelpMe = Utils.getHL7(getApplicationContext(), frame, 4);
                    allarmiSospesi = Utils.getHL7(getApplicationContext(), frame, 5);
                    allarmReal_time = Utils.getHL7(getApplicationContext(), frame, 6);
                    ticHelpMe = Utils.getHL7(getApplicationContext(), frame, 7);



                    if ((disconnected==false)&&(forMe)) {
                        // "-1" in field 5 skips the count. Otherwise the count goes to
                        // MainActivity, and only when it is the active screen.
                        if (!allarmiSospesi.equals("-1")) {
                            int allNotTic = Utils.strToInt(getApplicationContext(), allarmiSospesi, "Request alarms not take in charge");

                            if (globalVars.getActiveDisplay() == SmartPager.MainActivityDispl) {//entro in main activity
                                Intent intentAll = new Intent(getApplicationContext(), MainActivity.class);
                                intentAll.setAction("update_num_all");
                                intentAll.putExtra("numAllNotTic", allNotTic);
                                Utils.sendGenericIntent(intentAll, getApplicationContext(), prefs, globalVars.getActiveDisplay(), globalVars.getCanChange());
                            }
                        }


                        if (!sWhoHelpMe.equals("")) {
                            managedTic(sWhoHelpMe);
                        }

                        if (!ticHelpMe.equals("")) {
                            managedTicHelpMe(ticHelpMe);
                        }

                        // "0" in field 6 means no realtime data. A value containing pinLocal goes
                        // to managedRealTime and resets countRT, while a value without it leaves
                        // countRT as it is. With the realtime screen open and no data, countRT
                        // goes 1, 2, 3, 4 on the first four frames, and the fifth sends RS and
                        // returns it to 0.
                        if (!allarmReal_time.equals("0")) {
                            if (allarmReal_time.contains(pinLocal)) {
                                /*
                                 * TAG presente aggiorno il Real Time
                                 */
                                managedRealTime(allarmReal_time, header);

                                countRT = 0;
                            }
                        } else {
                            if (globalVars.getActiveDisplay() == SmartPager.AlarmRealtimeDispl) {

                                if (countRT > 3) {//Aggiornamento dopo 3 status nel caso non ci fossero
                                    updateForm("RS", "", "");

                                    countRT = 0;
                                } else {
                                    countRT++;
                                }
                            }
                        }

                    }


                    if (smartPagerServerActive) { //Messaggio di status
                        Utils.sendIntentToActivity(SmartPager.SPConnected, prefs, getApplicationContext());
                    }

                } else if (IsAboutAlarm) {
                    // Field 3 becomes the notification title and field 4, the sender, its text.
                    if ((disconnected==false)&&(forMe)) {
                        String from;
                        String szMessage;

                        from = Utils.getHL7(getApplicationContext(), frame, 4);
                        szMessage = Utils.getHL7(getApplicationContext(), frame, 3);

                        deviceNotification.composeAndSendNotification(szMessage, from, "", iMessageType, R.drawable.about, null, "");
                    }

                } else if (IsMyHelpRequestAlarm || IsOtherHelpRequestAlarm) {

                    // Both help types go to SendHelp, which decides from the frame whether the
                    // request is this pager's own.
                    if ((disconnected==false)&&(forMe)) {
                        SendHelp(frame, pinLocal, false);
                    }
                } else if (IsAlarmONAlarm) {
                    if ((disconnected==false)&&(forMe)) {
                        String messaggio;
                        String nomePaziente;
                        String richiestoMandato;

                        messaggio = Utils.getHL7(getApplicationContext(), frame, 4);
                        nomePaziente = Utils.getHL7(getApplicationContext(), frame, 3);
                        richiestoMandato = Utils.getHL7(getApplicationContext(), frame, 5);

                        // Registers the patient name in helpMeList as Other when no entry exists;
                        // the notification goes out either way.
                        idNotificationToDel = Utils.checkAlertDialogAlreadyOpen(nomePaziente);
                        if (idNotificationToDel < 0) {
                            HelpMeCheck checkHelpMe = new HelpMeCheck(nomePaziente, HelpMeCheck.Other, null);
                            SmartPager.helpMeList.add(checkHelpMe);
                        }


                        if ((sDeconnectionTag.indexOf(pinLocal) > -1) || (sDeconnectionTag.length() == 0)) {
                            globalVars.setCanChange(true);
                            deviceNotification.composeAndSendNotification(nomePaziente, messaggio, richiestoMandato, iMessageType, R.drawable.alarm_on, null, "");
                        }
                    }
                } else if (IsAlarmOFFAlarm) {
                    if ((disconnected==false)&&(forMe)) {
                        String messaggio;
                        String nomePaziente;
                        String richiestoMandato;

                        messaggio = Utils.getHL7(getApplicationContext(), frame, 4);
                        nomePaziente = Utils.getHL7(getApplicationContext(), frame, 3);
                        richiestoMandato = Utils.getHL7(getApplicationContext(), frame, 5);

                        idNotificationToDel = Utils.checkAlertDialogAlreadyOpen(nomePaziente);
                        if (idNotificationToDel < 0) {
                            HelpMeCheck checkHelpMe = new HelpMeCheck(nomePaziente, HelpMeCheck.Other, null);
                            SmartPager.helpMeList.add(checkHelpMe);
                        }


                        if ((sDeconnectionTag.indexOf(pinLocal) > -1) || (sDeconnectionTag.length() == 0)) {
                            globalVars.setCanChange(true);
                            deviceNotification.composeAndSendNotification(nomePaziente, messaggio, richiestoMandato, iMessageType, R.drawable.alarm_off, null, "");
                        }
                    }
                } else if (IsStatusUPDAlarm) {
                    // Field 3 is the alarm id and field 4 its new status. Status 6 ends the state
                    // set by a priority 6 alarm: the flag and the error are cleared, the
                    // connection is marked connected, and MainActivity is refreshed if it is on
                    // screen. Only alarms known to the persistence store are updated, refreshed on
                    // screen and silenced.
                    alarmForMe = Utils.getHL7(getApplicationContext(), frame, 3);
                    String status =  Utils.getHL7(getApplicationContext(), frame, 4);

                    if (status.equals("6")) {
                        if (globalVars.getNoCMSConnection()==true) {
                            globalVars.setNoCMSConnection(false);
                            globalVars.setConnectionError(0);

                            globalVars.setSPConnection(SmartPager.SPConnected);

                            if (globalVars.getActiveDisplay() == SmartPager.MainActivityDispl) {
                                Utils.sendGenericIntent(new Intent(getApplicationContext(), MainActivity.class), getApplicationContext(), prefs, SmartPager.MainActivityDispl, true);
                            }
                        }
                    }

                    if (Allarme.checkAlarmWithPersistance(getApplicationContext(), alarmForMe)) {
                        Allarme.updateValueforAlarmID(getApplicationContext(), "status", status, alarmForMe);
                        updateFormWithAlarmId("S", alarmForMe);
                        Utils.sendLogMessage(getApplicationContext(), "DB", "UPD-005", "alarm_id:" + alarmForMe + ";" + "status:" + status + ";", Logger.LogType.Base);

                        Utils.StopAllNotifications(getApplicationContext(), "DroidPagerService", "IsStatusAlarm:" + status, Allarme.ALARM_ID, alarmForMe);
                    }


                } else if (IsUserListAlarm) {
                    // Field 3 holds the pager and user list handed to manageListUsersPagers.
                    if (alarmForMe.length() > 0) {
                        if (alarmForMe.indexOf(ApolloConnection.getPin(prefs)) > -1) {
                            forMe = true;
                        } else {
                            forMe = false;
                        }
                    } else {
                        forMe = true;
                    }

                    if (forMe) {
                        String toShow = Utils.getHL7(getApplicationContext(), frame, 3);

                        manageListUsersPagers(toShow);
                    }
                } else if (IsConfiguration) {
                    if (alarmForMe.length() > 0) {
                        if (alarmForMe.indexOf(ApolloConnection.getPin(prefs)) > -1) {
                            forMe = true;
                        } else {
                            forMe = false;
                        }
                    } else {
                        forMe = true;
                    }

                    if (forMe) {
                        // Configuration frames apply whenever they are addressed to this pager.
                        setConfiguration(frame);
                    }
                } else if (IsNewDevice) {
                    // Fields 3 to 8 become extras for NewDeviceConnected, with the bed name and
                    // description joined by a space, and that screen is recorded as active.
                    if ((disconnected==false)&&(forMe)) {
                        Intent newDeviceIntent;
                        newDeviceIntent = new Intent(getApplicationContext(), NewDeviceConnected.class);

                        String bed_id = "";
                        String dev_id = "";
                        String bed_name = "";
                        String bed_desc = "";
                        String dev_name = "";
                        String device_info = "";


                        bed_id = Utils.getHL7(getApplicationContext(), frame, 3);
                        dev_id = Utils.getHL7(getApplicationContext(), frame, 4);
                        bed_name = Utils.getHL7(getApplicationContext(), frame, 5);
                        device_info = Utils.getHL7(getApplicationContext(), frame, 6);
                        bed_desc = Utils.getHL7(getApplicationContext(), frame, 7);
                        dev_name = Utils.getHL7(getApplicationContext(), frame, 8);

                        newDeviceIntent.setAction("new_device");
                        newDeviceIntent.putExtra("bed_id", bed_id);
                        newDeviceIntent.putExtra("dev_id", dev_id);
                        newDeviceIntent.putExtra("device_bed", bed_name + " " + bed_desc);
                        newDeviceIntent.putExtra("device_info", device_info);
                        newDeviceIntent.putExtra("device_data", dev_name);

                        int activeDisplayVariabile = SmartPager.NewDeviceConn;
                        Utils.sendGenericIntent(newDeviceIntent, getApplicationContext(), prefs, activeDisplayVariabile, true);
                    }

                } else if (IsBlueCode) {
                    // Brings MainActivity back first, then builds the blue-code notification
                    // through SendHelp.
                    if ((disconnected==false)&&(forMe)) {
                        Utils.forceResumeLastActivity(getApplicationContext(), SmartPager.MainActivityDispl, globalVars.getCanChange(), prefs);
                        SendHelp(frame, pinLocal, true);
                    }
                } else if (IsUserLogin) {
                    if ((disconnected==false)&&(forMe)) {
                        // Field 3 chooses what happens. 0 clears the login and user names. 2 marks
                        // the main screen active and shows field 6 as an about notification titled
                        // by field 2. 1 and any other value store the full name (field 5) and user
                        // code (field 4). Except for 2, the web screen is then sent back to
                        // MainActivity. The user list is requested again in every case.
                        globalVars.setLoginAsk(false);
                        String fullname = Utils.getHL7(getApplicationContext(), frame, 5);
                        String usercode = Utils.getHL7(getApplicationContext(), frame, 4);
                        int logType = Utils.getHL7Int(getApplicationContext(), frame,3);

                        Utils.sendRequestUserList(getApplicationContext());

                        if (logType == 0) {
                            globalVars.setLoginName("");
                            globalVars.setNameUser("");
                            sendHomePage();
                        } else if (logType == 1) {
                            globalVars.setLoginName(fullname);
                            globalVars.setNameUser(usercode);
                            sendHomePage();
                        }  else if (logType == 2) {
                            globalVars.setActiveDisplayMainActivity();
                            deviceNotification.composeAndSendNotification(Utils.getHL7(getApplicationContext(), frame, 2), Utils.getHL7(getApplicationContext(), frame,6),"", 2, R.drawable.about, null, "");
                        } else {
                            globalVars.setLoginName(fullname);
                            globalVars.setNameUser(usercode);
                            sendHomePage();
                        }

                        Utils.sendLogMessage(getApplicationContext(), "SERVICE", "message","USER-" + Utils.getPinAndUser(prefs, globalVars, getApplicationContext()), Logger.LogType.Info);
                    }
                }
                else if (IsRefreshBedList) {
                    // The reload is sent only while the bed list is the active screen.
                    if (globalVars.getActiveDisplay() == SmartPager.BedListDispl) {
                        sendRefreshBedList();
                    }
                }
            } catch (Exception ex) {
                // Logged directly rather than through the log broadcast.
                Utils.writeLogDirectly(getApplicationContext(), "SERVICE", "STOMP-EXC001", ex.getMessage(), Logger.LogType.Error);
            }
        }

        /**
         * Only leaves the web screen; every other screen is left as it is.
         */
        private void sendHomePage() {
            Intent mainIntent;

            if (globalVars.getActiveDisplay() == SmartPager.WebDispl) {//entro in main activity
                mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                Utils.sendGenericIntent(mainIntent, getApplicationContext(), prefs, SmartPager.MainActivityDispl, true);
            }
        }

        /**
         * Handles help and blue-code frames. Item 1 of field 4 is the helpMeList key. A request is
         * shown when the key is new, or when it exists with another request type; in that case its
         * open dialog is dismissed and its type changed to HelpMeRequest. The text comes from the
         * stored alarm found by that key or, if none is found, from items 2 to 4 of field 4. The
         * notification is sent only when field 2 is empty or contains pinLocal.
         */
        private void SendHelp(String frame, String pinLocal, Boolean isBlueCode) {
            Boolean enableIt = false;
            int idNotificationToDel;
            String sbody = "";

            String sWhoHelpMe = Utils.getHL7(getApplicationContext(), frame, 4);
            String pagerDest = Utils.getsubHl7(sWhoHelpMe, 1);

            idNotificationToDel = Utils.checkAlertDialogAlreadyOpen(pagerDest);
            if (idNotificationToDel < 0) {
                HelpMeCheck checkHelpMe = new HelpMeCheck(pagerDest, HelpMeCheck.HelpMeRequest, null);
                SmartPager.helpMeList.add(checkHelpMe);
                enableIt = true;
            } else {
                // A key already of type HelpMeRequest is a repeat, so enableIt stays false and
                // nothing is shown.
                if (SmartPager.helpMeList.get(idNotificationToDel).getRequestType() != HelpMeCheck.HelpMeRequest) {
                    AlertDialog dialog = SmartPager.helpMeList.get(idNotificationToDel).getHelpAlert();
                    SmartPager.helpMeList.get(idNotificationToDel).setRequestType(HelpMeCheck.HelpMeRequest);
                    if (dialog != null) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            Utils.sendLogMessage(getApplicationContext(), "SERVICE", "EXC-400", e.getMessage(), Logger.LogType.Error);
                        }
                    }

                    enableIt = true;
                }
            }

            if (enableIt) {
                String sAlarm = Utils.getHL7(getApplicationContext(), frame, 3);
                String alarmForMe = Utils.getHL7(getApplicationContext(), frame, 2);
                String sTitle = "";
                Allarme checkAlarm = new Allarme(getApplicationContext());

                sTitle = getString(R.string.request_help) + sAlarm;
                checkAlarm.setAllarmeFromDB(pagerDest);

                String allarmDescr = checkAlarm.getTitle();
                String sAll = "";
                String sDate = "";
                int iconId = 0;

                // An empty stored title means no alarm was found for the key, so the description,
                // bed and time are taken from the frame instead.
                if (allarmDescr.equals("")) {
                    allarmDescr = Utils.getsubHl7(sWhoHelpMe, 2);
                    sAll = Utils.getsubHl7(sWhoHelpMe, 3);

                    sDate = Utils.getsubHl7(sWhoHelpMe, 4);
                } else {
                    sAll = checkAlarm.getBed();

                    sDate = checkAlarm.getDt_al();
                }

                if (isBlueCode) {
                    sbody = getString(R.string.blue_code) + "\n " + Utils.fillSpaces(sAll);
                    iconId = R.drawable.code_blue;
                } else {
                    sbody = getString(R.string.help_me_request) + "\n " + Utils.fillSpaces(getString(R.string.from_bed) + " " + sAll);
                    iconId = R.drawable.alarm2;
                }

                // Title layout: alarm description, a blank line, the request header and field 3, a
                // blank line, then the take-in-charge header and the date.
                sTitle = getString(R.string.alarm) + ":" + allarmDescr + "\n\n" + getString(R.string.request_help) + "\n" + sAlarm + "\n\n" + getString(R.string.help_tic_at) + "\n" + sDate;

                // Field 3 containing pinLocal makes this pager's own request (status 3). Otherwise
                // it is status 4, or 14 for a blue code, and the key is appended to the body after
                // "^".
                if (((alarmForMe.indexOf(pinLocal) > -1) || (alarmForMe.length() == 0))) {
                    if (sAlarm.contains(pinLocal)) {
                        deviceNotification.composeAndSendNotification(sbody, sTitle, pagerDest, 3, iconId, null, pagerDest);
                    } else {
                        sbody = sbody + "^" + pagerDest;

                        if (!isBlueCode) {
                            deviceNotification.composeAndSendNotification(sbody, sTitle, pagerDest, 4, iconId, null, pagerDest);
                        } else {
                            deviceNotification.composeAndSendNotification(sbody, sTitle, pagerDest, 14, iconId, null, pagerDest);
                        }
                    }
                }
            }
        }

        /**
         * A fresh 10-second partial wake lock for each frame; each one times out by itself.
         */
        private void activateCPU() {
            PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock");
            wl.acquire(10000);
        }

        /**
         * Status 9 raises the disconnection notification, here carrying the not-authorized title
         * and the PIN with the admin hint.
         */
        private void doNoAuthorized() {
            String title = getString(R.string.no_authorized);
            String msg = "PIN " + ApolloConnection.getPin(prefs) + "\n" +
                    getString(R.string.spm_100_admin);

            deviceNotification.composeAndSendNotification(title, msg, "", 9, R.drawable.noauthorized, null, "");
        }

        /**
         * Sends an "alarm" echo for a received alarm with its guid, this pager's PIN, the local
         * time and 0 seconds.
         */
        private void doEchoAlarm(String guid) {
            Map<String, String> alarmMapEcho = new HashMap<String, String>();
            alarmMapEcho.put("guid", guid);
            alarmMapEcho.put("pager", ApolloConnection.getPin(prefs));
            alarmMapEcho.put("datereceive", curdate());
            alarmMapEcho.put("sec", "0");
            // opz packs VOLUME and SOUNDID separated by "|", then the port index, the connection
            // type and TIMERECHO with no separator between these last three.
            alarmMapEcho.put("opz", Integer.toString(prefs.getInt("VOLUME", 2)) + "|" + prefs.getString("SOUNDID", "") + "|"
                    + apolloClient.getIndexPort(prefs) + apolloClient.getConnectionType(prefs) + prefs.getString("TIMERECHO", "10"));

            client.send("/topic/echo", "alarm", alarmMapEcho);
        }

        /**
         * Finds this pager's PIN in the list and reads the entry that starts 6 characters after
         * the PIN's start. Item 1 is the user name. Item 2, cut at the first comma, holds the
         * login up to "#" and the roles from "#" on, the "#" included: "name#beds" gives login
         * "name" and roles "#beds". A parse failure keeps the current login name. When the PIN is
         * absent, login and roles both become empty. A change of login or roles updates globalVars
         * and marks MainActivity as active.
         */
        private void manageListUsersPagers(String szList) {
            int idNotificationToDel;
            String userLoggedIn = "";
            String loginUser = "";
            String rolesUser = "";

            // Registers the message key "5000010", the guid that message dialogs use, in
            // helpMeList when it is missing.
            idNotificationToDel = Utils.checkAlertDialogAlreadyOpen("5000010");
            if (idNotificationToDel < 0) {
                HelpMeCheck checkHelpMe = new HelpMeCheck("5000010", HelpMeCheck.Other, null);
                SmartPager.helpMeList.add(checkHelpMe);
            }


            if (szList.indexOf(ApolloConnection.getPin(prefs)) >= 0) {
                String pinval = ApolloConnection.getPin(prefs);
                int idx = szList.indexOf(pinval);

                try {
                    int index = idx + 5 + 1;
                    String pieces = szList.substring(index);

                    userLoggedIn = Utils.getsubHl7(pieces, 1);
                    String potPiece2 = Utils.getsubHl7(pieces, 2);
                    int idxComma = potPiece2.indexOf(',');
                    if (idxComma < 0)
                        idxComma = potPiece2.length();
                    potPiece2 = potPiece2.substring(0, idxComma);
                    int idxCancelletto = potPiece2.indexOf('#');
                    if (idxCancelletto < 0)
                        idxCancelletto = potPiece2.length();
                    // With no "#", idxCancelletto equals the length, so the roles come out empty
                    // and the whole item is the login.
                    rolesUser = potPiece2.substring(idxCancelletto, (potPiece2.length()));
                    loginUser = potPiece2.substring(0, idxCancelletto);
                } catch (Exception exc) {
                    loginUser = globalVars.getLoginName();
                    Utils.sendLogMessage(getApplicationContext(), "SERVICE", "EXC-004", exc.getMessage(), Logger.LogType.Error);
                }
            }

            // A changed login replaces the user name and roles; otherwise only a change of roles
            // is applied.
            if (!(globalVars.getLoginName().equals(loginUser))) {
                globalVars.setLoginName(loginUser);
                globalVars.setNameUser(userLoggedIn);
                globalVars.setBeds(rolesUser);

                globalVars.setActiveDisplayMainActivity();
            }
            else if (!(globalVars.getBeds().equals(rolesUser))) {
                globalVars.setBeds(rolesUser);

                globalVars.setActiveDisplayMainActivity();
            }

        }

        /**
         * The realtime field names a header whose value is a further frame, with the alarm id in
         * field 3. The realtime screen is updated only when checkAlarmExist with "L" finds that id
         * (result > 0).
         */
        public void managedRealTime(String hl7Mess, Map header) {
            String alarmRT = "";

            if (header.get(hl7Mess) != null) {
                alarmRT = header.get(hl7Mess).toString();

                String id = Utils.getHL7(getApplicationContext(), alarmRT, 3);

                int Alarm_id = Allarme.checkAlarmExist(getApplicationContext(), id, "L");
                if (Alarm_id > 0) {
                    updateForm("R", id, alarmRT);
                }
            }
        }

        /**
         * Parses a take-in-charge entry: item 1 is the id, the taker is item 4, a comma and item 3
         * (or item 3 alone when item 4 is empty), and item 5 is the time. Example: item 4 "A" and
         * item 3 "B" give "A,B". Parse errors are logged and whatever was read so far is used.
         */
        private void managedTic(String sTic) {
            String tic_how = sTic;
            String tic_pager = "";
            String tic_time = "";
            String persistID;

            try {
                tic_how = Utils.getsubHl7(sTic,1);
                tic_pager = Utils.getsubHl7(sTic, 4);
                if (tic_pager.equals("")) {
                    tic_pager = Utils.getsubHl7(sTic, 3);
                } else {
                    tic_pager += "," + Utils.getsubHl7(sTic, 3);
                }

                tic_time = Utils.getsubHl7(sTic, 5);
            } catch (Exception e) {
                Utils.sendLogMessage(getApplicationContext(), "SERVICE", "EXC-005", e.getMessage(), Logger.LogType.Error);
            }

            int al = -1;
            boolean isPersistance = false;

            //gli id lunghi sono allarmi con persistenza
            if (tic_how.length() > 12) {
                // Persistent alarms are updated by alarm id, refreshed with updateFormWithAlarmId
                // and silenced. Shorter ids are looked up as rows with "T", updated by row number
                // and refreshed with updateForm, without silencing.
                persistID = tic_how;
                isPersistance = Allarme.checkAlarmWithPersistance(getApplicationContext(), persistID);
            }
            else {
                persistID = "";
                al = Allarme.checkAlarmExist(getApplicationContext(), tic_how, "T");
            }

            if (al > 0) {
                Allarme.updateValue(getApplicationContext(), "tic", "1", al);
                Allarme.updateValue(getApplicationContext(), "tic_da", tic_pager, al);
                Allarme.updateValue(getApplicationContext(), "tic_ora", tic_time, al);

                Utils.sendLogMessage(getApplicationContext(), "DB", "TAKECHARGE-2", "pager:" + tic_pager + "; time:" + tic_time + "; alarm_id:" + al + ";", Logger.LogType.Info);

                updateForm("T", tic_how, "");
            }

            if (isPersistance) {
                Allarme.updateValueforAlarmID(getApplicationContext(), "tic", "1", persistID);
                Allarme.updateValueforAlarmID(getApplicationContext(), "tic_da", tic_pager, persistID);
                Allarme.updateValueforAlarmID(getApplicationContext(), "tic_ora", tic_time, persistID);

                Utils.sendLogMessage(getApplicationContext(), "DB", "TAKECHARGE-1", "pager:" + tic_pager + "; time:" + tic_time + "; alarm_id:" + persistID + "; " , Logger.LogType.Info);
                updateFormWithAlarmId("T",persistID);

                Utils.StopAllNotifications(getApplicationContext(), "DroidPagerService", "ManageTic", Allarme.ALARM_ID, persistID);
               }

        }

        /**
         * Items 1 to 5 are the id, the helper's pager, the time, the alarm text and the bed. The
         * helper and time are stored on the alarm when it is found. The id is then marked (or
         * added) in helpMeList as TakeInChargeRequest, and the ticHelpMe screen opens.
         */
        private void managedTicHelpMe(String sTic) {

            String tic_how = sTic;
            String tic_who_help = "";
            String tic_alarm = "";
            String tic_bed = "";

            String tic_time = "";

            try {
                tic_how = Utils.getsubHl7(sTic,1);
                tic_who_help= Utils.getsubHl7(sTic, 2);

                tic_time = Utils.getsubHl7(sTic,3);
                tic_alarm = Utils.getsubHl7(sTic, 4);

                tic_bed = Utils.getsubHl7(sTic, 5);
            } catch (Exception e) {
                Utils.sendLogMessage(getApplicationContext(), "SERVICE", "EXC-006", e.getMessage(), Logger.LogType.Error);
            }

            int al = Allarme.checkAlarmExist(getApplicationContext(), tic_how, "");
            if (al > 0) {
                Allarme.updateValue(getApplicationContext(), "tic_help_me", tic_who_help, al);
                Allarme.updateValue(getApplicationContext(), "tic_help_me_ora", tic_time, al);

                Utils.sendLogMessage(getApplicationContext(), "DB", "HELPME-2", "id:" + al + "; pager:" + tic_who_help + "; time:" + tic_time + ";", Logger.LogType.Info);
            }

            // An entry of any type other than HelpMeRequest lets SendHelp show a new help request
            // for the same key.
            int idNotificationToDel = Utils.checkAlertDialogAlreadyOpen(tic_how);
            if (idNotificationToDel < 0) {
                HelpMeCheck checkHelpMe = new HelpMeCheck(tic_how, HelpMeCheck.TakeInChargeRequest, null);
                SmartPager.helpMeList.add(checkHelpMe);
            }
            else {
                SmartPager.helpMeList.get(idNotificationToDel).setRequestType(HelpMeCheck.TakeInChargeRequest);
            }

            sendTicHelpMe(tic_how, tic_alarm, tic_bed, tic_who_help, tic_time);
        }

        /**
         * Refreshes the active screen by its numeric code. 0, the main screen, always gets
         * update_list. 1, the list, reloads on T. 2, the detail screen, re-sends alarm_send on T
         * for the alarm it shows, and newAlarm on T for another alarm or on L. 3, the realtime
         * screen, gets its data on R and a stop on RS. Any other code does nothing, and each
         * branch re-sets the same active display.
         */
        private void updateForm(String typeEvent, String idAllForView, String realTimeString) {
            Intent intentForm;
            PendingIntent pintentForm;

            switch (globalVars.getActiveDisplay()) {
                case 0://entro in main activity
                    intentForm = new Intent(getApplicationContext(), MainActivity.class);
                    intentForm.setAction("update_list");
                    pintentForm = PendingIntent.getActivity(getApplicationContext(), 0, intentForm, FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE);
                    try {
                        globalVars.setActiveDisplayMainActivity();
                        pintentForm.send();
                    } catch (CanceledException e) {
                        Utils.sendLogMessage(getApplicationContext(), "SERVICE", "EXC-007", e.getMessage(), Logger.LogType.Error);
                        e.printStackTrace();
                    }
                    break;
                case 1://alarm list
                    if (typeEvent.equals("T")) {
                        intentForm = new Intent(getApplicationContext(), AlarmList.class);
                        intentForm.setAction("ricarica_lista");
                        pintentForm = PendingIntent.getActivity(getApplicationContext(), 0, intentForm, FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE);
                        try {
                            globalVars.setActiveDisplayAlarmList();
                            pintentForm.send();
                        } catch (CanceledException e) {
                            Utils.sendLogMessage(getApplicationContext(), "SERVICE", "EXC-008", e.getMessage(), Logger.LogType.Error);
                            e.printStackTrace();
                        }
                    }
                    break;
                case 2://alarm detail
                    String currentAlarm = globalVars.getAlarmGuid();

                    // getAlarmGuid must not return null here, or this comparison throws and the
                    // listener's catch logs it.
                    if ((typeEvent.equals("T")) && (currentAlarm.equals(idAllForView))) {
                        intentForm = new Intent(getApplicationContext(), AlarmDetail.class);
                        intentForm.setAction("alarm_send");
                        intentForm.putExtra("guidAl", idAllForView);
                        pintentForm = PendingIntent.getActivity(getApplicationContext(), 0, intentForm, FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE);
                        try {
                            globalVars.setActiveDisplayAlarmDetail();
                            pintentForm.send();
                        } catch (CanceledException e) {
                            Utils.sendLogMessage(getApplicationContext(), "SERVICE", "EXC-009", e.getMessage(), Logger.LogType.Error);
                            e.printStackTrace();
                        }
                    } else if (((typeEvent.equals("T")) && (!currentAlarm.equals(idAllForView))) || (typeEvent.equals("L"))) {
                        intentForm = new Intent(getApplicationContext(), AlarmDetail.class);
                        intentForm.setAction("newAlarm");
                        pintentForm = PendingIntent.getActivity(getApplicationContext(), 0, intentForm, FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE);
                        try {
                            globalVars.setActiveDisplayAlarmDetail();
                            pintentForm.send();
                        } catch (CanceledException e) {
                            Utils.sendLogMessage(getApplicationContext(), "SERVICE", "EXC-010", e.getMessage(), Logger.LogType.Error);
                            e.printStackTrace();
                        }
                    }
                    break;
                case 3://alarm realtime
                    if (typeEvent.equals("R")) {
                        intentForm = new Intent(getApplicationContext(), AlarmRealtime.class);
                        intentForm.setAction("update_real_time");
                        intentForm.putExtra("alarm_rt", realTimeString);
                        pintentForm = PendingIntent.getActivity(getApplicationContext(), 0, intentForm, FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE);
                        try {
                            globalVars.setActiveDisplayAlarmRealtime();
                            pintentForm.send();
                        } catch (CanceledException e) {
                            Utils.sendLogMessage(getApplicationContext(), "SERVICE", "EXC-011", e.getMessage(), Logger.LogType.Error);
                            e.printStackTrace();
                        }

                    }

                    // RS is sent by the status branch after the run of status frames without
                    // realtime data.
                    if (typeEvent.equals("RS")) {
                        intentForm = new Intent(getApplicationContext(), AlarmRealtime.class);
                        intentForm.setAction("update_real_time_stop");
                        pintentForm = PendingIntent.getActivity(getApplicationContext(), 0, intentForm, FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE);
                        try {
                            globalVars.setActiveDisplayAlarmRealtime();
                            pintentForm.send();
                        } catch (CanceledException e) {
                            Utils.sendLogMessage(getApplicationContext(), "SERVICE", "EXC-012", e.getMessage(), Logger.LogType.Error);
                            e.printStackTrace();
                        }

                    }

                    break;
            }
        }

        /**
         * Variant of updateForm for status (S) and take-in-charge (T) events keyed by alarm id.
         * The main screen gets update_list, the list reloads, and the detail and realtime screens
         * get alarm_status_change.
         */
        private void updateFormWithAlarmId(String typeEvent, String alarmId) {
            Intent intentForm;
            PendingIntent pintentForm;

            switch (globalVars.getActiveDisplay()) {
                case 0://entro in main activity
                    intentForm = new Intent(getApplicationContext(), MainActivity.class);
                    intentForm.setAction("update_list");
                    pintentForm = PendingIntent.getActivity(getApplicationContext(), 0, intentForm, FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE);
                    try {
                        globalVars.setActiveDisplayMainActivity();
                        pintentForm.send();
                    } catch (CanceledException e) {
                        Utils.sendLogMessage(getApplicationContext(), "SERVICE", "EXC-013", e.getMessage(), Logger.LogType.Error);
                        e.printStackTrace();
                    }
                    break;
                case 1://alarm list
                    if (typeEvent.equals("S") || typeEvent.equals("T")) {
                        intentForm = new Intent(getApplicationContext(), AlarmList.class);
                        intentForm.setAction("ricarica_lista");
                        pintentForm = PendingIntent.getActivity(getApplicationContext(), 0, intentForm, FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE);
                        try {
                            globalVars.setActiveDisplayAlarmList();
                            pintentForm.send();
                        } catch (CanceledException e) {
                            Utils.sendLogMessage(getApplicationContext(), "SERVICE", "EXC-014", e.getMessage(), Logger.LogType.Error);
                            e.printStackTrace();
                        }
                    }
                    break;
                case 2://alarm detail
                    if (typeEvent.equals("S") || typeEvent.equals("T")) {
                        intentForm = new Intent(getApplicationContext(), AlarmDetail.class);
                        intentForm.setAction("alarm_status_change");
                        pintentForm = PendingIntent.getActivity(getApplicationContext(), 0, intentForm, FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE);
                        try {
                            globalVars.setActiveDisplayAlarmDetail();
                            pintentForm.send();
                        } catch (CanceledException e) {
                            Utils.sendLogMessage(getApplicationContext(), "SERVICE", "EXC-015", e.getMessage(), Logger.LogType.Error);
                            e.printStackTrace();
                        }
                    }
                    break;
                case 3://alarm realtime
                    if (typeEvent.equals("S") || typeEvent.equals("T")) {
                        intentForm = new Intent(getApplicationContext(), AlarmRealtime.class);
                        intentForm.setAction("alarm_status_change");
                        // Only the realtime screen receives the alarm id itself.
                        intentForm.putExtra("alarm_id", alarmId);
                        pintentForm = PendingIntent.getActivity(getApplicationContext(), 0, intentForm, FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE);
                        try {
                            globalVars.setActiveDisplayAlarmRealtime();
                            pintentForm.send();
                        } catch (CanceledException e) {
                            Utils.sendLogMessage(getApplicationContext(), "SERVICE", "EXC-016", e.getMessage(), Logger.LogType.Error);
                            e.printStackTrace();
                        }

                    }
                    break;
            }
        }


    }

    /**
     * Listener whose message method ignores every frame.
     */
    private class ApolloErrorListener
            implements Listener {
        public ApolloErrorListener() {
        }

        @SuppressWarnings("deprecation")
        public void message(Map header, String body) {
        }
    }

    /**
     * Sets up shared state first, because the task's first steps read it: prefs, globalVars,
     * apolloClient and deviceNotification must exist before the task is executed. Then it
     * registers receivers, starts the log sender and launches the connection loop.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Installs the app-wide exception handler, tagged SERVICE, before anything else can fail.
        Utils.globalHandlerException(getApplicationContext(), "SERVICE");

        mVersionCode = 1;
        mVersionName = "3.26.1.6";

        // Same lookup as in composeAndSendNotification: the default preferences give the name of
        // the per-user file.
        droidPagerPref = PreferenceManager.getDefaultSharedPreferences(this);
        droidPagerStr = droidPagerPref.getString("droidpager", "empty");
        prefs = getSharedPreferences(droidPagerStr, MODE_PRIVATE);

        if (globalVars == null)
            globalVars = ((SmartPager) getApplicationContext());

        // Start time of the service, kept in globalVars.
        String timestamp = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new java.sql.Date(System.currentTimeMillis()));
        globalVars.setDateTimeStartApp(timestamp);

        // ApolloConnection must exist before the task runs, because doInBackground asks it for the
        // first client.
        apolloClient = new ApolloConnection(getApplicationContext());
        deviceNotification = new DeviceNotification();

        //Fermando i messaggi passati.
        Utils.StopAllNotifications(getApplicationContext(), "DroidPagerService", "OnCreate", "", "");

        // Wi-Fi state and connectivity changes go to NetworkChangeReceiver for as long as the
        // service lives.
        IntentFilter networkIntent = new IntentFilter();
        networkIntent.addAction("android.net.wifi.STATE_CHANGE");
        networkIntent.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        networkIntent.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        networkChangeReceiver = new NetworkChangeReceiver();
        registerReceiver(networkChangeReceiver, networkIntent);

        // Log requests broadcast as it.swt.smartpager.writeLog are handled by LoggerReceiver.
        IntentFilter loggerFilter = new IntentFilter("it.swt.smartpager.writeLog");
        loggerReceiver = new LoggerReceiver();
        registerReceiver(loggerReceiver, loggerFilter);

        // Started here and interrupted in onDestroy.
        logSender = new LogSender(getApplicationContext(), "SmartPagerLogSender", prefs);
        logSender.start();

        String versionSentence = Utils.getAboutSimple(getApplicationContext(), prefs, mVersionName, mVersionCode);
        Utils.sendLogMessage(getApplicationContext(), "SERVICE", "onCreate - Version:" + versionSentence, "STARTED", Logger.LogType.Info);


        /*
         * Istanzio l'allarmapollo ed effettuo l'echo.
         */
        apolloTask = new ApolloTask();
        // execute calls onPreExecute synchronously on this thread, so the widget alarm exists
        // before onCreate returns.
        apolloTask.execute();

        // Initial listener, replaced at each reconnect in the loop.
        apListener = new ApolloListener();

    }

    /**
     * Runs on every start request. It rebuilds the channel and the ongoing notification, promotes
     * the service to the foreground with ID 1, and returns START_STICKY so the system recreates
     * the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Must run before the notification is built on CHANNEL_ID.
        createNotificationChannel();
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("SmartPager Service")
                .setContentText("SmartPager Foreground Service")
                .setSmallIcon(R.drawable.background_service)
                .setContentIntent(pendingIntent)
                .build();

        // One wake lock for the service's life: a later start request keeps the one held.
        if (wakeLock == null) {
            wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SmartPager::MyWakelockTag");
            wakeLock.acquire();
        }

        // The same ID on each start updates the one ongoing notification.
        startForeground(1, notification);
        return START_STICKY;
    }

    /**
     * Creating a channel that already exists is allowed and only updates its name and description,
     * so calling this on every start is harmless.
     */
    private void createNotificationChannel() {
        NotificationChannel serviceChannel = new NotificationChannel(
                CHANNEL_ID,
                "SmartPager Service Channel",
                NotificationManager.IMPORTANCE_HIGH
        );
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(serviceChannel);
    }

    /**
     * Tears down what onCreate and the task set up: it cancels the loop, disconnects the client,
     * cancels the widget alarm and its receiver, reports the disconnected state, unregisters the
     * two receivers from onCreate and interrupts the log sender.
     */
    @Override
    public void onDestroy() {
        wakeLock.release();
        super.onDestroy();
        Utils.sendLogMessage(getApplicationContext(), "SERVICE", "onDestroy", "STOP", Logger.LogType.Info);
        // The connection loop ends with the service (it checks isCancelled on every pass).
        apolloTask.cancel(true);
        // Disconnecting here ends the connection even while the loop is still between passes.
        if (client != null)
            client.disconnect();

        if (apListener != null) {
            apListener = null;
        }
        // alarmManager is non-null only after startAlarmManager registered alarmReceiver, so the
        // unregister stays paired; nulling it keeps a second pass from repeating it.
        if (alarmManager != null) {
            alarmManager.cancel(pendingEcho);

            unregisterReceiver(alarmReceiver);

            alarmManager = null;
        }

        // Clears the echo and server flags, then sends the current connection state to the
        // screens, as onCancelled also does.
        globalVars.setStartEcho(false);
        smartPagerServerActive = false;
        Utils.sendIntentToActivity(globalVars.getSPConnection(), prefs, getApplicationContext());

        // Paired with the two registerReceiver calls in onCreate.
        unregisterReceiver(networkChangeReceiver);
        unregisterReceiver(loggerReceiver);

        // Interrupting is the only stop signal given to the log sender thread.
        logSender.interrupt();

    }

}
