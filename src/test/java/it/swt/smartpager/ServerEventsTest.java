/*
 * Drives the app under Robolectric, often against a StandIn server process, and checks how frames
 * from the server, requests from a second pager, configuration, logging, battery and sound change
 * the app's database, settings, dialogs and notifications. Each test calls start() for an AppHost
 * with all permissions, or connect(), which also starts a StandIn, provisions pager 10001,
 * launches and waits for the connection; tearDown closes both. Results are read back through small
 * helpers: SQL on the app's database, the server's printed lines, the shared helpMeList and the
 * shadowed NotificationManager. Background work is observed through await(), which runs the app
 * until a condition holds instead of sleeping.
 */
package it.swt.smartpager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import it.swt.smartpager.Activity.AlarmDetail;
import it.swt.smartpager.Activity.AlarmMainStationActivity;
import it.swt.smartpager.Activity.BedListActivity;
import it.swt.smartpager.Activity.MainActivity;
import it.swt.smartpager.Classes.DataBaseList;
import it.swt.smartpager.Classes.HelpMeCheck;
import it.swt.smartpager.Classes.LogSender;
import it.swt.smartpager.Classes.Logger;
import it.swt.smartpager.CommonLibrary.AsyncHttpClient;
import it.swt.smartpager.CommonLibrary.RequestPackage;
import it.swt.smartpager.Communication.ApolloConnection;
import it.swt.smartpager.Utilities.Utils;

/** Jobs 12, 13, 21, 28 and 29: what the server pushes, the dialogs it raises, logging, battery and sound. */
@RunWith(RobolectricTestRunner.class)
public class ServerEventsTest {

    /**
     * Set only by connect(); it stays null in tests that never need a server.
     */
    private StandIn server;
    /**
     * Created by start(), either directly or from connect(); the app and its settings live here.
     */
    private AppHost host;
    /**
     * host.app cast once, so tests can call the SmartPager getters and use it as the Context.
     */
    private SmartPager app;

    @After
    public void tearDown() {
        // Either may still be null when a test failed early or never used it.
        if (host != null) host.close();
        if (server != null) server.stop();
    }

    /**
     * Kept apart from connect() so a test can write settings before the app is launched, as
     * serverConfigurationIsStored and logsAreWrittenAndPosted do.
     */
    private void start() throws Exception {
        host = new AppHost().grantAll();
        app = (SmartPager) host.app;
    }

    /** Pager 10001 launched and connected to a stand-in with this HTTP port (0: a free one). */
    private void connect(int httpPort) throws Exception {
        // The STOMP port is always a free one; only the HTTP port can be fixed, as the log tests
        // fix it at 20010.
        server = StandIn.start(0, httpPort);
        // A host made earlier by start() is kept, so settings written before connecting survive
        // into the launch.
        if (host == null) start();
        // The wait ends only when the app's connection state equals SmartPager.SPConnected, not
        // merely when the activity is up.
        host.provisioned(server, "10001").launch();
        await(() -> app.getSPConnection() == SmartPager.SPConnected);
    }

    /** Runs the app until done holds (30 s at most); on failure tells the screen and the stand-in's lines. */
    private void await(BooleanSupplier done) {
        boolean ok = host.until(done, 30000);
        // On timeout the message joins the front activity, the texts on screen and every server
        // line, so a failure shows what the app displayed and what the server saw.
        assertTrue(host.front() + " " + host.texts() + (server == null ? "" : "\n" + String.join("\n", server.lines())), ok);
    }

    /** A request of the other pager of the ward (10002), sent with the app's own sender. */
    private void fromPager2(String... keyValues) {
        Map<String, String> m = new HashMap<>();
        m.put("pager", "10002");
        // keyValues is read as key, value pairs and needs an even length; fromPager2("ch", "1",
        // "guid", g) sends {pager=10002, ch=1, guid=g}.
        for (int i = 0; i < keyValues.length; i += 2) m.put(keyValues[i], keyValues[i + 1]);
        // Goes through the app's own sender and settings, so the request reaches the server the
        // way the app's requests do, only with pager 10002.
        ApolloConnection.sendMessage(m, host.settings(), app);
    }

    private String query(String sql, String arg) {
        // A fresh database is opened on every call and closed in finally, so the helper can be
        // polled many times inside await.
        SQLiteDatabase db = new DataBaseList(app).getReadableDatabase();
        try (Cursor c = db.rawQuery(sql, new String[] { arg })) {
            // Only the first column of the first row is returned; no match gives null, which
            // callers use to tell a missing row.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            db.close();
        }
    }

