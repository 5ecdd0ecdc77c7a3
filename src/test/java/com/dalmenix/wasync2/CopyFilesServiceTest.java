/*
 * Runs CopyFilesService under Robolectric with the items passed in the start intent, then polls
 * until the service stops itself and checks the copied files. One test copies a content URI item
 * and two local paths, one of them missing, and expects only the missing one to be skipped. The
 * other starts a second job while a large copy runs and expects it to be dropped, then accepted
 * once the service has stopped.
 */
package com.dalmenix.wasync2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class CopyFilesServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Pass null to create the service, or an existing controller to deliver another start command
     * to the same instance. The items travel in the "items" extra as a parcelable list.
     */
    private static ServiceController<CopyFilesService> start(ServiceController<CopyFilesService> c, CopyFilesService.Item... items) {
        Intent it = new Intent().putParcelableArrayListExtra("items", new ArrayList<CopyFilesService.Item>(Arrays.asList(items)));
        if (c == null)
            c = Robolectric.buildService(CopyFilesService.class, it).create();
        return c.withIntent(it).startCommand(0, 1);
    }

    /**
     * Idles the main looper between sleeps so posted work can run. It gives up after 200 rounds of
     * 50 ms, about 10 seconds, and then fails.
     */
    private static void waitForStop(ServiceController<CopyFilesService> c) throws Exception {
        for (int i = 0; i < 200 && !shadowOf(c.get()).isStoppedBySelf(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
    }

    private File file(String name, byte[] data) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), data);
        return f;
    }

    @Test
    public void copiesContentAndLocalItemsSkippingAMissingOne() throws Exception {
        StandIns.install(RuntimeEnvironment.getApplication(), tmp.getRoot(), tmp.getRoot());
        file("a.db", "AAA".getBytes());
        File b = file("b.txt", "BB".getBytes());
        File out = tmp.newFolder("out");
        ServiceController<CopyFilesService> c = start(null,
                new CopyFilesService.Item("content://com.lbe.parallel.AppFileProvider/a.db", out + "/a.db"),
                new CopyFilesService.Item(tmp.getRoot() + "/missing", out + "/missing"),
                new CopyFilesService.Item(b.getPath(), out + "/b.txt"));
        // The service must be in the foreground with a custom content view on its notification.
        assertNotNull(shadowOf(c.get()).getLastForegroundNotification().contentView);
        waitForStop(c);
        assertEquals("AAA", new String(Files.readAllBytes(new File(out, "a.db").toPath())));
        assertEquals("BB", new String(Files.readAllBytes(new File(out, "b.txt").toPath())));
        assertFalse(new File(out, "missing").exists());
    }

    @Test
    public void aStartWhileCopyingIsDroppedAndALaterOneRuns() throws Exception {
        // 16 << 20 is 16 MiB, big enough that the copy is still running when the second start
        // arrives.
        File big = file("big", new byte[16 << 20]), small = file("small", "s".getBytes());
        File second = new File(tmp.getRoot(), "second");
        ServiceController<CopyFilesService> c = start(null, new CopyFilesService.Item(big.getPath(), big + ".copy"));
        start(c, new CopyFilesService.Item(small.getPath(), second.getPath()));
        waitForStop(c);
        assertEquals(16 << 20, new File(big + ".copy").length());
        // The second start came during the copy and was dropped, so its file is absent.
        assertFalse(second.exists());
        start(c, new CopyFilesService.Item(small.getPath(), second.getPath()));
        // After the service stopped, a new start is accepted; the file is polled for up to 5
        // seconds.
        for (int i = 0; i < 100 && !second.exists(); i++)
            Thread.sleep(50);
        assertTrue(second.exists());
    }
}
