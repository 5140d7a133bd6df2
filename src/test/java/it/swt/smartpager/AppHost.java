/*
 * Plays the Android system's part for the app in Robolectric tests. Tests act through launch,
 * home, scan and start, then move time forward with step, run or until. Each step advances the
 * main looper and the wall clock together, fires the alarms that are due, and then handles what
 * the app asked for. It drains the service stop and start queues and the started-activity queue,
 * and finishes screens that called finish. It repeats until a pass has nothing new. The screens
 * map acts as the back stack, and askers links each screen started for a result to the screen that
 * receives that result in finish.
 */
package it.swt.smartpager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import it.swt.smartpager.Activity.PermissionsActivity;

/**
 * The host's part, as Android would do it, for the app under Robolectric: it starts each activity
 * and service the app asks for, hands new intents to a running singleTask screen (clearing the
 * screens above it), finishes what the app finishes and runs the main looper in step with the
 * real clock, since the app's network threads run in real time.
 */
public class AppHost {

    public final Application app = RuntimeEnvironment.getApplication();
    /** Running screens, the one in front last. */
    private final LinkedHashMap<Class<?>, ActivityController<? extends Activity>> screens = new LinkedHashMap<>();
    /**
     * Keyed by service class, so a second start of a running class reuses its controller and only
     * delivers onStartCommand again; insertion order is also the order listServices reports.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /** Intents the app started that leave it (system settings, browser, other apps). */
    public final List<Intent> external = new ArrayList<>();
    /** Intents the app started for a result (startActivityForResult), until the host starts them. */
    private final List<Intent> forResult = new ArrayList<>();
    /** Screens started for a result, with the screen that asked: it gets their result when they finish. */
    private final Map<Class<?>, Activity> askers = new LinkedHashMap<>();

