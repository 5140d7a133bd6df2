/*
 * Static helpers for the pager app, shared by its activities and services. Most methods open a
 * named SharedPreferences file whose name is itself stored under the "droidpager" key of the
 * default preferences. They read or write connection, display, battery and help-dialog state held
 * on the SmartPager application object and in its static helpMeList. Server messages are built as
 * key/value maps and passed to ApolloConnection.sendMessage, and navigation works by sending
 * PendingIntents to the activity that matches the application's active-display code. Disconnection
 * alerts flow from sendDisconnectionToActivity through getReduceSecWait,
 * sendDisconnectionNotification, getDisconnectionSoundChannel and androidNotification, which also
 * wakes the screen.
 */
package it.swt.smartpager.Utilities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import it.swt.smartpager.Activity.ADTInfoActivity;
import it.swt.smartpager.Activity.AlarmDetail;
import it.swt.smartpager.Activity.AlarmList;
import it.swt.smartpager.Activity.AlarmMainStationActivity;
import it.swt.smartpager.Activity.AlarmRealtime;
import it.swt.smartpager.Activity.BedListActivity;
import it.swt.smartpager.Activity.ConfigurationActivity;
import it.swt.smartpager.Activity.DeviceDetailActivity;
import it.swt.smartpager.Activity.DeviceListActivity;
import it.swt.smartpager.Activity.MainActivity;
import it.swt.smartpager.Activity.NewDeviceConnected;
import it.swt.smartpager.Activity.ShowVideo;
import it.swt.smartpager.Activity.ViewAlarm;
import it.swt.smartpager.Activity.Widget;
import it.swt.smartpager.Classes.Allarme;
import it.swt.smartpager.Classes.Logger;
import it.swt.smartpager.CommonLibrary.AsyncHttpClient;
import it.swt.smartpager.CommonLibrary.MyCallBack;
import it.swt.smartpager.CommonLibrary.RequestPackage;
import it.swt.smartpager.Communication.ApolloConnection;
import it.swt.smartpager.R;
import it.swt.smartpager.SmartPager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Utils {
    /**
     * Shared ColorStateList instances, built once when the class loads. Each maps the enabled
     * state to one fixed colour, so callers reuse these objects instead of building their own.
     */
    public static ColorStateList green = new ColorStateList( new int[][] { new int[] { android.R.attr.state_enabled } }, new int[] { Color.parseColor("#33cc33") });
    public static ColorStateList black = new ColorStateList( new int[][] { new int[] { android.R.attr.state_enabled } }, new int[] { Color.parseColor("#000000") });
    
    /**
     * Action of the log broadcast built by newLogIntent and sent by sendLogMessage. The receiver
     * that writes those entries must filter on exactly this string, so renaming it stops delivery.
     */
    public final static String FILTER_BROADCAST_RECEIVER_LOG = "it.swt.smartpager.writeLog";
    /**
     * Static counter read by the modulo test in sendDisconnectionToActivity and set back to 10
     * there after each disconnection alert. Every caller in the process shares it, and it is not
     * synchronized.
     */
    public static int secCheck;

    /**
     * Codes returned by SmartPager.getConnectionError() and turned into text by
     * getConnectionError. That method matches codes 3, 4 and 5 as bare literals alongside these
     * named ones.
     */
    public static final int SPM_001_Check_Wifi = 1;
    public static final int SPM_002_Check_SmartPagerApollo = 2;

    public static final int SPM_100_Check_MobilePin = 100;

    /**
     * Right-pads val with spaces until it is 60 characters long. A 5-character title such as
     * "Login" gains 55 spaces, while a string of 60 or more characters comes back unchanged. A
     * null val throws NullPointerException at length().
     */
    public static String fillSpaces(String val)
    {
        int i;
        int len = val.length();
        for (i = len; i < 60; i++)
        {
            val = val + " ";
        }
        return val;
    }

    /**
     * Applies the fillSpaces padding and left gravity together, so the text stays at the left edge
     * with the padding trailing to its right.
     */
    public static void setTitleTextView(TextView valtxt,String val)
    {
        valtxt.setText(Utils.fillSpaces(val));
        valtxt.setGravity(Gravity.LEFT);
    }

    /**
     * Same 60-character padding, applied to an AlertDialog.Builder title instead of a TextView;
     * requestAuthorization uses it for the login dialog.
     */
    public static void setTitleBuilder(AlertDialog.Builder bot,String val)
    {
        bot.setTitle(Utils.fillSpaces(val));
    }

    /**
     * Decides, from the seconds the application reports as disconnected, whether to raise a
     * disconnection notification and send the SPError state to the visible screen. It fires at
     * exactly one loop length and at exactly two loop lengths. Otherwise it fires whenever
     * secCheck modulo the loop length equals the computed start offset. Each firing resets
     * secCheck to 10.
     */
    public static void sendDisconnectionToActivity(Context context)
    {

        // The working preferences file is named by the "droidpager" entry of the default
        // preferences, falling back to a file called "empty". Every method in this class that
        // opens preferences does it the same way, so they all depend on that key.
        SharedPreferences mioSharedPref= context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferences(context).
                getString("droidpager", "empty"), context.MODE_PRIVATE);

        SmartPager aCtx =(SmartPager)context.getApplicationContext();


        // Loop length comes from the LOOPDUMMY string preference, default "10". If the value is
        // not numeric, strToInt returns -1 and logs it. A stored "0" makes the modulo below throw
        // ArithmeticException.
        int intLoop = strToInt(context,mioSharedPref.getString("LOOPDUMMY","10"),"LOOPDUMMY");
        int whenStartRingtone = 0;

        // In ringtone mode 1 the trigger offset moves earlier as the disconnection grows. With a
        // loop of 10 and 25 seconds disconnected, getReduceSecWait gives 2, so the offset is 10 -
        // 2 = 8 and the last branch fires when secCheck % 10 == 8. In any other mode the offset
        // stays 0.
        if (mioSharedPref.getInt("DECONNECTION_RINGTONE", 0)==1) {
            whenStartRingtone =  intLoop - getReduceSecWait(mioSharedPref,aCtx.getSecDisconnected());
        }


        // First threshold. The red-screen flag is cleared here and set in both later branches, so
        // the first alert, at one loop length (10 s by default), is shown without it.
        if (aCtx.getSecDisconnected() == intLoop){

            Log.d("Ut.sendIntentToActivity", "1");

            aCtx.setRedScreen(false);
            sendDisconnectionNotification(context, mioSharedPref , context.getString(R.string.no_connect), " " + aCtx.getSecDisconnected() + " s", R.drawable.notconnect);
            sendIntentToActivity(SmartPager.SPError, mioSharedPref, context);
            secCheck = 10;
        } else if (aCtx.getSecDisconnected() == (2*intLoop)){
            aCtx.setRedScreen(true);
            Log.d("Ut.sendIntentToActivity", "2");

            sendDisconnectionNotification(context, mioSharedPref , context.getString(R.string.no_connect), " " + aCtx.getSecDisconnected() + " s", R.drawable.notconnect);
            sendIntentToActivity(SmartPager.SPError, mioSharedPref, context);
            secCheck = 10;
        } else {
            // Periodic repeat after the two thresholds. The red-screen flag is set whenever the
            // modulo matches. The notification and screen update are skipped only when both
            // ShowWidget and IsDoctorPager are 1, and secCheck is reset in either case.
            if (secCheck % intLoop == whenStartRingtone) {
                aCtx.setRedScreen(true);
                if (mioSharedPref.getInt("ShowWidget", 0) == 0 || (mioSharedPref.getInt("IsDoctorPager", 0)) == 0) {
                    Log.d("Ut.sendIntentToActivity", "3");

                    sendDisconnectionNotification(context, mioSharedPref, context.getString(R.string.no_connect), " " + aCtx.getSecDisconnected() + " s", R.drawable.notconnect);
                    sendIntentToActivity(SmartPager.SPError, mioSharedPref, context);
                }
                secCheck = 10;
            }
        }
    }

    /**
     * Stores BckExtraValue as the application's connection state and forwards it to the activity
     * whose code is the current active display. The old state is read before being overwritten so
     * the skip test below can compare the two. checkSound also passes 4 and 5 here, and those
     * values are stored as the connection state like any other.
     */
    public static void sendIntentToActivity(int BckExtraValue, SharedPreferences sp, Context activity){

        SmartPager aCtx =(SmartPager)activity.getApplicationContext();

        Log.d("IntentToActivity", "Entrato in IntentToActivity");

        int oldConnection = aCtx.getSPConnection();
        aCtx.setSPConnection(BckExtraValue);

        // In background mode, a repeated "connected" report (old and new both SPConnected) is
        // dropped, so an already-connected screen is not relaunched on each such report.
        if ((sp.getBoolean("onBackgroundMode", false) && (BckExtraValue == SmartPager.SPConnected) && (oldConnection == SmartPager.SPConnected))) {
            Log.d("IntentToActivity","non aggiorno");
        } else {

            Log.v("Sendintent", String.valueOf(BckExtraValue));

            PendingIntent pIntentSetBackgroundSP;
            Intent intentSetBackgroundSP=null;

            // Display codes 0 to 4 match getActivityClass's numbering. Only the detail, realtime
            // and web screens receive the value, in the BCKEXTRA extra with action
            // "setconnection". Any other display code leaves the intent null and nothing is sent,
            // although the connection state above has already been updated.
            switch (aCtx.getActiveDisplay())
            {
                case 0:
                    Log.d("Ut.sendIntentToActivity", "intent setbackground");
                    intentSetBackgroundSP = new Intent(activity, MainActivity.class);
                    break;
                case 1:
                    Log.d("Ut.sendIntentToActivity", "intent AlarmList");
                    intentSetBackgroundSP = new Intent(activity, AlarmList.class);
                    intentSetBackgroundSP.setAction("stayontop");
                    break;
                case 2:
                    Log.d("Ut.sendIntentToActivity", "intent AlarmDetail");
                    intentSetBackgroundSP = new Intent(activity, AlarmDetail.class);
                    intentSetBackgroundSP.setAction("setconnection");
                    intentSetBackgroundSP.putExtra("BCKEXTRA", BckExtraValue);
                    break;
                case 3:
                    Log.d("Ut.sendIntentToActivity", "intent RealTime");
                    intentSetBackgroundSP = new Intent(activity, AlarmRealtime.class);
                    intentSetBackgroundSP.setAction("setconnection");
                    intentSetBackgroundSP.putExtra("BCKEXTRA", BckExtraValue);
                    break;
                case 4:
                    Log.d("Ut.sendIntentToActivity", "intent ViewAlarm");
                    intentSetBackgroundSP = new Intent(activity, ViewAlarm.class);
                    intentSetBackgroundSP.setAction("setconnection");
                    intentSetBackgroundSP.putExtra("BCKEXTRA", BckExtraValue);
                    break;
            }
            if (intentSetBackgroundSP != null) {

                // With request code 0 and FLAG_UPDATE_CURRENT, the PendingIntent for the same
                // component and action is reused and its extras are replaced. FLAG_ONE_SHOT lets
                // it be sent only once, and FLAG_IMMUTABLE stops the receiver from filling in
                // other fields.
                pIntentSetBackgroundSP = PendingIntent.getActivity(activity, 0, intentSetBackgroundSP,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                try {
                    pIntentSetBackgroundSP.send();
                } catch (PendingIntent.CanceledException e) {
                    Log.e("Ut.sendIntentToActivity", e.toString());
                }
            }
        }
    }

    /**
     * Launches the caller-built intent through a PendingIntent. Before sending, it stores
     * changeVal as the application's can-change flag and SmartActivity as its active display.
     * Unlike sendIntentToActivity it does not use FLAG_ONE_SHOT. forceResumeLastActivity calls it
     * with the class chosen by getActivityClass.
     */
    public static void sendGenericIntent(Intent intentSP, Context activity, SharedPreferences sp, int SmartActivity, boolean changeVal){

        SmartPager aCtx =(SmartPager)activity.getApplicationContext();
        PendingIntent pIntentSetActivity;

        pIntentSetActivity = PendingIntent.getActivity(activity, 0, intentSP,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        try {
            aCtx.setCanChange(changeVal);
            aCtx.setGenericActiveDisplay(SmartActivity);
            pIntentSetActivity.send();
        } catch (PendingIntent.CanceledException e) {
            Log.e("Utils.sendGenericIntent", e.toString());
        }
    }


    /**
     * Forces device audio to match the VOLUME preference: 0 means silent, 1 means vibrate, and any
     * other value (default 2) means normal ringing with a floor volume. Any Exception from
     * AudioManager, such as a SecurityException when changing the ringer mode, is caught and only
     * logged.
     */
    public static void checkSound(SharedPreferences mioSharedPref, Context anActivity)
    {
        try {
            int old_volume = mioSharedPref.getInt("VOLUME", 2);
            AudioManager am;
            am = (AudioManager) anActivity.getSystemService(Context.AUDIO_SERVICE);

            // Silent and vibrate modes first zero the notification stream, writing only when it is
            // not already 0, and then set the ringer mode.
            if (old_volume == 0) {
                    if (am.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0)
                        am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
                am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            } else {
                if (old_volume == 1) {
                        if (am.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0)
                            am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
                    am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                } else {
                    /* Minimum sound */
                    int minval = mioSharedPref.getInt("MIN_SOUND_VOLUME", 5);
                    // Floor check. If any of the notification, music or ring streams is below
                    // MIN_SOUND_VOLUME (default 5), all three plus the system stream are set to
                    // exactly that value, which can lower a stream that was above it. With a
                    // minimum of 5 and volumes 3, 8 and 8, all end at 5.
                    if ((am.getStreamVolume(AudioManager.STREAM_NOTIFICATION) < minval)
                        || (am.getStreamVolume(AudioManager.STREAM_MUSIC) < minval)
                        || (am.getStreamVolume(AudioManager.STREAM_RING) < minval)) {

                        int maxalarmval;
                        maxalarmval = am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
                        am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, minval, 0);
                        am.setStreamVolume(AudioManager.STREAM_MUSIC, minval, 0);
                        am.setStreamVolume(AudioManager.STREAM_RING, minval, 0);
                        am.setStreamVolume(AudioManager.STREAM_SYSTEM, minval, 0);
                    }

                    am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                }
            }

            // VOLUME is read again. Only if it differs from the value read on entry is the screen
            // told, through sendIntentToActivity: 5 after silent or vibrate, 4 after normal. That
            // call also stores the number as the connection state.
            if (old_volume != mioSharedPref.getInt("VOLUME", 2)) {

                Log.v("BCK", "volume");

                if (old_volume == 0 || old_volume == 1) {
                    Log.d("BCK", "Cambio icona sound 1");
                    sendIntentToActivity(5, mioSharedPref, anActivity);
                } else {
                    Log.d("BCK", "Cambio icona sound 2");
                    sendIntentToActivity(4, mioSharedPref, anActivity);
                }

            }

        } catch (Exception e) {
            Log.e("SetSound", e.toString());
        }
    }


    /**
     * Maps colour codes 1 to 7 to fixed values through Color.parseColor. Code 6 and every code
     * outside 1 to 7, including 0 and negatives, give the same "#FFFFFF" value.
     */
    public static int getColor(int color){
        int retVal = Color.parseColor("#FFFFFF");
        switch (color){
            case 1:
                retVal = Color.parseColor("#FF8100");
                break;
            case 2:
                retVal = Color.parseColor("#FF0041");
                break;
            case 3:
                retVal = Color.parseColor("#FFFF00");
                break;
            case 4:
                retVal = Color.parseColor("#80FFFF");
                break;
            case 5:
                retVal = Color.parseColor("#FF42F9");
                break;
            case 6:
                retVal = Color.parseColor("#FFFFFF");
                break;
            case 7:
                retVal =Color.parseColor("#80FF80");
                break;
            default:

                break;
        }
        return retVal;

    }




    /**
     * Scans ActivityManager.getRunningServices for a service whose class name is
     * it.swt.smartpager.DroidPagerService. Since Android 8 that call lists only the caller's own
     * services, which still covers a service in this package. If the service class is renamed
     * without updating the string, this returns false.
     */
    public static  boolean ServiceRunning(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : activityManager
                .getRunningServices(Integer.MAX_VALUE)) {
            if ("it.swt.smartpager.DroidPagerService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Adds the current disconnected seconds to the STNOTCONNECTED total on every call. Alerts at
     * 10 s and 20 s add 10 + 20 = 30, because the method sums the running count at each call
     * rather than the gap between calls. It then posts notification 5000004 on a channel chosen by
     * getDisconnectionSoundChannel. The fixed ID makes each alert replace the previous one.
     */
    public static void sendDisconnectionNotification(Context context,SharedPreferences mioSharedPref , String title, String text,int icona)
    {
        SmartPager aCtx =(SmartPager)context.getApplicationContext();


        Utils.putEditInt(mioSharedPref,"STNOTCONNECTED",
                mioSharedPref.getInt("STNOTCONNECTED",0) + aCtx.getSecDisconnected());

        PendingIntent pIntentSetBackgroundSP;
        Intent intentSetBackgroundSP = new Intent(context, SmartPager.class);
        intentSetBackgroundSP.setAction("notConnected");
        pIntentSetBackgroundSP = PendingIntent.getActivity(context, 0, intentSetBackgroundSP,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String channelName = getDisconnectionSoundChannel(context,mioSharedPref, aCtx.getSecDisconnected());

        // The vibration pattern is delay, on and off in milliseconds. At 10 seconds or less the on
        // time is 0, so there is no buzz; at 25 seconds the pattern becomes {0, 250, 700}. On
        // Android 8 and later the channel's own vibration settings take precedence.
        androidNotification(pIntentSetBackgroundSP,icona,title,text,null,5000004,
                new long[] { 0, ((aCtx.getSecDisconnected() > 10) ? (aCtx.getSecDisconnected()*10) : 0), 700 },context,false,mioSharedPref,channelName);


    }

    /**
     * Posts notification 5000104 on channel "SmartPagerChannelAlarmHigh", with the raw low_battery
     * resource as its sound. The fixed ID means repeated warnings replace each other instead of
     * stacking.
     */
    public static void sendNotificationBattery(Context context,String title, String text, int icona,SharedPreferences mioSharedPref)
    {

        PendingIntent pIntentSetBackgroundSP;
        Intent intentSetBackgroundSP = new Intent(context, SmartPager.class);
        pIntentSetBackgroundSP = PendingIntent.getActivity(context, 0, intentSetBackgroundSP,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        final String ALARM_CHANNEL_ID = "SmartPagerChannelAlarmHigh";



        Uri soundUri =null;
        // An android.resource URI built from the package name and the raw resource ID, the form
        // accepted for sounds bundled with the app.
        soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + R.raw.low_battery);

        androidNotification(pIntentSetBackgroundSP,icona,title,text, soundUri ,5000104,
                new long[] { 0,  700,  700 },context,false,mioSharedPref, ALARM_CHANNEL_ID);
    }


    /**
     * Builds a max-priority, auto-cancelling notification, posts it, then wakes the screen through
     * unlockScreen. The ticker argument is used as both ticker and content title, and the
     * parameter named title becomes the content text. Posting goes through the static
     * SmartPager.notificationManager, which must be set first. On Android 8 and later, channelName
     * must name a channel the app has already created.
     */
    public static void androidNotification(PendingIntent pIntentsendMainActivity, int icon,
                                           String ticker, String title, Uri ringID,
                                           int notificationID, long vibrate[], Context context,
                                           Boolean spalma,SharedPreferences mioSharedPref,String channelName) {

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context,channelName)
                        .setSmallIcon(icon)
                        .setLargeIcon(BitmapFactory.decodeResource(
                                context.getResources(),
                                icon))
                        .setTicker(ticker)
                        .setContentTitle(ticker)
                        .setVibrate(vibrate)
                        .setContentText(title)
                        .setContentIntent(pIntentsendMainActivity)
                        .setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_MAX).setSound(ringID);

        SmartPager.notificationManager.notify(notificationID,mBuilder.build());
        unlockScreen(context);

    }


    /**
     * Picks a battery icon from the level cached on the application: above 75 gives battery100, 51
     * to 75 battery75, 26 to 50 battery50, 11 to 25 battery25, and 0 to 10 battery0, so 60 maps to
     * battery75. If either the cached old level or the current level is negative, -10 is returned,
     * and that is not a drawable ID.
     */
    public static int getImageBatteryLevel(Context context)
    {
        int retValue = -10;

        SharedPreferences mioSharedPref= context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferences(context).
                getString("droidpager", "empty"), context.MODE_PRIVATE);
        SmartPager aCtx =(SmartPager)context.getApplicationContext();


        int oldLevel = aCtx.getOldBatteryLev();
        int actualLevel = aCtx.getBattery();

        if ((oldLevel >= 0 && actualLevel >= 0)) {
                    if (actualLevel > 75){
                        retValue = R.drawable.battery100;
                    } else if (actualLevel  > 50 && actualLevel <= 75) {
                        retValue = R.drawable.battery75;
                    } else if (actualLevel > 25 && actualLevel <= 50) {
                        retValue = R.drawable.battery50;
                    } else if (actualLevel > 10 && actualLevel <= 25) {
                        retValue = R.drawable.battery25;
                    } else if (actualLevel >=0 && actualLevel <= 10){
                        retValue = R.drawable.battery0;
                    }
        }

        return retValue;
    }

    /**
     * Reads the battery level from the sticky ACTION_BATTERY_CHANGED broadcast and shifts the
     * cached pair that getImageBatteryLevel checks: the previous current level becomes the old
     * level before the new one is stored. The raw EXTRA_LEVEL is used without dividing by
     * EXTRA_SCALE, and -1 is stored when the extra is absent.
     */
    public static int getInfoBatteryLevel(Context context)
    {

        // Creo un nuovo Filtro per intercettare l'intenzione di ricevere informazioni sulla batteria
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Recupero un Intent che contiene le informazioni filtrate
        Intent batteryStatus = context.registerReceiver(null, intentFilter);

        // Because registerReceiver above was given a null receiver, it registered nothing and only
        // returned the last sticky intent, so no unregister call is needed.
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);


        SmartPager aCtx =(SmartPager)context.getApplicationContext();

        aCtx.setOldBatteryLev(aCtx.getBattery());
        aCtx.setBattery(level);

        return level;



    }


    /**
     * Sends the take-in-charge message for a help request: the alarm guid, "chhl" set to "1", and
     * this pager's PIN from ApolloConnection.getPin. The positive button in showHelpAllert calls
     * it after removing the request's list entry.
     */
    public static void sendTakeInChargeHelpMe(String String_idAllarme,Context context)

    {
        SharedPreferences mioSharedPref= context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferences(context).
                getString("droidpager", "empty"), context.MODE_PRIVATE);
        Map<String, String> messageParts = new HashMap<>();

        messageParts.put("guid",String_idAllarme);
        messageParts.put("chhl","1");
        messageParts.put("pager",ApolloConnection.getPin(mioSharedPref));
        ApolloConnection.sendMessage(messageParts,mioSharedPref,context);

    }

    /**
     * Resets the application's active display to the main screen before sending the "al"="2"
     * request, so later calls to sendIntentToActivity or forceSentIntent target MainActivity.
     */
    public static void sendNumAllNotTic(Context context)
    {
        SharedPreferences mioSharedPref= context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferences(context).
                getString("droidpager", "empty"), context.MODE_PRIVATE);
        SmartPager aCtx =(SmartPager)context.getApplicationContext();

        aCtx.setActiveDisplayMainActivity();
        Map<String, String> messageParts = new HashMap<>();
        messageParts.put("al","2");
        messageParts.put("pager",ApolloConnection.getPin(mioSharedPref));
        ApolloConnection.sendMessage(messageParts,mioSharedPref,context);

    }

    /**
     * Chooses an icon table by the alarm's type_priority string, "0" to "4"; unknown strings use
     * the default table, as "0" does. A numeric priority of 5 then overrides every table with
     * code_blue. A priority with no table entry yields -1.
     */
    public static int getAlarmIco(Allarme alarm,SharedPreferences mioSharedPref) {
        int iconID = -1;
            switch (alarm.getType_priority()) {
                case "0":
                    iconID = getAlarmDefault(alarm, mioSharedPref);
                    break;
                case "1":
                    iconID = getAlarmSystem(alarm);
                    break;
                case "2":
                    iconID = getAlarmExternalDevice(alarm);
                    break;
                case "3":
                    iconID = getAlarmNurseCall(alarm);
                    break;
                case "4":
                    iconID = getAlarmEventCall(alarm);
                    break;
                default:
                    iconID = getAlarmDefault(alarm, mioSharedPref);
                    break;
            }
             if  (alarm.getPriority()== 5)
                 iconID=R.drawable.code_blue;

            return iconID;
    }

    /**
     * Default table. Priorities 1 to 4 and 6 map to icons. Priority 3 shows the warning icon while
     * SetGenericAlarmSound is 1 (its default) and alarm_low otherwise. Priority 6 switches to the
     * off variant when the status string is "6". Under one brand setting, the alarm link can then
     * replace the icon.
     */
    private static int getAlarmDefault(Allarme alarm, SharedPreferences mioSharedPref) {
            int iconID = -1;
            switch (alarm.getPriority()) {
                case 1:
                    //Alta
                    iconID =  R.drawable.alarm_high;
                    break;
                case 2:
                    //Media
                    iconID =   R.drawable.alarm_medium;
                    break;
                case 3:
                    //Medio Basso
                    if(mioSharedPref.getInt("SetGenericAlarmSound", 1)==1)
                        iconID =  R.drawable.warning;
                    else
                        iconID =  R.drawable.alarm_low;
                    break;
                case 4:
                    //Tecnica
                    iconID =   R.drawable.alarm_tech;
                    break;

                case 6:
                    // NO_CONNECTION
                    iconID =  R.drawable.alarm_no_connection;
                    if (alarm.getStatus().equals("6"))
                        iconID = R.drawable.alarm_no_connection_off;
                    break;

                default:
                    break;
            }

            // When currentBrand returns this brand constant, the link is searched for known image
            // names in order, and the first hit replaces the priority icon; with no hit the
            // priority icon stays. indexOf must be greater than 0, so a name found at the very
            // start of the link does not count. A null link throws NullPointerException.
            if(currentBrand(mioSharedPref) == Constants.BrandTerumo) {
                String link = alarm.getLink();
                if (link.indexOf("pressure_change_06") > 0) iconID = R.drawable.pressure_change_06;
                else {
                    if (link.indexOf("start_reminder_06") > 0)
                        iconID = R.drawable.start_reminder_06;
                    else {
                        if (link.indexOf("nearly_empty_infusion_06") > 0)
                            iconID = R.drawable.nearly_empty_infusion_06;
                        else {
                            if (link.indexOf("nearly_empty_syringe_06") > 0)
                                iconID = R.drawable.nearly_empty_syringe_06;
                            else {
                                if (link.indexOf("low_battery_06") > 0)
                                    iconID = R.drawable.low_battery_06;
                                else {
                                    if (link.indexOf("flow_rate_vtbi_06.png") > 0)
                                        iconID = R.drawable.flow_rate_vtbi_06;
                                    else {
                                        if (link.indexOf("no_vtbi_06.png") > 0)
                                            iconID = R.drawable.no_vtbi_06;
                                        else {
                                            if (link.indexOf("no_flow_rate_06.png") > 0)
                                                iconID = R.drawable.no_flow_rate_06;
                                            else {
                                                if (link.indexOf("syringe_unknown_06.png") > 0)
                                                    iconID = R.drawable.syringe_unknown_06;
                                                else {
                                                    if (link.indexOf("infusion_completed_06.png") > 0)
                                                        iconID = R.drawable.infusion_completed_06;
                                                    else {
                                                        // "power_failure_alarm.png" maps to the
                                                        // shutdown_notice_06 drawable, the only entry in
                                                        // this chain whose searched name and drawable name
                                                        // differ.
                                                        if (link.indexOf("power_failure_alarm.png") > 0)
                                                            iconID = R.drawable.shutdown_notice_06;
                                                        else {
                                                            if (link.indexOf("linkinterruption_06.png") > 0)
                                                                iconID = R.drawable.linkinterruption_06;
                                                            else {
                                                                if (link.indexOf("dooropen_06.png") > 0)
                                                                    iconID = R.drawable.dooropen_06;
                                                                else {
                                                                    if (link.indexOf("lowerocclusion_06.png") > 0)
                                                                        iconID = R.drawable.lowerocclusion_06;
                                                                    else {
                                                                        if (link.indexOf("upperocclusion_06.png") > 0)
                                                                            iconID = R.drawable.upperocclusion_06;
                                                                        else {
                                                                            if (link.indexOf("airinline_06.png") > 0)
                                                                                iconID = R.drawable.airinline_06;
                                                                            else {
                                                                                // Order matters for overlapping names.
                                                                                // "lowerocclusion_06.png" and
                                                                                // "upperocclusion_06.png" both contain
                                                                                // "occlusion_06.png", so they are tested first, and
                                                                                // a link ending in "/lowerocclusion_06.png" gets
                                                                                // lowerocclusion_06, not occlusion_06.
                                                                                if (link.indexOf("occlusion_06.png") > 0)
                                                                                    iconID = R.drawable.occlusion_06;
                                                                                else {
                                                                                    if (link.indexOf("syringeempty_06.png") > 0)
                                                                                        iconID = R.drawable.syringeempty_06;
                                                                                    else {
                                                                                        if (link.indexOf("abnormalflow_06.png") > 0)
                                                                                            iconID = R.drawable.abnormalflow_06;
                                                                                        else {
                                                                                            if (link.indexOf("freeflow_06.png") > 0)
                                                                                                iconID = R.drawable.freeflow_06;
                                                                                            else {
                                                                                                // Likewise, "syringeempty_06.png" contains
                                                                                                // "empty_06.png" and is tested earlier, so only
                                                                                                // links without that longer name reach this generic
                                                                                                // empty icon.
                                                                                                if (link.indexOf("empty_06.png") > 0)
                                                                                                    iconID = R.drawable.empty_06;
                                                                                                else {
                                                                                                    if (link.indexOf("affclip_06.png") > 0)
                                                                                                        iconID = R.drawable.affclip_06;
                                                                                                    else {
                                                                                                        if (link.indexOf("dripsensor_06.png") > 0)
                                                                                                            iconID = R.drawable.dripsensor_06;
                                                                                                        else {
                                                                                                            if (link.indexOf("sliderdetection_06.png") > 0)
                                                                                                                iconID = R.drawable.sliderdetection_06;
                                                                                                            else {
                                                                                                                if (link.indexOf("plungerdetection_06.png") > 0)
                                                                                                                    iconID = R.drawable.plungerdetection_06;
                                                                                                                else {
                                                                                                                    if (link.indexOf("syringedetection_06.png") > 0)
                                                                                                                        iconID = R.drawable.syringedetection_06;
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        return iconID;
    }


    /**
     * System-alarm table. It has the same shape as the default table but without the brand lookup
     * or the generic-sound setting: priorities 1 to 4 and 6, with status "6" picking the off
     * variant and -1 for anything else.
     */
    public static int getAlarmSystem(Allarme alarm) {
        int iconID = -1;
        switch (alarm.getPriority()) {
            case 1:
                //Alta
                iconID = R.drawable.alarm_system_high;
                break;
            case 2:
                //Media
                iconID = R.drawable.alarm_system_medium;
                break;
            case 3:
                //Medio Basso
                iconID  = R.drawable.alarm_system_low;
                break;
            case 4:
                //Tecnica
                iconID = R.drawable.alarm_system_tech;
                break;

            case 6:
                // NO_CONNECTION
                iconID =  R.drawable.alarm_no_connection;
                if (alarm.getStatus().equals("6"))
                    iconID = R.drawable.alarm_no_connection_off;
                break;

            default:
                break;
        }
        return iconID;
    }

    /**
     * External-device table with the same priority mapping, off variant and -1 fallback as
     * getAlarmSystem.
     */
    public static int getAlarmExternalDevice(Allarme alarm) {
        int iconID = -1;
        switch (alarm.getPriority()) {
            case 1:
                //Alta
                iconID = R.drawable.alarm_ext_high;
                break;
            case 2:
                //Media
                iconID = R.drawable.alarm_ext_medium;
                break;
            case 3:
                //Medio Basso
                iconID = R.drawable.alarm_ext_low;
                break;
            case 4:
                //Tecnica
                iconID = R.drawable.alarm_ext_tech;
                break;

            case 6:
                // NO_CONNECTION
                iconID = R.drawable.alarm_no_connection;
                if (alarm.getStatus().equals("6"))
                    iconID = R.drawable.alarm_no_connection_off;
                break;

            default:
                break;
        }
        return iconID;
    }

    /**
     * Nurse-call table with the same priority mapping, off variant and -1 fallback as
     * getAlarmSystem.
     */
    public static int getAlarmNurseCall(Allarme alarm) {
        int iconID = -1;
        switch (alarm.getPriority()) {
            case 1:
                //Alta
                iconID = R.drawable.alarm_nurse_high;
                break;
            case 2:
                //Media
                iconID = R.drawable.alarm_nurse_medium;
                break;
            case 3:
                //Medio Basso
                iconID = R.drawable.alarm_nurse_low;
                break;
            case 4:
                //Tecnica
                iconID = R.drawable.alarm_nurse_tech;
                break;

            case 6:
                // NO_CONNECTION
                iconID =  R.drawable.alarm_no_connection;
                if (alarm.getStatus().equals("6"))
                    iconID = R.drawable.alarm_no_connection_off;
                break;
            default:
                break;
        }
        return iconID;
    }

    /**
     * Event-call table with the same mapping; it is private and reached only through getAlarmIco.
     */
    private static int getAlarmEventCall(Allarme alarm) {
        int iconID = -1;
        switch (alarm.getPriority()) {
            case 1:
                //Alta
                iconID = R.drawable.alarm_event_high;
                break;
            case 2:
                //Media
                iconID = R.drawable.alarm_event_medium;
                break;
            case 3:
                //Medio Basso
                iconID = R.drawable.alarm_event_low;
                break;
            case 4:
                //Tecnica
                iconID = R.drawable.alarm_event_tech;
                break;

            case 6:
                // NO_CONNECTION
                iconID =  R.drawable.alarm_no_connection;
                if (alarm.getStatus().equals("6"))
                    iconID = R.drawable.alarm_no_connection_off;
                break;
            default:
                break;
        }
        return iconID;
    }

    /**
     * Reports the app version, SDK level, device model, brand and device name, plus the seconds
     * spent disconnected. The counter is zeroed right after being read, so each report carries
     * only the seconds accumulated since it was last zeroed.
     */
    public static void sendVersion(Context context,String vers)
    {
        SharedPreferences mioSharedPref= context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferences(context).
                getString("droidpager", "empty"), context.MODE_PRIVATE);
        SmartPager aCtx =(SmartPager)context.getApplicationContext();


        Map<String, String> messageParts = new HashMap<>();
        messageParts.put("vers",vers);
        messageParts.put("pager",ApolloConnection.getPin(mioSharedPref));
        messageParts.put("APK",intToStr(context,Build.VERSION.SDK_INT));
        messageParts.put("Model",Build.MODEL);
        messageParts.put("Brand",Build.BRAND);
        messageParts.put("Device",Build.DEVICE);
        messageParts.put("secD",intToStr(context,aCtx.getNotConnectedSeconds()));
        aCtx.setNotConnectedSeconds(0);
        ApolloConnection.sendMessage(messageParts,mioSharedPref,context);

    }


    /**
     * Requests detail for one device on a bed ("dev"="2"), passing the bed, device and time
     * strings as given.
     */
    public static void sendDeviceDetail(Context context,String BedId, String DevId, String timeDev)
    {
        SharedPreferences mioSharedPref= context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferences(context).
                getString("droidpager", "empty"), context.MODE_PRIVATE);
        SmartPager aCtx =(SmartPager)context.getApplicationContext();


        Map<String, String> messageParts = new HashMap<>();
        messageParts.put("dev","2");
        messageParts.put("pager",ApolloConnection.getPin(mioSharedPref));
        messageParts.put("BedId",BedId);
        messageParts.put("DevId",DevId);
        messageParts.put("TimeDev",timeDev);
        ApolloConnection.sendMessage(messageParts,mioSharedPref,context);

    }

    /**
     * Asks the server for the user list ("up"="1"), sending only this pager's PIN.
     */
    public static void sendRequestUserList(Context context)
    {
        SharedPreferences mioSharedPref= context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferences(context).
                getString("droidpager", "empty"), context.MODE_PRIVATE);
        Map<String, String> messageParts = new HashMap<>();
        messageParts.put("up","1");
        messageParts.put("pager",ApolloConnection.getPin(mioSharedPref));

        ApolloConnection.sendMessage(messageParts,mioSharedPref,context);

    }


    /**
     * Parses Val1 as a decimal int. When Val1 is null, blank or not a number, it returns -1 and
     * broadcasts an error log entry. "12" gives 12 and "abc" gives -1, so a stored "-1" cannot be
     * told apart from a failure.
     */
    public static int strToInt(Context anActivity,String Val1, String str)
    {
        int retInt = -1;
        try {
            retInt = Integer.parseInt(Val1);

        } catch(Exception e){
            sendLogMessage(anActivity,"UTI","EXC-001",e.getMessage(), Logger.LogType.Error);

        }
        return retInt;
    }

    /**
     * Decimal text of Val1, for example "33" for 33; the send methods use it for numeric fields in
     * their message maps.
     */
    public static String intToStr(Context anActivity,int Val1)
    {
        String retVal = "";
        try {
            retVal = Integer.toString(Val1);
        } catch(Exception e){
            sendLogMessage(anActivity,"UTI","EXC-002",e.getMessage(), Logger.LogType.Error);

        }
        return  retVal;
    }

    /**
     * Server host: TCPHOST when PUBLICMODE is false (the default), TCPHOSTPUBLIC when it is true.
     * Each key falls back to its own string resource when unset.
     */
    public static String getHost (Context anActivity)
    {
        SharedPreferences mioSharedPref= anActivity.getSharedPreferences(PreferenceManager.getDefaultSharedPreferences(anActivity).
                getString("droidpager", "empty"), anActivity.MODE_PRIVATE);

        String retValue;

        if (!mioSharedPref.getBoolean("PUBLICMODE", false)) {
            retValue = mioSharedPref.getString("TCPHOST", anActivity.getString(R.string.host_default));
        } else {
            retValue = mioSharedPref.getString("TCPHOSTPUBLIC", anActivity.getString(R.string.host_public_default));

        }

        return retValue;
    }


    /**
     * Returns the Settings.Secure.ANDROID_ID string, not a telephony IMEI. On Android 8 and later
     * that value is scoped to the app's signing key and the user.
     */
    public static String getImei(Context anActivity)
    {
        return Settings.Secure.getString(anActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }


    /**
     * Writes one int with commit(), which blocks until the value is on disk. A null preferences
     * object is silently ignored. The String and Boolean variants below behave the same way.
     */
    public static void putEditInt(SharedPreferences msp, String key, int timeVal )
    {
        if (msp != null)
        {

            SharedPreferences.Editor mEditor = msp.edit();
            mEditor.putInt(key,timeVal);
            mEditor.commit();
        }
    }


    public static void putEditString(SharedPreferences msp, String key, String timeVal )
    {
        if (msp != null)
        {

            SharedPreferences.Editor mEditor = msp.edit();
            mEditor.putString(key,timeVal);
            mEditor.commit();
        }
    }


    public static void putEditBoolean(SharedPreferences msp, String key, Boolean boolVal )
    {
        if (msp != null)
        {

            SharedPreferences.Editor mEditor = msp.edit();
            mEditor.putBoolean(key,boolVal);
            mEditor.commit();
        }
    }


    /**
     * Maps the colour name carried in help messages: "red" and "green" get their own values, and
     * any other name falls through to "#000066". The comparison is case-sensitive, so "Red" takes
     * the fallback, and a null name throws NullPointerException.
     */
    public static int getColorId(String Id_color) {

        int retVal = 0;

        if (Id_color.equals("red")) {
            retVal = Color.parseColor("#ff0000");
        } else {
            if (Id_color.equals("green")) {
                retVal = Color.parseColor("#8cb313");
            } else {
                retVal = Color.parseColor("#000066");
            }
        }

        return retVal;

    }


    /**
     * The log type travels as its enum ordinal, so the receiver must read it back with the same
     * LogType order. Reordering or inserting constants in Logger.LogType changes the meaning of
     * entries already sent.
     */
    private static Intent newLogIntent(String classe, String Metodo, String invioDB, Logger.LogType tipoErrore,String DateTimeEvent)
    {
        Intent intent = new Intent(FILTER_BROADCAST_RECEIVER_LOG);
        intent.putExtra("clazz", classe);
        intent.putExtra("method", Metodo);
        intent.putExtra("message", invioDB);
        intent.putExtra("logtype", tipoErrore.ordinal());
        intent.putExtra("datetimeevent", DateTimeEvent);

        return intent;
    }

    /**
     * Logs to logcat and broadcasts the entry with one millisecond timestamp, so both copies carry
     * the same time. Broadcast delivery is asynchronous, so an entry sent just before the process
     * ends may never reach the receiver; writeLogDirectly avoids that.
     */
    public static void sendLogMessage(Context aContext,String _aClass, String _aMethod,
                                      String _aMessage, Logger.LogType _aLogType) {

        /*_aClass:  è il riferimento alla classe chiamante
        _aMethod  è il riferimento al metodo chiamante
        _aMessage è la descrizione aggiuntiva*/

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        sdf.setLenient(false);
        Date today = new Date();
        Log.d("LOG_SP " + _aMessage,sdf.format(today));
        aContext.sendBroadcast(newLogIntent(_aClass, _aMethod, _aMessage, _aLogType, sdf.format(today)));
    }

    /**
     * Writes the entry in the calling thread through a new Logger, using the "askLog" level
     * (default 0), instead of the broadcast route. uncaughtException depends on this because it
     * calls System.exit right afterwards, and a queued broadcast might not be processed by then.
     */
    public static void writeLogDirectly(Context aContext,String _aClass, String _aMethod,
                                        String _aMessage, Logger.LogType _aLogType) {

        SharedPreferences mioSharedPref= aContext.getSharedPreferences(PreferenceManager.getDefaultSharedPreferences(aContext).
                getString("droidpager", "empty"), aContext.MODE_PRIVATE);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        sdf.setLenient(false);
        Date today = new Date();
        Log.d("LOG_SP_EX " + _aMessage,sdf.format(today));
        int loglevel = mioSharedPref.getInt("askLog",0);
        Logger logger = new Logger(aContext,"smartpagerlog","smartpager",true,true,loglevel);
        Log.d("LOG_SP_ON_EXCEPTION ", "message - " + _aMessage);
        logger.writeLog(_aClass, _aMethod,_aMessage, _aLogType, sdf.format(today));

    }



    /**
     * Logs the throwable's message with aMethod in the class slot and "UNC-EXC" as the method,
     * then ends the process with exit status 2. The platform's own crash handling does not run,
     * because this replaces the default handler and exits first.
     */
    public static void uncaughtException(Context aContext,String aMethod,Thread t,Throwable e) {
        writeLogDirectly(aContext,aMethod, "UNC-EXC",e.getMessage(), Logger.LogType.Error);
         System.exit(2);
    }

    /**
     * Installs a process-wide default handler for uncaught exceptions on threads that have no
     * handler of their own. A later call replaces the earlier one, so the last caller's aMethod
     * label is the one logged.
     */
    public static void globalHandlerException(Context aContext,String aMethod)
    {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread t, Throwable e) {
                Utils.uncaughtException(aContext, aMethod,t,e);

            }
        });
    }

    /**
     * Relaunches whichever screen the application records as active. Before each send it stores
     * channBool as the can-change flag and re-sets the active display. An AlarmDetail display with
     * no saved "lastguidal" falls back to the main screen. Display codes not handled by any branch
     * send nothing.
     */
    public static void forceSentIntent(Context aContext, boolean channBool,boolean call_from_widget)
    {
        SharedPreferences mioSharedPref= aContext.getSharedPreferences(PreferenceManager.getDefaultSharedPreferences(aContext).
                getString("droidpager", "empty"), aContext.MODE_PRIVATE);

        SmartPager app = (SmartPager)aContext.getApplicationContext();
        PendingIntent pIntentSetActivity = null;
        int OldConnection = app.getSPConnection();
        int pageattiva = app.getActiveDisplay();

        String guidAl ="";

        if (pageattiva == SmartPager.AlarmDetailDispl) {

            guidAl = mioSharedPref.getString("lastguidal", "");
            if (guidAl.length()==0)
            {
                pageattiva = SmartPager.MainActivityDispl;
            }
        }

        Log.v("Sendintent",String.valueOf(OldConnection));

        if (pageattiva == SmartPager.MainActivityDispl){
            Intent intentSetActivity = new Intent(aContext, MainActivity.class);
            Log.d("Ut.sendIntentToActivity", "invia intent setbackground");
            // Only this branch uses FLAG_ONE_SHOT; the others reuse their PendingIntent with
            // updated extras.
            pIntentSetActivity = PendingIntent.getActivity(aContext, 0, intentSetActivity,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            try {
                app.setCanChange(channBool);
                app.setActiveDisplayMainActivity();
                pIntentSetActivity.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }

        } else {
            if (pageattiva == SmartPager.AlarmListDispl){
                Intent intentSetActivity = new Intent(aContext, AlarmList.class);
                intentSetActivity.setAction("stayontop");

                pIntentSetActivity = PendingIntent.getActivity(aContext, 0, intentSetActivity,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                try {
                    app.setCanChange(channBool);
                    app.setActiveDisplayAlarmList();
                    pIntentSetActivity.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }

            } else {

                if (pageattiva == SmartPager.AlarmDetailDispl){
                    Intent intentSetActivity = new Intent(aContext, AlarmDetail.class);
                    intentSetActivity.setAction("alarm_send");
                    intentSetActivity.putExtra("toLock", true);
                    intentSetActivity.putExtra("guidAl", guidAl);
                    pIntentSetActivity = PendingIntent.getActivity(aContext, 0, intentSetActivity,
                          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    try {
                        app.setCanChange(channBool);
                        app.setActiveDisplayAlarmDetail();
                        pIntentSetActivity.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }

                } else {
                    if (pageattiva == SmartPager.AlarmRealtimeDispl){

                        Intent intentSetActivity = new Intent(aContext, AlarmRealtime.class);
                        intentSetActivity.setAction("setconnection");
                        // The realtime and web screens receive the connection state read on entry,
                        // in BCKEXTRA with action "setconnection", in the same form
                        // sendIntentToActivity uses.
                        intentSetActivity.putExtra("BCKEXTRA", OldConnection);

                        pIntentSetActivity = PendingIntent.getActivity(aContext, 0, intentSetActivity,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                        try {
                            app.setCanChange(channBool);
                            app.setActiveDisplayAlarmRealtime();
                            pIntentSetActivity.send();
                        } catch (PendingIntent.CanceledException e) {
                            e.printStackTrace();
                        }


                    } else {
                        if (pageattiva == SmartPager.WebDispl){
                            Intent intentSetActivity = new Intent(aContext, ViewAlarm.class);
                            intentSetActivity.setAction("setconnection");
                            intentSetActivity.putExtra("BCKEXTRA", OldConnection);

                            pIntentSetActivity = PendingIntent.getActivity(aContext, 0, intentSetActivity,
                                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                            try {
                                app.setCanChange(channBool);
                                app.setActiveDisplayWeb();
                                pIntentSetActivity.send();
                            } catch (PendingIntent.CanceledException e) {
                                e.printStackTrace();
                            }

                        } else
                        {
                            if (pageattiva == SmartPager.BedListDispl){
                                Intent intentSP = new Intent(aContext, BedListActivity.class);
                                intentSP.setAction("stayontop");

                                pIntentSetActivity = PendingIntent.getActivity(aContext, 0, intentSP,
                                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                                try {
                                    app.setCanChange(channBool);
                                    app.setActiveDisplayBedListDispl();
                                    pIntentSetActivity.send();
                                } catch (PendingIntent.CanceledException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                if (pageattiva == SmartPager.DeviceListDispl){
                                    Intent intentSP = new Intent(aContext, DeviceListActivity.class);
                                    intentSP.setAction("stayontop");

                                    pIntentSetActivity = PendingIntent.getActivity(aContext, 0, intentSP,
                                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                                    try {
                                        app.setCanChange(channBool);
                                        app.setActiveDisplayDeviceListDispl();
                                        pIntentSetActivity.send();
                                    } catch (PendingIntent.CanceledException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    if (pageattiva == SmartPager.DeviceDetailDispl){
                                        Intent intentSP = new Intent(aContext, DeviceDetailActivity.class);
                                        intentSP.setAction("stayontop");

                                        pIntentSetActivity = PendingIntent.getActivity(aContext, 0, intentSP,
                                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                                        try {
                                            app.setCanChange(channBool);
                                            app.setActiveDisplayDeviceDetail();
                                            pIntentSetActivity.send();
                                        } catch (PendingIntent.CanceledException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                }

                            }


                        }
                    }
                }
            }
        }
        // This check sits after the else chain rather than inside it, and it runs whenever the
        // display code equals MainAlarmStationDispl.
        if (pageattiva == SmartPager.MainAlarmStationDispl){
            Intent intentSP = new Intent(aContext, AlarmMainStationActivity.class);
            intentSP.setAction("stayontop");

            pIntentSetActivity = PendingIntent.getActivity(aContext, 0, intentSP,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            try {
                app.setCanChange(channBool);
                app.setActiveDisplayMainAlarmStationDispl();
                pIntentSetActivity.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Chooses the notification channel by disconnection time. Below 11 seconds the result is
     * always the "SoundOff" channel. From 11 seconds, DECONNECTION_RINGTONE 0 and unknown values
     * give "Disconnect" and 2 gives "SoundOff". Mode 1 escalates: 11 to 30 seconds gives
     * "Disconnect", 31 to 40 "Disconnect2", and 41 and up "Disconnect3", so 35 seconds in mode 1
     * gives "SmartPagerChannelDisconnectionSoundDisconnect2".
     */
    public static String getDisconnectionSoundChannel(Context aContext,SharedPreferences msp,int secDisconnession){
        String retVal = "SmartPagerChannelDisconnectionSoundOff";
        if (secDisconnession >= 11){
            switch (msp.getInt("DECONNECTION_RINGTONE",0)){
                case 0:
                    retVal="SmartPagerChannelDisconnectionSoundDisconnect";
                    break;
                case 1:
                    // modificati al variare dei secondi di mancato collegamento
                    if (secDisconnession >= 11 && secDisconnession < 31)
                        retVal="SmartPagerChannelDisconnectionSoundDisconnect";
                    if (secDisconnession >= 31 && secDisconnession < 41)
                        retVal="SmartPagerChannelDisconnectionSoundDisconnect2";
                    if (secDisconnession >= 41)
                        retVal="SmartPagerChannelDisconnectionSoundDisconnect3";

                    break;
                case 2:
                    retVal="SmartPagerChannelDisconnectionSoundOff";
                    break;
                default:
                    retVal="SmartPagerChannelDisconnectionSoundDisconnect";
                    break;
            }
        }
        return retVal;
    }

    // al variare dei secondi di mancato collegamento
    public static int getReduceSecWait(SharedPreferences msp, int secDisconnession){
        // Only ringtone mode 1 gives a non-zero result, which sendDisconnectionToActivity
        // subtracts from the loop length to get its trigger offset. 11 to 20 seconds gives 1, 21
        // to 27 gives 2, 28 to 34 gives 3, 35 to 40 gives 4, and 41 or more gives 5; under 11
        // seconds, or in any other mode, it gives 0. With a loop of 10 and 30 seconds, the offset
        // is 10 - 3 = 7.
        int retVal=0;
        if (msp.getInt("DECONNECTION_RINGTONE",0)==1){
            // i valori dei giri in questo caso corrispondono al numero di volta che bisogna saltare dalla prima partenza
            if (secDisconnession >= 11 && secDisconnession < 21)
                retVal=1;
            if (secDisconnession >= 21  && secDisconnession < 28)
                retVal=2;
            if (secDisconnession >= 28 && secDisconnession < 35)
                retVal=3;
            if (secDisconnession >= 35  && secDisconnession < 41)
                retVal=4;
            if (secDisconnession >= 41)
                retVal=5;
        }
        return retVal;
    }

    /**
     * Turns the screen on when it is off. A full wake lock with ACQUIRE_CAUSES_WAKEUP lights the
     * screen, ON_AFTER_RELEASE resets the user-activity timer when it is released, and a partial
     * lock keeps the CPU running. Both locks use a 10000 ms timeout, so they release themselves
     * without a release call. Errors such as a missing WAKE_LOCK permission are logged, not
     * rethrown.
     */
    public static void unlockScreen(Context aContext)
    {
        try {
        PowerManager pm = (PowerManager) aContext.getSystemService(aContext.POWER_SERVICE);

            if (!pm.isInteractive()){ // if screen is not already on, turn it on (get wake_lock)
                PowerManager.WakeLock wl_cpu = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK|
                        PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.ON_AFTER_RELEASE,"MyLock");



                wl_cpu.acquire(10000);
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock");


                wl.acquire(10000);
            }

        }catch(Exception e)
        {
            Utils.sendLogMessage(aContext,"unlockScreen","unlockScreen","Error:" + e.getMessage(), Logger.LogType.Error);

        }

    }

    /**
     * Shows a non-cancelable help dialog for a request whose title arrives as "title^guid",
     * replacing any dialog passed in CurrhelpAlert. The can-change flag is cleared first, so
     * outside background mode CheckOnPause keeps bringing this task back to the front while the
     * dialog is up. Both buttons remove the request from SmartPager.helpMeList and cancel
     * notifications; only take-in-charge also notifies the server.
     */
    public static void showHelpAllert(String aTitle, String aMessage, int aColor,Context anActivity,Activity activityChiamante,
                                      AlertDialog CurrhelpAlert,int index) {

        ((SmartPager) anActivity.getApplicationContext()).setCanChange(false);
        // the title carries "title^guid"
        String guid_alarm = aTitle.substring(aTitle.indexOf("^") + 1);

        // Everything before the first '^' becomes the title and everything after it the guid, so
        // "Bed 3^ab12" gives "Bed 3" and "ab12". A title without '^' makes substring(0, -1) throw
        // StringIndexOutOfBoundsException, which is not caught here.
        aTitle = aTitle.substring(0, aTitle.indexOf("^"));
        AlertDialog.Builder builder = new AlertDialog.Builder(activityChiamante);
        TextView titolo = new TextView(activityChiamante);
        Utils.setTitleTextView(titolo,aTitle);
        titolo.setBackgroundColor(aColor);
        titolo.setTextColor(Color.WHITE);
        titolo.setTextSize(20);
        TextView msg = new TextView(activityChiamante);
        msg.setText(aMessage);
        msg.setPadding(10,10,10,10);
        msg.setGravity(Gravity.CENTER);
        msg.setTextSize(15);
        builder.setCancelable(false);
        builder.setCustomTitle(titolo);
        builder.setView(msg);
        final String passaGuid = guid_alarm;
        builder.setPositiveButton(anActivity.getString(R.string.take_in_charge), new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.removeFromHelpList(passaGuid);
                        Utils.sendTakeInChargeHelpMe(passaGuid,anActivity);
                        // Passing two empty alarm IDs makes StopAllNotifications treat them as
                        // equal, so it cancels every notification of the app.
                        Utils.StopAllNotifications(anActivity,"Utils","showHelpAllert","","");
                    }
                }).create();
        builder.setNegativeButton(anActivity.getString(R.string.back_string), new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.removeFromHelpList(passaGuid);
                        Utils.StopAllNotifications(anActivity,"Utils","showHelpAllert1","","");
                    }
                }).create();

        // The earlier dialog for the same guid is dismissed before the new one is shown, so only
        // one dialog per request stays visible. A failed dismiss is logged and does not stop the
        // new dialog.
        if (CurrhelpAlert!=null) {
            try {
                CurrhelpAlert.dismiss();
            } catch (Exception ee) {
                sendLogMessage(anActivity, "UTI", "EXC-200", ee.getMessage(), Logger.LogType.Error);
            }

        }


        AlertDialog final_helpAlert = builder.create();

        try {
            // The new dialog is stored in the list entry at index before show(), so a later
            // message for the same guid, found by checkAlertDialogAlreadyOpen, can dismiss it.
            // With index -1 the dialog is shown but not tracked.
            if (index>=0)
                SmartPager.helpMeList.get(index).setHelpAlert(final_helpAlert);
            final_helpAlert.show();
        } catch (Exception ee) {
            sendLogMessage(anActivity, "UTI", "EXC-201", ee.getMessage(), Logger.LogType.Error);
        }

    }

    /**
     * Shows a non-cancelable information dialog with a centred, coloured title. Its back button
     * cancels notifications through StopAllNotifications. Unlike the help dialogs, it does not
     * track the dialog or change the can-change flag.
     */
    public static void showAllertSystem(String aTitle, String aMessage, int aColor,Context anActivity,Activity activityChiamante)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activityChiamante);
        TextView titolo = new TextView(activityChiamante);
        titolo.setText(aTitle);
        titolo.setBackgroundColor(aColor);
        titolo.setGravity(Gravity.CENTER);
        titolo.setTextColor(Color.WHITE);
        titolo.setTextSize(20);
        TextView msg = new TextView(activityChiamante);
        msg.setText(aMessage);
        msg.setPadding(10,10,10,10);
        msg.setGravity(Gravity.CENTER);
        msg.setTextSize(15);
        builder.setCustomTitle(titolo);
        builder.setView(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(anActivity.getString(R.string.back_string), new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.StopAllNotifications(anActivity,"Utils","showAllertSystem","","");
                    }
                }).create();
        // The neutral "other" button appears only when the title equals the menu_info string. Its
        // listener does nothing, so pressing it just closes the dialog, as any AlertDialog button
        // does.
        if (aTitle.equals(anActivity.getString(R.string.menu_info))) {
            builder.setNeutralButton(anActivity.getString(R.string.other), new
                    DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create();
        }

        AlertDialog helpAlert = builder.create();
        helpAlert.show();
    }

    /**
     * If the can-change flag is set and the active screen is not the main one, the flag is
     * consumed (reset to false) and nothing else happens, so each setCanChange(true) suppresses
     * the widget once. Otherwise the floating widget is started, but only in background mode, when
     * the app was not stopped manually, and when the active display is not main.
     */
    public static void stopFunction(Context aContext,SharedPreferences msp)
    {
        SmartPager app = (SmartPager)aContext.getApplicationContext();
        if (app.getCanChange() && (app.getActiveDisplay()!=SmartPager.MainActivityDispl))
        {
            app.setCanChange(false);
        } else {
            if (msp.getBoolean("onBackgroundMode", false) && !app.getManuallyStopped()
                    && (app.getActiveDisplay()!=SmartPager.MainActivityDispl)) {
                Utils.startWidget(aContext, msp);
            }
        }

    }

    /**
     * Starts the Widget service only when background mode is on, ShowWidget is 1 and
     * Widget.mRootLayout is null. The null check prevents a second start while the widget view
     * exists; stopWidget uses the mirror condition.
     */
    public static void startWidget (Context aCtx,SharedPreferences msp) {
        if (msp.getBoolean("onBackgroundMode", false)
                && msp.getInt("ShowWidget", 0) == 1 && Widget.mRootLayout == null)
            aCtx.startService(new Intent(aCtx, Widget.class));
    }

    /**
     * Refreshes the floating widget button from the application's connection state. It does
     * nothing while ShowWidget is 0 or while the widget view does not exist.
     */
    public static void updateWidget(SharedPreferences msp, Context aContext)
    {
        // se il widget non è visualizzato non faccio nulla
        if (msp.getInt("ShowWidget", 0)==0){
            return;
        }

        SmartPager aCtx =(SmartPager)aContext.getApplicationContext();



        if (Widget.mRootLayout != null) {


            // Connection states 0 and 2 share the not-connected drawable, 1 shows connected and 3
            // shows poor connection. Any other state leaves the button unchanged.
            switch (aCtx.getSPConnection()) {
                case 0:
                    Widget.setButtonColor(R.drawable.widget_not_connected);
                    break;
                case 1:
                    Widget.setButtonColor(R.drawable.widget_connected);
                    break;
                case 2:
                    Widget.setButtonColor(R.drawable.widget_not_connected);
                    break;
                case 3:
                    Widget.setButtonColor(R.drawable.widget_poor_connection);
                    break;
            }


        }
    }

    public static void stopWidget(Context aCtx,SharedPreferences msp)
    {
        if (msp.getBoolean("onBackgroundMode", false)
                && msp.getInt("ShowWidget", 0)==1 && Widget.mRootLayout != null)
            aCtx.stopService(new Intent(aCtx, Widget.class));
    }


    /**
     * Linear search of SmartPager.helpMeList for the first entry whose guid equals guid; it
     * returns that position. It returns -1 when the list is null or has no match, and also when an
     * entry's guid is null, because the NullPointerException is caught and logged. Positions shift
     * when entries are removed, so the index is valid only until the list changes.
     */
    public static int checkAlertDialogAlreadyOpen(String guid)
    {
        int index = -1;
        try {
            if (SmartPager.helpMeList != null) {
                for (int icount = 0; icount < SmartPager.helpMeList.size(); icount++) {
                    if (SmartPager.helpMeList.get(icount).getGuidAlarm().equals(guid)) {
                        index = icount;
                        break;
                    }
                }
            }
        } catch( Exception ee){
            Log.e("Ut.checkADAlreadyOpen",ee.toString());
        }

        return index;
    }

    /**
     * Shows a help-related message from an intent's extras, replacing the dialog already shown for
     * the same guid instead of stacking a new one. "otherHelp" and "codeBlue" go to showHelpAllert
     * with fixed title colours and the status appended after a blank line. Other kinds go to
     * showAllertHelpManage, coloured by the "Color" extra.
     */
    public static void manageMessageReceived(Context aContext, Activity activityChiamante,Bundle extras,String dentroA)
    {

        String title = "";
        String msg = "";
        String status = "";
        String color = "";
        String guid_alarm ="";

        if (extras != null) {
            title = extras.getString("Title");
            msg = extras.getString("Text");
            status = extras.getString("Status");
            color = extras.getString("Color");
            guid_alarm =  extras.getString("Guid");
        }

        // Replaces each two-character sequence of a backslash and the letter n with a real line
        // break, so the text shows on separate lines. When extras is null, msg stays the empty
        // string.
        msg = msg.replace("\\n" , "\n");

        int currIndex = Utils.checkAlertDialogAlreadyOpen(guid_alarm);
        AlertDialog newAlert = null;
        if (currIndex >= 0) {
            try {
                newAlert = SmartPager.helpMeList.get(currIndex).getHelpAlert();
            } catch (Exception e) {
                Log.e("Utils.showDialog", e.toString());
            }
        }

        if (dentroA.equals("otherHelp") || dentroA.equals("codeBlue")) {
            int Id = Color.parseColor("#ff0000");
            if (dentroA.equals("codeBlue"))
                Id = Color.parseColor("#00AEEF");
            status = "\n\n" + status;
            showHelpAllert(title, msg+status, Id,aContext,activityChiamante,newAlert,currIndex);
        } else {
            showAllertHelpManage(title, msg, Utils.getColorId(color),aContext,activityChiamante,newAlert,currIndex);
        }

        // Clearing the Bundle leaves it empty for any later reader of the same extras.
        if (extras != null)
            extras.clear();
    }

    /**
     * Removes the first help entry with this guid, if there is one. Failures in the lookup or the
     * removal are only logged.
     */
    public static void removeFromHelpList(String Guid)
    {
        int index = -1;
        try{
            index = Utils.checkAlertDialogAlreadyOpen(Guid);
            if (index >= 0) {
                removeFromHelpListById(index);
            }
        }catch(Exception e)
        {
            Log.e("Ut.removeFromHelpList",e.toString());
        }
    }

    /**
     * Removes the entry at a position. A negative index is ignored, and an out-of-range index or a
     * null list is caught and logged.
     */
    public static void removeFromHelpListById(int index)
    {
        try{

            if (index >= 0) {
                SmartPager.helpMeList.remove(index);
            }
        }catch(Exception e)
        {
            Log.e("removeFromHelpListById",e.toString());
        }
    }
    /**
     * Builds the taken-in-charge notice for a help request. Values from the extras are used unless
     * the alarm loaded from the database by guid has a non-empty title. In that case the title,
     * bed, time and who-took-charge values come from the database, and the title is also the
     * dialog heading; otherwise the "AlarmDescr" extra is the heading.
     */
    public static void manageTicHelpMeMessage(Bundle extras,Context aContext,Activity activityChiamante)
    {
        String title = "";
        String guid = "";
        String color = "";

        String nBed = "";
        String alarmDesc = "";
        String tic_help_me = "";
        String tic_help_me_ora = "";

        if (extras != null) {
            guid = extras.getString("guid");
            color = extras.getString("Color");
            nBed = extras.getString("Bed");
            alarmDesc = extras.getString("AlarmDescr");
            tic_help_me = extras.getString("WhoTic");
            tic_help_me_ora = extras.getString("DateTimeTic");
        }

        Allarme all = new Allarme(aContext);
        title  = aContext.getString(R.string.request_help);
        all.setAllarmeFromDB(guid);
        if (!all.getTitle().equals("")) {
            title = all.getTitle();
            nBed = all.getBed();
            tic_help_me_ora = all.getTic_help_me_ora();
            tic_help_me = all.getTic_help_me();
            alarmDesc = title ;
        }

        // The message reads: the help_tic_from text followed by who took charge, a blank line, the
        // bed text and number, then the help_tic_at text followed by the time.
        String msg = aContext.getString(R.string.help_tic_from) + tic_help_me + "\n\n " + aContext.getString(R.string.bed) + nBed + "\n" + aContext.getString(R.string.help_tic_at) + tic_help_me_ora;

        int currIndex = Utils.checkAlertDialogAlreadyOpen(guid);
        AlertDialog newAlert = null;
        // Unlike in manageMessageReceived, this lookup is not inside a try, so an exception from
        // the list reaches the caller.
        if (currIndex >= 0) {
            newAlert = SmartPager.helpMeList.get(currIndex).getHelpAlert();
        }

        showAllertHelpManage(alarmDesc, msg, Utils.getColorId(color),aContext,activityChiamante,newAlert,currIndex);
        if (extras != null)
            extras.clear();

        Log.v("BCKAC","postmessaggio");
    }

    /**
     * Shows a non-cancelable notice with a single back button. It replaces any dialog passed in
     * helpAlert and stores the new dialog in helpMeList at index before showing it, as
     * showHelpAllert does. The can-change flag is cleared, so CheckOnPause keeps this task in
     * front.
     */
    public static void showAllertHelpManage(String aTitle, String aMessage, int aColor,Context anActivity,
                                            Activity activityChiamante,AlertDialog helpAlert,int index)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activityChiamante);
        ((SmartPager)anActivity.getApplicationContext()).setCanChange(false);

        TextView titolo = new TextView(activityChiamante);
        titolo.setText(aTitle);
        titolo.setBackgroundColor(aColor);
        titolo.setGravity(Gravity.CENTER);
        titolo.setTextColor(Color.WHITE);
        titolo.setTextSize(20);

        TextView msg = new TextView(activityChiamante);
        msg.setText(aMessage);
        msg.setPadding(10,10,10,10);
        msg.setGravity(Gravity.CENTER);
        msg.setTextSize(15);

        builder.setCancelable(false);
        builder.setCustomTitle(titolo);
        builder.setView(msg);
        builder.setPositiveButton(anActivity.getString(R.string.back_string), new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.removeFromHelpListById(index);
                        Utils.StopAllNotifications(anActivity,"Utils","showAllertHelpManage","","");
                    }
                }).create();

        if (helpAlert != null) {
            try {
                helpAlert.dismiss();
            } catch (Exception ee) {
                sendLogMessage(anActivity, "UTI", "EXC-100", ee.getMessage(), Logger.LogType.Error);
            }

        }
        AlertDialog final_helpAlert = builder.create();

        try {
            if (index >= 0)
                SmartPager.helpMeList.get(index).setHelpAlert(final_helpAlert);
            final_helpAlert.show();
        } catch (Exception ee) {
            sendLogMessage(anActivity, "UTI", "EXC-101", ee.getMessage(), Logger.LogType.Error);
        }

    }





    /**
     * Sends the slide action for an alarm ("slAl"="1") and records an Info log entry with the PIN
     * and guid.
     */
    public static void sendSlide(String String_idAllarme,Context context)
    {
        SharedPreferences mioSharedPref= context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferences(context).
                getString("droidpager", "empty"), Context.MODE_PRIVATE);
        Map<String, String> messageParts = new HashMap<>();
        messageParts.put("slAl","1");
        messageParts.put("guid",String_idAllarme);
        messageParts.put("pager",ApolloConnection.getPin(mioSharedPref));
        ApolloConnection.sendMessage(messageParts,mioSharedPref,context);

        Utils.sendLogMessage(context,"DB","SLIDE","pager:" +  ApolloConnection.getPin(mioSharedPref) +"; guid:" + String_idAllarme +";", Logger.LogType.Info);
    }

    /**
     * Sends the reject action for an alarm ("rjAl"="1"); unlike sendSlide, it writes no log entry.
     */
    public static void sendRejectAlarm(String String_idAllarme,Context context) {
        SharedPreferences mioSharedPref = context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferences
                (context).
                getString("droidpager", "empty"), Context.MODE_PRIVATE);
        Map<String, String> messageParts = new HashMap<>();
        messageParts.put("rjAl", "1");
        messageParts.put("guid", String_idAllarme);
        messageParts.put("pager", ApolloConnection.getPin(mioSharedPref));
        ApolloConnection.sendMessage(messageParts, mioSharedPref, context);
    }


    /**
     * Returns field pos (1-based) of a '|'-separated HL7 segment, so "PV1|A|B" with pos 2 gives
     * "A". A pos past the end gives "". String.split drops trailing empty fields, so in "A|B||"
     * position 3 lies beyond the two kept fields and also gives "". A pos of 0 or less throws
     * inside the try, is logged, and gives "".
     */
    public static String getHL7(Context anActivity,String str,int pos)
    {
        String retString = "";
        try {

            String[] fields = str.split("\\|");
            if (fields.length > (pos-1))
                retString = fields[pos-1];

        } catch (Exception e)
        {
            Utils.sendLogMessage(anActivity,"UTI","EXC-003","field:"+pos+";message:" +str, Logger.LogType.Error);
        }
        return retString;
    }

    /**
     * Same 1-based field lookup, parsed as an int. An empty field gives 0, and a non-numeric field
     * gives -1 through strToInt. There is no length check, so a pos past the end throws
     * ArrayIndexOutOfBoundsException, which is logged at Base level and gives 0. For "X|7|abc",
     * pos 2 gives 7, pos 3 gives -1 and pos 5 gives 0.
     */
    public static int getHL7Int(Context anActivity, String str, int pos)
    {
        int retInt = 0;
        try {

            String[] fields = str.split("\\|");
            if (!fields[pos-1].equals(""))
                retInt = strToInt(anActivity,fields[pos-1],str);

        } catch (Exception e)
        {
            Utils.sendLogMessage(anActivity,"UTI","EXC-004","field:"+pos+"; message:" +str, Logger.LogType.Base);


        }
        return retInt;
    }

    /**
     * Component lookup inside one field, split on '^' with the same 1-based pos, so "A^B^C" with
     * pos 2 gives "B". Any exception, such as from a null str or pos 0, is swallowed, and "" is
     * returned without logging.
     */
    public static String getsubHl7(String str,int pos)
    {
        String retString = "";
        try {

            String[] fields = str.split("\\^");

            if (fields.length > pos-1) {
                retString = fields[pos - 1];
            }

        } catch (Exception e)
        {

        }
        return retString;
    }

    public static Drawable getDraw(int id, Context context)
    {
        return context.getDrawable(id);
    }

    /**
     * Ends a room silence for a bed ("sr"="2"), passing srForced as given.
     */
    public static void sendStopSilenceRoom(String BedId,Context context,String srForced)
    {
        SharedPreferences mioSharedPref= context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferences(context).
                getString("droidpager", "empty"), context.MODE_PRIVATE);
        Map<String, String> messageParts = new HashMap<>();
        messageParts.put("sr","2");
        messageParts.put("pager",ApolloConnection.getPin(mioSharedPref));
        messageParts.put("bedId",BedId);
        messageParts.put("srForced",srForced);
        ApolloConnection.sendMessage(messageParts,mioSharedPref,context);
    }


    /**
     * Routes a help-related intent by its action. "message", "myHelp", "otherHelp" and "codeBlue"
     * go to manageMessageReceived, which gives only "otherHelp" and "codeBlue" the special
     * colours; "ticHelpMe" goes to manageTicHelpMeMessage. Other actions are ignored, and a null
     * action throws NullPointerException.
     */
    public static void ManageHelpIntent(Context aContext,Activity aActivity, String action,Bundle
            extras)
    {
        if (action.equals("message") || action.equals("myHelp") || action.equals("otherHelp") ||
                action.equals("codeBlue"))
        {
            Utils.manageMessageReceived(aContext,aActivity,extras,action);
        }
        if (action.equals("ticHelpMe"))
        {
            manageTicHelpMeMessage(extras,aContext,aActivity);
        }
    }


    /**
     * When background mode is off and the can-change flag is false, the activity's task is moved
     * back to the front, so leaving the screen without that flag returns the user to it.
     * moveTaskToFront requires the REORDER_TASKS permission.
     */
    public static void CheckOnPause(Context anActivity,SmartPager aCTX,Activity aActivity,
                                    SharedPreferences mioSharedPref)
    {
        if (!mioSharedPref.getBoolean("onBackgroundMode", false)) {
            if (!aCTX.getCanChange())
            {
                ActivityManager manager = (ActivityManager) anActivity.getSystemService(Context.ACTIVITY_SERVICE);
                manager.moveTaskToFront(aActivity.getTaskId(), 0);
            }
        }

    }

    /**
     * Collapses the notification shade.
     */
    @SuppressLint("WrongConstant")
    public static void collapseNow(Context anActivity) {

        // Initialize 'collapsePanels' method.
        Object statusBarService = anActivity.getSystemService("statusbar");
        // The hidden StatusBarManager.collapsePanels method is looked up by reflection and invoked
        // on the "statusbar" system service. If the class or the method is not found, the stack
        // trace is printed and the method returns; errors from invoking it are printed the same
        // way rather than thrown.
        Class<?> statusBarManager = null;

        try {
            statusBarManager = Class.forName("android.app.StatusBarManager");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return;
        }

        Method collapseStatusBar = null;
        try {
            collapseStatusBar = statusBarManager.getMethod("collapsePanels");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return;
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
    }

    /**
     * Status icon for an alarm row. With Tic "1", status "5" gives alarm_tic_off and any other
     * status gives take_charge_ico. Otherwise, status "5" gives alarm_all_off and anything else
     * gives the empty drawable. A null tic or status throws NullPointerException.
     */
    public static int getTicOffImg(Allarme alarm){

        int retVal = -1;
        if (alarm.getTic().equals("1")){
            if (alarm.getStatus().equals("5"))
                retVal = R.drawable.alarm_tic_off;
            else
                retVal = R.drawable.take_charge_ico;
        } else {
            if (alarm.getStatus().equals("5"))
                retVal = R.drawable.alarm_all_off;
            else {
                retVal = R.drawable.empty;
            }
        }

        return retVal;
    }

    /**
     * A screen_portrait value of 1 (the default) locks the screen to portrait, and every other
     * stored value locks it to landscape, so neither setting leaves orientation unlocked.
     */
    public static void setOrientation(SharedPreferences msp,Activity currActivity)
    {
        int orientation = msp.getInt("screen_portrait", 1);
        if (orientation==1)
            currActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else {
            currActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }






    /**
     * Builds the status text for this pager. The first line comes from the hospital name and
     * department. Next comes "Pin: " plus TCPPIN, followed by " - " and the user name when someone
     * is logged in. In public mode the public_mode text goes first, and when assistenceMode is 1
     * the assistance-mode text is added as a last line.
     */
    public static String getTextStatus(SharedPreferences mioSharedPref, SmartPager anApli, Context aContext)
    {
        String name_logged = "";
        String StrPin = "";
        String retVal = "";

        if (anApli.getLoginName().equals("")) {
            StrPin = "Pin: " + mioSharedPref.getString("TCPPIN", "");
        } else {
            name_logged = anApli.getNameUser();
            StrPin = "Pin: " + mioSharedPref.getString("TCPPIN", "") + " - " + name_logged;
        }

        if (mioSharedPref.getBoolean("PUBLICMODE", false)) {
            StrPin = aContext.getString(R.string.public_mode) + "\n " + StrPin;

        }

        // Heading rules: with no department, the hospital name appears alone (possibly empty);
        // with no hospital name, the department appears alone; equal names appear once; otherwise
        // the form is "hospital - department". With hospital "H", department "D", PIN 123 and no
        // login, the result is "H - D\nPin: 123".
        if (anApli.getDepartment().equals("")) {
            retVal = mioSharedPref.getString("hospitalName", "") + "\n" + StrPin;
        } else {

            if (mioSharedPref.getString("hospitalName", "").equals("")) {

                retVal = anApli.getDepartment() + "\n" + StrPin;
            } else {
                if (mioSharedPref.getString("hospitalName", "").equals(anApli.getDepartment())) {
                    retVal = mioSharedPref.getString("hospitalName", "") + "\n" + StrPin;
                } else {
                    retVal = mioSharedPref.getString("hospitalName", "") + " - " + anApli.getDepartment() + "\n" + StrPin;
                }
            }
        }
        if (mioSharedPref.getInt("assistenceMode", 0) == 1)
            retVal = retVal + "\n" + aContext.getString(R.string.assistence_mode);
        return retVal;

    }

    /**
     * Same "Pin: ..." line as getTextStatus, without the hospital, department or mode text.
     */
    public static String getPinAndUser(SharedPreferences mioSharedPref, SmartPager anApli, Context aContext) {
        String name_logged = "";
        String StrPin = "";

        if (anApli.getLoginName().equals("")) {
            StrPin = "Pin: " + mioSharedPref.getString("TCPPIN", "");
        } else {
            name_logged = anApli.getNameUser();
            StrPin = "Pin: " + mioSharedPref.getString("TCPPIN", "") + " - " + name_logged;
        }

        return StrPin;
    }

    /**
     * Turns the application's connection-error code into a message, with admin wording when
     * getIsAdmin() is true and user wording otherwise. Code 0 and unlisted codes give "". Codes 4
     * and 5 use the admin strings for both audiences.
     */
    public static String getConnectionError (SmartPager anApli, Context aContext){

        String retVal = "";
        if (anApli.getConnectionError() != 0) {
            if (anApli.getIsAdmin()) {

                switch (anApli.getConnectionError()) {
                    case Utils.SPM_001_Check_Wifi:
                        retVal = aContext.getString(R.string.spm_001_admin);
                        break;
                    case Utils.SPM_002_Check_SmartPagerApollo:
                        retVal = aContext.getString(R.string.spm_002_admin);
                        break;
                    case 3:
                        retVal = aContext.getString(R.string.spm_003_admin);
                        break;
                    case 4:
                        retVal = aContext.getString(R.string.spm_004_admin);
                        break;

                    case 5:
                        retVal = aContext.getString(R.string.spm_005_admin);
                        break;

                    case Utils.SPM_100_Check_MobilePin:
                        retVal = aContext.getString(R.string.spm_100_admin);
                        break;
                }

            } else {
                switch (anApli.getConnectionError()) {
                    case Utils.SPM_001_Check_Wifi:
                        retVal = aContext.getString(R.string.spm_001_user);
                        break;
                    case Utils.SPM_002_Check_SmartPagerApollo:
                        retVal = aContext.getString(R.string.spm_002_user);
                        break;
                    case 3:
                        retVal = aContext.getString(R.string.spm_003_user);
                        break;
                    case 4:
                        retVal = aContext.getString(R.string.spm_004_admin);
                        break;

                    case 5:
                        retVal = aContext.getString(R.string.spm_005_admin);
                        break;

                    case Utils.SPM_100_Check_MobilePin:
                        retVal = aContext.getString(R.string.spm_100_user);
                        break;
                }

            }
        }

        return retVal;
    }


    /**
     * Asks for the patient ID on a monitor ("qpid"="1"), using the pager value passed in rather
     * than the stored PIN.
     */
    public static void sendPatientIdRequest(String bedId, String pager, Context context) {
        HashMap<String,String> messageParts = new HashMap<>();
        messageParts.put("monitor_id",bedId);
        messageParts.put("qpid", "1");
        messageParts.put("pager",pager);
        sendMessage(messageParts,context);
    }


    /**
     * Opens the working preferences file and passes the map to ApolloConnection.sendMessage, as
     * the other send helpers in this class do inline.
     */
    public static void sendMessage(HashMap<String,String> messageParts,Context context) {
        SharedPreferences mioSharedPref= context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferences(context).
                getString("droidpager", "empty"), Context.MODE_PRIVATE);
        ApolloConnection.sendMessage(messageParts,mioSharedPref,context);
    }


    /**
     * Starts an external viewer through an implicit intent with a custom action, with the medical
     * number in the "medicalNo" extra; an empty number does nothing. If no installed app handles
     * the action, startActivity throws ActivityNotFoundException, which is not caught here.
     */
    public static void LaunchMobileViewer(String medical_no, Context aContext)
    {
        if (medical_no.length()>0)
        {
            SharedPreferences mioSharedPref= aContext.getSharedPreferences(PreferenceManager.getDefaultSharedPreferences(aContext).
                    getString("droidpager", "empty"), Context.MODE_PRIVATE);

            Intent intent = new Intent();
            intent.setAction("com.mindray.cmsviewer.SHOW_ACTIVITY");

            intent.putExtra("medicalNo", medical_no);
            aContext.startActivity(intent);

        }
    }

    /**
     * Before opening ShowVideo with the URL, it clears the bed-list task flag and records
     * ShowVideo as the active display. It also sets the can-change flag to true, so CheckOnPause
     * does not pull the previous screen back in front.
     */
    public static void askVideoPage(String aUrl, Context anActivity) {
        SmartPager app = (SmartPager) anActivity.getApplicationContext();
        app.setBedListTaskActive(false);
        app.setCanChange(true);
        app.setActiveShowVideoAcrivity();
        Intent intentSP = new Intent(anActivity, ShowVideo.class);
        intentSP.setAction("show_video");
        intentSP.putExtra("url",aUrl);
        anActivity.startActivity(intentSP);
    }



   /**
    * Cancels every notification the app has posted, but only when the current and received alarm
    * IDs are equal; the dialog buttons pass "" for both, so they always cancel. Either way it logs
    * a line naming the caller and both IDs, prefixed "NO_" when nothing was cancelled, for example
    * "NO_STOP_NOTIFICATION - Function:X - Method:Y - CurrentAlarm:a - ReceivedAlarm:b". A null
    * current ID throws NullPointerException.
    */
   public static void StopAllNotifications(Context aContext,String Function,String Metodo,String AlarmCorrent,String AlarmReceived) {
       String messaggio = "STOP_NOTIFICATION";
       messaggio = messaggio + " - Function:" + Function;
       messaggio = messaggio + " - Method:" + Metodo;
       messaggio = messaggio + " - CurrentAlarm:" + AlarmCorrent;
       messaggio = messaggio + " - ReceivedAlarm:" + AlarmReceived;

       if (AlarmCorrent.equals(AlarmReceived)) {
           NotificationManager notificationManager = (NotificationManager) aContext.getSystemService(Context.NOTIFICATION_SERVICE);
           notificationManager.cancelAll();
       } else
           messaggio = "NO_" + messaggio;


       Log.i("MM",messaggio);
       sendLogMessage(aContext,"Utils","StopNotifications",messaggio, Logger.LogType.Base);

   }

    /**
     * Asks for a user name and password in a non-cancelable dialog. On OK it POSTs them
     * form-encoded, together with the application's department, to server_ipaddress +
     * "/loginfrompager". The request runs on AsyncTask's thread pool and its result goes to
     * processLoginResult; aCallBack runs only when that reports success. Back closes the dialog
     * without calling aCallBack.
     */
    public static void requestAuthorization(String server_ipaddress , final Context context, final MyCallBack aCallBack) {
        LinearLayout layoutDialog = new LinearLayout(context);
        layoutDialog.setOrientation(LinearLayout.VERTICAL);

        final EditText username_text = new EditText(context);

        username_text.setInputType(InputType.TYPE_CLASS_TEXT);
        username_text.setHint(R.string.username_title);

        layoutDialog.addView(username_text);

        final EditText userpassword_text = new EditText(context);
        userpassword_text.setHint(R.string.password_title);
        userpassword_text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);


        layoutDialog.addView(userpassword_text);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setIcon(R.drawable.password);
        Utils.setTitleBuilder(builder,context.getString(R.string.login));
        builder.setView(layoutDialog);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.back_string, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).create();
        builder.setPositiveButton(R.string.ok_string, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                SmartPager aCTX = (SmartPager) context.getApplicationContext();

                RequestPackage p = new RequestPackage();
                p.setMethod("POST");
                p.setResource("loginfrompager");
                p.setJwt("");
                p.setContentType("application/x-www-form-urlencoded");

                p.setUrl(server_ipaddress + "/" + p.getResource());
                // Each value is trimmed and percent-encoded with Uri.encode, so a '&' or '='
                // inside a password cannot split the form fields; "a&b" is sent as "a%26b".
                p.setPayload("username=" + Uri.encode(username_text.getText().toString().trim()) +
                        "&userpassword=" + Uri.encode(userpassword_text.getText().toString().trim()) +
                        "&userdepartment=" + Uri.encode(aCTX.getDepartment()));

                AsyncHttpClient loginClient = new AsyncHttpClient(context, new MyCallBack() {
                    @Override
                    public void execute(Context aContext, boolean error, String errorMessage) throws Exception {
                        if (Utils.processLoginResult(aContext, error, errorMessage))
                            aCallBack.execute(aContext, true, errorMessage);
                    }
                });

                loginClient.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, p);

            }
        }).create();

        builder.create().show();

    }

    /**
     * On error it shows a warning dialog with "Login Error " followed by the message and returns
     * false; otherwise it returns true and shows nothing. The context passed in must be able to
     * host a dialog, such as an Activity.
     */
    private static boolean processLoginResult(Context context, boolean error,String errorMessage) {

        if (error)
        {

            LinearLayout layoutDialog = new LinearLayout(context);
            layoutDialog.setOrientation(LinearLayout.VERTICAL);

            TextView errorTextView = new TextView(context);
            errorTextView.setText("Login Error " + errorMessage);
            layoutDialog.addView(errorTextView);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setIcon(R.drawable.password);
            builder.setTitle("Warning");
            builder.setView(layoutDialog);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.ok_string, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            }).create();
            builder.create().show();
            return false;

        }
        return true;

    }


    /**
     * Maps a display number to its activity class. Numbers 0 to 4 match the codes
     * sendIntentToActivity switches on, and 5 to 12 cover the remaining screens. Any other number
     * throws IllegalStateException, so forceResumeLastActivity must pass only 0 to 12.
     */
    public static Class getActivityClass(int numberClass){

        Class retClass = null;
        switch (numberClass){
            case 0:
                retClass = MainActivity.class;
                break;
            case 1:
                retClass = AlarmList.class ;
                break;
            case 2:
                retClass = AlarmDetail.class;
                break;
            case 3:
                retClass = AlarmRealtime.class;
                break;
            case 4:
                retClass =  ViewAlarm.class;
                break;
            case 5:
                retClass =  ConfigurationActivity.class;
                break;
            case 6:
                retClass =  NewDeviceConnected.class;
                break;
            case 7:
                retClass =  BedListActivity.class;
                break;
            case 8:
                retClass =  DeviceListActivity.class;
                break;
            case 9:
                retClass =  DeviceDetailActivity.class;
                break;
            case 10:
                retClass =  AlarmMainStationActivity.class;
                break;
            case 11:
                retClass =  ShowVideo.class;
                break;
            case 12:
                retClass =  ADTInfoActivity.class;
                break;
            default:
                throw new IllegalStateException("getActivityClass - Unexpected value: " + numberClass);
        }

        return retClass;

    }

    /**
     * Acts only while SmartPager.appInBackground is true. It relaunches the screen numbered
     * spActivity through sendGenericIntent, which also stores that number as the active display
     * and channBool as the can-change flag.
     */
    public static void forceResumeLastActivity(Context anActivity,int spActivity,boolean channBool,SharedPreferences mioSharedPref) {
      if (SmartPager.appInBackground) {
          Intent intentSP = new Intent(anActivity, getActivityClass(spActivity));
          sendGenericIntent(intentSP,anActivity,mioSharedPref,spActivity,channBool);
      }
    }

    /**
     * length is passed straight to Toast.makeText, so it should be Toast.LENGTH_SHORT or
     * Toast.LENGTH_LONG.
     */
    public static void showToastMessage(Context aC, String message,int length) {
        Toast.makeText(aC, message, length)
                .show();
    }

    /**
     * Returns the SetBrand preference, with the default from Constants when unset; getAlarmDefault
     * compares it to choose brand-specific icons.
     */
    public static int currentBrand(SharedPreferences msp) {

        return msp.getInt("SetBrand", Constants.BrandSWT);
    }

    /**
     * Raises the low-battery notification when three conditions hold: the cached level is below
     * LOWPERCENTBATTERY (default "20"), it is lower than the level saved at the previous call, and
     * ChannBool is true. The current level is saved either way. With a threshold of 20, a drop
     * from 18 to 17 notifies once, and a repeat call at 17 does not. The saved level starts at 0,
     * so no warning fires until a level has been stored.
     */
    public static void generateLowBatteryNotification(Context aContext,boolean ChannBool)
    {
        SharedPreferences mioSharedPref= aContext.getSharedPreferences(PreferenceManager.getDefaultSharedPreferences(aContext).
                getString("droidpager", "empty"), aContext.MODE_PRIVATE);
        // aContext is cast directly rather than through getApplicationContext(), so callers must
        // pass the SmartPager application object itself; an Activity context throws
        // ClassCastException.
        SmartPager aCtx =(SmartPager)aContext;
        int lowLevel = Utils.strToInt(aContext, mioSharedPref.getString("LOWPERCENTBATTERY","20"), "getBatteryLevel");
        int lastBatteryLevel = mioSharedPref.getInt("LASTBATTERYLEVEL",0);
        int actualLevel = aCtx.getBattery();

        if (actualLevel < lowLevel && actualLevel < lastBatteryLevel && ChannBool)

            //                                      Riprodurre suoneria BATTERIA
            {
                aCtx.setOldBatteryLev(aCtx.getBattery());

                Utils.sendNotificationBattery(aContext,"BatteryLow",
                        "batteryLow",R.drawable.battery0,mioSharedPref);



            }

        putEditInt(mioSharedPref, "LASTBATTERYLEVEL", actualLevel);

    }


    /**
     * Three-line about text: the app name, then the version label with versione, then the web_site
     * and contact_us strings on separate lines.
     */
    public static String getAbout(Context aContext,SharedPreferences mioSharedPref,String versione,int limite) {
        String retVal = "";
        retVal = "SmartPager " + '\n' + aContext.getString(R.string.version) + " " + versione;
        retVal = retVal + '\n' + aContext.getString(R.string.web_site);
        retVal = retVal + '\n' + aContext.getString(R.string.contact_us);
        return retVal;

    }

    /**
     * One-line form: "SmartPager " followed by the version label, a space and versione.
     */
    public static String getAboutSimple(Context aContext,SharedPreferences mioSharedPref,String versione,int limite) {
        return "SmartPager " + "" + aContext.getString(R.string.version) + " " + versione;

    }

    /**
     * Only the version label and versione, separated by a space.
     */
    public static String getAboutOnlyVersion(Context aContext,SharedPreferences mioSharedPref,String versione,int limite) {
        return aContext.getString(R.string.version) + " " + versione;

    }

    /**
     * Returns the empty drawable whatever the trend value.
     */
    public static int getImgTrend(int trend){
        return R.drawable.empty;
    }
}
