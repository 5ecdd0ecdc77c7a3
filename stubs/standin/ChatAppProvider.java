/*
 * Stand-in for the modified chat app's provider (authority com.shc.AppFileProvider.whatsapp):
 * serves <root>/databases/msgstore.db and runs on that real SQLite file the SQL, inserts and
 * --begin_trans / --commit_trans / --rollback_trans markers that it is sent. Not part of the app.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class ChatAppProvider extends ContentProvider {
    /** The chat app's data folder; set by StandIns.install. */
    public static File root;
    private SQLiteDatabase m_db;

    private SQLiteDatabase db() {
        if (m_db == null)
            m_db = SQLiteDatabase.openDatabase(new File(root, "databases/msgstore.db").getPath(), null,
                    SQLiteDatabase.OPEN_READWRITE);
        return m_db;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return CloneFileProvider.open(new File(root, uri.getPath()));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String sql, String[] args, String order) {
        if ("--begin_trans".equals(sql))
            db().beginTransaction();
        else if ("--commit_trans".equals(sql)) {
            db().setTransactionSuccessful();
            db().endTransaction();
        } else if ("--rollback_trans".equals(sql)) {
            if (db().inTransaction())
                db().endTransaction();
        } else {
            Cursor cur = db().rawQuery(sql, args);
            cur.getCount(); // runs the statement, so that DELETE and UPDATE take effect
            return cur;
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db().insertOrThrow(uri.getLastPathSegment(), null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