    /** True when the stand-in printed a line with text from line from on. */
    private boolean received(int from, String text) {
        // Only lines from index from on are scanned, so a test records server.lines().size()
        // before an action to ignore earlier matches.
        for (String l : server.lines().subList(from, server.lines().size())) if (l.contains(text)) return true;
        return false;
    }

    private String alarm(String guid, String column) {
        // The column name is concatenated into the SQL and only the guid is bound, so column must
        // be a literal Alarm column.
        return query("SELECT " + column + " FROM Alarm WHERE guid = ?", guid);
    }

    private String logSent(String description) {
        // Null when no Log row has this description, which is how a row dropped by the log level
        // is told apart from one unsent (0).
        return query("SELECT log_sent FROM Log WHERE log_description = ?", description);
    }

    private int helpEntry(String key) {
        // The key may be an alarm guid or a dialog text such as the bed and patient key; a
        // negative index means no entry.
        int i = Utils.checkAlertDialogAlreadyOpen(key);
        // Returns the entry's request type for comparison with the HelpMeCheck constants, or -1
        // when the key has no entry.
        return i < 0 ? -1 : SmartPager.helpMeList.get(i).getRequestType();
    }

    private boolean notified(int id) {
        // Looks the id up in Robolectric's shadow of the NotificationManager, so it is true while
        // that notification is posted and not cancelled.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id) != null;
    }

    /** Job 12: alarm status (7), take in charge and help take in charge in the status frame, the count badge. */
    @Test
    public void statusUpdatesReachTheAlarm() throws Exception {
        connect(0);
        // raiseAlarm returns the guid read from the server's ALARM line; it is used as the Alarm
        // row key.
        String guid = server.raiseAlarm("101", "HR high", 1, "HR=150");
        // Waits for both the detail screen and the stored row, since later checks read that row.
        await(() -> host.front() instanceof AlarmDetail && alarm(guid, "guid") != null);
        host.front().findViewById(R.id.btnClose).performClick(); // al=2: the count of alarms not taken in charge
        // The badge is found by position: the view at index 1 in the parent of the menu button.
        View badge = ((ViewGroup) host.screen(MainActivity.class).findViewById(R.id.button_menu).getParent()).getChildAt(1);
        // One alarm is raised and none is taken in charge yet, so the badge must show 1.
        await(() -> host.front() instanceof MainActivity && badge.getVisibility() == View.VISIBLE
                && "1".equals(((TextView) badge).getText().toString()));

        fromPager2("ch", "1", "guid", guid);
        // ch=1 from the other pager sets tic to 1; with no alarm left untaken the badge goes to
        // GONE.
        await(() -> "1".equals(alarm(guid, "tic")) && badge.getVisibility() == View.GONE);
        // tic_da records which pager took the alarm in charge.
        assertEquals("10002", alarm(guid, "tic_da"));

        fromPager2("chhl", "1", "guid", guid);
        await(() -> "10002".equals(alarm(guid, "tic_help_me")) && host.shows("Help taken in charge by: 10002"));
        // The same guid's helpMeList entry now has the take-in-charge type.
        assertEquals(HelpMeCheck.TakeInChargeRequest, helpEntry(guid));

        // A status change pushed by the server; the Alarm row's status column follows it.
        server.command("status|" + guid + "|5");
        await(() -> "5".equals(alarm(guid, "status")));
    }

