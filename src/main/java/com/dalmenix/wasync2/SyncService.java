/*
 * Runs as a foreground service that accepts TCP connections on port 49000 and starts one sync job
 * per connection. ListenThread accepts sockets and hands each one to a new ClientThread. The
 * ClientThread reads one line, parses it as a Uri and asks SyncAllocThread.getTargetThread for a
 * sync thread. It then starts that thread, waits up to ten seconds and answers "1", "0" or "0:"
 * plus the Base64 error. The listener holds a partial wake lock and stops the service when it
 * exits, and onDestroy closes it.
 */
package com.dalmenix.wasync2;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.galraria.base64.Base64Encoder;
import com.galraria.ui.ScreenWaker;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;

public class SyncService extends Service {
	private static final int LISTEN_PORT = 49000;
	
	private class ClientThread extends Thread {
		private Socket m_csock;
		
		public ClientThread(Socket clientSock) {
			m_csock = clientSock;
		}
		
		@Override
		public void run() {
			try {
				BufferedReader cin = new BufferedReader(new InputStreamReader(m_csock.getInputStream()));
				BufferedWriter cout = new BufferedWriter(new OutputStreamWriter(m_csock.getOutputStream()));
				
				// readLine returns null when the peer closes without sending a line, which leads
				// to the "0" reply below.
				String line = cin.readLine();
				Uri cmd = line == null ? null : Uri.parse(line);
				
				AbsSyncThread td = null;
				if (cmd != null) {
					td = SyncAllocThread.getTargetThread(SyncService.this, cmd, null);
				}
				
				if (td == null) {
					cout.write("0\n");
					cout.flush();
					return;
				}
				
				// wait needs td's monitor, and starting td inside the block means a notify that td
				// makes on its own monitor cannot arrive before the wait begins. The wait returns
				// after ten seconds even if td is still running.
				synchronized (td) {
					td.start();
					try {
						td.wait(10 * 1000); // 10 seconds timeout
					} catch (InterruptedException e) {
						;
					}
				}
				
				// An empty error string counts as success.
				if (!"".equals(td.getLastSocketErr())) {
					cout.write(String.format("0:%s\n", Base64Encoder.encode(td.getLastSocketErr(), "utf-8")));
					cout.flush();
				}
				else {
					cout.write("1\n");
					cout.flush();
				}
			} catch (IOException e) {
				Log.e(SyncService.class.getName(), "", e);
			} finally {
				try {
					if (m_csock != null)
						m_csock.close();
				} catch (IOException e) {
					;
				}
			}
		}
	}
	
	private class ListenThread extends Thread {
		private ServerSocket m_ssock;
		
		private void process() {			
			try {
				m_ssock = new ServerSocket(LISTEN_PORT);
				// A timeout of 0 makes accept block with no limit, so only close() can break it
				// out.
				m_ssock.setSoTimeout(0);
			} catch (IOException e) {
				// 失败!
				Log.e(SyncService.class.getName(), "", e);
				SyncActivity.notify_finish(SyncService.this, e.getMessage());
				return;
			}
			
			while (!isInterrupted()) {
				Socket csock;
				try {
					csock = m_ssock.accept();
					// Gives each client socket a 15 second read timeout, so a silent peer cannot
					// block readLine forever.
					csock.setSoTimeout(15*1000);
				} catch (IOException e) {
					Log.w(SyncService.class.getName(), "", e);
					// After close(), accept throws here and the loop condition then sees the
					// interrupt flag and exits.
					continue;
				}
				
				ClientThread cthread = new ClientThread(csock);
				cthread.start();
			}
			
			// Reaches the activity with a null message on a normal stop, while a bind failure
			// above passes the exception text instead.
			SyncActivity.notify_finish(SyncService.this, null);
		}
		
		@Override
		public void run() {
			// The partial wake lock keeps the CPU running while the listener waits for
			// connections.
			ScreenWaker screen = ScreenWaker.LockWake(SyncService.this, this.getClass().getName(), PowerManager.PARTIAL_WAKE_LOCK);
			try {
				process();
			} finally {
				screen.release();
				// Runs in finally, so the service also stops when the port cannot be bound.
				SyncService.this.stopSelf();
			}
		}
		
		/**
		 * The interrupt must come first so that the accept failure caused by closing the socket
		 * ends the loop instead of retrying.
		 */
		public void close() {
			this.interrupt();
			try {
				if (m_ssock != null)
					m_ssock.close();
			} catch (Exception e) {
				;
			}
		}
	}
	
	
	/**
	 * One listener per service instance, started once in onCreate, because a Thread cannot be
	 * started twice.
	 */
	private ListenThread m_tdListen = new ListenThread();
	
	@Override
	public IBinder onBind(Intent intent) {
		// 坚决不需要绑定
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		String s = getString(R.string.sync_service_running);
		NotificationUtil nu = new NotificationUtil(this, R.drawable.icon, 
				s);
		nu.setTicker(s);
		PendingIntent i = PendingIntent.getActivity(this, 0,
	    		new Intent(this, SyncActivity.class),
	    		PendingIntent.FLAG_CANCEL_CURRENT);
		nu.setContentIntent(i);
		Notification notif = nu.getNotification(getClass().getName(), 
				s);
		// Starts the service in the foreground with notification id 1 before the listener begins.
		startForeground(1, notif);
		
		m_tdListen.start();		
	}
	
	@Override
	public void onDestroy()
	{
		m_tdListen.close();
		super.onDestroy();
	}
	
}
