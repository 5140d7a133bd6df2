/*
 * Reacts to any broadcast it receives, without checking the action, by marking the main activity
 * as the active display on the SmartPager application object and then launching MainActivity with
 * the action "start".
 */
package it.swt.smartpager.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import it.swt.smartpager.Activity.MainActivity;
import it.swt.smartpager.SmartPager;

public class BootupReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("onReceive: ", "Bootcompleted start");
                
                Intent mainActivityIntent = new Intent(context, MainActivity.class);
                mainActivityIntent.setAction("start");
                SmartPager appContext = (SmartPager) context.getApplicationContext();
                // The application-level state is updated before the activity is started.
                appContext.setActiveDisplayMainActivity();
                
                // A receiver's Context is not an Activity, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK or Android throws.
                mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mainActivityIntent);

                Log.d("onReceive: ", "Bootcompleted end");

            }
}