    /** Job 12, the user frames and the bed refresh: login/logout (15) ask the user list (8), whose beds are parsed; 16 reloads a showing bed list. */
    @Test
    public void userFramesAndBedRefresh() throws Exception {
        connect(0);
        server.command("login|10001|nurse1");
        // After login the app's bed string holds two beds; logout below brings it back to three.
        await(() -> "#Bed 1$Bed 2".equals(app.getBeds()));
        assertEquals("Sara Colombo", app.getLoginName());
        assertEquals("nurse1", app.getNameUser());
        server.command("logout|10001");
        await(() -> "#Bed 1$Bed 2$Bed 3".equals(app.getBeds()));
        assertEquals("", app.getLoginName());

        // 16 reloads the bed list while it shows: the user drags the bed button to the left
        View beds = host.screen(MainActivity.class).findViewById(R.id.btnBedList);
        // All three events share one time, so the gesture has no duration.
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP })
            beds.dispatchTouchEvent(MotionEvent.obtain(t, t, action, action == MotionEvent.ACTION_DOWN ? beds.getX() : 0, beds.getY(), 0));
        // Besides the bed list screen and its bed=1 request, it waits until no bed list task runs
        // before counting lines.
        await(() -> host.front() instanceof BedListActivity && received(0, "bed=1") && !app.getBedListTaskActive());
        // Lines before this index belong to the first load, so the next check sees only the
        // reload.
        int from = server.lines().size();
        // ch=11 from the other pager with bed and patient fields; the expected result is a new bed
        // request from 10001 for ICU.
        fromPager2("ch", "11", "bedname", "Bed 3", "patientid", "", "patientname", "Ada", "patientsurname", "Byron", "patientnotes", "");
        await(() -> received(from, "bed=1 dep=ICU pager=10001"));
    }

    /** Job 13 and issue 9 item 5: another pager's help request shows on the main alarm station; take in charge sends chhl=1. */
    @Test
    public void helpRequestOnMainStationIsTakenInCharge() throws Exception {
        connect(0);
        String guid = server.raiseAlarm("101", "SpO2 low", 1, "SpO2=86");
        await(() -> host.front() instanceof AlarmDetail);
        app.setActiveDisplayMainAlarmStationDispl(); // as the app does before it sends the screen's intent
        host.step();
        // Lines before the station screen starts; the bed=1 and al=1 it sends are searched from
        // here.
        int loaded = server.lines().size();
        // The screen is started with the action "ricarica_lista", the intent that is checked to
        // load its lists.
        host.start(new Intent(app, AlarmMainStationActivity.class).setAction("ricarica_lista"));
        await(() -> received(loaded, "bed=1") && received(loaded, "al=1"));
        assertTrue(host.front() instanceof AlarmMainStationActivity);

        // hl=1 with a guid is a help request for that alarm from pager 10002.
        fromPager2("hl", "1", "guid", guid);
        // The dialog must name the requesting pager and offer the take-in-charge button.
        await(() -> host.front() instanceof AlarmMainStationActivity && host.shows("10002") && host.shows("Take in charge"));
        assertEquals(HelpMeCheck.HelpMeRequest, helpEntry(guid));
        // A notification with id 5000002 is posted for the request.
        assertTrue(notified(5000002));

        int from = server.lines().size();
        // The positive button is the take-in-charge one; host.step() runs the app so the request
        // is sent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.step();
        // Waits up to 10 s for a chhl=1 line carrying this guid and pager 10001.
        assertTrue(server.waitFor(from, "chhl=1", 10000).contains("guid=" + guid + " pager=10001"));
        // Taking the request in charge removes its helpMeList entry.
        assertEquals(-1, helpEntry(guid));
    }

    /** Job 13: a message (2) and alarm on/off (5, 6) show a dialog with Back only; on and off of one patient share one entry. */
    @Test
    public void messageAndAlarmOnOffDialogs() throws Exception {
        connect(0);
        server.command("message|10001|Bring the ECG cart");
        await(() -> host.front() instanceof MainActivity && host.shows("Bring the ECG cart"));
        // A plain message offers no take-in-charge; its positive button is Back and closes it.
        assertFalse(host.shows("Take in charge"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        String guid = server.raiseAlarm("101", "HR high", 1, "HR=150");
        await(() -> alarm(guid, "guid") != null);
        server.command("status|" + guid + "|5");
        // The status 5 dialog is keyed by bed and patient text rather than by guid, and its type
        // is HelpMeCheck.Other.
        await(() -> helpEntry("Bed 1 Rossi") == HelpMeCheck.Other && host.shows("Bed 1 Rossi"));
        // The first dialog is kept to check it closes when the opposite status arrives.
        AlertDialog off = ShadowAlertDialog.getLatestAlertDialog();
        server.command("status|" + guid + "|1");
        // Status 1 for the same patient closes the open dialog and shows a new one.
        await(() -> !off.isShowing() && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        int entries = 0;
        // The shared list is iterated under its own lock.
        synchronized (SmartPager.helpMeList) {
            for (HelpMeCheck h : SmartPager.helpMeList) if (h.getGuidAlarm().equals("Bed 1 Rossi")) entries++;
        }
        // One entry means the second dialog replaced the first instead of adding beside it.
        assertEquals(1, entries);
    }

    /** Job 13: a code blue (14) of another pager offers take in charge; this pager's own gets no notification and no button. */
    @Test
    public void codeBlueFromOthersAndOwn() throws Exception {
        connect(0);
        // hl=2 with a bed id is a code blue, here from the other pager for bed 101.
        fromPager2("hl", "2", "bedid", "101");
        await(() -> host.shows("Code blue") && host.shows("Take in charge"));
        // A notification with id 5000014 is posted for another pager's code blue.
        assertTrue(notified(5000014));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Cleared so the check below sees only what the own code blue posts.
        app.getSystemService(NotificationManager.class).cancelAll();

        Map<String, String> own = new HashMap<>();
        own.put("pager", "10001");
        own.put("hl", "2");
        own.put("bedid", "102");
        // The same request with this pager's own number 10001, for bed 102.
        ApolloConnection.sendMessage(own, host.settings(), app);
        // Bed 102 shows as Bed 2; the dialog has no take-in-charge button and no notification.
        await(() -> host.shows("Bed 2"));
        assertFalse(host.shows("Take in charge"));
        assertFalse(notified(5000014));
    }

    /** Job 21 and issue 9 item 3: the configuration frame (12) is stored; the server log level stays an int and logging goes on. */
    @Test
    public void serverConfigurationIsStored() throws Exception {
        start();
        // Written before connect() launches the app, so only the server's frame can change it.
        host.settings().edit().putInt("askLog", 2).commit();
        connect(0);
        SharedPreferences sp = host.settings();
        // getAll() returns the stored object, so equality with Integer 0 proves the frame stored
        // an int; a string "0" would never match.
        await(() -> Integer.valueOf(0).equals(sp.getAll().get("askLog"))); // the frame's last field
        assertEquals("City General Hospital", sp.getString("hospitalName", ""));
        assertEquals("SP3", sp.getString("versionSP", ""));
        assertEquals(2, sp.getInt("VOLUME", -1));
        assertFalse(sp.getBoolean("REPEAT_SOUND", true));
        assertEquals(1, sp.getInt("ShowBackgroundMode", -1));
        assertEquals(1, sp.getInt("ShowStop", -1));
        assertEquals(1, sp.getInt("activeRefused", -1));
        assertEquals(1, sp.getInt("ACTIVE_SHOW_MAS", -1));
        // Half of the notification stream's maximum with integer division: a maximum of 7 gives 7
        // * 5 / 10 = 3.
        assertEquals(app.getSystemService(AudioManager.class).getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) * 5 / 10,
                sp.getInt("MIN_SOUND_VOLUME", -1));
        assertEquals("1", sp.getString("RejectAlarmActive", ""));
        assertEquals("1", sp.getString("RequestADTInfo", ""));
        assertEquals("0", sp.getString("Hidebluecode", ""));
        assertEquals("120", sp.getString("secondCloseDetail", ""));

        // Logged after the server's level took effect; a row with log_sent 0 shows logging still
        // runs.
        Utils.sendLogMessage(app, "TEST", "config", "logged after the server level", Logger.LogType.Error);
        await(() -> "0".equals(logSent("logged after the server level")));
    }

    /** Job 21, the rules: sound 3 repeats; 0 and -1 keep the minimum volume and generic sound; a doctor pager goes to background, and 0 makes it an ordinary one again; TakeServerConfig 0 keeps the rest. */
    @Test
    public void configurationRules() throws Exception {
        connect(0);
        SharedPreferences sp = host.settings();
        // The key only appears once the server's frame is stored, so the values below start from
        // it.
        await(() -> sp.contains("Hidelistalarm")); // the server's frame is stored
        // Kept to show that a frame field of 0 leaves the minimum volume as it was.
        int minVolume = sp.getInt("MIN_SOUND_VOLUME", -1);
        // Set to 0 so it can be seen that a frame field of -1 keeps it.
        sp.edit().putInt("SetGenericAlarmSound", 0).commit();
        // A 45-field frame, empty except index 0 (12), 2 hospital, 4 version, 7 volume, 8 admin
        // password, 21 and 23 the kept values, and 42 the doctor pager flag.
        String[] f = new String[45];
        Arrays.fill(f, "");
        f[0] = "12"; f[2] = "Other Hospital"; f[4] = "SP9"; f[7] = "3"; f[8] = "new";
        f[21] = "0"; f[23] = "-1"; f[42] = "1";
        // Calls the running service directly, so the frame needs no server.
        DroidPagerService service = host.service(DroidPagerService.class);
        // Fields are joined with '|' as in a frame.
        service.setConfiguration(String.join("|", f));
        assertEquals("Other Hospital", sp.getString("hospitalName", ""));
        assertEquals(3, sp.getInt("VOLUME", -1));
        // VOLUME 3 also turns REPEAT_SOUND on.
        assertTrue(sp.getBoolean("REPEAT_SOUND", false));
        assertEquals("new", sp.getString("ADMINPASSWORD", ""));
        assertEquals(minVolume, sp.getInt("MIN_SOUND_VOLUME", -1));
        assertEquals(0, sp.getInt("SetGenericAlarmSound", -1));
        assertEquals(1, sp.getInt("IsDoctorPager", -1));
        // Doctor pager 1 also sets onBackgroundMode.
        assertTrue(sp.getBoolean("onBackgroundMode", false));
        f[42] = "0";
        service.setConfiguration(String.join("|", f));
        // With 0 at index 42 the pager becomes an ordinary one again.
        assertEquals(0, sp.getInt("IsDoctorPager", -1));

        // With TakeServerConfig 0 the version is still taken, but the password and volume below
        // keep their earlier values.
        sp.edit().putInt("TakeServerConfig", 0).commit();
        f[4] = "SP10"; f[7] = "0"; f[8] = "ignored";
        service.setConfiguration(String.join("|", f));
        assertEquals("SP10", sp.getString("versionSP", ""));
        assertEquals("new", sp.getString("ADMINPASSWORD", ""));
        assertEquals(3, sp.getInt("VOLUME", -1));
    }

    /** Job 28: rows left unsent are posted to /log and marked sent; a log broadcast goes to the file and the Log table; a refused post is an error. */
    @Test
    public void logsAreWrittenAndPosted() throws Exception {
        start();
        // Written before any server is up, so the row waits with log_sent 0.
        Utils.writeLogDirectly(app, "TEST", "earlier", "row of an earlier run", Logger.LogType.Error);
        assertEquals("0", logSent("row of an earlier run"));
        // HTTP port 20010 is the one the app posts to, so the post reaches this server.
        connect(20010);
        // The server prints the posted body after "LOG "; it must start with '{'.
        assertTrue(server.waitFor("row of an earlier run", 20000).startsWith("LOG {"));
        // Rows are marked sent only after the server has answered the post.
        await(() -> "1".equals(logSent("row of an earlier run")));

        Utils.sendLogMessage(app, "TEST", "now", "written by the receiver", Logger.LogType.Error);
        // The broadcast path stores the row unsent (0); it is not posted within this check.
        await(() -> "0".equals(logSent("written by the receiver")));
        File file = new File(new File(app.getExternalCacheDir(), "smartpager"),
                new SimpleDateFormat("yyyyMMdd").format(new Date()) + "smartpager.log");
        // A file line holds type, tag, subject and text separated by ';'.
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("Error;TEST;now;written by the receiver"));

        // A one-element array lets the callback lambda hand its result back.
        String[] answer = new String[1]; // a refused post reaches the caller as an error
        RequestPackage bad = new RequestPackage();
        bad.setMethod("POST");
        bad.setUrl("http://127.0.0.1:20010/log");
        bad.setPayload("not rows");
        // The callback receives the error flag and the message; it runs on the thread pool's
        // result path, so await polls for it.
        new AsyncHttpClient(app, (context, error, message) -> answer[0] = error + " " + message).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bad);
        await(() -> answer[0] != null);
        // The error flag is true and the message carries the server's status 400.
        assertEquals("true Error 400", answer[0]);
    }

    /** Job 28, the rules: the level picks what is kept; rows are marked sent only when the server answers 200. */
    @Test
    public void logLevelAndUnsentRows() throws Exception {
        start();
        // One timestamp is used for every row written below.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        for (int level = 0; level <= 2; level++) {
            // One logger per level 0 to 2, each writing every LogType with the description "<type>
            // at <level>".
            Logger logger = new Logger(app, "smartpagerlog", "smartpager", true, false, level);
            for (Logger.LogType type : Logger.LogType.values())
                logger.writeLog("TEST", "level", type + " at " + level, type, now);
        }
        // Error, IOError and Info are kept at level 0; Base from level 1 and Advanced only at 2.
        for (String kept : new String[] { "Error at 0", "IOError at 0", "Info at 0", "Base at 1", "Base at 2", "Advanced at 2" })
            assertEquals(kept, "0", logSent(kept));
        for (String dropped : new String[] { "Base at 0", "Advanced at 0", "Advanced at 1" })
            assertNull(dropped, logSent(dropped));

        // No server at that address: the post fails and the rows stay unsent.
        host.settings().edit().putString("TCPHOST", "127.0.0.2").commit();
        // The cast exposes the completed task count, the only sign here that the sender's post has
        // finished.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Counted before the sender starts, so a larger count means its post task ended.
        long done = pool.getCompletedTaskCount();
        LogSender sender = new LogSender(app, "test sender", host.settings());
        sender.start();
        await(() -> pool.getCompletedTaskCount() > done);
        // One step lets the app handle the failed post before the row is read.
        host.step();
        // Interrupting stops the sender thread so it does not outlive the test.
        sender.interrupt();
        assertEquals("0", logSent("Error at 0"));
    }

    /** Job 29: a falling battery changes the icon and, below the threshold, notifies; the sound stays normal at the minimum volume. */
    @Test
    public void batteryAndSound() throws Exception {
        connect(0);
        AudioManager am = app.getSystemService(AudioManager.class);
        // Waits for the app to record 80 as the last battery level before the drop.
        await(() -> host.settings().getInt("LASTBATTERYLEVEL", 0) == 80);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 15).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // A falling level under the threshold posts the notification with id 5000104.
        await(() -> notified(5000104));
        TextView icon = host.screen(MainActivity.class).findViewById(R.id.batteryLevel);
        await(() -> icon.getCompoundDrawables()[1] != null
                && shadowOf(icon.getCompoundDrawables()[1]).getCreatedFromResId() == R.drawable.battery25);

        am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // Silent mode and a zero notification volume; the app must bring back normal mode at the
        // stored minimum.
        am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
        int min = host.settings().getInt("MIN_SOUND_VOLUME", -1);
        await(() -> am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL
                && am.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == min);
    }

    /** Job 29, the rules: the low-battery alert needs a level under the threshold and lower than the last; VOLUME 0 and 1 mute. */
    @Test
    public void batteryThresholdAndRingerModes() throws Exception {
        start();
        SharedPreferences sp = host.settings();
        // Pairs of level and expected notification: 50 and 30 give none, 19 gives one as it is
        // lower than 30, 19 again none as it is not lower, 25 none, 18 one as it is lower than 25.
        int[][] steps = { { 50, 0 }, { 30, 0 }, { 19, 1 }, { 19, 0 }, { 25, 0 }, { 18, 1 } };
        for (int[] s : steps) {
            // Cleared each time, so every check sees only the notification of its own step.
            app.getSystemService(NotificationManager.class).cancelAll();
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, s[0]));
            // Reads the level from the sticky intent before the low-battery check runs.
            Utils.getInfoBatteryLevel(app);
            Utils.generateLowBatteryNotification(app, true);
            assertEquals("level " + s[0], s[1] == 1, notified(5000104));
        }
        app.getSystemService(NotificationManager.class).cancelAll();
        // A threshold of 10: level 12 is lower than the last 18 but not under 10, so nothing is
        // posted.
        sp.edit().putString("LOWPERCENTBATTERY", "10").commit(); // the threshold is the server's
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 12));
        Utils.getInfoBatteryLevel(app);
        Utils.generateLowBatteryNotification(app, true);
        assertFalse(notified(5000104));

        AudioManager am = app.getSystemService(AudioManager.class);
        // Indexed by VOLUME: 0 silent, 1 vibrate, 2 normal.
        int[] modes = { AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_NORMAL };
        for (int volume = 0; volume <= 2; volume++) {
            am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 4, 0);
            // Notification starts at 4, above the minimum 2, and ring at 1, under it.
            am.setStreamVolume(AudioManager.STREAM_RING, 1, 0);
            sp.edit().putInt("VOLUME", volume).putInt("MIN_SOUND_VOLUME", 2).commit();
            Utils.checkSound(sp, app);
            assertEquals(modes[volume], am.getRingerMode());
            // normal: one stream under the minimum puts all of them at it, also one that was above
            assertEquals(volume < 2 ? 0 : 2, am.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        }
    }
}
