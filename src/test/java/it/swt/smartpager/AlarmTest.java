/*
 * Robolectric tests that drive the whole app against a StandIn server through AppHost. Each test
 * starts a new server and a host with every permission granted, usually provisions and launches
 * pager 10001, and then raises alarms or pushes commands. It checks the screen in front, the app's
 * Alarm table, the notification with id 5000001 and the lines the server received. Every
 * asynchronous effect is awaited by polling with host.until against a timeout, and clickDialog
 * always acts on the latest dialog. The bed, pager and priority numbers used follow the server's
 * own assignments, which the login commands change.
 */
package it.swt.smartpager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import it.swt.smartpager.Activity.AlarmDetail;
import it.swt.smartpager.Activity.AlarmList;
import it.swt.smartpager.Activity.AlarmMainStationActivity;
import it.swt.smartpager.Activity.AlarmRealtime;
import it.swt.smartpager.Activity.ConfigurationActivity;
import it.swt.smartpager.Activity.DeviceListActivity;
import it.swt.smartpager.Activity.MainActivity;
import it.swt.smartpager.Activity.ViewAlarm;
import it.swt.smartpager.Classes.DataBaseList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ser1.stomp.Client;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    /**
     * A new server for every test, stopped in tearDown.
     */
    private StandIn server;
    private AppHost host;
    private SmartPager app;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        // The host is built with grantAll() before any screen starts.
        host = new AppHost().grantAll();
        app = (SmartPager) host.app;
    }

    @After
    public void tearDown() {
        host.close();
        server.stop();
    }

    /** Job 7: a new alarm is stored, notified on its channel and sound, shown locked, echoed; its notification's tap opens the app. */
    @Test
    public void newAlarmIsStoredNotifiedShownAndEchoed() throws Exception {
        // Returns only once the pager is connected and has the server's configuration, so the
        // alarm raised next reaches a running session.
        connect();
        // Arguments are bed id, title, priority and parameter string; the alarm's guid comes back
        // for the database and server checks.
        String guid = server.raiseAlarm("101", "SpO2 low", 1, "SpO2=86,HR=118");
        AlarmDetail detail = front(AlarmDetail.class);
        // A newly raised alarm opens locked; only swipe releases the lock.
        assertTrue(detail.islock);
        assertTrue(host.texts().contains("SpO2 low"));
        // Bed id 101 is stored under the bed name "Bed 1".
        assertEquals("Bed 1", column(guid, "bed"));
        // The server line matching "body=alarm" must carry this guid, which shows the app echoed
        // the alarm it received.
        assertTrue(server.waitFor("body=alarm").contains("guid=" + guid));
        Notification n = notification();
        // Priority 1 at the default sound setting uses the high channel with its high sound.
        assertEquals(SmartPager.CHANNEL_ALARM_HIGH, n.getChannelId());
        assertEquals(sound(R.raw.alarm_high), channelSound(n));
        // Sending the notification's content intent must bring MainActivity to the front.
        n.contentIntent.send();
        front(MainActivity.class);
    }

    /** Job 7's rules: an alarm for another pager is dropped; the channel and sound follow priority and the server's sound setting. */
    @Test
    public void newAlarmRules() throws Exception {
        connect();
        server.command("login|10003|doctor1"); // pager 10003 now holds the Cardiology beds
        // After that login bed 201 belongs to pager 10003, so this pager must not store the alarm.
        String foreign = server.raiseAlarm("201", "ST elevation", 1, "ST=2 mm");
        String low = server.raiseAlarm("101", "Battery low", 3, "");
        front(AlarmDetail.class);
        assertEquals("Battery low", column(low, "title"));
        // Null means the alarm has no row at all.
        assertNull(column(foreign, "title"));
        // Priority 3 goes to the generic channel with the mid generic sound.
        assertChannel(SmartPager.CHANNEL_ALARM_GENERIC, R.raw.alarm_mid_gen);
        // At the server's sound setting 4, a high priority rings on the mid channel, a medium one on the high channel.
        host.settings().edit().putInt("VOLUME", 4).commit();
        server.raiseAlarm("102", "Apnea", 1, "RR=0");
        // Waits on the title, since each new alarm replaces the one notification with id 5000001.
        assertTrue(host.until(() -> "Apnea".equals(title(notification())), 20000));
        assertChannel(SmartPager.CHANNEL_ALARM_MID, R.raw.alarm_mid);
        server.raiseAlarm("102", "HR high", 2, "HR=140");
        assertTrue(host.until(() -> "HR high".equals(title(notification())), 20000));
        assertChannel(SmartPager.CHANNEL_ALARM_HIGH, R.raw.alarm_high);
    }

    /** Job 8: waveform image, swipe to unlock, take in charge, help, reject, info, close. */
    @Test
    public void alarmDetailActions() throws Exception {
        connect();
        String guid = server.raiseAlarm("101", "Arrhythmia", 2, "IMG=wave42");
        AlarmDetail d = front(AlarmDetail.class);
        WebView wave = d.findViewById(R.id.webViewImg);
        assertEquals(View.VISIBLE, wave.getVisibility());
        // The IMG parameter's value becomes the B query parameter of the wave page loaded into
        // webViewImg.
        assertEquals("http://127.0.0.1:20010/wave?B=wave42", shadowOf(wave).getLastLoadedUrl());
        // Unlocking reports slAl=1 for this guid to the server.
        swipe(d);
        assertFalse(d.islock);
        assertTrue(server.waitFor("slAl=1").contains("guid=" + guid));
        // Taking in charge sends ch=1; the row's tic_da then holds this pager's number and the
        // button is disabled.
        d.findViewById(R.id.btnTic).performClick();
        assertTrue(server.waitFor("ch=1").contains("guid=" + guid));
        assertTrue(host.until(() -> "10001".equals(column(guid, "tic_da")), 20000));
        assertFalse(d.findViewById(R.id.btnTic).isEnabled());
        d.findViewById(R.id.btnHelp).performClick();
        assertTrue(server.waitFor("hl=1").contains("guid=" + guid));
        server.waitFor("f=4|"); // the help request comes back to this pager too: its dialog shows first
        // Gives the returning help request time to be handled before the lock is checked again.
        host.run(1000);
        assertFalse(d.islock); // taken in charge, the detail came back unlocked
        // Reject sends rjAl=1 for this guid.
        d.findViewById(R.id.btnReject).performClick();
        assertTrue(server.waitFor("rjAl=1").contains("guid=" + guid));
        d.findViewById(R.id.btnInfo).performClick();
        // Lets the info dialog show before its texts are read.
        host.step();
        assertTrue(String.join(" ", host.texts()).contains(app.getString(R.string.info_alarm)));
        assertTrue(String.join(" ", host.texts()).contains("10001"));
        // Closes the info dialog with its positive button before Close is pressed.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        d.findViewById(R.id.btnClose).performClick();
        // Close sends al=2 and goes back to MainActivity.
        server.waitFor("al=2");
        front(MainActivity.class);
    }

    /** Job 8's rules: someone else's take in charge reaches the screen; the details page opens in ViewAlarm. */
    @Test
    public void alarmTakenInChargeBySomeoneElse() throws Exception {
        connect();
        String guid = server.raiseAlarm("101", "HR high", 2, "HR=140");
        AlarmDetail d = front(AlarmDetail.class);
        // The take in charge comes from another client through the echo topic, not from this
        // pager's button.
        takeInChargeAs10003(guid);
        assertTrue(host.until(() -> "10003".equals(column(guid, "tic_da")), 20000));
        // Someone else's take in charge disables the button here too.
        assertTrue(host.until(() -> !d.findViewById(R.id.btnTic).isEnabled(), 20000));
        swipe(d);
        // The url extra names the patientAlarms page for this guid, the value that ViewAlarm loads
        // first.
        d.findViewById(R.id.btnDetails).performClick();
        ViewAlarm page = front(ViewAlarm.class);
        assertEquals("http://127.0.0.1:20010/patientAlarms?guid=" + guid, page.getIntent().getStringExtra("url"));
    }

    /** Job 8's rules for an alarm arriving on the detail screen: in show mode 1 only a higher priority takes the place of the one shown; in mode 3 a No leaves the buttons on the one shown, a Yes opens the new one unlocked. */
    @Test
    public void newAlarmOnDetailScreen() throws Exception {
        connect();
        server.raiseAlarm("101", "HR high", 2, "HR=140");
        AlarmDetail d = front(AlarmDetail.class);
        // The first alarm is unlocked before the others arrive.
        swipe(d);
        String low = server.raiseAlarm("102", "Battery low", 3, "");
        // Waits for the row to be stored, then runs on so that any change of the shown alarm would
        // already have happened.
        assertTrue(host.until(() -> column(low, "title") != null, 20000));
        host.run(1000);
        // Priority 3 is lower than the shown priority 2, so the title stays.
        assertEquals("HR high", title(d));
        assertTrue(host.texts().contains("1")); // the alarms not taken in charge below it
        server.raiseAlarm("102", "SpO2 low", 1, "SpO2=85");
        // Priority 1 beats the shown 2, replaces it and locks the screen again.
        assertTrue(host.until(() -> "SpO2 low".equals(title(d)), 20000));
        assertTrue(d.islock);
        // Saved before mode 3, to check that Reject acts on this alarm and not on the one the
        // popup offers.
        String shown = app.getAlarmGuid();
        host.settings().edit().putInt("AlarmShow", 3).commit(); // the configuration screen's alarm show mode
        server.raiseAlarm("103", "Apnea", 1, "RR=0");
        assertTrue(host.until(() -> String.join(" ", host.texts()).contains("Alarm:Apnea"), 20000));
        // No on the popup for the new alarm.
        clickDialog(AlertDialog.BUTTON_NEUTRAL);
        swipe(d);
        d.findViewById(R.id.btnReject).performClick();
        // Reject after No acts on the alarm still shown, not on the one in the popup.
        assertTrue(server.waitFor("rjAl=1").contains("guid=" + shown));
        assertEquals("SpO2 low", title(d));
        server.raiseAlarm("101", "Bradycardia", 1, "HR=38");
        assertTrue(host.until(() -> String.join(" ", host.texts()).contains("Alarm:Bradycardia"), 20000));
        // Yes opens the offered alarm, and its detail starts unlocked.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(host.until(() -> "Bradycardia".equals(title(d)), 20000));
        assertFalse(d.islock);
    }

    /** Job 9: the list is synced from the server into the database, mine or all, and a row opens its detail. */
    @Test
    public void alarmListSyncFilterAndOpen() throws Exception {
        // Both logins happen before this pager connects, so the first list sync already reflects
        // them.
        server.command("login|10003|nurse1");
        server.command("login|10001|nurse2"); // 10001 keeps only bed 103
        // Bed 103 stays with 10001; bed 101 does not.
        String mine = server.raiseAlarm("103", "Desaturation", 2, "SpO2=88");
        String other = server.raiseAlarm("101", "SpO2 low", 1, "SpO2=85");
        connect();
        host.settings().edit().putInt("SHOWPAGERASSIGNMENT", 1).commit(); // the server's pager assignment, shows the filter
        // The list button is reached through MainActivity's field.
        host.screen(MainActivity.class).btnAlarmList.performClick();
        AlarmList list = front(AlarmList.class);
        ListView rows = list.findViewById(R.id.alarmListView);
        // At first only this pager's own alarm is listed.
        assertTrue(host.until(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1, 20000));
        // The first sync asks with showAllAl=0.
        assertTrue(server.waitFor("al=1").contains("showAllAl=0"));
        assertEquals("Bed 3", column(mine, "bed"));
        // The other bed's alarm isn't stored until all beds are asked for.
        assertNull(column(other, "bed"));
        list.btnAllBeds.performClick();
        // All beds asks again with showAllAl=1 and this pager's number.
        assertTrue(server.waitFor("showAllAl=1").contains("pager=10001"));
        assertTrue(host.until(() -> rows.getAdapter().getCount() == 2, 20000));
        assertEquals("Bed 1", column(other, "bed"));
        // row finds the index by text, so the adapter's order doesn't matter.
        rows.performItemClick(null, row(rows, "Desaturation"), 0);
        AlarmDetail d = front(AlarmDetail.class);
        // Opened from the list, the detail starts unlocked, unlike a new alarm.
        assertFalse(d.islock);
        assertTrue(host.texts().contains("Desaturation"));
    }

    /** Job 9 in main station mode: the list is the home screen, takes new alarms itself, and a long press asks the admin password. */
    @Test
    public void mainStationModeList() throws Exception {
        // Set before launch, so the first screen is the list.
        host.settings().edit().putInt("useMainAlarmStation", 1).commit();
        launch();
        AlarmList list = front(AlarmList.class);
        ListView rows = list.findViewById(R.id.alarmListView);
        server.raiseAlarm("101", "SpO2 low", 1, "SpO2=85");
        assertTrue(host.until(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1, 20000));
        // After a new alarm the list stays in front instead of opening AlarmDetail.
        host.run(500);
        assertSame(list, host.front());
        // A long press on close asks for the admin password.
        list.findViewById(R.id.btnCloseAlarm).performLongClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText(host.settings().getString("ADMINPASSWORD", app.getString(R.string.password_admin_default)));
        // The first positive button accepts the password and the second confirms the dialog that
        // follows; the app then opens the configuration screen marked as manually stopped.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        front(ConfigurationActivity.class);
        assertTrue(app.getManuallyStopped());
    }

    /** Job 10: real time asked (rt=1), pushed values shown, a new alarm's popup leaves to its detail (rt=0). */
    @Test
    public void realTime() throws Exception {
        connect();
        String guid = server.raiseAlarm("101", "HR high", 1, "HR=130");
        AlarmDetail d = front(AlarmDetail.class);
        swipe(d);
        // Real time asks the server with rt=1 for this guid.
        d.findViewById(R.id.btnRealTime).performClick();
        assertTrue(server.waitFor("rt=1").contains("guid=" + guid));
        front(AlarmRealtime.class);
        // Shows the 130 from the alarm's HR=130.
        assertTrue(host.texts().contains("130"));
        // Pushes HR=150 for bed 101, device 1.
        server.command("values|101|1|HR=150");
        assertTrue(host.until(() -> host.texts().contains("150"), 20000));
        String next = server.raiseAlarm("102", "SpO2 low", 2, "SpO2=88");
        // A new alarm shows the new_alarm_popup text over the real-time screen.
        assertTrue(host.until(() -> String.join(" ", host.texts()).contains(app.getString(R.string.new_alarm_popup)), 20000));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // Yes ends real time for the old alarm with rt=0 before going to the new alarm's detail.
        assertTrue(server.waitFor("rt=0").contains("guid=" + guid));
        front(AlarmDetail.class);
        assertTrue(host.until(() -> host.texts().contains("SpO2 low"), 20000));
        // The app's current alarm is now the new one.
        assertEquals(next, app.getAlarmGuid());
    }

    /** Job 10 for a device's alarm: the device's parameter list through RealTimeTask, Refresh, and back to the list. */
    @Test
    public void realTimeOfDevice() throws Exception {
        connect();
        server.raiseAlarm("101", "Occlusion", 2, "Rate=0 ml/h|2"); // raised by device 2 of bed 101
        AlarmDetail d = front(AlarmDetail.class);
        swipe(d);
        d.findViewById(R.id.btnRealTime).performClick();
        AlarmRealtime rt = front(AlarmRealtime.class);
        // A device alarm asks with dev=1 for device 2 instead of rt=1.
        assertTrue(server.waitFor("dev=1").contains("bedId=101 dev=1 devId=2"));
        assertTrue(host.until(() -> rows(rt.listView).contains("Rate 0 ml/h"), 20000));
        server.command("values|101|2|Rate=5 ml/h");
        // Refresh reloads the device's parameters from the server.
        rt.btnRefresh.performClick();
        assertTrue(host.until(() -> rows(rt.listView).contains("Rate 5 ml/h"), 20000));
        // No rt=1 is ever sent for a device alarm.
        assertFalse(server.lines().toString().contains("rt=1"));
        // The alarm list button ends real time with rt=0 and opens AlarmList.
        rt.findViewById(R.id.btnAlarmList).performClick();
        server.waitFor("rt=0");
        front(AlarmList.class);
    }

    /** Job 10's rules: a real-time screen that a new alarm opened has no alarm of its own, so its detail button stays put. */
    @Test
    public void realTimeOpenedByNewAlarm() throws Exception {
        connect();
        String guid = server.raiseAlarm("101", "HR high", 1, "HR=130");
        front(AlarmDetail.class);
        // Started with the action "newAlarm" and only a guid, as a new alarm starts it.
        host.start(new Intent(app, AlarmRealtime.class).setAction("newAlarm").putExtra("guidAl", guid));
        AlarmRealtime rt = front(AlarmRealtime.class);
        // With no alarm of its own, the detail button does nothing, and after a step the same
        // instance is still in front.
        rt.findViewById(R.id.btnAlarmDetail).performClick();
        host.step();
        assertSame(rt, host.front());
    }

    /** Job 8's rules: with the alarm app set to a browser page (app mode 5), Real time opens that page once and asks no real time. */
    @Test
    public void realTimeOpensTheAppPageOnce() throws Exception {
        connect();
        // Switches the alarm app to the browser page mode at the viewer address, without the
        // mobile viewer.
        host.settings().edit().putBoolean("UseMobileViewer", false).putInt("SetBrand", 5).putInt("UseApp", 5)
                .putString("UrlApp", "http://127.0.0.1:20010/viewer").commit();
        server.raiseAlarm("101", "HR high", 1, "HR=130");
        AlarmDetail d = front(AlarmDetail.class);
        swipe(d);
        d.findViewById(R.id.btnRealTime).performClick();
        host.step();
        // Exactly one external intent must point at the viewer page.
        assertEquals(1, host.external.stream().filter(i -> String.valueOf(i.getDataString()).startsWith("http://127.0.0.1:20010/viewer")).count());
        // No real time is asked for in this mode.
        assertFalse(server.lines().toString().contains("rt=1"));
    }

    /** Job 11: in main station mode on a landscape screen, alarms and beds side by side, all or mine each; a tap opens the alarm's detail or the bed's devices. */
    @Test
    public void mainAlarmStation() throws Exception {
        // After these logins, 10001 keeps only bed 103.
        server.command("login|10003|nurse1");
        server.command("login|10001|nurse2");
        server.raiseAlarm("103", "Desaturation", 2, "SpO2=88");
        server.raiseAlarm("101", "SpO2 low", 1, "SpO2=85");
        // Station mode on a landscape screen opens AlarmMainStationActivity.
        host.settings().edit().putInt("useMainAlarmStation", 1).putInt("screen_portrait", 0).commit();
        launch();
        AlarmMainStationActivity mas = front(AlarmMainStationActivity.class);
        ListView alarms = mas.findViewById(R.id.alarmListView);
        ListView beds = mas.findViewById(R.id.bedListView);
        // At first only this pager's own items are shown: one alarm and one bed.
        assertTrue(host.until(() -> count(alarms) == 1 && count(beds) == 1, 20000));
        // The one bed listed is this pager's bed 103.
        assertTrue(rows(beds).get(0).contains("Bed 3"));
        mas.alarmBtnAll.performClick();
        mas.bedBtnAll.performClick();
        // With all selected there are two alarms and three beds.
        assertTrue(host.until(() -> count(alarms) == 2 && count(beds) == 3, 20000));
        host.run(2000);
        // The station stays in front while alarms are listed.
        assertSame(mas, host.front());
        // A bed row opens DeviceListActivity and asks the server with bed=2 for bed id 102.
        beds.performItemClick(null, row(beds, "Bed 2"), 0);
        front(DeviceListActivity.class);
        assertTrue(server.waitFor("bed=2").contains("bedId=102"));
        host.front().findViewById(R.id.btnCloseDeviceHome).performClick(); // home in this mode is the station again
        ListView mine = front(AlarmMainStationActivity.class).findViewById(R.id.alarmListView);
        // Back on the station, it shows only this pager's items again.
        assertTrue(host.until(() -> count(mine) == 1, 20000));
        mine.performItemClick(null, row(mine, "Desaturation"), 0);
        front(AlarmDetail.class);
        assertTrue(host.texts().contains("Desaturation"));
    }

    // ---------------------------------------------------------------- helpers

    /** Launches the provisioned pager 10001 and waits for the connection, the server's configuration and user list. */
    private void connect() {
        launch();
        // versionSP holds "SP3" once the server's configuration has arrived.
        assertTrue(host.until(() -> "SP3".equals(host.settings().getString("versionSP", "")), 30000));
        // Also waits for the server's f=8 line before the test goes on.
        server.waitFor("f=8|", 15000);
        host.run(500);
    }

    private void launch() {
        // Waits only for SPConnected; connect() adds the waits for the configuration.
        host.provisioned(server, "10001").launch();
        assertTrue(host.until(() -> app.getSPConnection() == SmartPager.SPConnected, 30000));
    }

    private <T> T front(Class<T> cls) {
        // Polls for up to 20 s, and a failure message names what is in front instead.
        boolean shown = host.until(() -> cls.isInstance(host.front()), 20000);
        assertTrue("front: " + host.front(), shown);
        return cls.cast(host.front());
    }

    private String title(Notification n) {
        // Null when there is no notification yet, so the polling lambdas can run before one
        // exists.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static String title(AlarmDetail d) {
        return ((TextView) d.findViewById(R.id.textTitle)).getText().toString();
    }

    private void assertChannel(String channel, int raw) {
        Notification n = notification();
        assertEquals(channel, n.getChannelId());
        assertEquals(sound(raw), channelSound(n));
    }

    /** Pager 10003, another phone on the ward, takes the alarm in charge. */
    private void takeInChargeAs10003(String guid) throws Exception {
        // A STOMP client on the server's port that sends an echo message with ch=1 for this guid
        // as pager 10003, then disconnects.
        Client c = new Client("127.0.0.1", server.stompPort, "", "");
        c.connect(true, 2000);
        Map<String, String> h = new HashMap<>();
        h.put("ch", "1");
        h.put("guid", guid);
        h.put("pager", "10003");
        c.sendW("/topic/echo", "echo", h);
        c.disconnect();
    }

    private static int count(ListView lv) {
        // 0 when there is no list or no adapter yet, so polling before the first load doesn't
        // throw.
        return lv == null || lv.getAdapter() == null ? 0 : lv.getAdapter().getCount();
    }

    /** The texts of each row of a list, one string a row. */
    private static List<String> rows(ListView lv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < count(lv); i++) {
            StringBuilder sb = new StringBuilder();
            // getView with a null convertView builds each row fresh, and its texts are gathered
            // depth first.
            texts(lv.getAdapter().getView(i, null, lv), sb);
            out.add(sb.toString().trim());
        }
        return out;
    }

    private static int row(ListView lv, String text) {
        List<String> r = rows(lv);
        for (int i = 0; i < r.size(); i++) {
            if (r.get(i).contains(text)) return i;
        }
        // The failure lists every row's text, to show what was there instead.
        throw new AssertionError(text + " not in " + r);
    }

    private static void texts(View v, StringBuilder sb) {
        // Buttons are TextViews too, so their labels are gathered as well.
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append(' ');
        if (v instanceof ViewGroup) {
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) texts(((ViewGroup) v).getChildAt(k), sb);
        }
    }

    private Notification notification() {
        // Always id 5000001, the one alarm notification the app posts and replaces.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(5000001);
    }

    /** On Android 8 and later the channel carries the sound. */
    private Uri channelSound(Notification n) {
        return app.getSystemService(NotificationManager.class).getNotificationChannel(n.getChannelId()).getSound();
    }

    private static Uri sound(int raw) {
        // A resource address built from the package and the raw id, to compare with the channel's
        // sound.
        return Uri.parse("android.resource://it.swt.smartpager/" + raw);
    }

    /** A column of the alarm's row in the app's database, null when there is no row. */
    private String column(String guid, String col) {
        // Both the cursor and the database are closed by try-with-resources; the guid is passed as
        // a bound argument.
        try (SQLiteDatabase db = new DataBaseList(app).getReadableDatabase();
             Cursor c = db.rawQuery("SELECT " + col + " FROM Alarm WHERE guid = ?", new String[] {guid})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Swipes the lock of the detail screen to the right. */
    private void swipe(AlarmDetail d) {
        View f = d.findViewById(R.id.SlidingDrawer);
        long t = SystemClock.uptimeMillis();
        // Down at x 10, a move to x 200 and up at x 400 within 40 ms, all at y 50: a rightward
        // drag across the drawer.
        f.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 50, 0));
        f.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 50, 0));
        f.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 400, 50, 0));
    }

    private void clickDialog(int which) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Acts on the latest dialog, and host.step then lets the click's effects run before the
        // next check.
        d.getButton(which).performClick();
        host.step();
    }
}
