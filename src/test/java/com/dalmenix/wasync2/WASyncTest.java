/*
 * Checks the WASync activity's startup, its back-key handling and its about menu under
 * Robolectric. Tests build the activity, wait for its timer with short sleeps, and use lastDialog,
 * which idles the main looper first so that posted dialogs are shown before the newest one is
 * read. The back tests reach the private navigation controller m_nav by reflection and push
 * screens onto it directly.
 */
package com.dalmenix.wasync2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.galraria.ui.NavbarCtrl;
import com.galraria.ui.NavbarItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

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
        // The started service is checked only after 300 ms, which gives startup's timer time to
        // fire.
        Thread.sleep(300);
        assertEquals(SyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void timerWithoutInternetShowsTip() throws Exception {
        // INTERNET is not granted here, so after the timer a tip dialog names that permission.
        Robolectric.buildActivity(WASync.class).setup();
        Thread.sleep(300);
        AlertDialog d = lastDialog();
        assertNotNull(d);
        assertTrue(shadowOf(d).getMessage().toString().contains("INTERNET Permission"));
    }

    @Test
    public void backAtRootAsksAndYesFinishes() {
        ActivityController<WASync> c = Robolectric.buildActivity(WASync.class).setup();
        // At the root screen, back asks before leaving, and the positive button finishes the
        // activity.
        c.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog d = lastDialog();
        assertEquals("Exit WASync2?", shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void backPopsPushedScreenOrRunsItsOnKeyBack() {
        WASync a = Robolectric.buildActivity(WASync.class).setup().get();
        NavbarCtrl nav = ReflectionHelpers.getField(a, "m_nav");
        NavbarItem screen = new NavbarItem() {
            @Override
            protected View onCreateView(android.app.Activity activity, Object param) {
                return new View(activity);
            }
        };
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        nav.pushItem(screen, null);
        // Pushing a screen hides the exit button. Back then pops it, leaving only the home item
        // and showing exit again.
        assertFalse(a.findViewById(R.id.btnExit).isShown());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, nav.size());
        assertTrue(a.findViewById(R.id.btnExit).isShown());

        final boolean[] ran = {false};
        nav.pushItem(screen, null);
        // Once the pushed screen has an onKeyBack Runnable in its attributes, back runs it instead
        // of popping, so the size stays 2.
        screen.attributes().put("onKeyBack", new Runnable() {
            @Override
            public void run() {
                ran[0] = true;
            }
        });
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(ran[0]);
        assertEquals(2, nav.size());
    }

    @Test
    public void aboutShowsNameAndVersion() {
        WASync a = Robolectric.buildActivity(WASync.class).setup().get();
        // Menu item id 1 opens the about dialog with the app name and version.
        a.onOptionsItemSelected(new RoboMenuItem(1));
        assertEquals("WASync2 v1.0", shadowOf(lastDialog()).getMessage().toString());
    }
}