    public AppHost() {
        // What a device has and Robolectric lacks: an ANDROID_ID and a sticky battery state.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-pager-1");
        // Sticky, so a receiver that registers later for ACTION_BATTERY_CHANGED still gets it at
        // once: level 80 of scale 100 reads as 80 percent.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /** Grants what the user grants on the permission screens and in the system settings. */
    public AppHost grantAll() throws Exception {
        // Grants exactly the permissions the manifest requests, read back from the package info,
        // so a permission added to the manifest is granted here too.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        // Special accesses that runtime permissions don't cover: drawing overlays, Do Not Disturb
        // policy access and the battery-optimization exemption for this package.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        return this;
    }

    /** The app's own settings: the private file that the default preference "droidpager" names. */
    public SharedPreferences settings() {
        // Two-level lookup: the default preferences hold, under "droidpager", the name of the
        // settings file. When that key is absent, the file named "empty" is read.
        return app.getSharedPreferences(PreferenceManager.getDefaultSharedPreferences(app).getString("droidpager", "empty"), Context.MODE_PRIVATE);
    }

    /** Points the app's settings at the server stand-in, as a provisioned pager with this PIN. */
    public AppHost provisioned(StandIn server, String pin) {
        settings().edit().putString("TCPHOST", "127.0.0.1").putString("TCPPORT", String.valueOf(server.stompPort))
                .putString("TCPPIN", pin).commit();
        return this;
    }

    /** Taps the launcher icon. */
    public Activity launch() {
        // Goes through start like any intent the app sends, so PermissionsActivity becomes the
        // first entry of screens; step then runs whatever that screen starts or finishes, and
        // front returns the result.
        start(new Intent(app, PermissionsActivity.class).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        step();
        return front();
    }

    /** Presses Home: the screen in front pauses and stops; a later start brings it back (restart, start, resume). */
    public void home() {
        // Only pauses and stops: the activity stays in screens, and a later start sees mStopped
        // set and calls restart before newIntent and resume.
        screens.get(front().getClass()).pause().stop();
        step();
    }

    /**
     * The camera and the user on zxing's capture screen in front: it decodes this code and the
     * screen finishes with the result zxing returns for it.
     */
    public void scan(String code) {
        // The capture screen must be in front; its result leaves through finish in the next step,
        // which hands it to the screen recorded in askers.
        Activity capture = front();
        // The same result intent zxing's CaptureManager builds, with format CODE_128 and no raw
        // bytes, result points or image path.
        capture.setResult(Activity.RESULT_OK, CaptureManager.resultIntent(
                new BarcodeResult(new Result(code, null, null, BarcodeFormat.CODE_128), null), null));
        capture.finish();
        step();
    }

    public Activity front() {
        Activity a = null;
        // start and finish keep screens as a stack in insertion order, so the last value is the
        // front screen; null when no screen runs.
        for (ActivityController<? extends Activity> c : screens.values()) a = c.get();
        return a;
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T screen(Class<T> cls) {
        // Looked up by the exact class, so a subclass of cls is not found; null when that screen
        // was never started or has already finished.
        ActivityController<? extends Activity> c = screens.get(cls);
        return c == null ? null : (T) c.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> c = services.get(cls);
        return c == null ? null : (T) c.get();
    }

    /** Runs the main looper and the host for ms of real time. */
    public void run(long ms) {
        // do-while, so even ms of 0 runs one step; since each step sleeps 50 ms, run(200) does at
        // most four rounds.
        long end = System.currentTimeMillis() + ms;
        do { step(); } while (System.currentTimeMillis() < end);
    }

    /** Runs until the condition holds; false when timeoutMs passed first. */
    public boolean until(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is tested only after a step, so the app always gets a round first; a
        // timeout of 0 returns false without stepping.
        while (System.currentTimeMillis() < end) {
            step();
            if (done.getAsBoolean()) return true;
        }
        return false;
    }

    /** One round: 50 ms of looper time and of real time, the alarms due, then what the app asked for. */
    public void step() {
        // Advances the looper clock and runs what falls due; the matching real sleep keeps
        // wall-clock time in step for threads outside the looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try { Thread.sleep(50); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        // the alarms due go off (a repeating one comes back an interval later)
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // RTC alarms are compared with wall time and the others with elapsedRealtime, which the
        // looper's idleFor moves forward.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            boolean rtc = a.type == AlarmManager.RTC || a.type == AlarmManager.RTC_WAKEUP;
            if (a.triggerAtTime <= (rtc ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) alarms.fireAlarm(a);
        }
        // Repeats while a pass stopped or started a service, started an activity or finished a
        // screen, since each of these can make the app ask for more; the final idle runs what they
        // posted.
        boolean more = true;
        while (more) {
            more = false;
            Intent i;
            // stops first: a restart (stopService, then start) must end with a new instance
            while ((i = shadowOf(app).getNextStoppedService()) != null) { stopService(i); more = true; }
            while ((i = shadowOf(app).getNextStartedService()) != null) { startService(i); more = true; }
            // Robolectric hands started activities back newest first: start them in the order asked
            List<Intent> asked = new ArrayList<>();
            while ((i = shadowOf(app).getNextStartedActivity()) != null) asked.add(0, i);
            // The for-result queue is drained before the starts below, so start can find a
            // for-result intent in forResult and record the asker; negative request codes are
            // plain starts.
            for (ShadowActivity.IntentForResult r; (r = shadowOf(app).getNextStartedActivityForResult()) != null; ) {
                if (r.requestCode >= 0) forResult.add(r.intent);
            }
            for (Intent a : asked) { start(a); more = true; }
            // Walks a copy because finish removes from screens; a screen that called finish in
            // onCreate is caught in this same pass.
            for (ActivityController<? extends Activity> c : new ArrayList<>(screens.values())) {
                if (c.get().isFinishing()) { finish(c); more = true; }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Class<?> target(Intent intent) {
        // An intent without an explicit component, or one whose component the package manager
        // can't resolve (the exception returns null), counts as leaving the app.
        if (intent.getComponent() == null) return null;
        try {
            ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
            // An activity-alias resolves to its targetActivity, so the alias and the real class
            // share one entry in screens.
            return Class.forName(info.targetActivity != null ? info.targetActivity : info.name);
        } catch (Exception e) {
            return null;
        }
    }

    /** Starts a screen, or hands the intent to the running one (singleTask). */
    public void start(Intent intent) {
        Class<?> cls = target(intent);
        // External intents are only recorded, for tests to inspect; nothing is started for them.
        if (cls == null) { external.add(intent); return; }
        Activity front = front();
        ActivityController<? extends Activity> c = screens.get(cls);
        // A running screen is treated as singleTask whatever the manifest says. With screens Main,
        // BedList and DeviceList and an intent for Main, BedList is finished first. DeviceList is
        // finished next, and as the front screen its finish restarts and resumes Main. Main is
        // then paused, so onNewIntent arrives while it is paused, and is resumed again.
        if (c != null) {
            List<Class<?>> above = new ArrayList<>(screens.keySet());
            for (Class<?> k : above.subList(above.indexOf(cls) + 1, above.size())) finish(screens.get(k));
            if (stopped(c.get())) c.restart(); // onRestart and onStart
            else c.pause();
            // onNewIntent reaches the activity before onResume, the order Android uses for a
            // paused activity.
            c.newIntent(intent).resume();
            return;
        }
        // A new screen covers the front one, so that one is paused and stopped first unless Home
        // already stopped it.
        if (front != null && !stopped(front)) screens.get(front.getClass()).pause().stop();
        // Only an intent that came through startActivityForResult is in forResult; the covered
        // screen is stored as asker under the new class, so a later for-result start of the same
        // class replaces it.
        if (forResult.remove(intent) && front != null) askers.put(cls, front);
        @SuppressWarnings("unchecked")
        ActivityController<? extends Activity> n = Robolectric.buildActivity((Class<? extends Activity>) cls, intent);
        screens.put(cls, n);
        // setup runs create, start, postCreate, resume and visible, so the new screen is resumed
        // and in front once start returns.
        n.setup();
    }

    /** Whether the screen is stopped (Home, or covered by another), as the activity itself keeps it. */
    private static boolean stopped(Activity a) {
        // Reads Activity's private mStopped by reflection, so the answer follows the lifecycle
        // calls the activity actually received rather than a record kept here.
        return ReflectionHelpers.getField(a, "mStopped");
    }

    private void finish(ActivityController<? extends Activity> c) {
        // Must be read before c is removed, because front is the last entry of screens.
        boolean wasFront = c.get() == front();
        screens.remove(c.get().getClass());
        // Only the front screen is resumed, so only it needs a pause; a covered screen was already
        // stopped by start.
        if (wasFront) c.pause();
        c.stop().destroy();
        ActivityController<? extends Activity> back = null;
        for (ActivityController<? extends Activity> o : screens.values()) back = o;
        if (wasFront && back != null) back.restart(); // onRestart and onStart
        // what it set with setResult goes to the screen that asked for it, before that one resumes
        Activity asker = askers.remove(c.get().getClass());
        // The result goes only to the same asker instance while it still runs; an asker that was
        // finished or rebuilt meanwhile gets nothing.
        if (asker != null && screen(asker.getClass()) == asker) {
            // Passes the finishing screen's starting intent, its result code and its result data
            // to the asker's onActivityResult.
            shadowOf(asker).receiveResult(c.get().getIntent(), shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
        }
        // Resume comes last, so the asker sees onActivityResult before onResume.
        if (wasFront && back != null) back.resume();
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        Class<? extends Service> cls;
        try {
            // A class not on the test classpath, or an implicit intent with no component (the
            // exception lands in the same catch), counts as another app's service and is only
            // recorded.
            cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (Exception e) {
            external.add(intent);
            return;
        }
        ServiceController<? extends Service> c = services.get(cls);
        // The first start creates the service and publishes the running list; later starts of the
        // same class only deliver onStartCommand.
        if (c == null) {
            c = Robolectric.buildService(cls, intent).create();
            services.put(cls, c);
            listServices();
        }
        // Flags 0 and start id 1 on every start, so the service sees the same start id each time.
        c.withIntent(intent).startCommand(0, 1);
    }

    private void stopService(Intent intent) {
        for (Class<?> k : new ArrayList<>(services.keySet())) {
            // Matches by class name over a copy of the keys, since remove changes the map; a stop
            // for a service that isn't running only refreshes the list.
            if (k.getName().equals(intent.getComponent().getClassName())) services.remove(k).destroy();
        }
        listServices();
    }

    /** What ActivityManager.getRunningServices tells the app. */
    private void listServices() {
        // Rebuilt from services on every call, so the list always matches it; every entry is
        // reported as started.
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (Class<?> k : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, k);
            info.started = true;
            running.add(info);
        }
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(running);
    }

    /** Stops every screen and service, as the system does when the process ends. */
    public void close() {
        List<ActivityController<? extends Activity>> all = new ArrayList<>(screens.values());
        // From the top down, so each finish hits the front screen and the one below is restarted
        // and resumed in turn, as repeated Back presses would do.
        for (int k = all.size() - 1; k >= 0; k--) finish(all.get(k));
        // Destroys services directly, without going through stopService or the queues that step
        // drains.
        for (ServiceController<? extends Service> s : services.values()) s.destroy();
        services.clear();
        listServices();
    }

    /**
     * What the system does at once on stopService: the service leaves ActivityManager's running
     * list (the host destroys it at its next step). Registered in robolectric.properties.
     */
    @Implements(className = "android.app.ContextImpl")
    public static class ServiceStops extends ShadowContextImpl {
        @Implementation
        @Override
        protected boolean stopService(Intent name) {
            // Updates the running list at once, because the host destroys the service only at its
            // next step and the app may call getRunningServices in between; a stop with no
            // component removes nothing.
            ActivityManager am = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
            List<ActivityManager.RunningServiceInfo> running = new ArrayList<>(am.getRunningServices(Integer.MAX_VALUE));
            running.removeIf(s -> name.getComponent() != null && s.service.getClassName().equals(name.getComponent().getClassName()));
            shadowOf(am).setServices(running);
            // super still queues the stop, so step later destroys the service.
            return super.stopService(name);
        }
    }

    /**
     * What the system does on PendingIntent.getActivity with FLAG_UPDATE_CURRENT: the matching
     * PendingIntent's extras are replaced by the new ones (Robolectric's keeps the old ones and adds
     * the new). Registered in robolectric.properties.
     */
    @Implements(PendingIntent.class)
    public static class UpdateCurrent extends ShadowPendingIntent {
        @Implementation
        protected static PendingIntent getActivity(Context context, int requestCode, Intent intent, int flags) {
            // Robolectric's own getActivity builds or finds the PendingIntent. With
            // FLAG_UPDATE_CURRENT, the saved intent's extras are swapped wholesale for the new
            // ones, so a key missing from the new intent disappears. p is null when nothing is
            // made, as with FLAG_NO_CREATE and no match.
            PendingIntent p = ShadowPendingIntent.getActivity(context, requestCode, intent, flags);
            if (p != null && (flags & PendingIntent.FLAG_UPDATE_CURRENT) != 0) shadowOf(p).getSavedIntent().replaceExtras(intent);
            return p;
        }
    }

    /** The texts visible on the screen in front and in the dialog shown over it. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        Activity a = front();
        if (a != null) collect(a.getWindow().getDecorView(), out);
        // Only the latest dialog is checked, and only while it is showing, so a dismissed dialog
        // adds nothing.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) collect(d.getWindow().getDecorView(), out);
        return out;
    }

    /** Whether a text visible on the screen in front, or in its dialog, contains text. */
    public boolean shows(String text) {
        // Substring match, so shows("Bed 1") also matches "Bed 10".
        return texts().stream().anyMatch(t -> t.contains(text));
    }

    private static void collect(View v, List<String> out) {
        // A view that isn't VISIBLE is skipped together with all its children; buttons count too,
        // being TextViews; order is depth-first, parents before children.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) collect(((ViewGroup) v).getChildAt(k), out);
        }
    }
}
