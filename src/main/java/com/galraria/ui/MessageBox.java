/*
 * Shows a simple dialog for errors, alerts or yes/no questions. All three go through show(), which
 * builds an AlertDialog with either an OK button or Yes and No buttons. Calls from worker threads
 * are posted to the main looper, so background jobs can report directly.
 */
package com.galraria.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

public class MessageBox {
    /**
     * Builds the same dialog as alert.
     */
    public static void exception(Context context, String title, String message) {
        show(context, title, message, null);
    }

    public static void alert(Context context, String title, String message) {
        show(context, title, message, null);
    }

    /**
     * Yes runs onYes; No only closes the dialog.
     */
    public static void question(Context context, String title, String message, DialogInterface.OnClickListener onYes) {
        show(context, title, message, onYes);
    }

    // Shown on the UI thread, whichever thread calls.
    private static void show(final Context context, final String title, final String message,
                             final DialogInterface.OnClickListener onYes) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder b = new AlertDialog.Builder(context).setTitle(title).setMessage(message);
                if (onYes == null)
                    b.setPositiveButton(android.R.string.ok, null);
                else
                    b.setPositiveButton(android.R.string.yes, onYes).setNegativeButton(android.R.string.no, null);
                b.show();
            }
        };
        // On the main thread the dialog appears before show returns; from another thread it
        // appears later, after this call has returned.
        if (Looper.myLooper() == Looper.getMainLooper())
            r.run();
        else
            new Handler(Looper.getMainLooper()).post(r);
    }
}
