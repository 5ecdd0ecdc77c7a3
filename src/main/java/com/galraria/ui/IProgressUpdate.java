/*
 * Callbacks for a long job's progress, plus a cancel query.
 */
package com.galraria.ui;

public interface IProgressUpdate {
    void onStart(long total);

    void onUpdate(long cur, long lastAll);

    void onStop(boolean cancel);

    boolean isCancel();
}
