/*
 * Reports this device's details to the connected host as one "$hello:" message, then waits for the
 * host's "$bye:". The message is built in one pass inside process(): the app's own version code,
 * model, manufacturer, a device identifier from getIMEI(), the OS release and SDK level, whether
 * root commands can run, and the external storage path.
 */
package com.dalmenix.wasync2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.io.File;

/**
 * 获得设备信息并发送给主机。
 */
public class SyncGetDeviceInfoThread extends AbsSyncThread {
	
	private Context m_context;
	
	public SyncGetDeviceInfoThread(Context context, int socketTimeout, Runnable endRunnable) {
		super(context, socketTimeout, endRunnable);
		m_context = context;
	}
	
	/**
	 * Uses the telephony device ID and falls back to Util.PseudoID() both when there is no
	 * telephony service and when getDeviceId() returns null, so the result comes from one of those
	 * two calls.
	 */
	private String getIMEI() {
		TelephonyManager tm = (TelephonyManager) m_context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei;
		if (tm == null) {
			imei = Util.PseudoID();
		} else {
			imei = tm.getDeviceId();
			if (imei == null) {
				imei = Util.PseudoID();
			}
		}
		return imei;
	}
	
	@Override
	protected void process() throws LocalException, RemoteException,
			SocketDataTransferException 
	{
		final PackageManager manager  = m_context.getPackageManager();
		
		// Stays 0 if the package lookup throws, so the host receives version=0 rather than the
		// message failing.
		int versionCode = 0;
		try {
		    PackageInfo info = manager.getPackageInfo(
		        m_context.getPackageName(), 0);
		    versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		    //Deliberately an empty implementation
		}
		
		// Stays empty unless storage reports MEDIA_MOUNTED with a non-null directory, and any
		// exception while checking also leaves it empty.
		String storage1 = "";
		try {
	        File sdcard = Environment.getExternalStorageDirectory();
	        String state = Environment.getExternalStorageState();
	        boolean canWriteSdcard = (sdcard != null && Environment.MEDIA_MOUNTED.equals(state)); 
	        if (canWriteSdcard) {
	        	storage1 = sdcard.getAbsolutePath();
	        }
		} catch (Exception e) {
			// We don't care
		}
		
		String imei = getIMEI();
		
		// The identifier fills both the imei and uid fields, and the root flag is written as 1 or
		// 0.
		String params = String.format("version=%d;model=%s;manufacturer=%s;imei=%s;uid=%s;sdk=%s;sdk_id=%d;root=%d;storage1=%s",
				versionCode, Build.MODEL, Build.MANUFACTURER, imei, imei, Build.VERSION.RELEASE, Build.VERSION.SDK_INT, RootUtil.canRunRootCommands() ? 1 : 0, storage1);
		
		// Strips every CR, LF and colon from the whole parameter string, so no value can add a
		// line break or a colon to the message.
		sendCommand("$hello:", params.replaceAll("[\\r\\n:]", ""), true);
		
		readFeedback("$bye:");
	}

}
