/*
 * Wraps a wake lock acquired at creation. release frees it only while it is held, so calling
 * release twice does not throw.
 */
package com.galraria.ui;

import android.content.Context;
import android.os.PowerManager;

public class ScreenWaker {
    private final PowerManager.WakeLock m_lock;

    private ScreenWaker(PowerManager.WakeLock lock) {
        m_lock = lock;
    }

    /**
     * Acquires a wake lock with the given level and flags.
     */
    public static ScreenWaker LockWake(Context context, String tag, int levelAndFlags) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock lock = pm.newWakeLock(levelAndFlags, tag);
        lock.acquire();
        return new ScreenWaker(lock);
    }

    public void release() {
        if (m_lock.isHeld())
            m_lock.release();
    }
}
