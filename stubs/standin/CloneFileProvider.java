/*
 * Stand-in for the app clone's file provider (authority com.lbe.parallel.AppFileProvider):
 * serves the files under a folder, the clone's data root. Not part of the app.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class CloneFileProvider extends ContentProvider {
    /** The folder whose files the provider serves; set by StandIns.install. */
    public static File root;

    static ParcelFileDescriptor open(File f) throws FileNotFoundException {
        if (!f.isFile())
            throw new FileNotFoundException(f.getPath());
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return open(new File(root, uri.getPath()));
    }

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
