/*
 * Starts SyncActivity under Robolectric to check the Wi-Fi label and notify_finish. The label says
 * Wi-Fi is not connected when there is no Wi-Fi info, and shows the dotted address once the shadow
 * WifiManager reports one. notify_finish closes the activity, and shows an error dialog only when
 * given a message.
 */
package com.dalmenix.wasync2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class SyncActivityTest {

    private static String wifiText() {
        // A fresh activity is built each time, so the label reflects the Wi-Fi state at creation.
        SyncActivity a = Robolectric.buildActivity(SyncActivity.class).setup().get();
        return ((TextView) a.findViewById(R.id.lbWifiInfo)).getText().toString();
    }

    @Test
    public void showsTheWifiAddressOrNoWifi() throws Exception {
        assertEquals("Wi-Fi is not connected.", wifiText());
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[]{(byte) 192, (byte) 168, 1, 20}));
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        assertEquals("Wi-Fi address: 192.168.1.20", wifiText());
    }

    @Test
    public void notifyFinishClosesAndShowsAnError() {
        SyncActivity a = Robolectric.buildActivity(SyncActivity.class).setup().get();
        SyncActivity.notify_finish(a, null);
        // Idling runs anything notify_finish posted to the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());

        a = Robolectric.buildActivity(SyncActivity.class).setup().get();
        SyncActivity.notify_finish(a, "port in use");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        assertEquals("An error occurred: port in use", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }
}
