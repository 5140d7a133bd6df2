/*
 * Shows a centred popup, 95% of the screen wide and 40% tall, that plays the video whose address
 * arrives in the "url" extra of a "show_video" intent, at launch or through onNewIntent, with
 * standard playback controls attached to the video view. Each intent also reloads the app's
 * preference file and calls setActiveDisplayBedListDispl on the application object.
 */
package it.swt.smartpager.Activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import it.swt.smartpager.R;
import it.swt.smartpager.SmartPager;
import it.swt.smartpager.Utilities.Utils;

public class ShowVideo extends Activity {

    private SmartPager globalVars;
    DisplayMetrics dm;

    VideoView videoView;
    TextView btnClose;
    MediaController mediaController;

    public SharedPreferences sp;

    // Pointer to shared preferences
    private String droidPagerStr;
    private SharedPreferences droidPagerPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.globalHandlerException(getApplicationContext(),"VIDEO");
        setContentView(R.layout.activity_show_video);
        videoView = findViewById(R.id.videoView);

        if (globalVars == null) {
            globalVars = (SmartPager) getApplication();
        }

        // The controller is attached before manageIntent starts playback, so the controls are
        // ready once the video begins.
        mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        mediaController.setMediaPlayer(videoView);
        videoView.setMediaController(mediaController);
        // globalVars must already be set here, because manageIntent calls a method on it.
        manageIntent(getIntent());

        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // Example: a 1080 by 1920 screen gives a 1026 by 768 pixel window.
        getWindow().setLayout((int) (width * .95), (int) (height * .4));

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        params.x = 0;
        // With centre gravity, x and y act as offsets from the centre, so y of -20 shifts the
        // window 20 pixels vertically from the middle.
        params.y = -20;
        getWindow().setAttributes(params);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (globalVars == null) {
            globalVars = (SmartPager) getApplication();
        }
        manageIntent(intent);
    }

    private void manageIntent(Intent intent) {
        // Get the shared preferences pointer
        droidPagerPref = PreferenceManager.getDefaultSharedPreferences(this);
        droidPagerStr = droidPagerPref.getString("droidpager","empty");
        sp = getSharedPreferences(droidPagerStr, MODE_PRIVATE);
        globalVars.setActiveDisplayBedListDispl();
        String action;
        // A null action becomes empty, so other intents still reload preferences and call the
        // application method but play nothing.
        action = intent.getAction() != null ? intent.getAction() : "";
        if(action.equals("show_video")) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                Uri uri = Uri.parse(extras.getString("url"));
                videoView.setVideoURI(uri);
                videoView.start();
            }
        }
    }
}
