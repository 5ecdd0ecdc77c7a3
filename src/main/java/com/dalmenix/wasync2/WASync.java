package com.dalmenix.wasync2;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.galraria.ui.MessageBox;
import com.galraria.ui.NavbarCtrl;
import com.galraria.ui.ScreenWaker;

import java.util.Timer;
import java.util.TimerTask;

public class WASync extends Activity
{
    private NavbarCtrl m_nav;
    private Timer m_timer = new Timer();
    private ScreenWaker m_waker = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        m_nav = new NavbarCtrl(this, findViewById(R.id.contentView));

        m_nav.pushItem(new ViewHome(), null);

        // Runs at once and then every 60 s on the timer thread. Each tick sends the service
        // another start command, or shows the permission tip if INTERNET is denied.
        m_timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                if (!Util.checkPermission(WASync.this, Manifest.permission.INTERNET))
                {
                    MessageBox.exception(WASync.this,
                            WASync.this.getString(R.string.app_name),
                            Util.enablePermissionTips(WASync.this, "INTERNET"));
                } else
                {
                    Intent intent = new Intent();
                    intent.setClass(WASync.this, SyncService.class);
                    startService(intent);
                }
            }
        }, 0, 60 * 1000);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Asked on every start with request code 1, and does nothing below API 23.
        Util.requestPermissions(this, new String[]{
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        }, 1);

        try
        {
            // The wake lock is taken in onStart and released in onStop, so it is held only while
            // the activity is visible.
            m_waker = ScreenWaker.LockWake(this, this.getClass().getName(),
                    PowerManager.FULL_WAKE_LOCK);

        } catch (Exception ex)
        {
            Log.e(getClass().getName(), ex.getMessage(), ex);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if (null != m_waker)
            m_waker.release();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        m_nav.sendActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onDestroy()
    {
        // The timer is cancelled before the service is stopped so that no later tick can start it
        // again.
        m_timer.cancel();

        Intent intent = new Intent();
        intent.setClass(this, SyncService.class);
        stopService(intent);

        if (null != m_nav)
            m_nav.destroy();

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the first press counts, so holding the key does not pop several screens.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0)
        {
            if (m_nav.size() > 1)
            {
                // A screen can handle back itself by storing a Runnable under "onKeyBack";
                // otherwise it is popped.
                if (m_nav.topItem().attributes().containsKey("onKeyBack"))
                {
                    Runnable back = (Runnable) m_nav.topItem().attributes().get("onKeyBack");
                    back.run();

                } else
                {
                    m_nav.popItem();
                }
            } else
            {
                // At the root screen the app asks for confirmation before finishing instead of
                // closing at once.
                MessageBox.question(this, getString(R.string.app_name),
                        getString(R.string.confirm_exit_app), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                WASync.this.finish();
                            }
                        });
            }

            return false;

        } else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Item id 1 is matched in onOptionsItemSelected.
        menu.add(0, 1, 1, "About");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == 1)
        {
            PackageManager pm = getPackageManager();
            PackageInfo pi = null;
            try
            {
                pi = pm.getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e)
            {
                pi = null;
            }

            // If package info is missing, the version part is left empty.
            String ver = String.format("%s v%s", getString(R.string.app_name),
                    pi == null ? "" : pi.versionName);

            MessageBox.alert(this, getString(R.string.app_name), ver);
        }

        return super.onOptionsItemSelected(item);
    }
}
