/*
 * Collects an icon, title, ticker, custom content view and tap intent, then getNotification builds
 * one low-importance notification from them. On Android O and later it first registers the given
 * channel, which the builder there requires.
 */
package com.dalmenix.wasync2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.widget.RemoteViews;

/**
 * Builds a notification with the given icon and title; the title is also its text.
 */
public class NotificationUtil {
	private final Context m_ctx;
	private final int m_icon;
	private final String m_title;
	private String m_ticker;
	private RemoteViews m_views;
	private PendingIntent m_intent;

	public NotificationUtil(Context ctx, int icon, String title) {
		m_ctx = ctx;
		m_icon = icon;
		m_title = title;
	}

	public void setTicker(String ticker) {
		m_ticker = ticker;
	}

	public void setContentView(RemoteViews views) {
		m_views = views;
	}

	public void setContentIntent(PendingIntent intent) {
		m_intent = intent;
	}

	public Notification getNotification(String channelId, String channelName) {
		Notification.Builder b;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = (NotificationManager) m_ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			// Registering a channel id that already exists does not add a second channel, so this
			// can run on every build.
			nm.createNotificationChannel(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW));
			b = new Notification.Builder(m_ctx, channelId);
		} else
			b = new Notification.Builder(m_ctx);
		// The when time is taken at build, so each call stamps the current time.
		b.setSmallIcon(m_icon).setContentTitle(m_title).setContentText(m_title).setTicker(m_ticker)
				.setWhen(System.currentTimeMillis()).setContentIntent(m_intent);
		Notification n = b.build();
		// The progress handlers write into contentView, so it is the views given.
		if (m_views != null)
			n.contentView = m_views;
		return n;
	}
}
