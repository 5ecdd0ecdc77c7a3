/*
 * Serves file browsing and deletion for the host over one connection: process() loops, reading one
 * command at a time until "$bye:". "$path:" streams the entries of a directory as "$folder:" or
 * "$file:" messages, each with Base64 UTF-8 path and name, then a closing "$end:". "$del:" removes
 * a file or directory tree and answers "$end:" with 1 or 0. Any other command throws
 * LocalException, which ends the loop.
 */
package com.dalmenix.wasync2;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.galraria.base64.Base64Encoder;

import java.io.File;

public class SyncListFilesThread extends AbsSyncThread {

	public SyncListFilesThread(Context context, int socketTimeout,
			Runnable endRunnable) {
		super(context, socketTimeout, endRunnable);
	}
	
	/**
	 * Deletes depth-first and stops at the first child that fails, so a failure can leave a partly
	 * emptied tree. A path that is neither a file nor a directory, such as one that does not
	 * exist, returns false.
	 */
	private static boolean deleteCascade(File f) {
		boolean success = false;
		if (f.isFile()) {
			success = f.delete();
		}
		else if (f.isDirectory()) {
			// A null listing skips the children but still tries to delete the directory, which
			// fails unless it is empty.
			File[] files = f.listFiles();
			if (files != null) {
				for (File subf : files) {
					if (!deleteCascade(subf)) {
						return false;
					}
				}
			}
			success = f.delete();
		}
		
		return success;
	}

	@Override
	protected void process() throws LocalException, RemoteException,
			SocketDataTransferException 
	{
		while (true) {
			String msg = readCommand();
			String cmd;
			// Each test assigns the prefix to cmd, so the substring below cuts exactly the length
			// of the prefix that matched.
			if (msg.startsWith(cmd = "$bye:")) {
				/* 结束 */
				break;
			}
			else if (msg.startsWith(cmd = "$path:")) {
				/* 目录列表 */
				String path = msg.substring(cmd.length());
				File mydir;
				// An empty path lists only writable subdirectories of /mnt, sent as folders with
				// no size field.
				if ("".equals(path)) {
					mydir = new File("/mnt");
					if (!mydir.exists() || !mydir.isDirectory()) {
						mydir = null;
					}
					
					if (mydir != null)
						try {
							File clist[] = mydir.listFiles();
							if (clist != null) {
								for (File f : mydir.listFiles()) {
									if (!f.isDirectory())
										continue;
									if (!f.canWrite())
										continue;
									
									sendCommand("$folder:", 
											String.format("%s,%s,%d",
													Base64Encoder.encode(f.getAbsolutePath(), "utf-8"),
													Base64Encoder.encode(f.getName(), "utf-8"),
													f.lastModified()),
											false);
								}
							}
						} catch (SecurityException e) {
							Log.e(SyncListFilesThread.this.getClass().getName(), "", e);
						}
				}
				else {
					// Only a leading "~e1" is replaced, so "~e1/DCIM" becomes the external storage
					// path followed by "/DCIM", while a "~e1" later in the path is left as is.
					mydir = new File(path.replaceFirst("^~e1", Environment.getExternalStorageDirectory().getPath()));
					// A missing path or a plain file sends no entries, but the "$end:" below is
					// still sent.
					if (!mydir.exists() || !mydir.isDirectory()) {
						mydir = null;
					}
					
					if (mydir != null)
						try {
							File clist[] = mydir.listFiles();
							if (clist != null) {
								for (File f : mydir.listFiles()) {
									if (f.isFile()) {
										sendCommand("$file:", 
												String.format("%s,%s,%d,%d",
														Base64Encoder.encode(f.getAbsolutePath(), "utf-8"),
														Base64Encoder.encode(f.getName(), "utf-8"),
														f.length(),
														f.lastModified()),
												false);						
									}
									else if (f.isDirectory()) {
										sendCommand("$folder:", 
												String.format("%s,%s,%d",
														Base64Encoder.encode(f.getAbsolutePath(), "utf-8"),
														Base64Encoder.encode(f.getName(), "utf-8"),
														f.lastModified()),
												false);						
									}
								}
							}
						} catch (SecurityException e) {
							Log.e(SyncListFilesThread.this.getClass().getName(), "", e);
						}
				}
				// Sent after every "$path:" request with an empty payload, whether or not anything
				// was listed.
				sendCommand("$end:", "", true);						
			}
			else if (msg.startsWith(cmd = "$del:")) {
				String path = msg.substring(cmd.length());
				if (deleteCascade(new File(path))) {
					sendCommand("$end:", "1", true);
				} else {
					sendCommand("$end:", "0", true);
				}
			}
			else {
				// Throwing leaves the loop without sending a reply to the unknown command.
				throw new LocalException("invalid command($bye:,$path:,$del:), " + msg);						
			}
		}
	}

}
