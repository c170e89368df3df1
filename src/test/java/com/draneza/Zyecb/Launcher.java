/*
 * Runs the app's launcher activity under Robolectric as a one-off run that checks nothing. It
 * starts a BankServer, installs a CardTerminal over BLE and saves its address as the remembered
 * device. It then builds whatever activity the package manager names as the launch target and
 * idles the terminal host. Finally it dumps the visible text of the window, reports whether the
 * ConnectionManager sees the device as ready, and renders the decor view into a PNG. The bank is
 * stopped in the finally block whatever fails in between.
 */
package com.draneza.Zyecb;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draneza.Zyecb.bean.BleBean;
import com.draneza.Zyecb.util.SharedPreferencesUtil;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.BankServer;
import standin.CardTerminal;
import standin.TerminalHost;

/**
 * The README's start command (not a test): starts the app with Robolectric as its host, the bank
 * stand-in on this machine and the terminal stand-in as the saved device, prints what the home
 * screen shows and writes a screenshot of it to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        BankServer bank = new BankServer();
        CardTerminal terminal = new CardTerminal("6217000012345678901", 12345, 500000, "ZY00000001");
        terminal.installBle();
        BleBean saved = new BleBean();
        saved.setBleName("ZY terminal");
        saved.setBleMac(terminal.getAddress());
        // The device is saved before any activity exists, so it is already in preferences when the
        // home screen starts; MainSlidingMenuActivityTest asserts that a saved address is
        // connected at start.
        new SharedPreferencesUtil(RuntimeEnvironment.getApplication()).saveBle(saved);
        try {
            // Looking up the launch intent follows whichever activity the manifest marks as
            // launcher; if there were none, launch would be null and the next line would throw.
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> home = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            // setup() takes the activity through create, start and resume; TerminalHost.idle then
            // lets queued terminal and looper work run, so the printout reflects the connection
            // attempt.
            Activity activity = Robolectric.buildActivity(home, launch).setup().get();
            TerminalHost.idle();
            System.out.println("== " + activity.getTitle() + " (" + home.getSimpleName() + ")");
            print(activity.getWindow().getDecorView(), "");
            System.out.println("terminal connected: " + ((com.draneza.Zyecb.app.AppContext) activity.getApplication())
                    .getConnectionManager().isBleDeviceReady());
            View root = activity.getWindow().getDecorView();
            // Width and height come from the layout pass done by setup(); Bitmap.createBitmap
            // throws if either is zero.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/home.png");
            // FileOutputStream fails if the target directory does not exist; try-with-resources
            // closes the stream even when compress throws.
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value 100 is ignored by the encoder.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png.getAbsolutePath());
        } finally {
            bank.stop();
        }
    }

    /**
     * Depth-first walk that returns at any view that is not VISIBLE, so INVISIBLE or GONE subtrees
     * print nothing. Only TextViews (buttons included) with non-empty text print. The indent is
     * passed to children unchanged, so every line carries the prefix given at the top call.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
