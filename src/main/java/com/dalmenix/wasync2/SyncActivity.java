/*
 * Shows the device's network address while a sync runs elsewhere, and closes itself when that work
 * broadcasts its end. notify_finish sends the broadcast with an error text; the receiver,
 * registered in onStart and removed in onDestroy, shows that text in a dialog when it is non-empty
 * and then finishes the activity either way.
 */
package com.dalmenix.wasync2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import com.galraria.ui.MessageBox;

public class SyncActivity extends Activity {

	/**
	 * Built from the class name so the broadcast matches only this receiver's filter.
	 */
	private static final String NOTIFICATION_FINISH = SyncActivity.class.getName() + ".NOTIFICATION_FINISH";

	private TextView m_lbWifiInfo;

	/**
	 * Pass null or an empty string to close the screen without an error dialog.
	 */
	public static void notify_finish(Context ctx, String error) {
		Intent it = new Intent(NOTIFICATION_FINISH);

		it.putExtra("error", error);
		ctx.sendBroadcast(it);
	}

	private BroadcastReceiver m_receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context ctx, Intent it) {
			String error = it.getStringExtra("error");

			if (error != null && !"".equals(error)) {
				MessageBox.exception(SyncActivity.this, SyncActivity.this.getString(R.string.app_name),
						String.format(SyncActivity.this.getString(R.string.tips_error_occur_s), error));
			}

			SyncActivity.this.finish();
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.view_sync);

		m_lbWifiInfo = findViewById(R.id.lbWifiInfo);
		m_lbWifiInfo.setText(Util.getIPInfo(this));
	}

	@Override
	protected void onStart() {
		super.onStart();
		registerReceiver(m_receiver, new IntentFilter(NOTIFICATION_FINISH));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(m_receiver);
	}

}
