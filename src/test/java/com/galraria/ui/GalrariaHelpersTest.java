/*
 * Checks three galraria helpers: Base64Encoder's charset-dependent encoding, PathHelper's lookup
 * of mounted external storage, and ProgressUpdater's dialog. That dialog shows progress as a share
 * of the total once Show is called and closes on onStop.
 */
package com.galraria.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import com.galraria.base64.Base64Encoder;
import com.galraria.io.PathHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GalrariaHelpersTest {

    @Test
    public void base64EncodesTheCharsetBytesOnOneLine() {
        // é is two bytes in UTF-8 and one in ISO-8859-1, giving 6 or 5 input bytes. That is 8
        // characters either way, with no padding in the first case and one = in the second.
        assertEquals("aMOpbGxv", Base64Encoder.encode("h\u00e9llo", "UTF-8"));
        assertEquals("aOlsbG8=", Base64Encoder.encode("h\u00e9llo", "ISO-8859-1"));
        // 100 bytes encode to 136 characters, more than a 76-character MIME line, yet no line
        // break is inserted.
        assertFalse(Base64Encoder.encode(new String(new char[100]), "UTF-8").contains("\n"));
    }

    @Test
    public void firstExternDirIsTheMountedStorageOrNull() {
        File dir = new File(System.getProperty("java.io.tmpdir"));
        ShadowEnvironment.setExternalStorageDirectory(dir.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Mounted storage gives its absolute path, while read-only storage asked for with false
        // gives null.
        assertEquals(dir.getAbsolutePath(), PathHelper.getFirstExternDir(true));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertNull(PathHelper.getFirstExternDir(false));
    }

    @Test
    public void progressDialogShowsShareAndClosesOnStop() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        ProgressUpdater u = new ProgressUpdater(a, "Copy");
        u.onStart(200);
        // Before Show the dialog's progress stays 0. Afterwards 50 of the 200 given to onStart
        // becomes 25.
        u.onUpdate(50, 50);
        assertEquals(0, u.getDlg().getProgress());
        u.Show();
        // Progress reaches the dialog asynchronously, so the loop waits up to 2 seconds (40 × 50
        // ms) for it.
        for (int i = 0; i < 40 && u.getDlg().getProgress() == 0; i++)
            Thread.sleep(50);
        assertEquals(25, u.getDlg().getProgress());
        assertTrue(u.getDlg().isShowing());
        u.onStop(false);
        // The looper is idled so the dismissal from onStop takes effect before isShowing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(u.getDlg().isShowing());
    }
}
