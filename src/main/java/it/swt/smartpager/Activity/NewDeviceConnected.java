/*
 * Shows a popup, sized to 80% by 60% of the screen, describing a newly connected device taken from
 * the extras of a "new_device" intent, whether it arrives at launch or later through onNewIntent.
 * Both buttons only close the popup, and the bed and device ids are kept as decimal strings in
 * public fields.
 */
package it.swt.smartpager.Activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import it.swt.smartpager.R;
import it.swt.smartpager.SmartPager;
import it.swt.smartpager.Utilities.Utils;

public class NewDeviceConnected extends Activity {

    private SmartPager globalVars;
    public Button btnOk;
    public Button btnKo;
    public TextView textDeviceBed;
    public TextView textDeviceInfo;
    public TextView textDeviceData;
    /**
     * Both ids hold the decimal text of the int extras; Bundle.getInt gives 0 for a missing key,
     * so a missing id becomes "0".
     */
    public String bedId = "";
    public String deviceId = "";
    public SharedPreferences sp;

    // Pointer to shared preferences
    private String droidPagerStr;
    private SharedPreferences droidPagerPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.globalHandlerException(getApplicationContext(),"NEW-DEV");

        // Get the shared preferences pointer
        droidPagerPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The default preferences hold the name of the app's own preference file under
        // "droidpager"; when that key is absent, a file named "empty" is opened instead.
        droidPagerStr = droidPagerPref.getString("droidpager","empty");
        sp = getSharedPreferences(droidPagerStr, MODE_PRIVATE);
        setContentView(R.layout.activity_new_device);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        bedId ="";
        deviceId="";

        // Example: on a 1080 by 1920 screen the window becomes 864 by 1152 pixels.
        getWindow().setLayout((int) (width * .8), (int) (height * .6));

        // Get the shared preferences pointer
        droidPagerPref = PreferenceManager.getDefaultSharedPreferences(this);
        droidPagerStr = droidPagerPref.getString("droidpager", "empty");
        sp = getSharedPreferences(droidPagerStr, MODE_PRIVATE);

        if (globalVars == null) {
            globalVars = (SmartPager) getApplication();
        }

        textDeviceBed = findViewById(R.id.textDeviceBed);
        textDeviceInfo = findViewById(R.id.textDeviceInfo);
        textDeviceData = findViewById(R.id.textDeviceData);

        btnOk = findViewById(R.id.btnOK);
        btnKo = findViewById(R.id.btnKO);
        btnKo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Runs only after sp and the three text views are assigned, since setNewDevice passes sp
        // to Utils.setOrientation and writes into those views.
        setNewDevice(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (globalVars == null) {
            globalVars = (SmartPager) getApplication();
        }
        // Only deviceId is cleared here; if the new intent's action is not "new_device", bedId and
        // the shown texts keep the values from the previous intent.
        deviceId= "";
        setNewDevice(intent);
    }

    private void setNewDevice(Intent intent) {
        Utils.setOrientation(sp, this);
        String action;
        // A null action becomes the empty string so the equals check below cannot fail on null.
        action = intent.getAction() != null ? intent.getAction() : "";
        if(action.equals("new_device")) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                bedId = Integer.toString(extras.getInt("bed_id"));
                deviceId = Integer.toString(extras.getInt("dev_id"));
                textDeviceBed.setText(extras.getString("device_bed"));
                textDeviceInfo.setText(extras.getString("device_info"));
                textDeviceData.setText(extras.getString("device_data"));
            }
        }

    }

}
