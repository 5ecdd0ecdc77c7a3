package com.dalmenix.wasync2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WASyncTest {

    private static AlertDialog lastDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void startShowsHomeAndStartsSyncService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        WASync a = Robolectric.buildActivity(WASync.class).setup().get();
        assertEquals("v1.0", ((TextView) a.findViewById(R.id.lbVersion)).getText().toString());
        Thread.sleep(300);
        assertEquals(SyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void timerWithoutInternetShowsTip() throws Exception {
        Robolectric.buildActivity(WASync.class).setup();
        Thread.sleep(300);
        AlertDialog d = lastDialog();
        assertNotNull(d);
        assertTrue(shadowOf(d).getMessage().toString().contains("INTERNET Permission"));
    }

    @Test
    public void backAtRootAsksAndYesFinishes() {
        ActivityController<WASync> c = Robolectric.buildActivity(WASync.class).setup();
        c.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog d = lastDialog();
        assertEquals("Exit WASync2?", shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(c.get().isFinishing());
    }
}
