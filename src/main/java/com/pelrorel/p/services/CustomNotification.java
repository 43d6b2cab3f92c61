package com.pelrorel.p.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import com.pelrorel.p.utils.MResource;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CustomNotification {
	private Context mContext;
	private NotificationManager nm;
	private int notificationID;
	private RemoteViews remoteView = null;
	private String when;
	public Notification notification;
	private String titleStr;
	private PendingIntent contentIntent;

	public CustomNotification(Context context, int notificationID) {
		mContext = context;
		this.notificationID = notificationID;

		// 防止出现错误的随便弄个PendingIntent，真正的在后面设置
		Intent intent = new Intent();
		contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
		nm = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@SuppressWarnings("deprecation")
	public void showDownloadTip(final String iconLink, String notificationTitle,
			final int layoutId) {

		titleStr = notificationTitle;

		notification = new Notification();
		remoteView = null; // 新的通知要新的布局

		int push_icon_id = MResource.getDrawableId(mContext, "push_icon");

		notification.icon = push_icon_id;
		notification.tickerText = "开始下载《" + notificationTitle + "》";
		when = getCurrentTime();
		notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

		notification.contentIntent = contentIntent;

		// 通知栏异步下载图片
		new Thread() {
			@Override
			public void run() {
				Bitmap bitmap;
				try {
					URL url = new URL(iconLink);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.setConnectTimeout(3000);// 设置超时的时间
					conn.setRequestMethod("GET");
					InputStream is = conn.getInputStream();
					bitmap = BitmapFactory.decodeStream(is);
					conn.disconnect();
				} catch (Exception e) {
					int default_icon_id = MResource.getDrawableId(mContext,
							"default_icon");
					bitmap = BitmapFactory.decodeResource(
							mContext.getResources(), default_icon_id);
					System.out.println("下载图片失败：" + e);
				}

				if (remoteView == null) {
					remoteView = new RemoteViews(mContext.getPackageName(),
							layoutId);

					int imageView_id = MResource.getId(mContext, "imageView");
					int fileName_id = MResource.getId(mContext, "fileName");
					int progress_id = MResource.getId(mContext, "progress");

					remoteView.setImageViewBitmap(imageView_id, bitmap);
					remoteView.setTextViewText(fileName_id, titleStr);
					remoteView.setProgressBar(progress_id, 100, 0, false);
					notification.contentView = remoteView;
				}
				nm.notify(notificationID, notification);
			};
		}.start();
	}

	public void changeProgressStatus(int progress) {

		if (notification.contentView != null) {
			if (progress >= 100) {
				notification.tickerText = "下载完成";
				int fileName_id = MResource.getId(mContext,"fileName");
				int progress_id = MResource.getId(mContext,"progress");
				
				notification.contentView.setTextViewText(fileName_id, "点击安装《" + titleStr	+ "》");
				notification.contentView.setProgressBar(progress_id, 100,100, true);
			} else {
				notification.tickerText = null;
				int fileName_id = MResource.getId(mContext,"fileName");
				int time_id = MResource.getId(mContext,"time");
				int progress_id = MResource.getId(mContext,"progress");
				
				notification.contentView.setTextViewText(fileName_id,"正在下载《" + titleStr + "》");
				notification.contentView.setTextViewText(time_id, when);
				notification.contentView.setProgressBar(progress_id, 100,progress, false);
			}
		}
		nm.notify(notificationID, notification);
	}

	// 动态改变ContentIntent
	public void changeContentIntent(PendingIntent pit) {
		this.contentIntent = pit;
		this.notification.contentIntent = pit;
	}

	@SuppressWarnings("deprecation")
	public void downloadFailTip(String errorTitle) {

		notification = new Notification();

		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
				new Intent(), 0);

		int push_icon_id = MResource.getDrawableId(mContext, "push_icon");

		notification.icon = push_icon_id;
		notification.tickerText = errorTitle;

		int push_notification_layout_id = MResource.getLayoutId(mContext,"push_notification_layout");
		remoteView = new RemoteViews(mContext.getPackageName(),push_notification_layout_id);

		String time = getCurrentTime();
		int default_icon_id = MResource.getDrawableId(mContext, "default_icon");
		int largeIcon_id = MResource.getId(mContext, "largeIcon");
		int time_id = MResource.getId(mContext, "time");
		int title_id = MResource.getId(mContext, "title");
		int content_id = MResource.getId(mContext, "content");

		remoteView.setImageViewResource(largeIcon_id, default_icon_id);
		remoteView.setTextViewText(time_id, time);
		remoteView.setTextViewText(title_id, "下载失败");
		remoteView.setTextViewText(content_id, "下载《" + titleStr + "》失败!");
		notification.contentView = remoteView;
		notification.contentIntent = contentIntent;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		nm.notify(notificationID, notification);
	}

	public void removeNotification() {
		nm.cancel(notificationID);
	}

	// 获取当前时间：小时和分钟
	public String getCurrentTime() {
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
		Date curDate = new Date();
		return formatter.format(curDate);
	}
}
