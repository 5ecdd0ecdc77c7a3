/*
 * Host glue, not part of the app or of the test run: starts WASync in Robolectric as Android
 * would. It mounts external storage at -Dsdcard, grants the manifest's permissions, registers the
 * stand-ins (-Dclone.root, -Dchat.root), creates, starts and destroys the services as the app
 * asks, destroys the activities that finish, keeps the main looper running for -Dseconds, and
 * prints what the home screen shows. -Dtap takes a
 * comma list of what a user would do on the home screen (a view id such as btnCopyData, "back" or
 * "about"); the dialogs, notifications and activities that follow are printed, and dialogs are
 * answered with their positive button. -Dwifi sets the Wi-Fi address that the device reports.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmenix.wasync2.R;
import com.dalmenix.wasync2.WASync;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static void print(View v) {
        if (v instanceof TextView)
            System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i));
    }

    private final Map<String, Service> services = new HashMap<String, Service>();
    private final List<ActivityController<?>> activities = new ArrayList<ActivityController<?>>();
    private final List<Notification> notes = new ArrayList<Notification>();
    private android.app.Dialog lastDialog;
    private int startId = 0;

    private void destroy(String name) {
        Service s = services.remove(name);
        if (s != null) {
            s.onDestroy();
            System.out.println("destroyed " + name);
        }
    }

    /** Runs the app for ms (or until a dialog shows or an activity starts or ends, when untilEvent), printing what happens. */
    @SuppressWarnings("unchecked")
    private void pump(android.app.Application app, long ms, boolean untilEvent) throws Exception {
        long end = System.currentTimeMillis() + ms;
        boolean event = false;
        while (System.currentTimeMillis() < end && !(untilEvent && event)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent it;
            while ((it = shadowOf(app).getNextStoppedService()) != null)
                destroy(it.getComponent().getClassName());
            for (String name : new ArrayList<String>(services.keySet()))
                if (shadowOf(services.get(name)).isStoppedBySelf())
                    destroy(name);
            while ((it = shadowOf(app).getNextStartedService()) != null) {
                String name = it.getComponent().getClassName();
                Service s = services.get(name);
                if (s == null) {
                    s = Robolectric.buildService((Class<Service>) Class.forName(name), it).create().get();
                    services.put(name, s);
                    System.out.println("started " + name);
                }
                // onStartCommand runs directly on the test thread with flags 0 and a start id that
                // rises across all services. Its return value is ignored, so there is no
                // Android-style restart for sticky services.
                s.onStartCommand(it, 0, ++startId);
            }
            for (ActivityController<?> c : new ArrayList<ActivityController<?>>(activities)) {
                android.app.Activity a = c.get();
                while ((it = shadowOf(a).getNextStartedActivity()) != null) {
                    System.out.println("activity started: " + it);
                    event = true;
                    // Only activities in the app's own package are built and set up here. Implicit
                    // intents and intents for other packages are printed and count as an event,
                    // but nothing is launched for them, whereas Android would resolve and start
                    // them.
                    if (it.getComponent() != null && it.getComponent().getPackageName().equals(app.getPackageName())) {
                        ActivityController<android.app.Activity> b = Robolectric.buildActivity(
                                (Class<android.app.Activity>) Class.forName(it.getComponent().getClassName()), it).setup();
                        activities.add(b);
                        print(b.get().getWindow().getDecorView());
                    }
                }
                if (a.isFinishing()) {
                    System.out.println(a.getClass().getSimpleName() + " finished");
                    event = true;
                    activities.remove(c);
                    c.pause().stop().destroy();
                }
            }
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            for (Notification n : shadowOf(nm).getAllNotifications())
                if (!notes.contains(n)) {
                    notes.add(n);
                    System.out.println("notification: " + n.tickerText);
                }
            android.app.Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d != lastDialog && d.isShowing()) {
                lastDialog = d;
                System.out.println("dialog: " + shadowOf((AlertDialog) d).getTitle() + ": " + shadowOf((AlertDialog) d).getMessage());
                ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                event = true;
            }
            Thread.sleep(100);
        }
    }

    @Test
    public void run() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        File sdcard = new File(System.getProperty("sdcard", "target/sdcard")).getAbsoluteFile();
        sdcard.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StandIns.install(app, new File(System.getProperty("clone.root", "target/clone")).getAbsoluteFile(),
                new File(System.getProperty("chat.root", "target/chat")).getAbsoluteFile());

        if (System.getProperty("wifi") != null) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setInetAddress(InetAddress.getByName(System.getProperty("wifi")));
            shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        }
        ActivityController<WASync> controller = Robolectric.buildActivity(WASync.class).setup();
        WASync home = controller.get();
        System.out.println("WASync home screen:");
        print(home.findViewById(R.id.contentView));
        System.out.println("external storage: " + sdcard);

        activities.add(controller);
        pump(app, 1000, false);
        String tap = System.getProperty("tap", "");
        for (String t : tap.isEmpty() ? new String[0] : tap.split(",")) {
            System.out.println("> " + t);
            if (t.equals("back"))
                home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            else if (t.equals("about"))
                home.onOptionsItemSelected(new RoboMenuItem(1));
            else
                home.findViewById(R.id.class.getField(t).getInt(null)).performClick();
            pump(app, 30000, true);
        }
        pump(app, 1000L * Long.parseLong(System.getProperty("seconds", "60")), false);
        // Services still running at the end are destroyed here, whereas Android keeps a started
        // service alive until it is stopped.
        for (String name : new ArrayList<String>(services.keySet()))
            destroy(name);
        pump(app, 2000, false);
    }
}
