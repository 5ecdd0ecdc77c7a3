package com.dalmenix.wasync2;

import android.content.Context;
import android.net.Uri;

/**
 * Gives the sync thread for a command URI wasync://host:port/command, host and port being the
 * desktop program's own address.
 */
public class SyncAllocThread {
	private static final int SOCKET_TIMEOUT = 15 * 1000;

	public static AbsSyncThread getTargetThread(Context context, Uri cmd, Runnable endRunnable) {
		if (!"wasync".equals(cmd.getScheme()) || cmd.getHost() == null || cmd.getPort() < 0)
			return null;
		AbsSyncThread td;
		if ("/getdeviceinfo".equals(cmd.getPath()))
			td = new SyncGetDeviceInfoThread(context, SOCKET_TIMEOUT, endRunnable);
		else if ("/listfiles".equals(cmd.getPath()))
			td = new SyncListFilesThread(context, SOCKET_TIMEOUT, endRunnable);
		else
			return null;
		td.setTarget(cmd.getHost(), cmd.getPort());
		return td;
	}
}
