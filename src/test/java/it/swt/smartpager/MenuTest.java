/*
 * Robolectric tests that drive the pager app's options menus, admin password, configuration
 * screen, floating widget and web viewer through an AppHost that runs the whole app in process.
 * Most tests call connect() first, which starts a server and waits until the app is connected and
 * has applied the server's settings. The helpers item, pick, press and dialog always act on the
 * screen in front and on the most recent dialog, and host.step, run and until advance the app's
 * scheduled work. Before an action, a test records how many lines the server has logged, so that
 * waitFor only matches frames sent after that action.
 */
package it.swt.smartpager;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import it.swt.smartpager.Activity.AlarmDetail;
import it.swt.smartpager.Activity.ConfigurationActivity;
import it.swt.smartpager.Activity.InfoActivity;
import it.swt.smartpager.Activity.MainActivity;
import it.swt.smartpager.Activity.ViewAlarm;
import it.swt.smartpager.Activity.Widget;
import it.swt.smartpager.Utilities.Utils;

/** Jobs 22-26: the user and admin menus, the configuration screen, the widget and the web viewer (job 27, the video, is in BedDeviceTest). */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * Base of every web page the viewer is expected to load; pages are compared as this base plus
     * a path and a trailing "?".
     */
    private static final String WEB = "http://127.0.0.1:20010";
    /**
     * Stays null in tests that only open the configuration screen, which is why tearDown checks
     * it.
     */
    private StandIn server;
    /**
     * A new host is built for each test, so every test starts from the state that AppHost() and
     * grantAll() set up.
     */
    private AppHost host;
    private SmartPager app;

    @Before
    public void setUp() throws Exception {
        host = new AppHost().grantAll();
        app = (SmartPager) host.app;
    }

    @After
    public void tearDown() {
        // The host is closed first; the server exists only if connect() ran.
        host.close();
        if (server != null) server.stop();
    }

    // ------------------------------------------------------------------ jobs

    /** Job 22: info screen, status and help pages, change department, stop and restart (the service keeps one wake lock, released with it). */
    @Test
    public void userMenu() throws Exception {
        connect();
        host.front().onOptionsItemSelected(item(R.id.menu_info));
        // The next started-activity request is handed to the host by startNow rather than left
        // pending.
        startNow(); // at once: the next status frame brings MainActivity back over it
        assertTrue(host.front() instanceof InfoActivity);
        assertTrue(host.shows("Version 3.26.1.6"));
        // Back plus a step returns to MainActivity before the next menu pick.
        host.front().onBackPressed();
        host.step();
        pick(R.id.menu_status);
        assertEquals(WEB + "/stato?", page());
        closeViewer();
        pick(R.id.menu_help);
        assertEquals(WEB + "/help?", page());
        closeViewer();

        // Taken before the department change so that waitFor skips the frames sent while
        // connecting.
        int from = server.lines().size();
        pick(R.id.change_department);
        assertTrue(host.until(() -> host.shows("Select the department"), 15000));
        // The department list is the first Spinner in the dialog's view tree; entry 1 is expected
        // to be Cardiology.
        Spinner departments = find(dialog().getWindow().getDecorView(), Spinner.class).get(0);
        assertEquals("Cardiology", departments.getAdapter().getItem(1));
        departments.setSelection(1);
        press(BUTTON_POSITIVE);
        server.waitFor(from, "dep=Cardiology", 15000);
        // The default passed to getString equals the old PIN, so a missing key also keeps the wait
        // going until a different PIN is stored.
        assertTrue(host.until(() -> !"10001".equals(host.settings().getString("TCPPIN", "10001")), 15000));

        DroidPagerService running = host.service(DroidPagerService.class);
        // The service's wake lock is private, so it is read by reflection to compare identity
        // before and after a second start.
        PowerManager.WakeLock held = ReflectionHelpers.getField(running, "wakeLock");
        app.startService(new Intent(app, DroidPagerService.class)); // a second start request keeps the one wake lock
        host.step();
        assertSame(held, ReflectionHelpers.getField(running, "wakeLock"));
        pick(R.id.menu_stop_service);
        press(BUTTON_POSITIVE);
        assertTrue(host.shows("Not connected"));
        // Two seconds let frames already in flight after the stop arrive before the new log index
        // is taken.
        host.run(2000);
        from = server.lines().size();
        host.run(7000);
        // None of the lines logged during the next seven seconds may contain RECV.
        assertFalse(String.join("\n", server.lines().subList(from, server.lines().size())).contains("RECV"));

        // Kept so that the restart can be shown to create a new service object.
        DroidPagerService stopped = host.service(DroidPagerService.class);
        pick(R.id.menu_restart);
        assertTrue(host.until(() -> app.getSPConnection() == SmartPager.SPConnected, 30000));
        server.waitFor(from, "vers=", 15000);
        assertNotSame(stopped, host.service(DroidPagerService.class));
        assertFalse(held.isHeld()); // released with the service it kept awake
        assertTrue(host.shows("Connected"));
    }

    /** Job 23: a wrong password, or the default once the server set another, is refused; the right one opens the admin menu. */
    @Test
    public void adminMenu() throws Exception {
        connect();
        password("wrong");
        assertTrue(host.shows("Wrong password"));
        assertFalse(app.getIsAdmin());
        // Once the server has set another password, the built-in default no longer grants admin
        // rights.
        password(app.getString(R.string.password_admin_default));
        assertFalse(app.getIsAdmin());
        password("admin2024");
        assertTrue(host.shows("Password correct"));
        assertTrue(app.getIsAdmin());
        // The admin entry is hidden while the user is already admin.
        assertFalse(item(R.id.menu_admin).isVisible());

        // Seeds the counter so that the statistics dialog has a known value to show.
        host.settings().edit().putInt("STNOTCONNECTED", 3).commit();
        pick(R.id.menu_statistics);
        assertTrue(host.shows("Connections lost: 3"));
        press(BUTTON_POSITIVE); // Clear
        // Clear must store 0; the default of -1 shows whether the key was written at all.
        assertEquals(0, host.settings().getInt("STNOTCONNECTED", -1));
        pick(R.id.menu_index);
        assertEquals(WEB + "/index?", page());
        closeViewer();
        pick(R.id.menu_update); // refused while the service runs
        assertTrue(host.shows("Stop the service before updating the app."));
        // host.external collects intents aimed at other apps; an empty list means no browser was
        // opened.
        assertTrue(host.external.isEmpty());
        press(BUTTON_POSITIVE);
        pick(R.id.menu_stop);
        press(BUTTON_POSITIVE);
        pick(R.id.menu_update);
        // The most recently recorded external intent is the browser request for the update page.
        Intent browser = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(WEB + "/app?sp=1", browser.getDataString());
        pick(R.id.menu_normal);
        press(BUTTON_POSITIVE);
        assertFalse(app.getIsAdmin());
        assertTrue(item(R.id.menu_admin).isVisible());
    }

    /** Job 24: the admin opens the settings, edits each kind of setting and closes: the pager reconnects with them. */
    @Test
    public void configurationScreen() throws Exception {
        connect();
        password("admin2024");
        pick(R.id.menu_settings);
        // Confirms the prompt shown before the settings open.
        press(BUTTON_POSITIVE);
        ConfigurationActivity conf = host.screen(ConfigurationActivity.class);
        assertSame(conf, host.front());
        // Opening the settings counts as a manual stop of the pager.
        assertTrue(app.getManuallyStopped());

        type(R.id.setTcpHost, "127.0.0.1");
        // A space and a newline surround the port; the TCPPORT assertion below expects the bare
        // number, so the input is trimmed before it is stored.
        type(R.id.setTcpPort, " " + server.stompPort + "\n");
        type(R.id.setPin, "10001");
        type(R.id.loopEcho, "3");
        type(R.id.percBattery, "30");
        // Both yes/no settings reuse the same setGenericSpinner field, read after each dialog
        // opens.
        choose(R.id.takeServerConfig, () -> conf.setGenericSpinner, "No");
        choose(R.id.showStopButton, () -> conf.setGenericSpinner, "No");
        choose(R.id.setSound, () -> conf.setSoundSpinner, "High alarm sound, repeated");
        choose(R.id.minSoundVolume, () -> conf.setMinSoundVolume, "3");
        choose(R.id.setSoundDeconnection, () -> conf.setSoundDeconnectionSpinner, "Vibrate only");
        choose(R.id.askLog, () -> conf.setAskLog, "Advanced");
        choose(R.id.showAlarmHow, () -> conf.setShowAlarm, "Confirm");

        int from = server.lines().size();
        conf.findViewById(R.id.btnClose).performClick();
        host.step();
        assertTrue(host.front() instanceof MainActivity);
        assertTrue(host.until(() -> app.getSPConnection() == SmartPager.SPConnected, 30000));
        // The frame that starts with f=12 after the close is what shows the pager reconnected with
        // the new settings.
        server.waitFor(from, "f=12|", 15000);
        host.run(1000); // the server's settings frame, not taken now
        SharedPreferences sp = host.settings();
        assertEquals(String.valueOf(server.stompPort), sp.getString("TCPPORT", ""));
        assertEquals("3", sp.getString("LOOPECHO", ""));
        assertEquals("30", sp.getString("LOWPERCENTBATTERY", ""));
        // Each chosen entry is stored as a number: "No" becomes 0, "Vibrate only" and "Advanced"
        // become 2, and "Confirm" becomes 3.
        assertEquals(0, sp.getInt("TakeServerConfig", -1));
        assertEquals(0, sp.getInt("ShowStop", -1));
        // One sound entry sets three keys: "High alarm sound, repeated" stores SOUNDID alarm_high,
        // VOLUME 2 and REPEAT_SOUND true.
        assertEquals("alarm_high", sp.getString("SOUNDID", ""));
        assertEquals(2, sp.getInt("VOLUME", -1));
        assertTrue(sp.getBoolean("REPEAT_SOUND", false));
        assertEquals(3, sp.getInt("MIN_SOUND_VOLUME", -1));
        assertEquals(2, sp.getInt("DECONNECTION_RINGTONE", -1));
        assertEquals(2, sp.getInt("askLog", -1));
        assertEquals(3, sp.getInt("AlarmShow", -1));
    }

    /** Jobs 22 and 25: only-service mode shows the widget in the background while nothing changes, coloured as connected; a tap brings the app back. */
    @Test
    public void onlyServiceWidget() throws Exception {
        connect();
        pick(R.id.menu_only_service);
        press(BUTTON_POSITIVE);
        assertTrue(host.settings().getBoolean("onBackgroundMode", false));
        host.home();
        // The widget service starts asynchronously, so the test polls for both the service and its
        // root layout.
        assertTrue(host.until(() -> host.service(Widget.class) != null && Widget.mRootLayout != null, 5000));
        host.run(3000); // status frames go on: the app stays in the background
        assertNotNull(Widget.mRootLayout);
        // The widget's colour is checked through the drawable resource its background was created
        // from.
        assertEquals(R.drawable.widget_connected, shadowOf(Widget.mRootLayout.getBackground()).getCreatedFromResId());

        Widget.mRootLayout.performClick();
        host.step();
        assertTrue(host.front() instanceof MainActivity);
        // A tap on the widget both clears the static layout and stops the widget service.
        assertNull(Widget.mRootLayout);
        assertNull(host.service(Widget.class));
        host.home(); // back from the widget, Home shows it again
        assertTrue(host.until(() -> Widget.mRootLayout != null, 5000));
        Widget.mRootLayout.performClick();
        host.step();

        // Leaving only-service mode opens no confirmation dialog, so no button is pressed.
        pick(R.id.menu_only_service); // back to normal mode, no question
        assertFalse(host.settings().getBoolean("onBackgroundMode", true));
        host.home();
        assertNull(host.service(Widget.class));
    }

    /** Jobs 22 and 26: pager-assignment login opens the status page; a message and a new alarm are shown over it. */
    @Test
    public void webViewerWithPagerAssignment() throws Exception {
        connect();
        // With this flag set to 1, the status item is retitled and asks for a login first.
        host.settings().edit().putInt("SHOWPAGERASSIGNMENT", 1).commit();
        assertEquals("Pager assignment", item(R.id.menu_status).getTitle().toString());
        pick(R.id.menu_status);
        // The login dialog's two text fields are the user name first and then the password; the
        // expected URL shows them sent as U and P.
        List<EditText> login = find(dialog().getWindow().getDecorView(), EditText.class);
        login.get(0).setText("nurse1");
        login.get(1).setText("ward2024");
        press(BUTTON_POSITIVE);
        assertTrue(host.front() instanceof ViewAlarm);
        assertEquals(WEB + "/stato?U=nurse1&P=ward2024", page());
        assertFalse(host.shows("Not connected"));

        // The command is the word message, the target PIN and the text, separated by bars.
        server.command("message|10001|Bring the crash cart");
        assertTrue(host.until(() -> host.shows("Bring the crash cart"), 15000));
        server.raiseAlarm("101", "SpO2 low", 1, "SpO2=86");
        assertTrue(host.until(() -> host.shows("SpO2 low"), 15000));
        assertTrue(host.front() instanceof ViewAlarm);
        // The positive button of the alarm dialog opens the alarm's detail screen.
        press(BUTTON_POSITIVE);
        assertTrue(host.front() instanceof AlarmDetail);
    }

    // ------------------------------------------------------------------ rules

    /** The public/private switch is offered only with a public host; with one it reconnects through it. */
    @Test
    public void publicSwitch() throws Exception {
        connect();
        // With no public host stored, the switch is disabled.
        assertFalse(item(R.id.setPublicUser).isEnabled());
        host.settings().edit().putString("TCPHOSTPUBLIC", "127.0.0.1").putString("TCPPORTPUBLIC", String.valueOf(server.stompPort))
                .putString("INDEXPORTPUBLIC", "20011").commit();
        int from = server.lines().size();
        pick(R.id.setPublicUser);
        press(BUTTON_POSITIVE);
        assertTrue(host.settings().getBoolean("PUBLICMODE", false));
        assertTrue(host.until(() -> app.getSPConnection() == SmartPager.SPConnected, 30000));
        server.waitFor(from, "vers=", 15000);
        pick(R.id.menu_help);
        // The page is served through INDEXPORTPUBLIC, so the port is 20011 and not the one in WEB.
        assertEquals("http://127.0.0.1:20011/help?", page());
    }

    /** A lost connection turns the viewer's bar to "Not connected". */
    @Test
    public void webViewerShowsLostConnection() throws Exception {
        connect();
        pick(R.id.menu_help);
        // The server goes down while the help page is in front; the viewer has up to 40 seconds to
        // notice.
        server.stop();
        assertTrue(host.until(() -> host.front() instanceof ViewAlarm && host.shows("Not connected"), 40000));
    }

    /** Configuration checks: a value out of its range, a host that does not resolve, a port that is no number are not stored. */
    @Test
    public void configurationRefusesBadValues() {
        openConfiguration();
        // Each row gives the setting's button, its preference key, the typed value and the toast
        // expected, where null means no toast; for example, PIN 9999 has four digits and is below
        // 10000.
        Object[][] refused = {
                { R.id.setPin, "TCPPIN", "9999", "The PIN must have 5 digits (10000-99999)" },
                { R.id.setTcpHost, "TCPHOST", "pager-server.invalid", "Host not found" },
                { R.id.loopDummy, "LOOPDUMMY", "21", "Value out of range (echo and timeout 3-20 s, detail 10-3000 s)" },
                { R.id.secondCloseDetail, "secondCloseDetail", "9", "Value out of range (echo and timeout 3-20 s, detail 10-3000 s)" },
                { R.id.percBattery, "LOWPERCENTBATTERY", "111", "Enter a value from 0 to 110" },
                { R.id.setTcpPort, "TCPPORT", "61613a", null } };
        for (Object[] r : refused) {
            // The toast record is cleared so that a toast left by the previous row can't satisfy
            // this row.
            ShadowToast.reset();
            type((Integer) r[0], (String) r[2]);
            // No connect() ran, so none of these keys exist unless the refused value was stored
            // anyway.
            assertFalse((String) r[1], host.settings().contains((String) r[1]));
            assertEquals((String) r[1], r[3], ShadowToast.getTextOfLatestToast());
        }
    }

    /** Configuration dialogs: read-only fields, the PIN's "New" page, the stored sound shown, the main-station option. */
    @Test
    public void configurationDialogs() {
        // The values are stored before the screen opens, so that it reads them as it starts.
        host.settings().edit().putString("TCPHOST", "127.0.0.1").putInt("VOLUME", 0).putString("SOUNDID", "alarm_mid")
                .putInt("useMainAlarmStation", 1).commit();
        ConfigurationActivity conf = openConfiguration();
        assertEquals(View.GONE, conf.findViewById(R.id.onlyAlarmList).getVisibility());
        // Opening the screen resets useMainAlarmStation to 0, although it was stored as 1.
        assertEquals(0, host.settings().getInt("useMainAlarmStation", -1));

        conf.findViewById(R.id.setUsername).performClick();
        // The user name dialog is read-only: its confirm button is hidden.
        assertEquals(View.GONE, dialog().getButton(BUTTON_POSITIVE).getVisibility());
        dialog().dismiss();

        conf.findViewById(R.id.setSound).performClick();
        // VOLUME 0 shows "Off" even though SOUNDID holds alarm_mid.
        assertEquals("Off", conf.setSoundSpinner.getSelectedItem());
        press(BUTTON_POSITIVE);
        // Confirming without a change must leave the stored sound as it was.
        assertEquals("alarm_mid", host.settings().getString("SOUNDID", ""));

        conf.findViewById(R.id.setPin).performClick();
        // The neutral button is the PIN's "New" page, which opens the viewer on the authentication
        // page, passed in as the intent's data.
        press(BUTTON_NEUTRAL);
        assertTrue(host.front() instanceof ViewAlarm);
        assertEquals(WEB + "/authentic?", page());
        assertEquals(WEB + "/authentic?", host.front().getIntent().getDataString());
    }

    /** The widget's colour follows the connection state on each refresh of the service. */
    @Test
    public void widgetColours() {
        SharedPreferences sp = host.settings();
        sp.edit().putBoolean("onBackgroundMode", true).putInt("ShowWidget", 1).putString("LOOPDUMMY", "20").commit(); // no server: lost after 20 s
        app.startService(new Intent(app, DroidPagerService.class));
        // The widget is started by hand, since no screen is launched in this test.
        Utils.startWidget(app, sp);
        host.step();
        // Each pair maps a connection state to the expected background; SPError uses the same
        // drawable as SPNotConnected.
        int[][] colours = { { SmartPager.SPNotConnected, R.drawable.widget_not_connected }, { SmartPager.SPConnected, R.drawable.widget_connected },
                { SmartPager.SPError, R.drawable.widget_not_connected }, { SmartPager.SPWaiting, R.drawable.widget_poor_connection } };
        for (int[] c : colours) {
            app.setSPConnection(c[0]);
            // The colour changes only when the service refreshes, so the test polls for up to
            // three seconds.
            assertTrue(host.until(() -> c[1] == shadowOf(Widget.mRootLayout.getBackground()).getCreatedFromResId(), 3000));
        }
        Utils.stopWidget(app, sp);
        host.step();
        assertNull(Widget.mRootLayout);
    }

    // ------------------------------------------------------------------ helpers

    /** Pager 10001 provisioned, launched and connected, with the server's settings frame applied (Hidelistalarm is near its end). */
    private MainActivity connect() throws Exception {
        // Starts a new server on each call; tearDown stops it.
        server = StandIn.start();
        host.provisioned(server, "10001").launch();
        // Waits for both the connected state and the Hidelistalarm key; on a timeout the failure
        // message lists every setting and every server line.
        if (!host.until(() -> app.getSPConnection() == SmartPager.SPConnected && host.settings().contains("Hidelistalarm"), 30000))
            fail("not connected: " + host.settings().getAll() + "\n" + String.join("\n", server.lines()));
        return host.screen(MainActivity.class);
    }

    private ConfigurationActivity openConfiguration() {
        // The screen is opened directly, without a connection or the admin menu.
        host.start(new Intent(app, ConfigurationActivity.class));
        host.step();
        return host.screen(ConfigurationActivity.class);
    }

    /** The item as the options menu of the screen in front shows it when opened. */
    private MenuItem item(int id) {
        // A new menu is prepared on every call, so visibility, enabled state and titles follow the
        // settings and admin flag at that moment.
        Menu menu = new RoboMenu(host.front());
        host.front().onPrepareOptionsMenu(menu);
        return menu.findItem(id);
    }

    /** Opens the options menu and taps an item, which must be shown and enabled. */
    private void pick(int id) {
        MenuItem item = item(id);
        // The message names the item's title, to tell which pick failed.
        assertTrue(item.getTitle() + " shown", item.isVisible() && item.isEnabled());
        host.front().onOptionsItemSelected(item);
        // Runs the work the selection posted, such as opening a dialog or a screen.
        host.step();
    }

    /** Hands the screens the app asked for to the host at once, in the order asked. */
    private void startNow() {
        List<Intent> asked = new ArrayList<>();
        // Each call returns the latest request not yet taken, so inserting at index 0 restores the
        // order asked: requests A then B come out as B, A and are stored as [A, B].
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) asked.add(0, i);
        for (Intent i : asked) host.start(i);
    }

    private void password(String text) {
        pick(R.id.menu_admin);
        // The password goes into the first text field of the dialog opened by the admin item.
        find(dialog().getWindow().getDecorView(), EditText.class).get(0).setText(text);
        press(BUTTON_POSITIVE);
    }

    /** Opens a text setting of the configuration screen, types the value and confirms. */
    private void type(int button, String value) {
        host.front().findViewById(button).performClick();
        ((ConfigurationActivity) host.front()).titleText.setText(value);
        press(BUTTON_POSITIVE);
    }

    /** Opens a choice of the configuration screen, picks the entry and confirms. */
    private void choose(int button, Supplier<Spinner> spinner, String entry) {
        host.front().findViewById(button).performClick();
        Spinner s = spinner.get();
        // If no entry matches, the selection stays as it was and the assertion below fails; with
        // duplicate entries the last match wins.
        for (int k = 0; k < s.getAdapter().getCount(); k++) {
            if (s.getAdapter().getItem(k).equals(entry)) s.setSelection(k);
        }
        assertEquals(entry, s.getSelectedItem());
        press(BUTTON_POSITIVE);
    }

    private AlertDialog dialog() {
        // The latest dialog Robolectric saw shown, whichever screen opened it.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void press(int button) {
        // Clicking the button runs its listener, and the step then runs any work the listener
        // posted.
        dialog().getButton(button).performClick();
        host.step();
    }

    /** The page the viewer in front loaded. */
    private String page() {
        assertTrue(host.front() instanceof ViewAlarm);
        // Reads the URL from the WebView's shadow, so no page is actually fetched.
        return shadowOf((WebView) host.front().findViewById(R.id.webViewAlarm)).getLastLoadedUrl();
    }

    private void closeViewer() {
        // The viewer's close button must return to MainActivity.
        host.front().findViewById(R.id.btnCloseViewAlarm).performClick();
        host.step();
        assertTrue(host.front() instanceof MainActivity);
    }

    /**
     * Walks the tree depth first, parent before children and including the root itself, so results
     * come in layout order.
     */
    private static <T extends View> List<T> find(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) out.addAll(find(((ViewGroup) v).getChildAt(k), type));
        }
        return out;
    }
}
