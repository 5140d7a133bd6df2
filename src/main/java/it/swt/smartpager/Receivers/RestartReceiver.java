/*
 * Restarts the user interface: it first calls Utils.sendNumAllNotTic, then marks the main activity
 * as the active display and launches MainActivity with action "start" in a new task.
 */
package it.swt.smartpager.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import it.swt.smartpager.Activity.MainActivity;
import it.swt.smartpager.SmartPager;
import it.swt.smartpager.Utilities.Utils;

public class RestartReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("Restart Activity", "Restart Receiver");
        
        // Runs before the activity launch.
        Utils.sendNumAllNotTic(context);
        
        Intent mainActivityIntent = new Intent(context, MainActivity.class);
        SmartPager appContext = (SmartPager) context.getApplicationContext();
        appContext.setActiveDisplayMainActivity();
        
        mainActivityIntent.setAction("start");
        // Needed because this Context is not an Activity.
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(mainActivityIntent);

    }
    
}
