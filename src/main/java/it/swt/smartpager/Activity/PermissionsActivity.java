/*
 * Acts as a gate before MainActivity: it shows one button per required permission, marks each with
 * an ok or ko icon, and lets the user grant them one at a time. Runtime permissions go through the
 * system dialog, while do-not-disturb access, battery-optimisation exemption and drawing over
 * other apps open the matching Settings screens. On API 33 and above the set also includes posting
 * notifications and uses READ_MEDIA_IMAGES in place of the external storage permissions. onResume
 * refreshes the icons each time the user comes back, and MainActivity is started, with this
 * activity finished, either at creation when everything is already granted or when the start
 * control is tapped with the full set granted.
 */
package it.swt.smartpager.Activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import it.swt.smartpager.R;
import it.swt.smartpager.SmartPager;
import it.swt.smartpager.Utilities.Utils;

public class PermissionsActivity extends Activity {

    /**
     * Request codes passed to ActivityCompat.requestPermissions to tag each request; both storage
     * requests share 456.
     */
    private static final int MY_PERMISSIONS_READ_PHONE_STATE_REQUEST_CODE = 123;
    private static final int MY_PERMISSIONS_CAMERA_REQUEST_CODE = 678;
    private static final int MY_PERMISSIONS_READ_AND_WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 456;
    private static final int MY_PERMISSIONS_POST_NOTIFICATIONS_REQUEST_CODE = 911;

    /**
     * edtStart is the start control; each Button field is a permission entry whose right-hand
     * drawable shows whether that permission is granted.
     */
    private TextView edtStart;
    private Button readphonestateImageView,allownotificationsImageView,writeandreadexternalstorageImageView,
            useCameraImageView,overridenotdisturbImageView,disablebatteryoptimizationImageView,evertopscreenImageView;

