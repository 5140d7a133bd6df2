/*
 * Keeps a single overlay window, holding an image button, near the top right corner over other
 * apps for as long as the service lives. onCreate builds the button, adds it through the window
 * manager, publishes it in the static mRootLayout and asks Utils.updateWidget to colour it from
 * the stored preferences; onDestroy removes it and clears the field. setButtonColor is static so
 * code holding no reference to the service can recolour the button, and it does nothing while no
 * button is shown. If adding the window fails, the service stops itself without setting
 * mRootLayout.
 */
package it.swt.smartpager.Activity;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import it.swt.smartpager.Classes.Logger;
import it.swt.smartpager.R;
import it.swt.smartpager.SmartPager;
import it.swt.smartpager.Utilities.Utils;

/**
 * Floating button of only-service mode, shown over other apps while this service runs (started
 * and stopped by Utils.startWidget / stopWidget). Its colour follows the connection state through
 * setButtonColor; a tap brings the app's current screen back.
 */
public class Widget extends Service {

    /** The view shown over other apps, null while nothing is shown. */
    public static View mRootLayout;
    /**
     * Kept from onCreate, so onDestroy can remove the same view.
     */
    private WindowManager mWindowManager;

    public static void setButtonColor(int resId) {
        if (mRootLayout != null)
            mRootLayout.setBackgroundResource(resId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, not bound; returning null refuses binding.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 56 dp in pixels. For example, density 2.0 gives 112 px, and the padding below is 112 / 6
        // = 18 px on each side.
        int size = (int) (56 * getResources().getDisplayMetrics().density);
        ImageView button = new ImageView(this);
        button.setImageResource(R.drawable.alarm);
        button.setPadding(size / 6, size / 6, size / 6, size / 6);
        // Shows the not-connected background until updateWidget applies the stored state.
        button.setBackgroundResource(R.drawable.widget_not_connected);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Utils.sendLogMessage(getApplicationContext(), SmartPager.LOG_WIDGET, "onClick", "back to the app", Logger.LogType.Advanced);
                Utils.forceSentIntent(getApplicationContext(), false, true);
            }
        });

        // A fixed square overlay window. It is not focusable, so key input stays with the app
        // underneath, and it is translucent so the background drawable's transparent parts show
        // through.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.END;
        // Offset two button sizes below the top edge, for example 224 px at density 2.0.
        params.y = size * 2;
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        try {
            mWindowManager.addView(button, params);
            // Set only after addView succeeds, so onDestroy removes only a window that was
            // actually added.
            mRootLayout = button;
        } catch (RuntimeException e) {
            // Without the overlay permission the window is refused.
            Utils.sendLogMessage(getApplicationContext(), SmartPager.LOG_WIDGET, "onCreate", e.toString(), Logger.LogType.Error);
            // After stopSelf the method returns, so nothing is logged as shown and no colour
            // update runs for a window that doesn't exist.
            stopSelf();
            return;
        }
        Utils.sendLogMessage(getApplicationContext(), SmartPager.LOG_WIDGET, "onCreate", "shown", Logger.LogType.Advanced);
        SharedPreferences sp = getSharedPreferences(PreferenceManager.getDefaultSharedPreferences(this)
                .getString("droidpager", "empty"), MODE_PRIVATE);
        // Applies the stored connection state's colour in place of the initial not-connected one.
        Utils.updateWidget(sp, this);
    }

    @Override
    public void onDestroy() {
        // Null when addView failed, so removeView is never called on a view that was never added.
        if (mRootLayout != null) {
            mWindowManager.removeView(mRootLayout);
            mRootLayout = null;
            Utils.sendLogMessage(getApplicationContext(), SmartPager.LOG_WIDGET, "onDestroy", "removed", Logger.LogType.Advanced);
        }
        super.onDestroy();
    }
}
