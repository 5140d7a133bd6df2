/*
 * Runs the app inside Robolectric against a StandIn alarm server and checks what the user sees and
 * what the server receives. setUp gives each test a fresh server and a fresh AppHost; tearDown
 * closes them in the reverse order. The server's log lines, fetched through waitFor, show which
 * requests the app sent, and host.until polls the app for the state that is expected. The tests
 * depend on timing, so they assert the boolean that until returns. The private helpers resolve
 * drawables to resource ids, find unnamed dialog fields, wait for a dialog by its title and read
 * posted notifications.
 */
package it.swt.smartpager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import it.swt.smartpager.Activity.MainActivity;
import it.swt.smartpager.Activity.PermissionsActivity;
import it.swt.smartpager.Utilities.BadgeView;

/** Jobs 1-6 of JOBS.md: permissions, first start, service connection, main screen, boot, network loss. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * serviceConnectsEchoesAndReconnects replaces this with a new server on the same port, so
     * tearDown stops whichever server is current.
     */
    private StandIn server;
    private AppHost host;
    private SmartPager app;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        host = new AppHost();
        app = (SmartPager) host.app;
    }

    @After
    public void tearDown() {
        // bootAndPackageReplacedStartMain has already closed the host before this runs, so close
        // must tolerate a second call.
        host.close();
        server.stop();
    }

    private boolean connected() {
        // Returns false instead of throwing when 30 s pass without a connection, so each caller
        // asserts the result.
        return host.until(() -> app.getSPConnection() == SmartPager.SPConnected, 30000);
    }

    private MainActivity main() {
        return host.screen(MainActivity.class);
    }

    private static int res(Drawable d) {
        // A missing drawable maps to 0. An absent icon then fails the assertEquals against a
        // resource id instead of throwing NullPointerException.
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }

    /** The first view of that type in the tree (the dialogs' fields have no id). */
    private static <T extends View> T find(View v, Class<T> type) {
        // The search is depth-first and pre-order. The root counts if it matches, and the first
        // match in child order wins.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
                T t = find(((ViewGroup) v).getChildAt(k), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    private AlertDialog dialog(int titleRes) {
        String title = app.getString(titleRes);
        // Any visible text that equals the title after trimming counts. The dialog returned is the
        // latest one shown, so this assumes the titled dialog is the newest.
        assertTrue(host.until(() -> host.texts().stream().anyMatch(t -> t.trim().equals(title)), 20000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private Notification notification(int id) {
        // Gives null while no notification with that id has been posted, which lets callers poll
        // on it.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /** Job 1: the launcher screen shows ok/ko per permission, asks for a missing one, and Start waits for all. */
    @Test
    public void permissionsGateOpensMainOnlyWhenAllGranted() throws Exception {
        host.provisioned(server, "10001");
        // Only CAMERA is granted, so the two rows must show different icons. Index 2 of
        // getCompoundDrawables is the right-hand drawable.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PermissionsActivity perm = (PermissionsActivity) host.launch();
        TextView camera = perm.findViewById(R.id.usecamera), phone = perm.findViewById(R.id.readphonestate);
        assertEquals(R.drawable.permission_ok, res(camera.getCompoundDrawables()[2]));
        assertEquals(R.drawable.permission_ko, res(phone.getCompoundDrawables()[2]));

        // Tapping a row that is ko must fire a runtime request for that permission.
        phone.performClick();
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(perm).getLastRequestedPermission().requestedPermissions[0]);
        // The overlay permission is not requested at runtime. The row must send the user to the
        // system settings screen, which shows up in host.external.
        perm.findViewById(R.id.evertopscreen).performClick();
        host.step();
        assertTrue(host.external.stream().anyMatch(i -> Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(i.getAction())));

        // With READ_PHONE_STATE still missing, Start must only show a toast and keep this screen
        // in front.
        perm.findViewById(R.id.btnStart).performClick();
        host.step();
        assertEquals(app.getString(R.string.permission_required_message), ShadowToast.getTextOfLatestToast());
        assertSame(perm, host.front());

        host.grantAll();
        perm.findViewById(R.id.btnStart).performClick();
        host.step();
        // Once everything is granted, Start must both open MainActivity and finish the permissions
        // screen.
        assertTrue(host.front() instanceof MainActivity);
        assertTrue(perm.isFinishing());
    }

    /** Job 2: no host -> host dialog, department list (ip:1), department -> PIN (ip:2) stored, service started. */
    @Test
    public void firstStartAsksHostDepartmentAndPin() throws Exception {
        // With no host the app tries this machine: port 1 keeps that try off the stand-in, whose port is set with the host.
        host.grantAll().settings().edit().putString("TCPPORT", "1").commit();
        host.launch();
        AlertDialog hostDialog = dialog(R.string.host_title);
        host.settings().edit().putString("TCPPORT", String.valueOf(server.stompPort)).commit();
        find(hostDialog.getWindow().getDecorView(), EditText.class).setText("127.0.0.1");
        hostDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.step();
        assertEquals("127.0.0.1", host.settings().getString("TCPHOST", ""));
        // ip=1 is the request for the department list.
        server.waitFor("ip=1");

        AlertDialog depDialog = dialog(R.string.select_department);
        Spinner spin = find(depDialog.getWindow().getDecorView(), Spinner.class);
        // The test expects Cardiology at position 1. It then picks position 0, which the next
        // request must name as ICU.
        assertEquals("Cardiology", spin.getAdapter().getItem(1));
        spin.setSelection(0);
        depDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.step();
        assertTrue(server.waitFor("ip=2").contains("dep=ICU"));
        // The split line looks like "SENT /topic/install f=11|mac|pin". Splitting on '|' gives
        // index 0 "SENT /topic/install f=11", index 1 the mac and index 2 the PIN.
        String pin = server.waitFor("SENT /topic/install f=11|").split("\\|")[2];

        // The app stores the PIN after it receives the frame, so this is polled instead of read
        // once.
        assertTrue(host.until(() -> pin.equals(host.settings().getString("TCPPIN", "")), 20000));
        assertEquals("City General Hospital", host.settings().getString("hospitalName", ""));
        assertTrue(connected());
        assertNotNull(host.service(DroidPagerService.class));
        assertTrue(main().textStatus.getText().toString().contains("Pin: " + pin));
    }

    /**
     * Job 3: connect, subscribe, kept connected by status frames, echo heartbeat; silent server for
     * LOOPDUMMY seconds -> notification, then red screen; a server back on the port -> connected.
     */
    @Test
    public void serviceConnectsEchoesAndReconnects() throws Exception {
        // A silence of 2 s is enough to trigger the disconnection path, which keeps the test
        // short.
        host.grantAll().provisioned(server, "10001").settings().edit().putString("LOOPDUMMY", "2").commit();
        host.launch();
        assertTrue(connected());
        // The first heartbeat must carry battery level 80.
        assertTrue(server.waitFor("bat=", 15000).contains("bat=80"));

        // The port is kept so that a new server can listen where the app already tries to
        // reconnect.
        int port = server.stompPort;
        server.stop();
        // The no-connection notification has to appear first. Its title is checked against
        // no_connect.
        assertTrue(host.until(() -> notification(5000004) != null, 20000));
        assertEquals(app.getString(R.string.no_connect), notification(5000004).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(host.until(() -> res(main().body.getBackground()) == R.drawable.error_vert, 20000));
        assertEquals(app.getString(R.string.errorConnected), ((TextView) main().findViewById(R.id.textConnect)).getText());

        // The app is not relaunched, so reaching connected again proves it reconnects on its own.
        server = StandIn.start(port, 0);
        assertTrue(connected());
        assertTrue(host.until(() -> res(main().body.getBackground()) == R.drawable.connected_vert, 20000));
    }

    /** Job 3 in public mode (issue 9): the public STOMP port, and the public index port in the alarm echo. */
    @Test
    public void publicModeUsesPublicPorts() throws Exception {
        // TCPPORT 1 makes the private endpoint unreachable, so a connection can only come through
        // the public host and port.
        host.grantAll().settings().edit().putBoolean("PUBLICMODE", true).putString("TCPHOST", "127.0.0.1").putString("TCPPORT", "1")
                .putString("TCPHOSTPUBLIC", "127.0.0.1").putString("TCPPORTPUBLIC", String.valueOf(server.stompPort))
                .putString("INDEXPORTPUBLIC", "20099").putString("TCPPIN", "10001").commit();
        host.launch();
        assertTrue(connected());
        server.raiseAlarm("101", "SpO2 low", 1, "SpO2=86");
        // The alarm echo must carry the public index port and the word public as adjacent fields.
        assertTrue(server.waitFor("body=alarm", 20000).contains("|20099|public|"));
    }

    /** Job 4: background, hospital/department/PIN/user, battery and sound icons, badge, assigned beds. */
    @Test
    public void mainScreenShowsWardPagerAndAlarms() throws Exception {
        // The alarm is raised before launch, so the badge must count alarms that already exist
        // when the app connects.
        server.raiseAlarm("101", "SpO2 low", 1, "SpO2=86");
        host.grantAll().provisioned(server, "10001").settings().edit().putString("LOOPECHO", "1").commit();
        host.launch();
        assertTrue(connected());
        // This logs nurse1 in on PIN 10001, which adds the user to the status text.
        server.command("login|10001|nurse1");
        MainActivity main = main();
        assertTrue(host.until(() -> main.textStatus.getText().toString().equals("City General Hospital - ICU\nPin: 10001 - nurse1"), 20000));
        // The badge has no id. It is looked up among the views that share the alarm-list button's
        // parent.
        BadgeView badge = find((View) main.btnAlarmList.getParent(), BadgeView.class);
        assertTrue(host.until(() -> badge.getVisibility() == View.VISIBLE, 20000));
        assertEquals("1", badge.getText().toString());
        // The battery icon is the top compound drawable (index 1), and the sound icon is the left
        // one (index 0).
        assertTrue(host.until(() -> res(main.batteryLevel.getCompoundDrawables()[1]) == R.drawable.battery100, 20000));
        assertEquals(R.drawable.audio_on, res(main.sound.getCompoundDrawables()[0]));
        assertEquals(R.drawable.connected_vert, res(main.body.getBackground()));

        // The beds arrive asynchronously, so the test waits for them before clicking. Otherwise
        // the list could be empty.
        assertTrue(host.until(() -> !app.getBeds().isEmpty(), 20000));
        main.btnShowAssignedBeds.performClick();
        assertEquals(View.VISIBLE, main.txtAssignedBeds.getVisibility());
        assertEquals("- Bed 1\n- Bed 2", main.txtAssignedBeds.getText().toString());
    }

    /**
     * Job 5: BOOT_COMPLETED starts MainActivity and the service; MY_PACKAGE_REPLACED restarts the
     * service ("start"); the connection loop ends with each service that stops.
     */
    @Test
    public void bootAndPackageReplacedStartMain() throws Exception {
        host.grantAll().provisioned(server, "10001").settings().edit().putString("LOOPECHO", "1").commit();
        // No activity is launched here: the boot broadcast alone must bring MainActivity to the
        // front and connect.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.step();
        assertTrue(host.front() instanceof MainActivity);
        assertTrue(connected());

        // This instance is kept to show that the package-replaced broadcast creates a new service,
        // not just a new start command on the same one.
        DroidPagerService before = host.service(DroidPagerService.class);
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertTrue(host.until(() -> host.service(DroidPagerService.class) != null && host.service(DroidPagerService.class) != before, 20000));
        // Passing the current log length restricts the search to later lines, so this waits for a
        // heartbeat from the restarted service.
        server.waitFor(server.lines().size(), "bat=", 20000);

        host.close(); // the process ends: no heartbeat may follow
        boolean echoed = true;
        // waitFor throws AssertionError when nothing matches in time. Catching it is the only way
        // echoed becomes false, so any heartbeat after close fails the test.
        try { server.waitFor(server.lines().size(), "bat=", 4000); } catch (AssertionError silent) { echoed = false; }
        assertFalse(echoed);
    }

    /** Job 6: a Wi-Fi drop makes the watchdog fire long before LOOPDUMMY (10 s) of silence. */
    @Test
    public void wifiDropFiresWatchdogSooner() throws Exception {
        host.grantAll().provisioned(server, "10001").launch();
        assertTrue(connected());
        server.stop();
        // The broadcast says Wi-Fi is disconnected while the server is already gone, so both the
        // broadcast and the silence point to a dead link.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        // Timing starts after the broadcast, so the 5 s bound covers only the app's reaction.
        long from = System.currentTimeMillis();
        assertTrue(host.until(() -> notification(5000004) != null, 20000));
        assertTrue(System.currentTimeMillis() - from < 5000);
    }

    // ---------------------------------------------------------------- rules and error paths

    /** A PIN out of 10000-99999 is asked again (ip:1 on /topic/install), and the service stays off. */
    @Test
    public void invalidPinAsksForPin() throws Exception {
        // 9999 is below 10000, so the stored PIN is rejected and the app must fall back to the
        // department list.
        host.grantAll().provisioned(server, "9999").launch();
        server.waitFor("ip=1");
        dialog(R.string.select_department);
        assertNull(host.service(DroidPagerService.class));
    }

    /** With the department known, an invalid PIN is asked for that department at once (ip:2) and stored. */
    @Test
    public void invalidPinWithKnownDepartmentAsksPinForIt() throws Exception {
        // With a department already known, the app must skip the list and request a PIN for ICU
        // straight away.
        app.setDepartment("ICU");
        host.grantAll().provisioned(server, "9999").launch();
        assertTrue(server.waitFor("ip=2").contains("dep=ICU"));
        assertTrue(host.until(() -> !"9999".equals(host.settings().getString("TCPPIN", "")), 20000));
    }

    /** In public mode the host dialog stores TCPHOSTPUBLIC; a server that cannot be reached gives the error dialog. */
    @Test
    public void unreachableHostShowsErrorDialog() throws Exception {
        // Port 1 for the public endpoint ensures that the connection after the host dialog fails.
        host.grantAll().settings().edit().putBoolean("PUBLICMODE", true).putString("TCPPORTPUBLIC", "1").commit();
        host.launch();
        AlertDialog hostDialog = dialog(R.string.host_title);
        find(hostDialog.getWindow().getDecorView(), EditText.class).setText("127.0.0.1");
        hostDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.step();
        assertEquals("127.0.0.1", host.settings().getString("TCPHOSTPUBLIC", ""));
        // In public mode the private host key must never be written, not even as an empty string.
        assertFalse(host.settings().contains("TCPHOST"));
        // The error dialog must be a new dialog, not the host dialog still on screen.
        assertNotSame(hostDialog, dialog(R.string.error_ip));
    }

    /** A PIN named in field 3 of the status frames is not authorized (error 100, the disconnection alert's id). */
    @Test
    public void notAuthorizedPinIsReported() throws Exception {
        host.grantAll().provisioned(server, "10002").launch();
        // PIN 10002 is expected to be reported as not authorized, with connection error 100.
        assertTrue(host.until(() -> app.getConnectionError() == 100, 30000));
    }
}
