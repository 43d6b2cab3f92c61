package com.pelrorel.p.services;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.pelrorel.p.models.PConstants;
import com.pelrorel.p.utils.MResource;
import com.pelrorel.statistics.MineAgent;

import java.io.File;
import java.util.HashMap;

/** service后台运行，下载推送过来的软件 */
public class PService extends Service {

	private String pushType;// 点击推送后的行为(下载进度模式、安装模式、已下载)
	private String downloadLink;// 下载地址
	private String iconLink;// 软件图标下载地址
	private String title;// 软件名称
	private String advice;// 判断强迫下载还是非强迫下载(1强迫下载;非1最新版本，建议下载)

	private CustomNotification myNotification;
	private DownLoadFileThread downFileThread;// 下载文件的子线程
	private String filePath; // 推送文件本地路径

	private PendingIntent updatePendingIntent = null;
	private final static int DOWNLOAD_COMPLETE = 100;
	private final static int DOWNLOAD_FAIL = -1;
	private static final int DOWNLOAD_ID = 0x002; // 下载文件的notification

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) { // 被系统杀掉后重启时没有推送内容
			stopSelf();
			return START_NOT_STICKY;
		}
		pushType = intent.getStringExtra("pushType");
		downloadLink = intent.getStringExtra("downloadLink");
		iconLink = intent.getStringExtra("iconLink");
		title = intent.getStringExtra("title");
		advice = intent.getStringExtra("advice");

		// 判断目录是否存在，不存在则创建文件
		File file = new File(PConstants.filePath);
		if (!file.exists()) {
			file.mkdirs();
		}

		filePath = PConstants.filePath
				+ downloadLink.substring(downloadLink.lastIndexOf("/"));
		File temp = new File(filePath);

		if (temp.exists()) {
			showDownloadDialog();
		} else if ("1".equals(advice)) {
			forceDownload(title, iconLink, downloadLink);
		} else {
			advice = "0";
			adviceDownload(title, iconLink, downloadLink);
		}

		return super.onStartCommand(intent, flags, startId);
	}

	public void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(PService.this);
		final AlertDialog dialog = builder.create();

		// 透明度的设置
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.dimAmount = 0.0f;
		window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		window.setAttributes(lp);

		dialog.show();

		int redownload_dialog_id = MResource.getLayoutId(PService.this,
				"redownload_dialog");
		int btn_SureRedownload_id = MResource.getId(PService.this,
				"btn_SureRedownload");
		int btn_CancelRedownload_id = MResource.getId(PService.this,
				"btn_CancelRedownload");

		window.setContentView(redownload_dialog_id); // 设置dialog显示的布局

		Button btn_OK = dialog.findViewById(btn_SureRedownload_id);
		Button btn_Cancel = dialog
				.findViewById(btn_CancelRedownload_id);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0xffffffff));// 把窗口背景设为白色

		btn_OK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				forceDownload(title, iconLink, downloadLink);
			}
		});

		btn_Cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				pushType = "alreadyDownload";
				downFileThread = new DownLoadFileThread(updateHandler,
						downloadLink, filePath);
				updateHandler.sendEmptyMessage(DOWNLOAD_COMPLETE);
			}
		});
	}

	/** 直接下载 */
	public void forceDownload(String title, String iconLink, String downloadLink) {

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("type", pushType);
		map.put("title", title);
		map.put("force", advice);
		MineAgent.onEvent(PService.this, "push_download", map);

		myNotification = new CustomNotification(PService.this, DOWNLOAD_ID);

		int download_notification_layout_id = MResource.getLayoutId(
				PService.this, "download_notification_layout");
		myNotification.showDownloadTip(iconLink, title,
				download_notification_layout_id);

		// 开始下载安装包
		downFileThread = new DownLoadFileThread(updateHandler, downloadLink,
				filePath);
		new Thread(downFileThread).start();
	}

	/** 建议下载 */
	@SuppressWarnings("deprecation")
	public void adviceDownload(final String title, final String iconLink,
			final String downloadLink) {
		AlertDialog.Builder builder = new AlertDialog.Builder(PService.this);
		final AlertDialog dialog = builder.create();

		// 透明度的设置
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.dimAmount = 0.0f;
		window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		window.setAttributes(lp);

		dialog.show();

		int redownload_dialog_id = MResource.getLayoutId(PService.this,
				"redownload_dialog");
		int btn_SureRedownload_id = MResource.getId(PService.this,
				"btn_SureRedownload");
		int btn_CancelRedownload_id = MResource.getId(PService.this,
				"btn_CancelRedownload");

		window.setContentView(redownload_dialog_id); // 设置dialog显示的布局
		Button btn_OK = dialog.findViewById(btn_SureRedownload_id);
		Button btn_Cancel = dialog
				.findViewById(btn_CancelRedownload_id);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0xffffffff));// 把窗口背景设为白色

		final Context appContext = this.getApplicationContext();

		btn_OK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();

				HashMap<String, String> map = new HashMap<String, String>();
				map.put("type", pushType);
				map.put("title", title);
				map.put("force", advice);
				MineAgent.onEvent(appContext, "push_download", map);

				myNotification = new CustomNotification(
						PService.this.getApplicationContext(), DOWNLOAD_ID);

				int download_notification_layout_id = MResource.getLayoutId(
						PService.this.getApplicationContext(),
						"download_notification_layout");
				myNotification.showDownloadTip(iconLink, title,
						download_notification_layout_id);

				// 如果下载文件的目录不存在则重新创建
				File file = new File(PConstants.filePath);
				if (!file.exists()) {
					file.mkdirs();
				}

				filePath = PConstants.filePath
						+ downloadLink.substring(downloadLink.lastIndexOf("/"));

				// 开始下载安装包
				downFileThread = new DownLoadFileThread(updateHandler,
						downloadLink, filePath);
				new Thread(downFileThread).start();
			}
		});

		btn_Cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				Toast.makeText(PService.this.getApplicationContext(), "取消下载",
						Toast.LENGTH_SHORT).show();
			}
		});

	}

	/** 更新进度条 */
	private Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case DOWNLOAD_COMPLETE:

				Uri uri = Uri.fromFile(downFileThread.getApkFile());
				// 点击安装
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri,
						"application/vnd.android.package-archive");

				if (pushType.equals("downloadMode")) {
					// 更新intent
					updatePendingIntent = PendingIntent.getActivity(
							PService.this, 0, intent, 0);
					myNotification.changeContentIntent(updatePendingIntent);

					myNotification.notification.flags = Notification.FLAG_AUTO_CANCEL;

					myNotification.changeProgressStatus(msg.what);
				} else if (pushType.equals("installMode")) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					myNotification.removeNotification();

					startActivity(intent);
				} else if (pushType.equals("alreadyDownload")) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				clearFiles(downFileThread.getApkFile().getName());
				stopSelf();
				break;
			case DOWNLOAD_FAIL:
				// 提示下载失败
				myNotification.downloadFailTip("文件下载失败！");
				stopSelf();
				break;
			default:
				myNotification.changeProgressStatus(msg.what);
				break;
			}
		};
	};

	/** 存储的文件超过10M时，删除除了downFileName以外的所有文件 */
	public void clearFiles(String downFileName) {
		long size = 0;
		int i = 0;
		File file = new File(PConstants.filePath);
		String[] tempList = file.list();
		for (i = 0; i < tempList.length; i++) {
			File temp = new File(PConstants.filePath + File.separator
					+ tempList[i]);
			size = size + temp.length();
		}
		if (size > 10 * 1024 * 1024) { // 10M以上删除文件
			for (i = 0; i < tempList.length; i++) {
				if (!tempList[i].equals(downFileName)) {
					File temp = new File(PConstants.filePath + File.separator
							+ tempList[i]);
					temp.delete();
				}
			}
		}
	}

	/** service被停止掉调用 */
	@Override
	public void onDestroy() {
		// 服务销毁时，停止下载文件
		if (downFileThread != null) {
			downFileThread.interuptThread();
		}
		stopSelf();
		super.onDestroy();
	}
}
