package com.dalmenix.wasync2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.widget.RemoteViews;

import com.galraria.ui.ScreenWaker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.io.CipherOutputStream;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class CopyFilesThread extends Thread 
{
	/**
	 * Loads the embedded Base64 X.509 public key and encrypts data with RSA and PKCS#1 padding.
	 * The return value comes from doFinal. Any failure is logged and gives null.
	 */
	private static byte[] rsaPubEnc(byte[] data)
	{
		String keyBase64 = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCyfssUtKvXU+xkPnD6x6cNDnCGxW/0GuZtk+E7Aak5j/HLmrddIm5yWSXX4eqfzfzpzh047H9yrmKJRJNhHZVVc61+DsybxX012b4PlRHyQYNUgbNm6Q0F8+LqteIRIwxCPmUudn04VQ8+CaTShCCB0KOuM1lOLYuxpf7YYy30vQIDAQAB";
		byte[] k = Base64.decodeBase64(keyBase64.getBytes());
		try 
		{
			X509EncodedKeySpec ks=new X509EncodedKeySpec(k);
			KeyFactory kf=KeyFactory.getInstance("RSA");
			PublicKey pubKey = kf.generatePublic(ks);
			
	        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
	        cipher.init(Cipher.ENCRYPT_MODE, pubKey);  
	        cipher.update(data);
			return cipher.doFinal();
		} 
		catch (Exception e) 
		{
			android.util.Log.e(CopyFilesThread.class.getName(), e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * Percentage (0 to 100) of the current file. The copy loop writes it and the timer task reads
	 * it.
	 */
	private int m_progress = 0;
	private Context m_ctx;
	private Item[] m_items;
	private DirItem[] m_dirItems;
	private OnEnd m_onEnd;
	private NotificationManager m_manager = null;
	private String m_currentTitle = "Copying data...";
	private Notification m_notif;
	/**
	 * A Handler built with no arguments binds to the looper of the thread that constructs this
	 * object. Notification refreshes and onEnd callbacks therefore run there, not on the copy
	 * thread. msg.obj holds the boxed progress, shown as for example "42 %".
	 */
	private Handler m_handler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			m_notif.contentView.setTextViewText(R.id.title, m_currentTitle);
			m_notif.contentView.setProgressBar(R.id.progress, 100, m_progress, false);
			m_notif.contentView.setTextViewText(R.id.subtitle, String.format("%d %%", msg.obj));
			if(m_manager!=null)
				m_manager.notify(0, m_notif);
		}
	};
	
	public String currentTitle()
	{
		return m_currentTitle;
	}
	
	/**
	 * actClass is the activity opened when the notification is tapped. Nothing is shown until the
	 * first timer tick calls notify.
	 */
	public CopyFilesThread(Context ctx, Class<?> actClass, Item[] items, DirItem[] dirItems, OnEnd onEnd)
	{
		m_ctx = ctx;
		m_items = items;
		m_dirItems = dirItems;
		m_onEnd = onEnd;
		
		m_manager=(NotificationManager)m_ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationUtil notif = new NotificationUtil(m_ctx, R.drawable.icon, "Copying data...");
		notif.setTicker("Copying data...");
		PendingIntent contentIntent = PendingIntent.getActivity(m_ctx, 0, new Intent(m_ctx, actClass), 0);
		notif.setContentIntent(contentIntent);
		notif.setContentView(new RemoteViews(m_ctx.getPackageName(), R.layout.view_notif_progress));
		m_notif = notif.getNotification(getClass().getName(), "Copy Data");
	}
	
	/**
	 * Walks src recursively and mirrors its relative layout under dest, adding one unencrypted
	 * Item per file and creating parent folders on the way. m_cover is true when dest is missing
	 * or not newer. For src modified at 2000 and dest at 1500 it is true; for dest at 3000 it is
	 * false. Entries that are neither file nor directory add nothing.
	 */
	private static void DirCopyItems(File src, File dest, ArrayList<Item> items)
	{
		if (src.isFile()) 
		{
			dest.getParentFile().mkdirs();
			Item item = new Item(src.getAbsolutePath(), dest.getAbsolutePath(), false);
			if (!dest.isFile() || dest.lastModified()<=src.lastModified())
				item.m_cover = true;
			else
				item.m_cover = false;
			items.add(item);
		}
		else if (src.isDirectory())
		{
			for (File subsrc : src.listFiles())
			{
				File subdest = new File(dest.getAbsolutePath()+"/"+subsrc.getName());
				DirCopyItems(subsrc, subdest, items);
			}
		}
	}
	
	public void run() 
	{
		ScreenWaker waker = null;
		Timer timer = new Timer();
		String destPath = "";
        try 
        {
        	// Released in the finally block, so it is freed on both success and failure.
        	waker = ScreenWaker.LockWake(m_ctx, this.getClass().getName(), PowerManager.FULL_WAKE_LOCK);
        	
        	// Fires at once and then every 1000 ms, so UI work stays off this thread.
        	timer.schedule(new TimerTask() 
			{
				public void run() 
				{
					Message msg = new Message();
					msg.what = 0;
					msg.obj = m_progress;
					m_handler.sendMessage(msg);
				}
			}, 0, 1000);
        	
        	if (m_dirItems!=null && m_dirItems.length>0)
        	{
        		ArrayList<Item> items = new ArrayList<Item>();
        		items.addAll(Arrays.asList(m_items));
        		for (DirItem item : m_dirItems)
        			DirCopyItems(item.m_srcDir, item.m_destDir, items);
        		m_items = items.toArray(new Item[0]);
        	}

			byte[] bytes = new byte[8192];
			int count;
			for (Item item : m_items)
			{
				// Reset per item so a failure deletes only the local file being written at that
				// moment.
				destPath = "";
				// An item is skipped only when m_cover is false and the destination already exists
				// as a file.
				if (item.m_cover || !new File(item.m_dest).isFile())
				{
					long total = 0;
					long len = 0;
					String filename = "";
					
					InputStream is = null;
					FileInputStream fis = null;
					AssetFileDescriptor fd = null;
					// A content URI that cannot be opened is skipped silently. A missing local
					// source below is skipped the same way.
					if (item.m_src.startsWith("content://"))
					{
						Uri uri = Uri.parse(item.m_src);
						try {
							fd = m_ctx.getContentResolver().openAssetFileDescriptor(uri, "r");
						} catch (FileNotFoundException e) { continue; }
						len = fd.getLength();
						is = fd.createInputStream();
						filename = new File(uri.getPath()).getName();
					}
					else
					{
						File f = new File(item.m_src);
						if (!f.isFile())
							continue;
						len = f.length();
						fis = new FileInputStream(f);
						is = fis;
						filename = f.getName();
					}
	
					OutputStream os = null;
					FileOutputStream fos = null;
					if (item.m_dest.startsWith("content://"))
					{
						Uri uri = Uri.parse(item.m_dest);
						// The mode comes from the item, and the boolean constructor gives "wt".
						// Encryption is set up only in the local-file branch below.
						AssetFileDescriptor out = m_ctx.getContentResolver().openAssetFileDescriptor(uri, item.m_destMode);
						os = out.createOutputStream();
					}
					else
					{
						fos = new FileOutputStream(item.m_dest);
						os = fos;
						destPath = item.m_dest;
						if (item.m_encrypt)
						{
							// random AES key; its RSA-encrypted form is written ahead of the content
							byte[] seed = new byte[32];
							new SecureRandom().nextBytes(seed);
							java.security.MessageDigest sha = java.security.MessageDigest.getInstance("SHA-256");
							sha.update(seed);
							byte[] enced = sha.digest();
							item.m_aesk = enced;
							fos.write(rsaPubEnc(enced));

							// When a modifier is set, the content is encrypted with the modified
							// key, while the header written above holds the RSA form of the
							// unmodified digest.
							if (item.m_modAESK!=null)
								item.m_aesk = item.m_modAESK.mod(item.m_aesk);
						}
					}
					
					// Picked up by the next timer tick.
					m_currentTitle = "Copying "+filename;
					InputStream bis = null;
					OutputStream bos = null;
					try
					{
						bis = new BufferedInputStream(is);
						if (item.m_aesk!=null)
						{
							byte[] iv = new byte[16];
							for(int i = 0;i < iv.length;i++) iv[i] = 0x00;
							
							ParametersWithIV params = new ParametersWithIV(new KeyParameter(item.m_aesk), iv);
							PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()), new PKCS7Padding());
							cipher.init(true, params);
							// Layered as buffer, then cipher, then destination. Closing bos
							// therefore finishes the cipher and writes the final padded block.
							OutputStream cos = new CipherOutputStream(os, cipher);
							bos = new BufferedOutputStream(cos);
						}
						else
							bos = new BufferedOutputStream(os);
						
						// read returns -1 at end of stream, and zero-length reads are ignored.
						// Progress multiplies before dividing in long: 4096 of 16384 bytes gives
						// 409600/16384 = 25. Without the multiply first, the division would
						// truncate to 0. An unknown or zero length shows 0.
						while((count=bis.read(bytes, 0, bytes.length))>=0)
						{
							if (count != 0)
							{
								bos.write(bytes, 0, count);
								total += count;
								if (len>0)
									m_progress = (int) (100*total/len);
								else
									m_progress = 0;
							}
						}
						bos.flush();
						// Timestamps are copied only for local-to-local copies. These are the
						// times DirCopyItems compares on a later run.
						if (!item.m_src.startsWith("content://") && !item.m_dest.startsWith("content://"))
						{
							File srcFile = new File(item.m_src);
							new File(item.m_dest).setLastModified(srcFile.lastModified());
						}
					}
					finally
					{
						if (bis != null) bis.close();
						if (bos != null) bos.close();
					}
				}
			}
			
			// Reached only after every item was processed or skipped.
			if (m_onEnd!=null)
			{
				m_handler.post(new Runnable() 
				{
					public void run() 
					{
						m_onEnd.onEnd(true, null);
					}
				});
			}
        }
        catch (final Exception ex)
		{
			// Any exception stops the remaining items. Only a local destination is deleted,
			// because destPath stays empty for content URIs.
			if (!"".equals(destPath))
				new File(destPath).delete();
			if (m_onEnd!=null)
			{
				m_handler.post(new Runnable() 
				{
					public void run() 
					{
						m_onEnd.onEnd(false, ex);
					}
				});
			}
		}
		finally
		{
			if (waker!=null) 
				waker.release();
			// Stops the refreshes, waits one second, then removes all of this app's notifications.
			timer.cancel();
	    	try {Thread.sleep(1000);}catch(InterruptedException e){}
	    	m_manager.cancelAll();
		}
	}

	/**
	 * One copy job. m_cover allows overwriting an existing destination, and m_aesk, once set,
	 * makes the copy encrypt.
	 */
	public static class Item
	{
		String m_src, m_dest, m_destMode;
		boolean m_cover = true;
		boolean m_encrypt;
		byte[] m_aesk = null;
		IModAesk m_modAESK = null;
		
		/**
		 * Leaves m_encrypt false, so no key is generated.
		 */
		public Item(String src, String dest, String destMode)
		{
			m_src = src;
			m_dest = dest;
			m_destMode = destMode;
		}
		
		public Item(String src, String dest, boolean encrypt)
		{
			m_src = src;
			m_dest = dest;
			m_destMode = "wt";
			m_encrypt = encrypt;
		}
		
		/**
		 * Transforms the generated key before content encryption. The header still holds the RSA
		 * form of the original key.
		 */
		interface IModAesk
		{
			byte[] mod(byte[] enced);
		}
	}
	
	/**
	 * A source and destination directory pair that run expands into file items.
	 */
	public static class DirItem
	{
		File m_srcDir, m_destDir;
		
		public DirItem(File src, File dest)
		{
			m_srcDir = src;
			m_destDir = dest;
		}
	}
	
	/**
	 * Called with true and null on success, or with false and the exception that stopped the run.
	 */
	public static interface OnEnd
	{
		void onEnd(boolean suc, Exception e);
	}
}
