/*
 * Robolectric tests that drive the app end to end against a StandIn server. connect launches a
 * provisioned pager and waits until it is connected and has applied the server's configuration.
 * The helpers then act as the user would, by dragging main-screen buttons and tapping list rows
 * and dialog buttons. Each check of an outgoing request searches server.lines() only from a mark
 * taken before the action, so requests from earlier steps don't match. Every wait goes through
 * host.step, which keeps the looper, the real clock and the started screens moving together.
 */
package it.swt.smartpager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import it.swt.smartpager.Activity.ADTInfoActivity;
import it.swt.smartpager.Activity.BedListActivity;
import it.swt.smartpager.Activity.DeviceDetailActivity;
import it.swt.smartpager.Activity.DeviceListActivity;
import it.swt.smartpager.Activity.MainActivity;
import it.swt.smartpager.Activity.NewDeviceConnected;
import it.swt.smartpager.Activity.QRCodeReaderActivity;
import it.swt.smartpager.Activity.ShowVideo;
import it.swt.smartpager.Activity.ViewAlarm;
import it.swt.smartpager.Adapters.RowAlarmAdapter;
import it.swt.smartpager.Adapters.RowBedAdapter;
import it.swt.smartpager.Adapters.RowDeviceAdapter;
import it.swt.smartpager.Adapters.RowParameterAdapter;

/** Jobs 14-20 and 27: beds, code blue, silence room, devices, device detail, new device, patient (ADT) data, the camera video. */
@RunWith(RobolectricTestRunner.class)
public class BedDeviceTest {

    private StandIn server;
    private AppHost host;
    /**
     * The Application cast to the app's own class, so tests can read its connection state, lists
     * and counters directly.
     */
    private SmartPager app;

    @After
    public void tearDown() {
        // Null checks because a test can fail before connect creates them; the host closes before
        // the server stops, so screens and services end while the server is still up.
        if (host != null) host.close();
        if (server != null) server.stop();
    }

    /** Pager 10001 connected, with the server's configuration applied; the main screen in front. */
    private MainActivity connect(int httpPort) throws Exception {
        // Tests that use the HTTP login pass a fixed httpPort; the others pass 0.
        server = StandIn.start(0, httpPort);
        host = new AppHost().grantAll();
        host.provisioned(server, "10001").launch();
        app = (SmartPager) host.app;
        // Two waits in series, each with its own timeout: first the connection state, then
        // RequestADTInfo set to "1" in the app's settings, which these tests take as the sign that
        // the configuration arrived; && skips the second wait once the first times out.
        boolean ok = host.until(() -> app.getSPConnection() == SmartPager.SPConnected, 30000)
                && host.until(() -> "1".equals(host.settings().getString("RequestADTInfo", "")), 20000);
        // state() adds the front screen, its texts and the server's last lines to the failure
        // message.
        assertTrue(state(), ok);
        return host.screen(MainActivity.class);
    }

