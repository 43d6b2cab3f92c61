package com.pelrorel.p.services;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/** 子线程下载文件 */
public class DownLoadFileThread implements Runnable {

	public static final String TAG = "DownFileThread";
	private String urlPath;
	private Handler mHandler;
	public static final int DOWNLOAD_COMPLETE = 100;
	public static final int DOWNLOAD_FAIL = -1;
	private File apkFile;
	volatile boolean interupted = false;
	boolean isFinished;

	/**
	 * 构造函数
	 * 
	 * @param handler
	 *            传递过来的handler
	 * @param link
	 *            下载地址
	 * @param filepath
	 *            下载文件的本地路径
	 */
	public DownLoadFileThread(Handler handler, String link, String filepath) {
		mHandler = handler;
		urlPath = link;

		apkFile = new File(filepath);
		isFinished = false;
	}

	public File getApkFile() {
		return apkFile;
	}

	public boolean isFinished() {
		return isFinished;
	}

	/** 提供一个中断线程的方法 */
	public void interuptThread() {
		interupted = true;
	}

	@Override
	public void run() {
		// 判断SD卡是否已挂载
		String storageState = Environment.getExternalStorageState();
		if (storageState.equals(Environment.MEDIA_MOUNTED)) {

			URL url;
			InputStream iStream = null;
			HttpURLConnection conn = null;
			try {
				url = new URL(urlPath);
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(20000);
				iStream = conn.getInputStream();
			} catch (MalformedURLException e) {
				Log.i(TAG, "url地址不存在!" + e);
				e.printStackTrace();
				mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
				return;
			} catch (Exception e) {
				Log.i(TAG, "获取读取流失败!" + e);
				e.printStackTrace();
				mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
				return;
			}

			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(apkFile);
			} catch (FileNotFoundException e) {
				Log.i(TAG, "获得输出流失败：new FileOutputStream(apkFile);");
				e.printStackTrace();
				conn.disconnect();
				mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
				return;
			}
			BufferedInputStream bis = new BufferedInputStream(iStream);
			byte[] buffer = new byte[1024];

			int length = conn.getContentLength();

			// 下载完成的比率（长度未知时进度不变）
			double rate = length > 0 ? 100.0 / length : 0;

			int len;
			int total = 0;
			int progress = 0;
			int count = 0;

			try {
				while (!interupted && (len = bis.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
					total += len;

					progress = (int) (total * rate);

					if (count >= 120 && progress < DOWNLOAD_COMPLETE) {
						// 更新进度
						Message msg = Message.obtain();
						msg.what = progress;

						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						mHandler.sendMessage(msg);

						count = 0;
					}
					count++;
				}

				if (fos != null) {
					fos.close();
				}

				if (bis != null) {
					bis.close();
				}

				if (iStream != null) {
					iStream.close();
				}

				// 长度未知时，读到流末尾才算下载完成
				if (length >= 0 ? total >= length : !interupted) {
					Log.i(TAG, "下载完成结束");
					isFinished = true;
					mHandler.sendEmptyMessage(DOWNLOAD_COMPLETE);
					return;
				}

				Log.i(TAG, "强制中途结束");
				mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
				if (apkFile.exists()) {
					apkFile.delete();
				}

			} catch (IOException e) {
				Log.i(TAG, "异常中途结束");
				try {
					fos.close();
					bis.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
				if (apkFile.exists()) {
					apkFile.delete();
				}
			}

		} else {
			Log.i(TAG, "外部存储卡不存在，下载失败！");
			mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
		}
	}
}
