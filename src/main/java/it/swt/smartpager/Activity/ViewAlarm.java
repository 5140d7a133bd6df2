/*
 * Shows a web page inside the app and reacts to the app's shared intent actions. onCreate and
 * onNewIntent both pass their intent to manageIntent, which re-reads the preference file, marks
 * the web display active on the shared SmartPager object and loads the page if one is given. It
 * then dispatches on the action: it logs a connection change, builds a new-alarm popup from the
 * stored alarm row, or hands anything else to Utils.ManageHelpIntent, and finally paints the
 * connection bar. The WebView client keeps links in the page unless isVideo matches them, and the
 * lifecycle hooks pass the preference file to Utils on resume, pause and stop.
 */
package it.swt.smartpager.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.Locale;

import it.swt.smartpager.Classes.Allarme;
import it.swt.smartpager.Classes.Logger;
import it.swt.smartpager.R;
import it.swt.smartpager.SmartPager;
import it.swt.smartpager.Utilities.Utils;

/**
 * In-app web viewer (display code SmartPager.WebDispl). Opens the page given as the "url" extra or
 * as the intent data, and handles the connection, new-alarm and help intents like the other
 * screens. A link to a video (rtsp: or a video file) plays in ShowVideo instead of in the page. It
 * is left through the close control or the back key, both going to MainActivity.
 */
public class ViewAlarm extends Activity {

