/*
 * Restores WhatsApp-style chat and message rows from a source SQLite file into a destination
 * reached only through SaveDataHandler, on a background thread. run merges missing one-to-one
 * chats into chat_list, replaces every row of messages, then recomputes each chat's latest
 * timestamp and ids. A Timer copies m_progress into a progress notification once a second through
 * m_handler, and the same handler delivers the OnEnd result. The handler is bound to the thread
 * that builds the object, so construct it on a thread with a Looper and then call start.
 */
package com.dalmenix.wasync2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.widget.RemoteViews;

import com.galraria.ui.ScreenWaker;

import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RestoreWAMessagesThread extends Thread {

	/**
	 * Receives true and null after a full restore, or false and the exception that stopped run.
	 */
	public interface OnEnd {
		void onEnd(boolean isOK, Exception ex);
	}

	/**
	 * run calls beginTrans once, then either commitTrans or endTrans to discard the work, and
	 * close last; query also carries DELETE, UPDATE and VACUUM statements, whose returned cursor
	 * run ignores.
	 */
	public interface SaveDataHandler {
		public Cursor query(String sql);

		public long insert(String table, ContentValues values);

		public void beginTrans();

		public void commitTrans();

		public void endTrans();

		public void close();

	}

	private NotificationManager m_manager;

	private int m_progress = 0;
	private String m_currentTitle = "Restoring messages...";
	private Context m_ctx;
	private String m_srcDbPath;
	private Notification m_notif;
	/**
	 * Created without a Looper argument, so it runs on the constructing thread's loop; each timer
	 * message rewrites the title, bar and percent text, e.g. m_progress 20 shows "20 %".
	 */
	private Handler m_handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			m_notif.contentView.setTextViewText(R.id.title, m_currentTitle);
			m_notif.contentView.setProgressBar(R.id.progress, 100, m_progress, false);
			m_notif.contentView.setTextViewText(R.id.subtitle, String.format("%d %%", msg.obj));

			if (m_manager != null) {
				m_manager.notify(0, m_notif);
			}
		}

	};

	private SaveDataHandler m_hdest = null;

	private OnEnd m_onEnd = null;

	/**
	 * actcls is the activity opened when the notification is tapped; the notification is first
	 * shown when the timer in run fires.
	 */
	public RestoreWAMessagesThread(Context ctx, Class<?> actcls, String srcDbPath, SaveDataHandler hdest, OnEnd end) {
		m_ctx = ctx;
		m_srcDbPath = srcDbPath;
		this.m_hdest = hdest;
		m_onEnd = end;

		m_manager = (NotificationManager) m_ctx.getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationUtil note_util = new NotificationUtil(m_ctx, R.drawable.icon, "Copying data...");
		note_util.setContentIntent(PendingIntent.getActivity(m_ctx, 0, new Intent(m_ctx, actcls), 0));
		note_util.setContentView(new RemoteViews(m_ctx.getPackageName(), R.layout.view_notif_progress));
		m_notif = note_util.getNotification(getClass().getName(), getClass().getName());
	}

	public String currentTitle() {
		return m_currentTitle;
	}

	@Override
	public void run() {
		ScreenWaker waker = null;
		// True only between beginTrans and commitTrans, so the finally block knows whether to
		// discard a half-done restore.
		boolean isTransaction = false;
		SQLiteDatabase src_db = null;
		Timer timer = null;

		try {
			timer = new Timer();
			waker = ScreenWaker.LockWake(m_ctx, getClass().getName(), PowerManager.FULL_WAKE_LOCK);
			// Fires at once and then every 1000 ms until cancelled in finally, sending the current
			// percent to m_handler.
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					Message msg = new Message();
					msg.what = 0;
					msg.obj = m_progress;
					m_handler.sendMessage(msg);
				}

			}, 0, 1000);

			// open src db sqlite
			src_db = SQLiteDatabase.openDatabase(m_srcDbPath, null, SQLiteDatabase.OPEN_READWRITE);

			m_hdest.beginTrans();
			isTransaction = true;

			//// begin restore

			// restore chat_list
			Cursor cur = null;

			// JIDs ending in @s.whatsapp.net already present in the destination, used so no chat
			// is inserted twice.
			HashSet<String> set = new HashSet<String>();

			try {
				cur = m_hdest.query("select key_remote_jid from chat_list where key_remote_jid like '%@s.whatsapp.net'");
				while (cur.moveToNext()) {
					set.add(cur.getString(0));
				}
			} finally {
				if (cur != null) {
					cur.close();
				}
			}

			cur = null;

			try {
				cur = src_db.rawQuery("select * from chat_list where key_remote_jid like '%@s.whatsapp.net'", null);
				while (cur.moveToNext()) {
					String key_remote_jid = cur.getString(cur.getColumnIndex("key_remote_jid"));
					if (!set.contains(key_remote_jid)) {
						// merge new chat to target chat_list
						ContentValues values = new ContentValues();
						values.put("key_remote_jid", key_remote_jid);
						// Only the JID column is copied; the timestamp and id columns of chat_list
						// are filled after commit.
						m_hdest.insert("chat_list", values);
					}
				}
			} finally {
				if (cur != null) {
					cur.close();
				}
			}

			cur = null;

			// clear old data
			m_hdest.query("delete from messages");
			m_hdest.query("delete from messages_fts;");

			// restore messages

			try {
				cur = src_db.rawQuery("select * from messages", null);

				int count_lines = cur.getCount();
				int cur_line = 0;

				while (cur.moveToNext()) {
					cur_line++;
					// Integer percent of rows copied; with 250 rows, row 50 gives 50 * 100 / 250 =
					// 20.
					if (count_lines > 0)
						m_progress = cur_line * 100 / count_lines;

					ContentValues values = new ContentValues();

					// Source _id values are kept, and every column read below must exist in the
					// source messages table.
					values.put("_id", cur.getLong(cur.getColumnIndex("_id")));
					values.put("key_remote_jid", cur.getString(cur.getColumnIndex("key_remote_jid")));
					values.put("key_from_me", cur.getInt(cur.getColumnIndex("key_from_me")));
					values.put("key_id", cur.getString(cur.getColumnIndex("key_id")));
					values.put("status", cur.getInt(cur.getColumnIndex("status")));
					values.put("data", cur.getString(cur.getColumnIndex("data")));
					values.put("timestamp", cur.getLong(cur.getColumnIndex("timestamp")));
					values.put("media_url", cur.getString(cur.getColumnIndex("media_url")));
					values.put("media_mime_type", cur.getString(cur.getColumnIndex("media_mime_type")));
					values.put("media_wa_type", cur.getString(cur.getColumnIndex("media_wa_type")));
					values.put("media_size", cur.getLong(cur.getColumnIndex("media_size")));
					values.put("media_name", cur.getString(cur.getColumnIndex("media_name")));
					values.put("media_caption", cur.getString(cur.getColumnIndex("media_caption")));
					values.put("media_hash", cur.getString(cur.getColumnIndex("media_hash")));
					values.put("media_duration", cur.getLong(cur.getColumnIndex("media_duration")));
					values.put("origin", cur.getInt(cur.getColumnIndex("origin")));
					values.put("latitude", cur.getDouble(cur.getColumnIndex("latitude")));
					values.put("longitude", cur.getDouble(cur.getColumnIndex("longitude")));
					values.put("thumb_image", cur.getBlob(cur.getColumnIndex("thumb_image")));
					values.put("remote_resource", cur.getString(cur.getColumnIndex("remote_resource")));
					values.put("received_timestamp", cur.getLong(cur.getColumnIndex("received_timestamp")));
					values.put("send_timestamp", cur.getLong(cur.getColumnIndex("send_timestamp")));
					values.put("receipt_server_timestamp", cur.getLong(cur.getColumnIndex("receipt_server_timestamp")));
					values.put("receipt_device_timestamp", cur.getLong(cur.getColumnIndex("receipt_device_timestamp")));
					values.put("read_device_timestamp", cur.getLong(cur.getColumnIndex("read_device_timestamp")));
					values.put("played_device_timestamp", cur.getLong(cur.getColumnIndex("played_device_timestamp")));
					values.put("raw_data", cur.getBlob(cur.getColumnIndex("raw_data")));
					values.put("recipient_count", cur.getInt(cur.getColumnIndex("recipient_count")));
					values.put("participant_hash", cur.getString(cur.getColumnIndex("participant_hash")));
					values.put("starred", cur.getInt(cur.getColumnIndex("starred")));
					values.put("quoted_row_id", cur.getLong(cur.getColumnIndex("quoted_row_id")));
					values.put("mentioned_jids", cur.getString(cur.getColumnIndex("mentioned_jids")));

					m_hdest.insert("messages", values);
				}// end while()
			} finally {
				if (cur != null) {
					cur.close();
				}
			}

			m_hdest.commitTrans();
			isTransaction = false;

			// Runs after commit, outside the transaction; a chat with no messages gets NULL, as
			// max over no rows is NULL.
			m_hdest.query("update chat_list set sort_timestamp=(select max(timestamp) from messages as m where m.key_remote_jid=chat_list.key_remote_jid)");
			m_hdest.query("update chat_list set message_table_id=(select max(_id) from messages where chat_list.key_remote_jid=key_remote_jid)");
			m_hdest.query("update chat_list set last_message_table_id=(select max(_id) from messages where chat_list.key_remote_jid=key_remote_jid)");

			m_hdest.query("VACUUM");

			// Posted before the finally block runs, so onEnd can run on the handler thread while
			// this thread is still closing databases and sleeping.
			if (m_onEnd != null) {
				m_handler.post(new Runnable() {

					@Override
					public void run() {
						m_onEnd.onEnd(true, null);
					}

				});
			}
		} catch (final Exception ex) {
			if (m_onEnd != null) {
				m_handler.post(new Runnable() {

					@Override
					public void run() {
						m_onEnd.onEnd(false, ex);
					}
				});
			}
		} finally {
			if (waker != null) {
				waker.release();
			}

			timer.cancel();

			if (src_db != null) {
				src_db.close();
			}

			// An open transaction remains here only when an exception cut off the restore;
			// endTrans discards its deletes and inserts.
			if (isTransaction) {
				m_hdest.endTrans();
			}

			m_hdest.close();

			// cancelAll afterwards removes every notification this app has posted, not only the
			// progress one.
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}

			m_manager.cancelAll();
		}
	}

	// help class
	public static class ContentProviderSaveDataHandler implements SaveDataHandler {

		/**
		 * Every call targets this single URI; insert appends the table name as an extra path
		 * segment.
		 */
		static Uri desturi = Uri.parse("content://com.shc.AppFileProvider.whatsapp/msgstore.db");
		private ContentResolver m_cr;

		public ContentProviderSaveDataHandler(Context ctx) {
			m_cr = ctx.getContentResolver();
		}

		@Override
		public Cursor query(String sql) {
			// The whole statement travels as the selection argument; the provider decides how to
			// run it.
			return m_cr.query(desturi, null, sql, null, null);
		}

		@Override
		public long insert(String table, ContentValues values) {
			long id = 0;
			// Returns the number in the last segment of the returned URI, e.g. .../messages/42
			// gives 42; a null URI or one without segments gives 0, and a non-numeric last segment
			// makes parseLong throw.
			Uri uri = m_cr.insert(Uri.withAppendedPath(desturi, table), values);

			if (uri != null) {
				List<String> segs = uri.getPathSegments();

				if (segs.size() > 0) {
					id = Long.parseLong(segs.get(segs.size() - 1));
				}
			}

			return id;
		}

		@Override
		public void beginTrans() {
			// Transaction control is sent as a marker string in the selection rather than as SQL.
			m_cr.query(desturi, null, "--begin_trans", null, null);
		}

		@Override
		public void commitTrans() {
			m_cr.query(desturi, null, "--commit_trans", null, null);
		}

		@Override
		public void endTrans() {
			m_cr.query(desturi, null, "--rollback_trans", null, null);
		}

		@Override
		public void close() {

		}

	}

	public static class DBSaveDataHandler implements SaveDataHandler {

		private SQLiteDatabase m_db;

		public DBSaveDataHandler(String path) {
			m_db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
		}

		@Override
		public Cursor query(String sql) {
			Cursor cur = m_db.rawQuery(sql, null);
			// A cursor runs its statement only when stepped, so DELETE, UPDATE and VACUUM need this.
			cur.getCount();
			return cur;
		}

		@Override
		public long insert(String table, ContentValues values) {
			// Throws on a failed insert, which ends run and leads to the rollback in its finally
			// block.
			return m_db.insertOrThrow(table, null, values);
		}

		@Override
		public void beginTrans() {
			m_db.beginTransaction();
		}

		@Override
		public void commitTrans() {
			// Marking success before endTransaction commits; endTrans below calls endTransaction
			// alone, which rolls back.
			m_db.setTransactionSuccessful();
			m_db.endTransaction();
		}

		@Override
		public void endTrans() {
			m_db.endTransaction();
		}

		@Override
		public void close() {
			m_db.close();
		}

	}

}
