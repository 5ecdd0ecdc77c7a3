/*
 * Runs RestoreWAMessagesThread from one chat database into another file through DBSaveDataHandler,
 * then checks the destination. restore waits for the thread while idling the main looper, so end
 * callbacks posted there are delivered. It returns null on success or the reported exception. The
 * tests cover a full replacement of messages with chat_list updates, and failures that must leave
 * the destination unchanged.
 */
package com.dalmenix.wasync2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RestoreWAMessagesThreadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Exception restore(File src, File dest) throws Exception {
        // Slot 1 holds the outcome and starts as a "no end" exception, so a thread that never
        // calls onEnd still counts as a failure.
        final Exception[] result = {null, new Exception("no end")};
        RestoreWAMessagesThread t = new RestoreWAMessagesThread(RuntimeEnvironment.getApplication(), Activity.class,
                src.getPath(), new RestoreWAMessagesThread.DBSaveDataHandler(dest.getPath()), new RestoreWAMessagesThread.OnEnd() {
            @Override
            public void onEnd(boolean isOK, Exception ex) {
                result[1] = isOK ? null : ex;
            }
        });
        t.start();
        while (t.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One more idle after the thread ends delivers a callback posted at its very end.
        shadowOf(Looper.getMainLooper()).idle();
        return result[1];
    }

    @Test
    public void restoresIntoADatabaseFile() throws Exception {
        File src = new File(tmp.getRoot(), "src.db"), dest = new File(tmp.getRoot(), "dest.db");
        ChatDb.create(src, new Object[][]{{5, "1@s.whatsapp.net", "hi", 100}, {6, "2@s.whatsapp.net", "yo", 300}},
                "2@s.whatsapp.net");
        ChatDb.create(dest, new Object[][]{{5, "9@s.whatsapp.net", "old", 50}, {8, "9@s.whatsapp.net", "gone", 60}},
                "1@s.whatsapp.net");
        // The destination's messages 5 and 8 are replaced by the source's 5 and 6. Chat 1 comes
        // from the destination and chat 2 is added. Each chat gets the timestamp and id of its
        // last message, e.g. chat 2 gets 300 and 6.
        assertNull(restore(src, dest));
        ChatDb.assertRestored(dest, "5,hi;6,yo;",
                "1@s.whatsapp.net,100,5,5;2@s.whatsapp.net,300,6,6;");
    }

    @Test
    public void aFailureRollsBackAndIsReported() throws Exception {
        File src = new File(tmp.getRoot(), "src.db"), dest = new File(tmp.getRoot(), "dest.db");
        ChatDb.create(src, new Object[0][], "2@s.whatsapp.net");
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(src.getPath(), null, 0);
        // Renaming the messages table makes the source unreadable partway through the restore.
        db.execSQL("alter table messages rename to other");
        db.close();
        ChatDb.create(dest, new Object[][]{{5, "9@s.whatsapp.net", "old", 50}});
        Exception e = restore(src, dest);
        assertTrue(String.valueOf(e), e.getMessage().contains("no such table: messages"));
        // The old message stays, and chat_list, empty in this destination, stays empty.
        assertEquals("5,old;", ChatDb.dump(dest, "select _id,data from messages"));
        assertEquals("", ChatDb.dump(dest, "select * from chat_list"));
        ChatDb.create(src = new File(tmp.getRoot(), "src2.db"), new Object[][]{{1, "1@s.whatsapp.net", "a", 100}, {2, "1@s.whatsapp.net", "b", 100}});
        db = android.database.sqlite.SQLiteDatabase.openDatabase(dest.getPath(), null, 0);
        // Both source rows share timestamp 100, so inserting them breaks this unique index and the
        // restore must roll back.
        db.execSQL("create unique index u on messages(timestamp)");
        db.close();
        e = restore(src, dest);
        assertTrue(String.valueOf(e), e.getMessage().contains("UNIQUE constraint failed"));
        assertEquals("5,old;", ChatDb.dump(dest, "select _id,data from messages"));
        // A missing source file is also reported as a failure.
        assertNotNull(restore(new File(tmp.getRoot(), "missing.db"), dest));
    }
}
