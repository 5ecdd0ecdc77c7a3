package com.dalmenix.wasync2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PowerManager;
import android.widget.RemoteViews;

import com.galraria.ui.ScreenWaker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CopyFilesService extends Service
{

  /**
   * Percentage from 0 to 100 for the current item only, recomputed from that item's own byte count
   * after each read.
   */
  private
  int m_progress = 0;
  
  private
  Notification m_notif;  
  
  private
  String m_currentTitle;
  
  private
  String m_sucTips = "";
  
  /**
   * Bound to the looper of the thread that constructs the service. m_notif is assigned by
   * startForeground before the timer that sends messages here is scheduled.
   */
  private
  Handler m_handler = new Handler() {

    @Override
    public void handleMessage(Message msg)
    {
      super.handleMessage(msg);
  
      m_notif.contentView.setTextViewText(R.id.title, m_currentTitle);
      m_notif.contentView.setProgressBar(R.id.progress, 100, m_progress, false);
      // msg.obj is the boxed progress snapshot taken by the timer, so 42 becomes "42 %"; the
      // doubled percent sign prints a literal one.
      String pstext = String.format("%d %%", msg.obj);
      m_notif.contentView.setTextViewText(R.id.subtitle, pstext);
      
      // 需要更新通知才能使进度更新
      if(m_notifMgr != null)
        m_notifMgr.notify(1942324969, m_notif);
    }
  };

  //  Our notification manager
  private
  NotificationManager m_notifMgr = null;
  
  private
  Thread m_thread = null;
  
  public
  CopyFilesService()
  {
    m_currentTitle = "Copying data...";
  }
  
  @Override
  public IBinder onBind(Intent intent)
  {
    // TODO: Return the communication channel to the service.
    throw new UnsupportedOperationException("Not yet implemented");
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) 
  { 
    // While a copy is running, a new start request is ignored along with its items.
    if(m_thread != null) return Service.START_STICKY_COMPATIBILITY;
    
    final ArrayList<Item> 
      items = intent.getParcelableArrayListExtra("items");
    m_sucTips = intent.getStringExtra("suc");
    
    m_notifMgr = (NotificationManager)
         this.getSystemService(Context.NOTIFICATION_SERVICE);
          
    // Provide the notification with the generated info.
    String title = "Copying data...";
    NotificationUtil notifUtil = new NotificationUtil(
        this, R.drawable.icon, title);
    notifUtil.setTicker( title);
    RemoteViews views = new RemoteViews(this.getPackageName(), R.layout.view_notif_progress); 
    notifUtil.setContentView(views);
    // Uses the same id that the handler passes to notify, so each update replaces this foreground
    // notification.
    startForeground(1942324969, m_notif = 
        notifUtil.getNotification(this.getClass().getName(), "Copy Data"));
    
    final Timer timer = new Timer();
    // Fires immediately, then every 1000 ms until the copy thread cancels it.
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        
        Message msg = new Message();
        msg.what = 0;
        msg.obj = m_progress;
        m_handler.sendMessage(msg);
      }
    }, 0, 1000);
    
    m_thread = new Thread(new Runnable() {
      @Override
      public void run() {
        ScreenWaker waker = null;
        try {
          // The full wake lock is held across every item and released in the finally block.
          waker = ScreenWaker.LockWake(CopyFilesService.this, this.getClass().getName(), PowerManager.FULL_WAKE_LOCK);
          byte[] buff = new byte[0x2000 /* 8K */];
          for(Item item : items)
          {
            FileInputStream istream;
            long totalbytes;
            String displayTitle;
            // Content URIs are opened through the content resolver. An unknown length (-1) leaves
            // totalbytes non-positive, which keeps progress at 0.
            if(item.m_src.startsWith("content://")) {
              Uri uri = Uri.parse(item.m_src);
              AssetFileDescriptor afd = getContentResolver().openAssetFileDescriptor(uri, "r");
              totalbytes = afd.getLength();
              istream = afd.createInputStream();
              displayTitle = new File(uri.getPath()).getName();
            } else {
              File srcfile = new File(item.m_src);
              // A missing or non-regular source path is skipped without opening a destination.
              if(!srcfile.isFile()) continue;
              totalbytes = srcfile.length();
              istream = new FileInputStream(srcfile);
              displayTitle = srcfile.getName();
            }
            
            FileOutputStream ostream;
            if(item.m_dest.startsWith("content://")) {
              Uri uri = Uri.parse(item.m_dest);
              AssetFileDescriptor afd = getContentResolver().openAssetFileDescriptor(
                  uri, item.m_destMode);
              ostream = afd.createOutputStream();
            } else {
              ostream = new FileOutputStream(item.m_dest);
            }
            
            m_currentTitle = "Copying " + displayTitle;
            BufferedInputStream istmSrc = null;
            BufferedOutputStream ostmDest = null;
            try {
              istmSrc = new BufferedInputStream(istream);
              ostmDest = new BufferedOutputStream(ostream);
              
              long bytesRead = 0;
              int readBytes = 0;
              while(true)
              {
                readBytes = istmSrc.read(buff, 0, buff.length);
                if(readBytes < 0) break;
                // A zero-byte read writes nothing and loops again; only a negative count means end
                // of stream.
                if(readBytes == 0) continue;
                ostmDest.write(buff, 0, readBytes);
                bytesRead += readBytes;
                if(totalbytes > 0) {
                  // Multiplying before dividing keeps integer precision: 3000 of 8000 bytes gives
                  // 300000 / 8000 = 37.
                  m_progress = (int)((100 * bytesRead) / totalbytes);
                } else {
                  m_progress = 0;
                }
              }
              ostmDest.flush();
            } finally {
              // Both streams are closed even when a read or write throws, and that exception then
              // reaches the outer catch.
              if(istmSrc != null) istmSrc.close();
              if(ostmDest != null) ostmDest.close();
            }
          }
        } catch (Exception ex) {
          // copying stops here; the cleanup below still runs
        } finally {
            if(waker != null) waker.release();
            if(m_notifMgr != null) m_notifMgr.cancelAll();
            timer.cancel();
            // Cleared so that a later start command can begin a new copy.
            m_thread = null;
            CopyFilesService.this.stopSelf();
          }
      }
    });
    m_thread.start();
    
    return Service.START_NOT_STICKY; 
  }
  
  @Override
  public void onDestroy()
  {
    
  }
  
  ////////////////////////////////////////////////////////////////////////
  public
  static
  class Item implements Parcelable
  {
    String m_src;
    String m_dest;
    String m_destMode;
  
    public
    Item(String src, String dest)
    {
      m_src = src;
      m_dest = dest;
      // Without an explicit mode, the destination is opened for writing with truncation.
      m_destMode = "wt";
    }
    
    public
    Item(String src, String dest, String destMode)
    {
      m_src = src;
      m_dest = dest;
      m_destMode = destMode;
    }
    
    /**
     * Reads the three strings in the same order that writeToParcel writes them.
     */
    private
    Item(Parcel src)
    {
      m_src = src.readString();
      m_dest = src.readString();
      m_destMode = src.readString();
    }

    @Override
    public int describeContents()
    {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
      dest.writeString(m_src);
      dest.writeString(m_dest);
      dest.writeString(m_destMode);
    }
    
    /**
     * getParcelableArrayListExtra in onStartCommand uses this creator to rebuild each Item from
     * the intent.
     */
    @SuppressWarnings("hiding")
    public static final Parcelable.Creator<Item> 
                          CREATOR = new Creator<Item>() {
      
      @Override
      public Item[] newArray(int size)
      {
        return new Item[size];
      }
      
      @Override
      public Item createFromParcel(Parcel source)
      {
        return new Item(source);
      }
    };
    
  }
}
