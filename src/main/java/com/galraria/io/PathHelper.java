package com.galraria.io;

import android.os.Environment;

import java.io.File;

public class PathHelper {
    /**
     * The first mounted external storage folder (writable when asked), or null when there is none.
     */
    public static String getFirstExternDir(boolean writable) {
        File dir = Environment.getExternalStorageDirectory();
        if (dir == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            return null;
        if (writable && !dir.canWrite())
            return null;
        return dir.getAbsolutePath();
    }
}
