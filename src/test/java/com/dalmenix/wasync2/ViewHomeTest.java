package com.dalmenix.wasync2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class ViewHomeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File clone, chat, sdcard;
    private WASync activity;

    @Before
    public void setUp() throws Exception {
        clone = tmp.newFolder("clone");
        chat = tmp.newFolder("chat");
        sdcard = tmp.newFolder("sdcard");
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        activity = Robolectric.buildActivity(WASync.class).setup().get();
    }

    private String tap(int id) throws Exception {
        activity.findViewById(id).performClick();
        for (int i = 0; i < 100 && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    @Test
    public void copyDataWritesWrappedKeyAndEncryptedDb() throws Exception {
        StandIns.install(activity, clone, chat);
        File db = new File(clone, "parallel_intl/0/com.whatsapp/databases/msgstore.db");
        db.getParentFile().mkdirs();
        Files.write(db.toPath(), new byte[1000]);
        assertEquals("Done.", tap(R.id.btnCopyData));
        File out = new File(sdcard, "WASync/com.whatsapp/msgstore.db");
        assertEquals(128 + 1008, out.length());
    }

    @Test
    public void copyDataWithoutCloneSaysSo() throws Exception {
        assertEquals(activity.getString(R.string.copy_data_none_root), tap(R.id.btnCopyData));
    }

    @Test
    public void copyMediaWithoutStorageShowsTheError() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals("An error occurred: " + activity.getString(R.string.tips_no_external_sdcard), tap(R.id.btnCopyMedia));
    }
}
