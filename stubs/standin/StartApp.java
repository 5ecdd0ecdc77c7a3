/*
 * Host glue, not part of the app or of the test run: starts WASync in Robolectric as Android
 * would. It mounts external storage at -Dsdcard, grants the manifest's permissions, registers the
 * stand-ins (-Dclone.root, -Dchat.root), creates and starts the services the app asks for, keeps
 * the main looper running for -Dseconds, and prints what the home screen shows.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.HashMap;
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

    @Test
    @SuppressWarnings("unchecked")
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

        WASync home = Robolectric.buildActivity(WASync.class).setup().get();
        System.out.println("WASync home screen:");
        print(home.findViewById(R.id.contentView));
        System.out.println("external storage: " + sdcard);

        Map<String, Service> services = new HashMap<String, Service>();
        long end = System.currentTimeMillis() + 1000L * Long.parseLong(System.getProperty("seconds", "60"));
        int startId = 0;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent it;
            while ((it = shadowOf(app).getNextStartedService()) != null) {
                String name = it.getComponent().getClassName();
                Service s = services.get(name);
                if (s == null) {
                    s = Robolectric.buildService((Class<Service>) Class.forName(name), it).create().get();
                    services.put(name, s);
                    System.out.println("started " + name);
                }
                s.onStartCommand(it, 0, ++startId);
            }
            Thread.sleep(100);
        }
        for (Service s : services.values())
            s.onDestroy();
    }
}