    /**
     * The application object shared with the other screens; it holds the active display, the
     * connection state and the flags set here. Both onCreate and onNewIntent fetch it when still
     * null, because manageIntent dereferences it.
     */
    private SmartPager globalVars;
    /**
     * The app's own preference file, whose name is stored under "droidpager" in the default
     * preferences. It is re-read on every intent and on resume so that a change made by another
     * screen is seen here.
     */
    public SharedPreferences sp;
    private WebView webView;
    private TextView txtConnected;
    private TextView btnClose;
    /**
     * The popup currently shown, kept so that a later popup or onDestroy can dismiss it.
     */
    private AlertDialog alert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called first, so it is in place before the layout and the intent are handled.
        Utils.globalHandlerException(getApplicationContext(), SmartPager.LOG_VIEWALARM);
        // sp must exist before manageIntent runs, which passes it to Utils.setOrientation.
        loadPreferences();
        setContentView(R.layout.activity_view_alarm);
        if (globalVars == null)
            globalVars = (SmartPager) getApplication();
        // Must run before manageIntent, which uses webView and txtConnected.
        initComponent();
        manageIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onNewIntent reuses this instance, and manageIntent below needs globalVars set.
        if (globalVars == null)
            globalVars = (SmartPager) getApplication();
        manageIntent(intent);
    }

    private void loadPreferences() {
        SharedPreferences droidPagerPref = PreferenceManager.getDefaultSharedPreferences(this);
        // When nothing is stored under "droidpager", the file named by the default string is
        // opened instead.
        sp = getSharedPreferences(droidPagerPref.getString("droidpager", "empty"), Context.MODE_PRIVATE);
    }

    private void initComponent() {
        txtConnected = (TextView) findViewById(R.id.textConnectViewAlarm);
        webView = (WebView) findViewById(R.id.webViewAlarm);
        // Lets the loaded pages run their scripts.
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open inside the viewer, not in an external browser; a video, which the WebView
        // can't show itself, opens in ShowVideo.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the link itself.
                if (!isVideo(url))
                    return false;
                // Returning true after handing the address to Utils.askVideoPage cancels the
                // WebView's own load.
                Utils.askVideoPage(url, ViewAlarm.this);
                return true;
            }
        });
        btnClose = (TextView) findViewById(R.id.btnCloseViewAlarm);
        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeView();
            }
        });
    }

    /** An rtsp: address, or a file whose MIME type by its extension is video/*. */
    private static boolean isVideo(String url) {
        // Lower-cased with Locale.ROOT, so "RTSP:" also matches whatever the device locale.
        if (url.toLowerCase(Locale.ROOT).startsWith("rtsp:"))
            return true;
        // The extension is lower-cased before lookup. For example, ".../clip.MP4" gives "mp4",
        // then "video/mp4", so the result is true; ".../page.html" gives "text/html", so it is
        // false.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(url).toLowerCase(Locale.ROOT));
        return type != null && type.startsWith("video/");
    }

    private void manageIntent(Intent intent) {
        // Re-read on every intent, since the file name may have changed after onCreate.
        loadPreferences();
        Utils.setOrientation(sp, this);
        // Done on every intent, not only on create, so a reused instance is again the active
        // display.
        globalVars.setActiveDisplayWeb();
        // A null action becomes "", which matches neither branch below and so goes to the help
        // handler.
        String action = intent.getAction() != null ? intent.getAction() : "";
        Bundle extras = intent.getExtras();

        // The page comes as the "url" extra, or as the intent data (ConfigurationActivity sets both).
        String url = intent.getStringExtra("url");
        // The extra wins. The intent data is used only when the extra is missing or has length 0.
        if ((url == null || url.length() == 0) && intent.getData() != null)
            url = intent.getData().toString();
        // With neither given, nothing is loaded and the page already in the WebView stays.
        if (url != null && url.length() > 0) {
            // The address is not logged: pager-assignment pages carry the password in it.
            Utils.sendLogMessage(getApplicationContext(), SmartPager.LOG_VIEWALARM, "manageIntent", "open page", Logger.LogType.Advanced);
            webView.loadUrl(url);
        }

        if (action.equals("setconnection")) {
            Utils.sendLogMessage(getApplicationContext(), SmartPager.LOG_VIEWALARM, "manageIntent",
                    "setconnection " + intent.getIntExtra("BCKEXTRA", -1), Logger.LogType.Advanced);
        } else if (action.equals("showNewAlarmPopUp")) {
            String messageTitle = "";
            String alertBodyTxt = "";
            String alertPriority = "";
            String guidAlarm = "";
            // Without extras the popup still opens, with an empty title, body, priority and guid.
            if (extras != null) {
                Allarme alarmFromDb = new Allarme(this);
                guidAlarm = extras.getString("guidAl");
                // Fills the object from the database row with this guid; the bed, ward, par1 and
                // val1 used below come from it.
                alarmFromDb.setAllarmeFromDB(guidAlarm);
                alertPriority = extras.getString("theAlarm");
                // For example, bed "Bed 1", ward "ICU" and alarm title "SpO2 low" give the title
                // "Bed 1 - ICU" with "SpO2 low" on the next line.
                messageTitle = alarmFromDb.getBed() + " - " + alarmFromDb.getWard() + "\n" + extras.getString("alarmTitle");
                // With no first value the body is only the popup text. Otherwise a line such as
                // "SpO2 - 86" comes first, then three line breaks, then the popup text.
                alertBodyTxt = alarmFromDb.getVal1().equals("") ? getString(R.string.new_alarm_popup)
                        : alarmFromDb.getPar1() + " - " + alarmFromDb.getVal1() + "\n\n\n" + getString(R.string.new_alarm_popup);
            }
            showNewAlarm(messageTitle, alertBodyTxt, alertPriority, guidAlarm, Color.parseColor("#ff0000"));
        } else {
            // Every other action, including "", goes to the help handler together with the extras,
            // which may be null.
            Utils.ManageHelpIntent(getApplicationContext(), this, action, extras);
        }

        int connection = globalVars.getSPConnection();
        // Without a CMS connection the pager shows as not connected.
        if (globalVars.getNoCMSConnection())
            connection = SmartPager.SPError;
        // Only SPConnected clears the bar. Every other state, and a missing CMS connection, shows
        // the not-connected text on red.
        if (connection == SmartPager.SPConnected) {
            txtConnected.setText("");
            txtConnected.setBackgroundColor(Color.parseColor("#008cb313"));
        } else {
            txtConnected.setText(R.string.notConnected);
            txtConnected.setBackgroundColor(Color.parseColor("#ff0000"));
        }
    }

    /**
     * The new-alarm popup: Yes opens the alarm in AlarmDetail, No only cancels the notification.
     */
    private void showNewAlarm(final String titleText, String bodyText, final String alertPriority,
                              final String guidAlarm, int idColor) {
        // Title and body are separate TextViews, so that the title bar can take idColor and
        // centred white text.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView titleTV = new TextView(this);
        titleTV.setText(titleText);
        titleTV.setBackgroundColor(idColor);
        titleTV.setGravity(Gravity.CENTER);
        titleTV.setTextColor(Color.WHITE);
        titleTV.setTextSize(20);
        TextView bodyTV = new TextView(this);
        bodyTV.setText(bodyText);
        bodyTV.setPadding(10, 10, 10, 10);
        bodyTV.setGravity(Gravity.CENTER);
        bodyTV.setTextSize(15);
        builder.setCustomTitle(titleTV);
        builder.setView(bodyTV);
        // Back and a touch outside do nothing; only Yes or No close the popup.
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                globalVars.setLoginAsk(false);
                Intent intent = new Intent(getApplicationContext(), AlarmDetail.class);
                intent.setAction("alarm_send");
                intent.putExtra("guidAl", guidAlarm);
                intent.putExtra("theAlarm", alertPriority);
                intent.putExtra("alarmTitle", titleText);
                // Guid, priority and popup title go to AlarmDetail with the action "alarm_send".
                // FLAG_UPDATE_CURRENT puts these extras into an existing matching pending intent
                // (request code 0) instead of keeping its old ones.
                PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                try {
                    // The shared flags are set before send, so they are already in place when
                    // AlarmDetail starts.
                    globalVars.setCanChange(true);
                    globalVars.setActiveDisplayAlarmDetail();
                    pIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // If the pending intent was cancelled only the stack trace is printed, and the
                    // flags set above stay as they are.
                    e.printStackTrace();
                }
            }
        });
        builder.setNeutralButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                NotificationManager notMng = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Cancels only notification 5000001, the id that AlarmTest reads the alarm
                // notification from; nothing is opened.
                notMng.cancel(5000001);
            }
        });
        // Only one new-alarm popup is open at a time.
        if (alert != null)
            alert.dismiss();
        alert = builder.create();
        alert.show();
    }

    /**
     * Reached from the close control and from the back key. It marks MainActivity as the active
     * display and starts it.
     */
    private void closeView() {
        Utils.sendNumAllNotTic(getApplicationContext());
        globalVars.setCanChange(true);
        globalVars.setActiveDisplayMainActivity();
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the preference file as manageIntent does, because Utils.stopWidget needs the
        // current one.
        loadPreferences();
        globalVars.setActiveDisplayWeb();
        Utils.stopWidget(getApplicationContext(), sp);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Utils.CheckOnPause(getApplicationContext(), globalVars, this, sp);
    }

    @Override
    protected void onStop() {
        // The Utils call runs before super.onStop.
        Utils.stopFunction(getApplicationContext(), sp);
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never reaches super, so the default handling of the key is skipped and closeView
        // runs instead.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeView();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so the popup doesn't outlive this activity's window.
        if (alert != null)
            alert.dismiss();
        // Destroyed before super.onDestroy; nothing uses webView afterwards.
        webView.destroy();
        super.onDestroy();
    }
}
