/*
 * Test helper that builds small SQLite chat databases and reads them back as text. create makes
 * the messages, messages_fts and chat_list tables, then seeds one fts row plus the given messages
 * and chats. dump joins query results as comma-separated columns in semicolon-ended rows, and
 * assertRestored compares those strings against the expected ones.
 */
package com.dalmenix.wasync2;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/** Test data: a chat database with the tables and columns that RestoreWAMessagesThread uses. */
class ChatDb {
    /**
     * Columns are listed without types, so SQLite gives them no declared affinity. The test rows
     * fill only _id, key_remote_jid, data and timestamp and leave the rest null.
     */
    static final String MESSAGE_COLUMNS = "key_remote_jid,key_from_me,key_id,status,data,timestamp,media_url,"
            + "media_mime_type,media_wa_type,media_size,media_name,media_caption,media_hash,media_duration,origin,"
            + "latitude,longitude,thumb_image,remote_resource,received_timestamp,send_timestamp,"
            + "receipt_server_timestamp,receipt_device_timestamp,read_device_timestamp,played_device_timestamp,"
            + "raw_data,recipient_count,participant_hash,starred,quoted_row_id,mentioned_jids";

    /** messages are {_id, jid, data, timestamp}; chats are chat_list jids. */
    static void create(File file, Object[][] messages, String... chats) {
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("create table messages(_id INTEGER PRIMARY KEY," + MESSAGE_COLUMNS + ")");
        db.execSQL("create table messages_fts(content)");
        db.execSQL("create table chat_list(_id INTEGER PRIMARY KEY,key_remote_jid UNIQUE,sort_timestamp,"
                + "message_table_id,last_message_table_id)");
        // The seeded 'old' row lets assertRestored confirm that a restore empties messages_fts.
        db.execSQL("insert into messages_fts values('old')");
        for (Object[] m : messages)
            db.execSQL("insert into messages(_id,key_remote_jid,data,timestamp) values(?,?,?,?)", m);
        // Chat rows get only a jid, so sort_timestamp and both message ids start as null.
        for (String jid : chats)
            db.execSQL("insert into chat_list(key_remote_jid) values(?)", new Object[]{jid});
        db.close();
    }

    /** Asserts the restored messages (_id,data) and chat_list rows (jid,sort_timestamp,message ids), fts emptied. */
    static void assertRestored(File dest, String messages, String chats) {
        org.junit.Assert.assertEquals(messages, dump(dest, "select _id,data from messages order by _id"));
        org.junit.Assert.assertEquals("", dump(dest, "select * from messages_fts"));
        org.junit.Assert.assertEquals(chats, dump(dest, "select key_remote_jid,sort_timestamp,message_table_id,"
                + "last_message_table_id from chat_list order by _id"));
    }

    static String dump(File file, String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        android.database.Cursor c = db.rawQuery(sql, null);
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext())
            for (int i = 0; i < c.getColumnCount(); i++)
                sb.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? "," : ";");
        c.close();
        db.close();
        return sb.toString();
    }
}
