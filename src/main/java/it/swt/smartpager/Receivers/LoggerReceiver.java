/*
 * Turns "it.swt.smartpager.writeLog" broadcasts into entries written by Logger, passing on the
 * class, method, message, numeric log type and event time that the sender put in the extras. Other
 * actions, and null intents or actions, are ignored after the Logger is built.
 */
package it.swt.smartpager.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import it.swt.smartpager.Classes.Logger;

public class LoggerReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("LOG_SP_ON_RECEIVE ","onReceive - Enter");
        // The name of the private preferences file is itself stored in the default preferences
        // under "droidpager", falling back to "empty" when unset.
        SharedPreferences settings = context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferences(context).getString("droidpager", "empty"), Context.MODE_PRIVATE);
        int askLog = settings.getInt("askLog", 0);
        // A new Logger is created on every broadcast, even when the action does not match; askLog
        // defaults to 0 when absent.
        Logger logger = new Logger(context, "smartpagerlog" , "smartpager", true, true, askLog);
        // Both null checks come first so equals is never called on a null action.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("it.swt.smartpager.writeLog")) {
                String clazz = intent.getStringExtra("clazz");
                String method = intent.getStringExtra("method");
                String message = intent.getStringExtra("message");
                // A missing extra gives 0, which Logger.logTypefromInteger converts into a
                // LogType.
                int logtype = intent.getIntExtra("logtype", 0);
                String datetimeevent = intent.getStringExtra("datetimeevent");

                Log.d("LOG_SP_ON_RECEIVE ","message - " + message);

                logger.writeLog(clazz, method, message, Logger.logTypefromInteger(logtype), datetimeevent);
                Log.d("WRITE_LOG_LOCAL_DB","message " + message);
            }
        }
    }

}