    private String mPackageName;
    private PowerManager mPowerManager;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.globalHandlerException(getApplicationContext(),"PERM");
        setContentView(R.layout.activity_permissions);
        mPackageName = this.getPackageName();
        // Kept for the battery-optimisation check, which needs both the power manager and this
        // package name.
        mPowerManager = getSystemService(PowerManager.class);
        // initView must run before setComponentEvents, which attaches listeners to the views that
        // initView looks up.
        initView();
        setComponentEvents();
        // API 33 (TIRAMISU) and above checks seven conditions, lower levels six; if all pass, this
        // screen is skipped and MainActivity opens straight away.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (allPermissionsGranted13()) {
                startMainActivity();
            }
        } else {
            if (allPermissionsGranted()) {
                startMainActivity();
            }
        }
    }

    private void setComponentEvents() {

        allownotificationsImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Below API 33 a tap does nothing; initView also hides this button on those
                // levels.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    if (!readAllowNotificationsPermissionGranted13()) {
                        requestAllowNotificationsPermission13();
                    }
                }
            }
        });
        writeandreadexternalstorageImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On API 33 and above only READ_MEDIA_IMAGES is checked and requested; below that,
                // the check is on READ_EXTERNAL_STORAGE but the request asks for both read and
                // write.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    if (!readExternalStoragePermissionGranted13()) {
                        requestReadAndWriteExternalStoragePermission13();
                    }
                }
                else
                {
                    if (!readExternalStoragePermissionGranted()) {
                        requestReadAndWriteExternalStoragePermission();
                    }
                }
            }
        });
        readphonestateImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every permission button follows this pattern: request only when the check fails,
                // so tapping an entry that is already granted does nothing.
                if (!readPhoneStatePermissionGranted()) {
                    requestReadPhonePermission();
                }
            }
        });

        useCameraImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!useCameraPermissionGranted()) {
                    requestUseCameraPermission();
                }
            }
        });

        overridenotdisturbImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!overrideDoNotDisturbPermissionGranted()) {
                    requestDoNotDisturbPermission();
                }
            }
        });

        disablebatteryoptimizationImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!disableBatteryOptimizationPermissionGranted()) {
                    requestDisableBatteryOptimizationPermission();
                }
            }
        });

        evertopscreenImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!everTopScreenPermissionGranted()) {
                    requestEverOnTopPermission();
                }
            }
        });

        edtStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same split by API level as in onCreate; when anything is missing a long toast
                // says so and the user stays on this screen.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    if (!allPermissionsGranted13()) {
                        Toast.makeText(getApplicationContext(), R.string.permission_required_message, Toast.LENGTH_LONG).show();
                    } else {
                        startMainActivity();
                    }
                }
                else
                {
                    if (!allPermissionsGranted()) {
                        Toast.makeText(getApplicationContext(), R.string.permission_required_message, Toast.LENGTH_LONG).show();
                    } else {
                        startMainActivity();
                    }
                }
            }
        });
    }

    /**
     * finish removes this screen from the back stack, so going back from MainActivity does not
     * return here.
     */
    private void startMainActivity() {
        Intent mainActivityIntent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(mainActivityIntent);
        finish();
    }

    /**
     * Check if all permissions are granted
     *
     * @return true if all permissions are granted
     */
    private boolean allPermissionsGranted() {
        // Checks run left to right and stop at the first false, so a denied storage permission
        // skips all the remaining calls.
        return readExternalStoragePermissionGranted() && readPhoneStatePermissionGranted() && useCameraPermissionGranted() && overrideDoNotDisturbPermissionGranted() && disableBatteryOptimizationPermissionGranted() && everTopScreenPermissionGranted() ;
    }
    /**
     * Adds the POST_NOTIFICATIONS check and swaps READ_EXTERNAL_STORAGE for READ_MEDIA_IMAGES;
     * used only when the device runs API 33 or above.
     */
    private boolean allPermissionsGranted13() {
        return  readAllowNotificationsPermissionGranted13() && readExternalStoragePermissionGranted13() && readPhoneStatePermissionGranted() && useCameraPermissionGranted() && overrideDoNotDisturbPermissionGranted() && disableBatteryOptimizationPermissionGranted() && everTopScreenPermissionGranted() ;
    }
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        // Runs on every resume, so the icons pick up changes made in a Settings screen or a
        // permission dialog once control returns here.
        setButtonImagesActualPermissions();
        super.onResume();
    }

    /**
     * Establish binding among layout components
     */
    private void initView() {
        allownotificationsImageView = (Button) findViewById(R.id.allownotifications);
        writeandreadexternalstorageImageView = (Button)findViewById(R.id.writeandreadexternalstorage);
        readphonestateImageView = (Button)findViewById(R.id.readphonestate);
        useCameraImageView = (Button)findViewById(R.id.usecamera);
        overridenotdisturbImageView = (Button)findViewById(R.id.overridenotdisturb);
        disablebatteryoptimizationImageView = (Button)findViewById(R.id.disablebatteryoptimization);
        evertopscreenImageView = (Button)findViewById(R.id.evertopscreen);
        edtStart = (TextView) findViewById(R.id.btnStart);
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so the notifications entry
        // is shown there and removed from the layout on older levels.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            allownotificationsImageView.setVisibility(View.VISIBLE);
        } else {
            allownotificationsImageView.setVisibility(View.GONE);
        }
    }


    /**
     * Check whether a given permission has been granted
     *
     * @return true is permission is granted
     */
    private boolean readPhoneStatePermissionGranted() {
        // Each runtime check compares ContextCompat.checkSelfPermission with PERMISSION_GRANTED,
        // giving true only for a granted state.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }
    private boolean useCameraPermissionGranted() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }
    private boolean writeExternalStoragePermissionGranted() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
    private boolean readExternalStoragePermissionGranted() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
    private boolean readExternalStoragePermissionGranted13() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
    }
    private boolean readAllowNotificationsPermissionGranted13(){
        return ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean overrideDoNotDisturbPermissionGranted() {
        // Do-not-disturb override counts as granted when the app holds notification policy access,
        // asked through the notification manager kept on SmartPager.
        return SmartPager.notificationManager.isNotificationPolicyAccessGranted();
    }

    private boolean disableBatteryOptimizationPermissionGranted() {
        // True when this package is exempt from the system's battery optimisation.
        return mPowerManager.isIgnoringBatteryOptimizations(mPackageName);
    }
    private boolean everTopScreenPermissionGranted() {
        // True when the app may draw overlays on top of other apps.
        return Settings.canDrawOverlays(getApplicationContext());
    }

    /**
     * Enable images of permission components according to their values
     */
    private void setButtonImagesActualPermissions() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (!readAllowNotificationsPermissionGranted13()) {
                // The icon is placed as the right-hand compound drawable; 0 for the other sides
                // leaves them empty.
                allownotificationsImageView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.permission_ko, 0);
            }
            else
            {
                allownotificationsImageView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.permission_ok, 0);
            }
        }
        if (!useCameraPermissionGranted()) {
            useCameraImageView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.permission_ko, 0);
        }
        else
        {
            useCameraImageView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.permission_ok, 0);
        }
        if (!readPhoneStatePermissionGranted()) {
            readphonestateImageView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.permission_ko, 0);
        }
        else
        {
            readphonestateImageView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.permission_ok, 0);
        }
        // This icon is always overwritten by one of the branches right after, so the storage entry
        // ends up reflecting the read check for the running API level.
        if (!writeExternalStoragePermissionGranted()) {
            writeandreadexternalstorageImageView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.permission_ko, 0);
        }
        else
        {
            writeandreadexternalstorageImageView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.permission_ok, 0);
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (!readExternalStoragePermissionGranted13()) {
                writeandreadexternalstorageImageView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.permission_ko, 0);
            }
            else
            {
                writeandreadexternalstorageImageView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.permission_ok, 0);
            }
        }
        else
        {
            if (!readExternalStoragePermissionGranted()) {
                writeandreadexternalstorageImageView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.permission_ko, 0);
            }
            else
            {
                writeandreadexternalstorageImageView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.permission_ok, 0);
            }
        }
        if (!everTopScreenPermissionGranted()) {
            evertopscreenImageView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.permission_ko, 0);
        }
        else
        {
            evertopscreenImageView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.permission_ok, 0);
        }
        if (!overrideDoNotDisturbPermissionGranted()) {
            overridenotdisturbImageView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.permission_ko, 0);
        }
        else
        {
            overridenotdisturbImageView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.permission_ok, 0);
        }
        if (!disableBatteryOptimizationPermissionGranted()) {
            disablebatteryoptimizationImageView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.permission_ko, 0);
        }
        else
        {
            disablebatteryoptimizationImageView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.permission_ok, 0);
        }
    }

    /**
     * Open activity to ask for ever on top access
     */
    private void requestEverOnTopPermission() {
        // The package: URI names this app as the target of the overlay settings screen.
        startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + mPackageName)));
    }

    /**
     * Open activity to ask for do not disturb permission
     */
    private void requestDoNotDisturbPermission() {
        // Opens the general notification policy access settings, with no package data attached.
        startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
    }

    private void requestDisableBatteryOptimizationPermission() {
        // Opens the system prompt asking to exempt this package, named by the package: URI, from
        // battery optimisation; the outcome is picked up by the icon refresh in onResume.
        startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + mPackageName)));
    }

    /**
     * Show the system dialog asking the user for the permission
     */
    private void requestReadPhonePermission() {
        // The dialog's outcome shows up in the icons through the refresh in onResume once the
        // dialog closes.
        ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.READ_PHONE_STATE},
                MY_PERMISSIONS_READ_PHONE_STATE_REQUEST_CODE);
    }
    private void requestUseCameraPermission() {
        ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.CAMERA},
                MY_PERMISSIONS_CAMERA_REQUEST_CODE);
    }
    private void requestReadAndWriteExternalStoragePermission() {
        // Both storage permissions go into one request, so the system handles them together under
        // code 456.
        ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE},
                MY_PERMISSIONS_READ_AND_WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
    }
    private void requestReadAndWriteExternalStoragePermission13() {
        // From API 33 image access is requested as READ_MEDIA_IMAGES; the older storage
        // permissions are not requested on these levels.
        ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                MY_PERMISSIONS_READ_AND_WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
    }

    private void requestAllowNotificationsPermission13() {
        // Only reached from the notifications button on API 33 and above, where POST_NOTIFICATIONS
        // is a runtime permission.
        ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                MY_PERMISSIONS_POST_NOTIFICATIONS_REQUEST_CODE);
    }
}
