/*
 * Watches connectivity broadcasts and, unless the app was manually stopped, handles only Wi-Fi
 * events while Utils.ServiceRunning reports the service running. A Wi-Fi DISCONNECTED state raises
 * the application's SecDisconnected value to at least 9. Any exception is reported through
 * Utils.sendLogMessage with tag "WIFI" at Error level, not rethrown.
 */
package it.swt.smartpager.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import it.swt.smartpager.Classes.Logger;
import it.swt.smartpager.SmartPager;
import it.swt.smartpager.Utilities.Utils;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        SmartPager appContext = (SmartPager) context.getApplicationContext();
        SharedPreferences settings = context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferences(context).getString("droidpager", "empty"), Context.MODE_PRIVATE);
        try {
            // After a manual stop, the broadcast is ignored entirely.
            if (!appContext.getManuallyStopped()) {
                // The extra may be absent from the broadcast, hence the null check below.
                NetworkInfo netInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

                if (netInfo != null) {
                    if (netInfo.getType() == ConnectivityManager.TYPE_WIFI &&  Utils.ServiceRunning(context)) {

                        if (netInfo.getState() == NetworkInfo.State.DISCONNECTED ) {
                            // This only ever raises the value: 3 becomes 9, while 12 stays 12.
                            if(appContext.getSecDisconnected() < 9)
                            {
                                appContext.setSecDisconnected(9);
                            }
                        }



                        if (netInfo.getState() == NetworkInfo.State.CONNECTED) {

                        }
                    }
                }
            }
        } catch (Exception e) {
            // The exception message can be null, and is sent as it is.
            Utils.sendLogMessage(context, "WIFI", "EXC-", e.getMessage(), Logger.LogType.Error);
        }

    }
}
