/*
 * Launches the app from its launcher under Robolectric with native graphics, pointed at the server
 * given by system properties, lets it run for the given time, then prints the front screen's texts
 * and writes a PNG of its window.
 */
package it.swt.smartpager;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Runs the app from its launcher in Robolectric, its host here (see README):
 * mvn test -Dtest=SmartPagerRun -Dapp.host=127.0.0.1 -Dapp.port=61613 [-Dapp.pin=10001] -Dapp.seconds=30 [-Dapp.png=smartpager.png]
 * The server's host and port go into the app's own settings (TCPHOST, TCPPORT), and so does the
 * PIN of a pager already provisioned (TCPPIN); without it the app asks for its department. After the given
 * time it prints the texts of the screen in front and saves a PNG of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmartPagerRun {

    @Test
    public void run() throws Exception {
        AppHost host = new AppHost().grantAll();
        // The settings are committed before launch, so the app reads them at start; TCPPORT
        // defaults to the app's port_default resource and TCPPIN to empty.
        host.settings().edit()
                .putString("TCPHOST", System.getProperty("app.host", "127.0.0.1"))
                .putString("TCPPORT", System.getProperty("app.port", host.app.getString(R.string.port_default)))
                .putString("TCPPIN", System.getProperty("app.pin", ""))
                .commit();
        host.launch();
        // Seconds are turned into milliseconds: the default 30 gives 30000.
        host.run(Long.parseLong(System.getProperty("app.seconds", "30")) * 1000);

        Activity front = host.front();
        System.out.println("Screen in front: " + front.getClass().getSimpleName());
        for (String text : host.texts()) System.out.println("  " + text);
        View root = front.getWindow().getDecorView();
        // Width and height are at least 1, since createBitmap refuses a zero size, which a window
        // not yet laid out has.
        Bitmap shot = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        String png = System.getProperty("app.png", "smartpager.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
        // The host is closed only when nothing above threw.
        host.close();
    }
}
