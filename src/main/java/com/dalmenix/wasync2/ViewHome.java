/*
 * Home screen item: onCreateView inflates the layout, shows the package version and routes each
 * button through one click listener. The copy actions first check the clone app's signature and
 * database through Util, then start a CopyFilesThread into the WASync folder on external storage.
 * Restore starts a RestoreWAMessagesThread from that folder's restore copy. All these jobs report
 * back through one OnJobEnd, which shows success or the exception text in a message box. m_ctx is
 * set in onCreateView, so the actions work only after the view was created.
 */
package com.dalmenix.wasync2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.galraria.ui.MessageBox;
import com.galraria.ui.NavbarItem;

import java.io.File;

/**
 * The home screen: version, PC sync, copy and restore jobs, home page and exit.
 */
public class ViewHome extends NavbarItem {

	private Context m_ctx;

	/**
	 * Shared by the copy and restore jobs, so a successful restore also shows the copy success
	 * text.
	 */
	private class OnJobEnd implements CopyFilesThread.OnEnd, RestoreWAMessagesThread.OnEnd {
		@Override
		public void onEnd(boolean suc, Exception e) {
			if (suc)
				alert(R.string.copy_env_suc);
			else
				error(e);
		}
	}

	private void alert(int resId) {
		MessageBox.alert(m_ctx, m_ctx.getString(R.string.app_name), m_ctx.getString(resId));
	}

	private void error(Exception e) {
		MessageBox.exception(m_ctx, m_ctx.getString(R.string.app_name),
				String.format(m_ctx.getString(R.string.tips_error_occur_s), e.getMessage()));
	}

	/**
	 * Declared to throw, so each caller wraps it in try and shows any error in a message box.
	 */
	private String syncFolder() throws Exception {
		return Util.getSDCardDir(m_ctx) + "/WASync";
	}

	private void copyData(String pkg, boolean business) {
		// A signature result of 1 is accepted, -1 gets the no-root message and any other value
		// gets the invalid-clone message. On 64-bit CPUs a first 1 is checked again with the
		// 64-bit variant, and that second result decides.
		int sig = Util.checkLbeParallelSignature(m_ctx);
		if (sig == 1 && Util.is64Cpu())
			sig = Util.checkLbeParallelSignature64(m_ctx);
		if (sig != 1) {
			alert(sig == -1 ? R.string.copy_data_none_root : R.string.copy_data_failed_invalid_appclone);
			return;
		}
		if (!(business ? Util.hasParallelWABusinessDb(m_ctx) : Util.hasParallelWADb(m_ctx))) {
			alert(R.string.copy_data_failed_invalid_appclone);
			return;
		}
		try {
			String src = "content://" + Util.parallelAppFileProviderName(m_ctx) + Util.parallelAppFileProviderRoot()
					+ "/" + pkg + "/databases/msgstore.db";
			File dest = new File(syncFolder() + "/" + pkg + "/msgstore.db");
			// The folder WASync/<pkg> is created first so the copy has somewhere to write.
			dest.getParentFile().mkdirs();
			new CopyFilesThread(m_ctx, WASync.class,
					new CopyFilesThread.Item[]{new CopyFilesThread.Item(src, dest.getAbsolutePath(), true)},
					null, new OnJobEnd()).start();
		} catch (Exception e) {
			error(e);
		}
	}

	private void copyMedia() {
		try {
			// No single files are copied here, only the media folder tree into the matching folder
			// under WASync.
			new CopyFilesThread(m_ctx, WASync.class, new CopyFilesThread.Item[0],
					new CopyFilesThread.DirItem[]{new CopyFilesThread.DirItem(new File(Util.WARoot(), "Media"),
							new File(syncFolder(), "com.whatsapp/Media"))},
					new OnJobEnd()).start();
		} catch (Exception e) {
			error(e);
		}
	}

	private void restoreData() {
		int sig = Util.checkFWhatsappSignature64(m_ctx);
		if (sig != 1) {
			alert(sig == -1 ? R.string.copy_data_none_root : R.string.copy_data_failed_invalid_appclone);
			return;
		}
		if (!Util.hasFWhatsappDb(m_ctx)) {
			alert(R.string.copy_data_failed_invalid_appclone);
			return;
		}
		try {
			new RestoreWAMessagesThread(m_ctx, WASync.class, syncFolder() + "/restore/msgstore.db",
					new RestoreWAMessagesThread.ContentProviderSaveDataHandler(m_ctx), new OnJobEnd()).start();
		} catch (Exception e) {
			error(e);
		}
	}

	@Override
	protected View onCreateView(final Activity activity, Object param) {
		// Kept for the helper methods, which all use this context.
		m_ctx = activity;
		View view = activity.getLayoutInflater().inflate(R.layout.view_home, null);

		// If the package lookup fails, the label shows just "v".
		String ver = "";
		try {
			ver = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		((TextView) view.findViewById(R.id.lbVersion)).setText("v" + ver);

		View.OnClickListener onClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				if (id == R.id.btnSync)
					activity.startActivity(new Intent(activity, SyncActivity.class));
				else if (id == R.id.btnCopyData)
					copyData("com.whatsapp", false);
				else if (id == R.id.btnCopyBusinessData)
					copyData("com.whatsapp.w4b", true);
				else if (id == R.id.btnCopyMedia)
					copyMedia();
				else if (id == R.id.btnRestoreData)
					restoreData();
				else if (id == R.id.btnHomepage)
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.website))));
				else if (id == R.id.btnExit)
					activity.finish();
			}
		};
		// Every id here needs a view in the layout; otherwise findViewById returns null and this
		// line throws.
		for (int id : new int[]{R.id.btnSync, R.id.btnCopyData, R.id.btnCopyBusinessData, R.id.btnCopyMedia,
				R.id.btnRestoreData, R.id.btnHomepage, R.id.btnExit})
			view.findViewById(id).setOnClickListener(onClick);
		return view;
	}
}