    /**
     * The user drags a main-screen button to x, right after the main screen took its status
     * update (sent each second while it is in front): one sent in the same instant would bring it back on top.
     */
    private void drag(int id, float x) throws InterruptedException {
        long end = System.currentTimeMillis() + 3000;
        Intent next;
        // Peeks without stepping, so the queued MainActivity start stays queued until the step
        // below delivers it; after 3 s without one, the drag goes ahead anyway.
        while (((next = shadowOf(host.app).peekNextStartedActivity()) == null || !next.getComponent().getClassName().equals(MainActivity.class.getName()))
                && System.currentTimeMillis() < end) Thread.sleep(5);
        host.step();
        View v = host.screen(MainActivity.class).findViewById(id);
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
            // Down at the view's own x, then move and up at the target x, all with one timestamp
            // and the view's y; tests drag to 0 for the left edge and to mainWidth() for the right
            // edge.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, action == MotionEvent.ACTION_DOWN ? v.getX() : x, v.getY(), 0));
        }
        host.step();
    }

    private int mainWidth() {
        return host.screen(MainActivity.class).findViewById(R.id.body).getWidth();
    }

    /** The list screen of this class in front and loaded: its filter buttons enabled again. */
    private <T extends Activity> T loaded(Class<T> cls) {
        // A list screen counts as loaded only when it is in front and its btnAllBeds is enabled
        // again; both list screens use that id.
        boolean ok = host.until(() -> cls.isInstance(host.front()) && host.front().findViewById(R.id.btnAllBeds).isEnabled(), 20000);
        assertTrue(state(), ok);
        return cls.cast(host.front());
    }

    /** Taps the row of the list in front that shows the first of the app's items (beds, devices) that matches. */
    private <T> void tap(int listId, List<T> items, Predicate<T> which) {
        ListView list = host.front().findViewById(listId);
        int i = 0;
        while (!which.test(items.get(i))) i++;
        // Builds the row view itself, because the list was never laid out; the click listener gets
        // position and id both equal to i.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        host.step();
    }

    private void tapBed(int bedId) {
        tap(R.id.bedListView, app.getBedList(), b -> b.getBedId() == bedId);
    }

    private void tapDevice(String name) {
        tap(R.id.deviceListView, app.getDeviceList(), d -> d.getDevName().equals(name));
    }

    /** Main screen -> bed list -> this bed's devices, loaded. */
    private DeviceListActivity openDevices(int bedId) throws InterruptedException {
        drag(R.id.btnBedList, 0);
        loaded(BedListActivity.class);
        tapBed(bedId);
        return loaded(DeviceListActivity.class);
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        host.step();
    }

    private void clickDialog(int button) {
        // Acts on the latest alert dialog only, so the dialog meant must be the last one shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        host.step();
    }

    /** The first request the server got from line `from` on that holds every key=value. */
    private String request(int from, String... parts) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            List<String> lines = server.lines();
            for (String s : lines.subList(from, lines.size())) {
                // Each key=value must have a space on both sides, so "bed=1" doesn't match
                // "bed=10", and a pair that ends the line never matches.
                if (s.startsWith("RECV ") && Arrays.stream(parts).allMatch(p -> s.contains(" " + p + " "))) return s;
            }
            // Steps between scans, so the app can send while the test waits, up to 20 s in all.
            host.step();
        }
        throw new AssertionError("no request with " + Arrays.toString(parts) + " in\n" + String.join("\n", server.lines()));
    }

    /** The texts of every row of a list on the screen in front, as scrolling through it shows them. */
    private List<String> rows(int listId) {
        ListView list = host.front().findViewById(listId);
        assertTrue(state(), list != null);
        List<String> out = new ArrayList<>();
        // getView is called with no convertView for every index, so rows that would be off screen
        // are read too; a list without an adapter gives no rows.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) texts(list.getAdapter().getView(i, null, list), out);
        return out;
    }

    private static void texts(View v, List<String> out) {
        // Unlike host.texts, this takes every TextView, including empty and hidden ones.
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++) texts(((ViewGroup) v).getChildAt(k), out);
    }

    private String state() {
        // The server's last 15 lines, or all of them when there are fewer.
        return host.front() + " " + host.texts() + "\n" + String.join("\n", server.lines().subList(Math.max(0, server.lines().size() - 15), server.lines().size()));
    }

    private int mark() {
        // The index the server's next line will get; request and waitFor search from it, which
        // skips what came before.
        return server.lines().size();
    }

    // ------------------------------------------------------------------ jobs

    /** Job 14: bed:1 with mine, then all beds; a tap opens the bed's device list. */
    @Test
    public void bedListMineAllAndTapOpensDevices() throws Exception {
        connect(0);
        // waitFor confirms the server handled the login before the mark is taken for the next
        // request.
        server.command("login|10001|nurse1");
        server.waitFor("LOGIN 10001 nurse1");
        int from = mark();
        drag(R.id.btnBedList, 0);
        BedListActivity list = loaded(BedListActivity.class);
        request(from, "bed=1", "pager=10001", "showAllBed=0");
        List<String> rows = rows(R.id.bedListView);
        // The default list holds only the logged-in user's beds, so it shows Bed 2 and a two-line
        // patient row but not Bed 3.
        assertTrue(rows.toString(), rows.contains("Bed 2") && rows.contains("Rossi Mario\nP0001") && !rows.contains("Bed 3"));

        from = mark();
        click(list, R.id.btnAllBeds);
        request(from, "bed=1", "showAllBed=1");
        // The re-enabled button marks the reload as finished; Bed 3 appears only in the all-beds
        // list.
        assertTrue(host.until(() -> list.btnAllBeds.isEnabled() && rows(R.id.bedListView).contains("Bed 3"), 20000));

        from = mark();
        tapBed(102);
        DeviceListActivity devices = loaded(DeviceListActivity.class);
        request(from, "bed=2", "bedId=102");
        assertEquals("Room 1", text(devices, R.id.textBedName));
    }

    /** Job 15: dragging code blue opens the bed list in blue-code mode; confirming sends hl:2 with the bed. */
    @Test
    public void codeBlueOnChosenBed() throws Exception {
        connect(0);
        int from = mark();
        // Dragging code blue to the right edge opens the bed list with the code_blu title, asking
        // for all beds.
        drag(R.id.btnCodeBlu, mainWidth());
        loaded(BedListActivity.class);
        request(from, "bed=1", "showAllBed=1");
        assertTrue(host.shows(host.app.getString(R.string.code_blu_title_linear)));
        tapBed(103);
        assertTrue(host.shows(host.app.getString(R.string.confirm_blue_code)));
        clickDialog(AlertDialog.BUTTON_NEGATIVE); // "yes"
        request(from, "hl=2", "bedid=103", "pager=10001");
    }

    /** Job 16: silence a bed for the chosen minutes (sr:1), countdown, a tap ends it (sr:2); the all-beds filter stays hidden if set so. */
    @Test
    public void silenceRoomEndedByTap() throws Exception {
        MainActivity main = connect(0);
        // Hideallbeds "1" hides the all-beds button, and the bed list then asks with showAllBed=0.
        host.settings().edit().putString("Hideallbeds", "1").commit();
        int from = mark();
        drag(R.id.btnSilenceMode, mainWidth());
        assertEquals(View.INVISIBLE, loaded(BedListActivity.class).btnAllBeds.getVisibility());
        request(from, "bed=1", "showAllBed=0");
        tapBed(101);
        AlertDialog minutes = ShadowAlertDialog.getLatestAlertDialog();
        // Six choices of minutes in the dialog; item 0, one minute, goes out as srSec 60.
        assertEquals(6, shadowOf(minutes).getAdapter().getCount());
        shadowOf(minutes).clickOnItem(0); // 1 minute
        host.step();
        assertTrue(host.front() instanceof MainActivity);
        request(from, "sr=1", "bedId=101", "srSec=60");
        TextView countdown = main.findViewById(R.id.txtSilenceRoom);
        // Both bounds need a number in the text, so this waits until the countdown has started and
        // fallen below 60.
        assertTrue(host.until(() -> secondsLeft(countdown) > 0 && secondsLeft(countdown) < 60, 10000));
        assertTrue(countdown.getText().toString().contains("Bed 1"));

        // A tap on the countdown ends silence by hand: sr:2 with srForced 0, the countdown hides,
        // the silence button comes back and the stored time becomes -1.
        click(main, R.id.rlSilenceMode);
        request(from, "sr=2", "bedId=101", "srForced=0");
        assertTrue(host.until(() -> countdown.getVisibility() == View.GONE, 10000));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnSilenceMode).getVisibility());
        assertEquals(-1, app.getSilenceRoomTime());
    }

    /** Each list keeps its own rows: a second adapter of a kind, as another screen builds it, leaves the first one's rows alone. */
    @Test
    public void listAdaptersKeepTheirOwnRows() {
        // Every adapter gets a list of two nulls: only getCount is called, so no context or real
        // rows are needed.
        BaseAdapter[] first = { new RowAlarmAdapter(null, new ArrayList<>(Arrays.asList(null, null)), null),
                new RowBedAdapter(null, new ArrayList<>(Arrays.asList(null, null))),
                new RowDeviceAdapter(null, new ArrayList<>(Arrays.asList(null, null))),
                new RowParameterAdapter(null, new ArrayList<>(Arrays.asList(null, null))) };
        new RowAlarmAdapter(null, new ArrayList<>(), null);
        new RowBedAdapter(null, new ArrayList<>());
        new RowDeviceAdapter(null, new ArrayList<>());
        new RowParameterAdapter(null, new ArrayList<>());
        // Still 2 after a second adapter of each kind was built with an empty list, so each
        // adapter keeps the list it was given.
        for (BaseAdapter a : first) assertEquals(2, a.getCount());
    }

    private static int secondsLeft(TextView countdown) {
        Matcher m = Pattern.compile("(\\d+) seconds").matcher(countdown.getText());
        // -1 when the text holds no number before " seconds", which fails the lower bound in the
        // waits.
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    /**
     * Job 17 and issue 9.4: Home while a bed's devices load, then another bed's devices load (bed:2);
     * mine/all filter; a device of app type 4 opens in the browser.
     */
    @Test
    public void deviceListAfterHomeFilterAndBrowser() throws Exception {
        connect(0);
        // The all filter starts a device load, and the close button below leaves the list while
        // that task is still active.
        openDevices(101).findViewById(R.id.btnAllBeds).performClick();
        assertTrue(app.getDeviceListTaskActive());
        click(host.front(), R.id.btnCloseDeviceHome);
        assertTrue(host.front() instanceof MainActivity);

        int from = mark();
        // After the interrupted load, a second bed's list must load its own devices: bed:2 for bed
        // 102 with the filter back on mine.
        DeviceListActivity list = openDevices(102);
        request(from, "bed=2", "bedId=102", "showAllDev=0");
        assertTrue(rows(R.id.deviceListView).contains("Patient monitor"));
        assertFalse(rows(R.id.deviceListView).contains("Ventilator"));

        from = mark();
        click(list, R.id.btnAllBeds);
        request(from, "bed=2", "bedId=102", "showAllDev=1");
        assertTrue(host.until(() -> list.btnAllBeds.isEnabled() && rows(R.id.deviceListView).contains("Ventilator"), 20000));
        tapDevice("Ventilator");
        // The device opens as an implicit VIEW intent, so it is the last entry in host.external.
        Intent browser = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:" + server.httpPort + "/chart?patient=P0002", browser.getDataString());
    }

    /** Job 18: dev:1 with its parameters, refresh shows the new values, edit opens NewDeviceConnected. */
    @Test
    public void deviceDetailRefreshAndEdit() throws Exception {
        connect(0);
        openDevices(101);
        int from = mark();
        tapDevice("Patient monitor");
        request(from, "dev=1", "bedId=101", "devId=1");
        assertTrue(host.until(() -> host.front() instanceof DeviceDetailActivity
                && ((DeviceDetailActivity) host.front()).btnRefresh.isEnabled() && rows(R.id.view1).contains("SpO2"), 20000));
        DeviceDetailActivity detail = (DeviceDetailActivity) host.front();
        assertTrue(rows(R.id.view1).contains("78"));
        assertTrue(host.shows(host.app.getString(R.string.device_connected)));

        // The server changes HR on bed 101's device 1; waitFor makes sure the change is in place
        // before the refresh asks again.
        server.command("values|101|1|HR=131");
        server.waitFor("VALUES 101 1");
        from = mark();
        click(detail, R.id.btnRefresh);
        request(from, "dev=1", "devId=1");
        assertTrue(host.until(() -> detail.btnRefresh.isEnabled() && rows(R.id.view1).contains("131"), 20000));

        click(detail, R.id.btnEdit);
        NewDeviceConnected edit = (NewDeviceConnected) host.front();
        assertEquals("Bed 1", edit.textDeviceBed.getText().toString());
        assertEquals("Patient monitor", edit.textDeviceInfo.getText().toString());
    }

    /** Job 19: a new device frame (13) for this pager's bed opens NewDeviceConnected; OK closes it. */
    @Test
    public void newDeviceConnectedFrame() throws Exception {
        connect(0);
        // The server sends a new-device frame for bed 101, and the app brings NewDeviceConnected
        // to the front with no tap.
        server.command("device|101|4|ECG monitor");
        assertTrue(host.until(() -> host.front() instanceof NewDeviceConnected, 20000));
        NewDeviceConnected screen = (NewDeviceConnected) host.front();
        assertEquals("Bed 1 Room 1", screen.textDeviceBed.getText().toString());
        assertEquals("New connection", screen.textDeviceInfo.getText().toString());
        assertEquals("ECG monitor", screen.textDeviceData.getText().toString());
        click(screen, R.id.btnOK);
        assertTrue(host.front() instanceof MainActivity);
    }

    /** Job 20: ADT button -> HTTP login -> patient data edited, a scanned code as patient id, saved (ch:11). */
    @Test
    public void adtEditScanAndSave() throws Exception {
        connect(20010);
        openDevices(101);
        login("ward2024");
        ADTInfoActivity adt = adt();
        assertEquals("P0001", text(adt, R.id.editPatientID));
        assertEquals("Rossi", text(adt, R.id.editPatientSurname));
        ((EditText) adt.findViewById(R.id.editPatientSurname)).setText("Rossetti");

        click(adt, R.id.btnScan);
        assertTrue(host.front() instanceof QRCodeReaderActivity);
        // The capture screen must have built zxing's barcode surface, which shows its layout
        // loaded.
        assertTrue(host.front().findViewById(com.google.zxing.client.android.R.id.zxing_barcode_surface) != null);
        // Finishes the capture screen with P0101 as the scanned code, and the result reaches the
        // ADT screen through askers.
        host.scan("P0101");
        // The same instance: the ADT screen was only stopped under the capture screen, never
        // rebuilt.
        assertTrue(host.front() == adt);
        assertEquals("P0101", text(adt, R.id.editPatientID));

        int from = mark();
        click(adt, R.id.btnSave);
        // ch:11 carries the scanned id and the edited surname together with the untouched first
        // name.
        request(from, "ch=11", "bedname=Bed 1", "patientid=P0101", "patientsurname=Rossetti", "patientname=Mario");
        loaded(BedListActivity.class);
        assertTrue(rows(R.id.bedListView).contains("Rossetti Mario\nP0101"));
    }

    // ------------------------------------------------------------------ rules, branches, error paths

    /** ADT button on the device list in front, login dialog answered as nurse1 with this password. */
    private void login(String password) {
        int from = mark();
        click(host.front(), R.id.btnADTRequestInfo);
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        // The login dialog's view is a LinearLayout with the user field first and the password
        // second.
        LinearLayout fields = (LinearLayout) shadowOf(login).getView();
        ((EditText) fields.getChildAt(0)).setText("nurse1");
        ((EditText) fields.getChildAt(1)).setText(password);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // Waits only for the POST to reach the server, whatever the password, so both the accepted
        // and the refused logins get past here.
        server.waitFor(from, "HTTP POST /loginfrompager username=nurse1 userdepartment=ICU", 10000);
    }

    private ADTInfoActivity adt() {
        assertTrue(host.until(() -> host.front() instanceof ADTInfoActivity, 10000));
        return (ADTInfoActivity) host.front();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** ADT: a wrong password is refused; an empty patient id is refused; discharge sends the bed's patient cleared. */
    @Test
    public void adtRefusalsAndDischarge() throws Exception {
        connect(20010);
        openDevices(102);
        login("wrong");
        // The refused login shows an error with the server's status text; its OK button leaves the
        // device list in front.
        assertTrue(host.until(() -> host.shows("Login Error Forbidden"), 10000));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(host.front() instanceof DeviceListActivity);

        login("ward2024");
        ADTInfoActivity adt = adt();
        assertEquals("P0002", text(adt, R.id.editPatientID));
        ((EditText) adt.findViewById(R.id.editPatientID)).setText("  ");
        int from = mark();
        click(adt, R.id.btnSave);
        assertEquals(host.app.getString(R.string.patient_id_is_mandatory), ShadowToast.getTextOfLatestToast());
        assertTrue(host.front() == adt);

        click(adt, R.id.btnDischarge);
        clickDialog(AlertDialog.BUTTON_POSITIVE); // "yes"
        // Discharge sends ch:11 with empty patient fields; " patientid= " with a space right after
        // the equals sign matches only an empty value.
        request(from, "ch=11", "bedname=Bed 2", "patientid=", "patientname=", "patientsurname=");
        loaded(BedListActivity.class);
        List<String> rows = rows(R.id.bedListView);
        assertTrue(rows.toString(), rows.contains("Bed 2") && rows.stream().noneMatch(t -> t.contains("Bianchi")));
    }

    /** Silence room: moving the phone ends it (srForced 1); code blue during it goes straight to the silenced bed. */
    @Test
    public void silenceRoomMovementAndCodeBlueOnSilencedBed() throws Exception {
        MainActivity main = connect(0);
        SensorManager sensors = main.getSystemService(SensorManager.class);
        ShadowSensorManager shadow = shadowOf(sensors);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // Registered after connect, so the app's listeners on these sensors get the readings sent
        // below.
        shadow.addSensor(accelerometer);
        shadow.addSensor(magnetometer);

        int from = mark();
        drag(R.id.btnSilenceMode, mainWidth());
        loaded(BedListActivity.class);
        tapBed(102);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 2 minutes
        host.step();
        request(from, "sr=1", "bedId=102", "srSec=120");
        // The first readings: a magnetic field and gravity along z, as for a phone lying flat.
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[] { 0f, 22f, -40f }).build());
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0f, 0f, 9.81f }).build());

        drag(R.id.btnCodeBlu, mainWidth());
        // During silence, code blue stays on the main screen and offers the silenced bed directly,
        // with bed id 102 at the end of its text.
        assertTrue(host.front() == main);
        assertTrue(host.shows(host.app.getString(R.string.blue_code) + "102"));
        clickDialog(AlertDialog.BUTTON_NEGATIVE); // "yes"
        request(from, "hl=2", "bedid=102");

        TextView countdown = main.findViewById(R.id.txtSilenceRoom);
        // Waits until at least 6 of the 120 seconds have passed, with the countdown still running.
        assertTrue(host.until(() -> secondsLeft(countdown) > 0 && secondsLeft(countdown) <= 114, 15000));
        // Gravity now along y, as for a phone stood upright; the app ends silence as forced, with
        // srForced 1.
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0f, 9.81f, 0f }).build());
        request(from, "sr=2", "bedId=102", "srForced=1");
    }

    /** Opening a device by app type: missing external app -> detail; installed app with its extra; mobile viewer; web viewer. */
    @Test
    public void deviceOpensByAppType() throws Exception {
        connect(0);
        openDevices(101);
        tapDevice("Infusion pump");
        // With no external app installed for it, the infusion pump opens its detail screen, where
        // the app's mobile-viewer seconds climb to 2.
        assertTrue(host.front() instanceof DeviceDetailActivity);
        assertTrue(host.until(() -> app.getSecondsMobileViewerOpen() >= 2, 10000));
        click(host.front(), R.id.btnCloseDeviceDev);
        loaded(DeviceListActivity.class);

        PackageInfo viewer = new PackageInfo();
        viewer.packageName = "org.example.infusionviewer";
        viewer.applicationInfo = new ApplicationInfo();
        viewer.applicationInfo.packageName = viewer.packageName;
        // A package with a launcher activity, so the same tap now starts that app with the bed
        // name as an extra, recorded in host.external.
        shadowOf(host.app.getPackageManager()).installPackage(viewer);
        ComponentName launcher = new ComponentName(viewer.packageName, viewer.packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        tapDevice("Infusion pump");
        Intent app2 = host.external.get(host.external.size() - 1);
        assertEquals(launcher, app2.getComponent());
        assertEquals("Bed 1", app2.getStringExtra("bed"));

        // With UseMobileViewer on, the patient monitor leaves the app as an implicit SHOW_ACTIVITY
        // intent that carries the patient id as medicalNo.
        host.settings().edit().putBoolean("UseMobileViewer", true).commit();
        tapDevice("Patient monitor");
        Intent mobile = host.external.get(host.external.size() - 1);
        assertTrue(mobile.getComponent() == null && mobile.getAction().endsWith(".SHOW_ACTIVITY"));
        assertEquals("P0001", mobile.getStringExtra("medicalNo"));

        tapDevice("Bed camera");
        assertTrue(host.front() instanceof ViewAlarm);
        assertEquals("http://127.0.0.1:" + server.httpPort + "/camera?bed=101", host.front().getIntent().getStringExtra("url"));
    }

    /** Job 27: the bed camera opens the web viewer; a video link tapped in its page plays in ShowVideo. */
    @Test
    public void cameraVideoLinkPlaysInShowVideo() throws Exception {
        connect(0);
        openDevices(101);
        tapDevice("Bed camera");
        assertTrue(state(), host.front() instanceof ViewAlarm);
        WebView page = host.front().findViewById(R.id.webViewAlarm);
        String web = "http://127.0.0.1:" + server.httpPort;
        // Under Robolectric the WebView fetches nothing: the test hands its client the links, as a tap would.
        WebViewClient client = shadowOf(page).getWebViewClient();
        // false keeps a page link inside the viewer; true means the app took the video link itself
        // and started ShowVideo, which the step brings to the front.
        assertFalse(client.shouldOverrideUrlLoading(page, web + "/camera?bed=102")); // a page stays in the viewer
        assertTrue(client.shouldOverrideUrlLoading(page, web + "/video/bed101.mp4"));
        host.step();
        assertTrue(state(), host.front() instanceof ShowVideo);
        ShadowVideoView video = shadowOf((VideoView) host.front().findViewById(R.id.videoView));
        assertEquals(web + "/video/bed101.mp4", video.getVideoURIString());
        // START shows the video view was told to play the linked file.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    /** A new device not yet configured (status 100, sp status 0) opened from the list also opens NewDeviceConnected. */
    @Test
    public void unconfiguredDeviceDetailOpensNewDevice() throws Exception {
        connect(0);
        server.command("device|103|2|Syringe pump");
        assertTrue(host.until(() -> host.front() instanceof NewDeviceConnected, 20000));
        // KO dismisses the first NewDeviceConnected, so opening the device from the list can bring
        // it up a second time.
        click(host.front(), R.id.btnKO);
        openDevices(103);
        tapDevice("Syringe pump");
        assertTrue(host.front() instanceof NewDeviceConnected);
        assertEquals("Syringe pump", ((NewDeviceConnected) host.front()).textDeviceInfo.getText().toString());
        // NewDeviceConnected opens over the detail screen, which stays running below it.
        assertTrue(host.screen(DeviceDetailActivity.class) != null);
    }
}
