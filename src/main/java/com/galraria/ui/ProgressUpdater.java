/*
 * Shows a horizontal progress dialog scaled to 0–100 and refreshes it from a background thread
 * that polls the values reported through onStart and onUpdate. Show attaches the cancel listener,
 * displays the dialog and starts the thread, which calls UpdateVal about every two seconds until
 * onStop raises the stop flag. A cancel from the dialog only records a flag that the working code
 * must poll through isCancel.
 */
package com.galraria.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ProgressUpdater implements IProgressUpdate {
    ProgressDialog m_dlg;
    volatile boolean m_isCancel = false;
    /**
     * Written by the code reporting progress and read by UpdateThread, hence volatile.
     */
    volatile long m_total = 0;
    volatile long m_cur = 0;
    volatile boolean m_stopFlag = false;

    class UpdateThread extends Thread {
        ProgressUpdater m_updater = null;

        public UpdateThread(ProgressUpdater updater)
        {
            m_updater = updater;
        }

        @Override
        public void run() {
            // The stop flag is checked before each refresh, so after onStop the loop ends within
            // about one sleep period, setting the bar to 100.
            while (!m_updater.CheckAndStop()) {
                m_updater.UpdateVal();
                try {
                    Thread.sleep(2000);
                }
                catch (InterruptedException e) {

                }
            }
        }
    }

    UpdateThread m_thread = null;

    public ProgressUpdater(Context context, String title) {
        m_dlg = new ProgressDialog(context);
        m_dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        m_dlg.setTitle(title);
        m_dlg.setMax(100);
        m_thread = new UpdateThread(this);
    }

    public ProgressDialog getDlg() {
        return m_dlg;
    }

    public void setCancel() {
        m_isCancel = true;
    }

    public void UpdateVal() {
        // Zero total skips the update to avoid dividing by zero; e.g. cur 512 of total 2048 gives
        // 51200/2048 = 25 percent.
        if(m_total != 0)
            m_dlg.setProgress( (int)(m_cur * 100 / m_total));
    }

    public boolean CheckAndStop() {
        if(m_stopFlag) {
            m_dlg.setProgress(100);
            return true;
        }
        else
            return false;
    }

    public void Show() {
        m_dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                setCancel();
            }
        });
        m_dlg.show();
        // Thread.start throws if called twice, so Show can run only once per instance.
        m_thread.start();
    }

    public void onStart(long total) {
        m_total = total;
    }
    public void onUpdate(long cur, long lastAll) {
        m_cur = cur;
    }
    public void onStop(boolean cancel) {
        m_stopFlag = true;
        m_dlg.dismiss();
        m_thread = null;
    }

    public boolean isCancel() {
        return m_isCancel;
    }

    public void dismiss() {
		m_dlg.dismiss();
	}
}
