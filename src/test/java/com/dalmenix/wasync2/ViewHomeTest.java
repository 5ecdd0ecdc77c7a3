/*
 * Drives the WASync home screen through its buttons under Robolectric and checks the files and
 * dialogs each background job leaves behind. setUp points external storage at a temporary sdcard
 * folder and builds the activity. Tests that need the clone and chat apps first call
 * StandIns.install with two more temporary folders. tap clicks a button and then pumps the main
 * looper until a result dialog shows, so each test reads a job's message only after its worker has
 * posted it. Copy tests check output sizes, and restore tests check the database contents through
 * ChatDb.
 */
package com.dalmenix.wasync2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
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
    /**
     * clone holds the clone app's data tree and chat holds the chat app's data folder, both handed
     * to StandIns.install. sdcard serves as external storage.
     */
    private File clone, chat, sdcard;
    private WASync activity;
    /**
     * The highest notification count seen while tap waited for its dialog.
     */
    private int notesWhileRunning;

    @Before
    public void setUp() throws Exception {
        clone = tmp.newFolder("clone");
        chat = tmp.newFolder("chat");
        sdcard = tmp.newFolder("sdcard");
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // INTERNET is granted because without it the activity shows a tip dialog on a timer (see
        // WASyncTest), and tap could read that dialog as a job's result.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        activity = Robolectric.buildActivity(WASync.class).setup().get();
    }

    /** Taps id and returns the dialog's message; notesWhileRunning keeps the notifications seen meanwhile. */
    private String tap(int id) throws Exception {
        // A dialog left over from an earlier tap is dismissed, so the loop below waits for a new
        // one to be showing.
        if (ShadowDialog.getLatestDialog() != null)
            ShadowDialog.getLatestDialog().dismiss();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        activity.findViewById(id).performClick();
        // Polls at most 100 times at 50 ms, about five seconds in all, idling the main looper each
        // time so work posted from the job runs.
        for (int i = 0; i < 100 && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            // The count is kept as a maximum because the progress notification is gone again by
            // the time the dialog appears.
            notesWhileRunning = Math.max(notesWhileRunning, shadowOf(nm).size());
        }
        Thread.sleep(1200); // the job's thread ends a second after its result
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Gives null when no dialog ever appeared.
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    @Test
    public void copyDataWritesWrappedKeyAndEncryptedDb() throws Exception {
        StandIns.install(activity, clone, chat);
        File db = new File(clone, "parallel_intl/0/com.whatsapp/databases/msgstore.db");
        db.getParentFile().mkdirs();
        // The expected output is 128 bytes ahead of the data plus the body padded to a 16-byte
        // block. Here 1000 becomes 1008, while the exact 1 MiB file in the next test gains a full
        // 16.
        Files.write(db.toPath(), new byte[1000]);
        assertEquals("Done.", tap(R.id.btnCopyData));
        File out = new File(sdcard, "WASync/com.whatsapp/msgstore.db");
        assertEquals(128 + 1008, out.length());
    }

    @Test
    public void copyBusinessDataShowsProgressWhileItRuns() throws Exception {
        StandIns.install(activity, clone, chat);
        File db = new File(clone, "parallel_intl/0/com.whatsapp.w4b/databases/msgstore.db");
        db.getParentFile().mkdirs();
        // A 1 MiB database makes the copy take long enough for its progress notification to be
        // counted.
        Files.write(db.toPath(), new byte[1 << 20]);
        assertEquals("Done.", tap(R.id.btnCopyBusinessData));
        assertEquals(128 + (1 << 20) + 16, new File(sdcard, "WASync/com.whatsapp.w4b/msgstore.db").length());
        // One notification appeared during the copy, and none is left after it.
        assertEquals(1, notesWhileRunning);
        assertEquals(0, shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void copyMediaCopiesTheTreeButNotOverANewerCopy() throws Exception {
        File media = new File(sdcard, "WhatsApp/Media/Images");
        new File(media, "Sent").mkdirs();
        Files.write(new File(media, "Sent/a.jpg").toPath(), "a".getBytes());
        Files.write(new File(media, "b.jpg").toPath(), "new".getBytes());
        // The source b.jpg gets an old modification time, so the copy already in place, written
        // just now, is the newer one and must be kept.
        new File(media, "b.jpg").setLastModified(1000000000000L);
        File copy = new File(sdcard, "WASync/com.whatsapp/Media/Images");
        copy.mkdirs();
        Files.write(new File(copy, "b.jpg").toPath(), "kept".getBytes());
        assertEquals("Done.", tap(R.id.btnCopyMedia));
        // The Sent subfolder is recreated inside the copy.
        assertEquals("a", new String(Files.readAllBytes(new File(copy, "Sent/a.jpg").toPath())));
        assertEquals("kept", new String(Files.readAllBytes(new File(copy, "b.jpg").toPath())));
    }

    @Test
    public void aFailedItemLeavesTheItemsCopiedBeforeIt() throws Exception {
        // The second item copies the file onto the folder out itself, which fails, so end receives
        // that exception.
        File a = tmp.newFile("a"), out = tmp.newFolder("out");
        final Exception[] end = {null};
        CopyFilesThread t = new CopyFilesThread(activity, WASync.class, new CopyFilesThread.Item[]{
                new CopyFilesThread.Item(a.getPath(), out + "/a", false), new CopyFilesThread.Item(a.getPath(), out.getPath(), false)},
                null, new CopyFilesThread.OnEnd() {
            @Override
            public void onEnd(boolean suc, Exception e) {
                end[0] = e;
            }
        });
        // join waits for the worker. Idling the main looper afterwards lets any callback the
        // thread posted run before end[0] is read.
        t.start();
        t.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(end[0].getMessage(), end[0].getMessage().contains("Is a directory"));
        // The first item's copy stays in place after the second item fails.
        assertTrue(new File(out, "a").isFile());
    }

    @Test
    public void restoreDataReplacesMessagesAndAddsChats() throws Exception {
        StandIns.install(activity, clone, chat);
        // The restore source holds three messages in two chats. The destination holds one old
        // message and chats 1 and 9.
        ChatDb.create(new File(sdcard, "WASync/restore/msgstore.db"), new Object[][]{
                {5, "1@s.whatsapp.net", "hi", 100}, {6, "2@s.whatsapp.net", "yo", 300}, {7, "1@s.whatsapp.net", "bye", 200}},
                "1@s.whatsapp.net", "2@s.whatsapp.net");
        File dest = new File(chat, "databases/msgstore.db");
        ChatDb.create(dest, new Object[][]{{1, "9@s.whatsapp.net", "old", 50}}, "1@s.whatsapp.net", "9@s.whatsapp.net");
        assertEquals("Done.", tap(R.id.btnRestoreData));
        // The old message is replaced by the source's three, chat 9 is kept with nulls, and chat 2
        // is added with its only message 6 at 300. Chat 1 points at message 7 with 200, its
        // highest fourth field, not at message 5 with 100.
        ChatDb.assertRestored(dest, "5,hi;6,yo;7,bye;",
                "1@s.whatsapp.net,200,7,7;9@s.whatsapp.net,null,null,null;2@s.whatsapp.net,300,6,6;");
    }

    @Test
    public void copyDataWithoutCloneSaysSo() throws Exception {
        // With nothing installed, copy data reports the no-root string.
        assertEquals(activity.getString(R.string.copy_data_none_root), tap(R.id.btnCopyData));
    }

    @Test
    public void wrongSignatureAndMissingSourceSayWhy() throws Exception {
        StandIns.install(activity, clone, chat);
        // The destination exists, but no restore/msgstore.db is on the sdcard, so the restore
        // fails and the error names that path.
        ChatDb.create(new File(chat, "databases/msgstore.db"), new Object[0][]);
        String message = tap(R.id.btnRestoreData);
        assertTrue(message, message.startsWith("An error occurred: ") && message.contains("restore/msgstore.db"));
        // After an extra package is installed with this argument, the same restore reports an
        // invalid clone instead.
        StandIns.installPackage(activity, "com.fwhatsapp", "3082");
        assertEquals(activity.getString(R.string.copy_data_failed_invalid_appclone), tap(R.id.btnRestoreData));
    }

    @Test
    public void syncHomePageAndExitButtons() {
        // Sync opens SyncActivity, homepage starts an ACTION_VIEW on the website string, and exit
        // finishes the activity.
        activity.findViewById(R.id.btnSync).performClick();
        assertEquals(SyncActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btnHomepage).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(activity.getString(R.string.website), view.getDataString());
        activity.findViewById(R.id.btnExit).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void copyMediaWithoutStorageShowsTheError() throws Exception {
        // Unmounted storage makes copy media fail, with the no-sdcard tip after the generic error
        // prefix.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals("An error occurred: " + activity.getString(R.string.tips_no_external_sdcard), tap(R.id.btnCopyMedia));
    }
}
