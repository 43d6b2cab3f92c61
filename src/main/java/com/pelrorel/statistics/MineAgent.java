/*
 * Collects app usage analytics and posts them as JSON to a report endpoint. It records activity
 * resume and pause times, custom events with optional labels, key-value maps and durations, and
 * named status records. A single instance, built by ensureInit from any entry point, loads
 * preferences at once and then loads device info and cached events on a background thread; code
 * that needs that data first blocks in waitInit until sInited is set. Each new pending event goes
 * into sKVEventList and triggers writeEventToStream, which rewrites the whole cache file; a
 * successful upload or heartbeat truncates the file and drops the sent events. AlarmService alarms
 * drive session expiry and heartbeats, and the main thread's crash handler saves an "apperror"
 * event before handing the crash on.
 */
package com.pelrorel.statistics;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.pelrorel.statistics.json.JsonReader;
import com.pelrorel.statistics.json.JsonWriter;
import com.pelrorel.statistics.json.StatisticUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MineAgent {

	public static final boolean DBG = true;
	public static final String TAG = "MineAgent";
	
	public static final int VERSION = 1;
	/**
	 * Passed with the IMSI to StatisticUtils.getDESEncryptString to build the "reqid" header value
	 * in initHeadInfo.
	 */
	private static final long DES_KEY = 194307358l;
	
	private static final String NAME_PREFIX = "mine_";
	
	/**
	 * One day in milliseconds (60*60*1000*24 = 86,400,000); once this much time has passed since
	 * the last successful heartbeat, uploads also carry the "state" block.
	 */
	private static final long HEARTBEAT_EXPIRED_DURATION = 60l * 60l * 1000l * 24l;
	
	/**
	 * Default delay of 30,000 ms that onPause passes to AlarmService.scheduleAlarm for session
	 * expiry, unless a value is stored under KEY_SESSION_CONTINUE_MILLIS.
	 */
	private static final long DEFAULT_SESSION_CONTINUE_MILLIS = 30 * 1000;
	
	public static final String KEY_SESSION_CONTINUE_MILLIS = "session_continue_millis";
	
	public static final String KEY_APPLICATION_LAUNCHER_TIME = "application_launcher_time";
	public static final String KEY_LAST_ACTIVITY_PAUSE_TIME = "last_activity_pause_time";
	
	public static final String KEY_LAST_HEARTBEAT_TIMESTAMP = "last_heartbeat_timestamp";
	
	public static final String KEY_DEVICE_INFO = "d_i";
	public static final String KEY_STATUS = "status";
	public static final String KEY_CHANNEL = "channel";
	
	public static final String KEY_APP_EXIT_TIME = "app_exit_time";
	public static final String KEY_APP_START_TIME = "app_start_time";
	
	/**
	 * Cache file in the app's files directory; every writer truncates it and rewrites the full
	 * pending list while holding the MineAgent.class lock.
	 */
	static File sCachedFile;

	/**
	 * Class name of the Activity last passed to onResume; onPause sets it back to null, and
	 * isSessionExpired treats null as an expired session.
	 */
	public static String sCurrentActivity;
	private static long sCurrentResumeTime;
	
	private static MineAgent sInstance;
	
	private static SharedPreferences sPref;
	private static String sPrefName;
	
	/**
	 * Events waiting to be sent; they are written to the cache and to each upload and are removed
	 * only after a response starting with "success".
	 */
	private static ArrayList<MineKVEvent> sKVEventList = new ArrayList<MineKVEvent>();
	/**
	 * Events opened by the Begin methods and waiting for their End call; events restored from the
	 * cache at startup are also added here.
	 */
	private static ArrayList<MineKVEvent> tKVEventList = new ArrayList<MineKVEvent>();
	/**
	 * Status records, each a JSONObject with an "id" key, persisted as one string under KEY_STATUS
	 * and sent in the "state" block only when the device's "ntype" is 1.
	 */
	private static JSONArray sStatusArray = new JSONArray();
	
	/**
	 * Time of the first onResume in the current session, or -1 when no session is running;
	 * onSessionExpired resets it.
	 */
	private static long sApplicationLauncherTime = -1;
	private static JSONObject sDeviceInfo;
	private static long sSessionContinueMillis;
	private static final String HEAD_FIELD_NAME = "head";
	/**
	 * Filled by initHeadInfo and written as "head" in upload and heartbeat payloads, never in the
	 * cache file.
	 */
	private static JSONObject sHeader = new JSONObject();
	
	private Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler;
	private Context mContext;
	
	/**
	 * check if the init thread have finished, it's necessary when you use a value loaded in init process
	 */
	private static boolean sInited = false;
	/**
	 * Monitor for sInited; the init thread calls notifyAll on it after loading device info and the
	 * cache file.
	 */
	private static Object sLock = new Object();
	
	/**
	 * Loops until sInited is true; an interrupt is only logged and the wait continues, so a caller
	 * never proceeds before init has finished.
	 */
	private static void waitInit(){
		synchronized (sLock) {
			while (!sInited) {
				try {
					sLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Everything before the thread start runs on the caller's thread, so sPref, sCachedFile and
	 * sStatusArray are usable as soon as ensureInit returns; device info and cached events arrive
	 * later on the init thread.
	 */
	private MineAgent(Context context){
		mContext = context;
		Thread mainThread = Looper.getMainLooper().getThread();  
        // The previous handler is kept so handleException can pass the crash on after the crash
        // event is saved.
        mDefaultUncaughtExceptionHandler = mainThread.getUncaughtExceptionHandler();
        mainThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				handleException(thread, ex);
			}
		});
		
		String packageName = context.getPackageName();
		// For example, package "a.b" gives the files directory path plus "/mine_a.b".
		String cachedPath = context.getFilesDir().getAbsolutePath() +"/"+ NAME_PREFIX + packageName;
		sCachedFile = new File(cachedPath);
		try {
			// Creates the file only if it is absent, so a cache left by an earlier run survives
			// for the read below.
			sCachedFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// An earlier value of sPrefName is kept, so the preference file name is fixed the first
		// time it is set.
		if(sPrefName == null){
			sPrefName = NAME_PREFIX + packageName;
		}
		sPref = context.getSharedPreferences(sPrefName, Context.MODE_PRIVATE);
		sSessionContinueMillis = sPref.getLong(KEY_SESSION_CONTINUE_MILLIS, DEFAULT_SESSION_CONTINUE_MILLIS);
		String status = sPref.getString(KEY_STATUS, null);
		if(status != null){
			try {
				// The lock guards against other threads reading sStatusArray while it is replaced.
				synchronized (MineAgent.class) {
					sStatusArray = new JSONArray(status);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// On first run the device info is built and stored; on later runs the stored JSON
				// is parsed and only the fields that can change are refreshed. If parsing fails,
				// the exception is logged and neither sDeviceInfo nor the header is set.
				String deviceInfo = sPref.getString(KEY_DEVICE_INFO, null);
				if(deviceInfo == null){
					deviceInfo = getDeviceInfo(context);
					sPref.edit().putString(KEY_DEVICE_INFO, deviceInfo).commit();
					initHeadInfo();
				} else {
					try {
						sDeviceInfo = new JSONObject(deviceInfo);
						updateDeviceInfo(context);
						initHeadInfo();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Expects the form {"evt":[...]} that the cache write produces; if the first name
				// is not "evt", the array is not read.
				if (sCachedFile.exists()) { // read cached data
					FileInputStream inStream = null;
					JsonReader reader = null;
					try {
						inStream = new FileInputStream(
								sCachedFile);
						reader = new JsonReader(
								new InputStreamReader(inStream, "UTF-8"));
						reader.beginObject();
						String name = reader.nextName();
						if ("evt".equals(name)) {
							reader.beginArray();
							while (reader.hasNext()) {
								// Starts with an empty map so that readFrom can put extra keys
								// into it.
								MineKVEvent event = new MineKVEvent("", new HashMap<String, String>());
								event.readFrom(reader);
								synchronized (MineAgent.class) {
									// Each restored event goes into both lists, so it is pending
									// for upload and an End call can also match it.
									sKVEventList.add(event);
									tKVEventList.add(event);
								}
							}
							reader.endArray();
						} 
						reader.endObject();
						reader.close();
						Log.d(TAG,
								"read cached event size:"
										+ sKVEventList.size());
						inStream.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						Log.d(TAG, "不支持此编码格式:" + e);
						e.printStackTrace();
					} catch (IOException e) {
						Log.d(TAG, "IO异常未关闭流:" + e);
						e.printStackTrace();
						if(inStream != null){
							try {
								inStream.close();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
						if(reader != null){
							try {
								reader.close();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
					}
				}
				// Reached after the cache read whether it succeeded or threw one of the exceptions
				// caught above, so waiting threads are released either way.
				sInited = true;
				synchronized (sLock) {
					sLock.notifyAll();
				}
			}
		}).start();
	}
	
	/**
	 * Records the crash as an "apperror" event with the package, app version and exception text.
	 * It then writes the cache on a separate thread and joins that thread, so the event is on disk
	 * before the previous handler runs. If device info lacks the "pkg" or "appver" key, the
	 * JSONException is logged and the map still holds "stack".
	 */
	private void handleException(Thread thread, Throwable ex){
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			map.put("packageName", sDeviceInfo.getString("pkg"));
			map.put("appver", sDeviceInfo.getString("appver"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		map.put("stack", ex.toString());
		onEvent(mContext, "apperror", map);
		Thread saver = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Waits so that events restored from the cache are already in the list before the
				// file is rewritten.
				waitInit();
				RandomAccessFile randomAccessFile;
				try {
					synchronized (MineAgent.class) {
						// clear the data
						randomAccessFile = new RandomAccessFile(sCachedFile, "rw");
						randomAccessFile.setLength(0);
						randomAccessFile.close();
						if (DBG)
							Log.d("AlarmService", "程序异常退出,清除数据");
						FileOutputStream out = new FileOutputStream(sCachedFile);
						writeStatToStream(out);
						out.close();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		saver.start();
		try {
			saver.join(); // 默认处理会结束进程，先等异常事件写入缓存
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mDefaultUncaughtExceptionHandler.uncaughtException(thread, ex);
	}
	
	/**
	 * With no network it only stops the calling Service. Otherwise it first turns any stored
	 * start/exit pair into an event. A background thread then posts the header, the pending events
	 * and, if the heartbeat has expired, the state block. On a "success" response it truncates the
	 * cache, removes the sent snapshot and rewrites the cache if events arrived during the
	 * request.
	 */
	public static void uploadEvent(final Context context){
		Log.d(TAG, "enter uploadEvent");
		boolean isNetAvaliable = StatisticUtils.isNetworkConnected(context);
		if(!isNetAvaliable){
			if(context instanceof Service){
				((Service) context).stopSelf();
			}
			Log.d(TAG, "Network not avaliable!.");
		} else {
			ensureInit(context);
			long appStart = sPref.getLong(KEY_APP_START_TIME, -1);
			long appExit = sPref.getLong(KEY_APP_EXIT_TIME, -1);
			
			// A stored start and exit time means a finished earlier run: for example, start
			// 1,000,000 and exit 1,600,000 give an "app_interval" of 600,000 ms; both are then
			// reset to -1 so the interval is reported once.
			if(appStart != -1 && appExit != -1){
				if(DBG)Log.d(TAG, "upload............");
				onEventDuration(context, "app_interval", appExit - appStart);
				sPref.edit().putLong(KEY_APP_START_TIME, -1).commit();
				sPref.edit().putLong(KEY_APP_EXIT_TIME, -1).commit();
			}
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					waitInit();
					Log.d(TAG, sKVEventList.size() + " events to send");
					// With nothing pending, no request is made.
					if(sKVEventList.size() == 0){
						if(context instanceof Service){
							((Service) context).stopSelf();
						}
						return;
					} else {
						try {
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							// Read before the request; when true, a successful upload also counts
							// as a heartbeat and updates the heartbeat timestamp.
							boolean isHeartbeatExpired = isHeartbeatExpired(context);
							ArrayList<MineKVEvent> sent;
							synchronized (MineAgent.class) { // 请求期间新增的事件留到下次发送
								// The snapshot is taken under the same lock as the payload write,
								// so events added during the network call are not in the snapshot
								// and stay in sKVEventList.
								sent = new ArrayList<MineKVEvent>(sKVEventList);
								sInstance.writeStatToStream(baos, true, false);
							}
							String res = HttpCaller
									.doPost(
											getReportUrl(),
											baos.toByteArray());
							baos.close();
							Log.d(TAG, "doPost result:" + res);
							// Any other response, or an empty one, leaves the events in the list
							// and the cache for the next attempt.
							if (!TextUtils.isEmpty(res) && res.startsWith("success")) {
								if(isHeartbeatExpired)
									sPref.edit().putLong(KEY_LAST_HEARTBEAT_TIMESTAMP, System.currentTimeMillis()).commit();
								synchronized (MineAgent.class) {
									RandomAccessFile randomAccessFile = new RandomAccessFile(
											sCachedFile, "rw");
									randomAccessFile.setLength(0);
									randomAccessFile.close();
									if (DBG)
										Log.d("AlarmService", "上传数据成功,清除数据");
									tKVEventList.removeAll(sKVEventList);
									sKVEventList.removeAll(sent);
									// The cache was just truncated, so any events still pending
									// must be written again.
									if (sKVEventList.size() > 0)
										writeEventToStream(context);
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				}).start();
		}
	}
	
	/** 上报地址，可用系统属性mine.report.url指向其他服务器 */
	private static String getReportUrl(){
		// The property is read on every call, so a value set at runtime applies to the next post.
		return System.getProperty("mine.report.url", "http://report.example:28472/mine-server/report");
	}
	
	/**
	 * Unlike uploadEvent, this posts even when no events are pending, always includes the state
	 * block, and on success always stamps the heartbeat time. The calling Service is stopped after
	 * the attempt, except when an IOException is thrown.
	 */
	public static void sendHeartbeat(final Context context){
		boolean isNetAvaliable = StatisticUtils.isNetworkConnected(context);
		if(!isNetAvaliable){
			if(context instanceof Service){
				((Service) context).stopSelf();
			}
		} else {
			ensureInit(context);
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					waitInit();
					try {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						ArrayList<MineKVEvent> sent;
						synchronized (MineAgent.class) { // 请求期间新增的事件留到下次发送
							sent = new ArrayList<MineKVEvent>(sKVEventList);
							// heartbeat=true forces the "state" array whatever the stored
							// heartbeat time.
							sInstance.writeStatToStream(baos, true, true);
						}
						String res = HttpCaller.doPost(getReportUrl(), baos.toByteArray());
						baos.close();
						if (!TextUtils.isEmpty(res) && res.startsWith("success")) {
							sPref.edit().putLong(KEY_LAST_HEARTBEAT_TIMESTAMP, System.currentTimeMillis()).commit();
							synchronized (MineAgent.class) {
								RandomAccessFile randomAccessFile = new RandomAccessFile(
										sCachedFile, "rw");
								randomAccessFile.setLength(0);
								randomAccessFile.close();
								if (DBG)
									Log.d("AlarmService", "心跳提交数据,清除数据");
								tKVEventList.removeAll(sKVEventList);
								sKVEventList.removeAll(sent);
								if (sKVEventList.size() > 0)
									writeEventToStream(context);
							}
						}
						if(context instanceof Service){
							((Service) context).stopSelf();
						}
					} catch (IOException e) {
						System.out.println("erro:" + e.toString());
						e.printStackTrace();
					}
					
				}
			}).start();
		}
	}
	
	/**
	 * Builds sDeviceInfo only when it is null and otherwise returns the existing object as a
	 * string. The channel is read from preferences, so a channel set earlier is included. If the
	 * package lookup fails, the keys added before it stay and the rest are missing.
	 */
	private String getDeviceInfo(Context context){
		if (sDeviceInfo == null) {
			sDeviceInfo = new JSONObject();
			try {
				sDeviceInfo.put("id", "devinfo");
				sDeviceInfo.put("devid", StatisticUtils.getDeviceId(context));
				sDeviceInfo.put("imei", StatisticUtils.getIMEI(context));
				sDeviceInfo.put("imsi", StatisticUtils.getSubscriberId(context, 0));
				sDeviceInfo.put("imsi1", StatisticUtils.getSubscriberId(context, 1));
				String name = context.getPackageName();
				sDeviceInfo.put("pkg", name);
				String channelId = sPref.getString(KEY_CHANNEL, "");
				sDeviceInfo.put("channel", channelId);
				String manufacture = android.os.Build.MANUFACTURER;
				sDeviceInfo.put("manufacturer", manufacture);
				String model = android.os.Build.MODEL;
				sDeviceInfo.put("model", model);
				DisplayMetrics dipMetrics = context.getResources().getDisplayMetrics();
				sDeviceInfo.put("width", dipMetrics.widthPixels);
				sDeviceInfo.put("height", dipMetrics.heightPixels);
				sDeviceInfo.put("osver", android.os.Build.VERSION.RELEASE);
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0);
				sDeviceInfo.put("appver", packageInfo.versionName);
				sDeviceInfo.put("appvercode", packageInfo.versionCode);
				sDeviceInfo.put("smscenter", StatisticUtils.getSmsCenter(context));
				sDeviceInfo.put("ntype", StatisticUtils.getNetworkType(context));
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return sDeviceInfo.toString();
	}
	
	/**
	 * Refreshes the SIM IDs, OS and app version, network type and channel in the stored device
	 * info; the device id and IMEI keep their first-run values.
	 */
	private void updateDeviceInfo(Context context){
		try {
			sDeviceInfo.put("imsi", StatisticUtils.getSubscriberId(context, 0));
			sDeviceInfo.put("imsi1", StatisticUtils.getSubscriberId(context, 1));
			sDeviceInfo.put("osver", android.os.Build.VERSION.RELEASE);
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			sDeviceInfo.put("appver", packageInfo.versionName);
			sDeviceInfo.put("appvercode", packageInfo.versionCode);
			sDeviceInfo.put("ntype", StatisticUtils.getNetworkType(context));
			sDeviceInfo.put("channel", sPref.getString(KEY_CHANNEL, ""));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the header from sDeviceInfo, so it must run after sDeviceInfo is set; a missing key
	 * stops the fill at that point and the exception is logged.
	 */
	private void initHeadInfo(){
		try {
			sHeader.put("pkg", sDeviceInfo.getString("pkg"));
			String imsi = sDeviceInfo.getString("imsi");
			sHeader.put("reqid", StatisticUtils.getDESEncryptString(imsi, DES_KEY));
			sHeader.put("imsi", imsi);
			sHeader.put("devid", sDeviceInfo.getString("devid"));
			sHeader.put("ntype", sDeviceInfo.getInt("ntype"));
			sHeader.put("ver", VERSION);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(MineAgent.DBG){
			Log.d(TAG, "devinfo:\n" + sDeviceInfo.toString());
			Log.d(TAG, "head:\n" + sHeader.toString());
		}
	}
	
	/**
	 * Builds the single instance on the first call, using the application context; every public
	 * entry point calls it before touching shared state.
	 */
	static void ensureInit(Context context) {
		if (sInstance == null) {
			sInstance = new MineAgent(context.getApplicationContext());
		}
	}
	
	/**
	 * Cancels any pending session-expiry alarm, so moving to another activity within the
	 * continuation window keeps the same session. The launch time is recorded only on the first
	 * resume of a session, both in memory and in preferences.
	 */
	public synchronized static void onResume(Context context) {
		ensureInit(context);
		if (context instanceof Activity) {
			AlarmService.cancelAlarm(context,
					"com.yyg.mine.APPLICATION_SESSION_EXPIRED");
			if (sApplicationLauncherTime == -1) {
				// appliation start
				sApplicationLauncherTime = System.currentTimeMillis();
				sPref.edit()
						.putLong(KEY_APPLICATION_LAUNCHER_TIME,
								System.currentTimeMillis()).commit();
			} 
			sCurrentActivity = context.getClass().getName();
			sCurrentResumeTime = System.currentTimeMillis();
		} else {
			Log.e(TAG,
					"invalidate argument, context must be an instance of Activity");
		}
	}

	/**
	 * Records an "activity" event with the class, title and time since onResume; for example,
	 * resume at 10,000 and pause at 25,000 give 15,000 ms. It stores the pause time that
	 * onSessionExpired uses, then schedules the expiry alarm.
	 */
	public synchronized static void onPause(Context context) {
		ensureInit(context);
		if (context instanceof Activity) {
			final String className = context.getClass().getName();
			if (className.equals(sCurrentActivity)) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("class", className);
				map.put("title", ((Activity) context).getTitle().toString());
				long duration = System.currentTimeMillis() - sCurrentResumeTime;
				onEventDuration(context, "activity", map, duration);
				sPref.edit()
						.putLong(KEY_LAST_ACTIVITY_PAUSE_TIME,
								System.currentTimeMillis()).commit();
			} else {
				Log.e(TAG,
						"onPause() called with a context different from onResume()");
			}
			// Cleared even when the class did not match, so isSessionExpired reports true until
			// the next onResume.
			sCurrentActivity = null;
			AlarmService.scheduleAlarm(context, sSessionContinueMillis,
					"com.yyg.mine.APPLICATION_SESSION_EXPIRED");
		} else {
			Log.e(TAG,
					"Invalidate argument, context must be an instance of Activity");
		}
	}
	
	
	/**
	 * Cache form: no header, no state block, and absolute millisecond times that readFrom can load
	 * back.
	 */
	private void writeStatToStream(OutputStream out){
		writeStatToStream(out, false, false);
	}
	
	/**
	 * Runs on a new thread; the lock means only one thread at a time truncates the file and writes
	 * the whole pending list.
	 */
	private static void writeEventToStream(final Context context){
		ensureInit(context);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				waitInit();
				RandomAccessFile randomAccessFile = null;
				try {
					synchronized (MineAgent.class) { // 一次只有一个线程截断并重写缓存
						randomAccessFile = new RandomAccessFile(
								sCachedFile, "rw");
						randomAccessFile.setLength(0);
						randomAccessFile.close();
						FileOutputStream os = new FileOutputStream(
								sCachedFile);
						sInstance
								.writeStatToStream(os);
						os.close();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Writes {"head":{...},"evt":[...],"state":[...]}. "head" is written only for uploads or
	 * heartbeats, "evt" only when events are pending, and "state" for a heartbeat or for an upload
	 * whose heartbeat has expired. With upload true, each event's times are converted to seconds.
	 */
	private void writeStatToStream(OutputStream out, boolean upload, boolean heartbeat) {
		try {
			JsonWriter writer = new JsonWriter(new OutputStreamWriter(out,
					"UTF-8"));
			writer.beginObject();
			if(heartbeat || upload)writeJSONObjectTo(writer, sHeader, HEAD_FIELD_NAME);
			synchronized (MineAgent.class) {
				if (sKVEventList.size() > 0) {
					writer.name("evt");
					writer.beginArray();
					for (MineEvent event : sKVEventList) {
						Log.d(TAG, "writetostream event id: "
								+ event.id);
						event.writeTo(writer, upload);
					}
					writer.endArray();
					Log.d(TAG, "写入完成......");
				}
			}
			Log.d(TAG, "heartbeat:" + heartbeat + " isHeartbeatExpired:" + MineAgent.isHeartbeatExpired(mContext));
			if (heartbeat || (upload && MineAgent.isHeartbeatExpired(mContext))) {
				writer.name("state");
				writer.beginArray();
				writeJSONObjectTo(writer, sDeviceInfo, null);
				int networkType = sDeviceInfo.getInt("ntype");
				// With any other network type, "state" holds only the device info object.
				if (networkType == 1) {
					synchronized (MineAgent.class) {
						int length = sStatusArray.length();
						for (int i = 0; i < length; i++) {
							JSONObject object = sStatusArray.getJSONObject(i);
							writeJSONObjectTo(writer, object, null);
						}
					}
				}
				writer.endArray();
			}
			writer.endObject();
			Log.d(TAG, "写入数据完成...........!");
			writer.close();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Long values are written as numbers and everything else as strings through toString; for
	 * example, an Integer width of 1080 is written as "1080".
	 */
	private static void writeJSONObjectTo(JsonWriter writer,
			JSONObject jsonObject, String filed) throws IOException,
			JSONException {
		if(filed != null){
			writer.name(filed);
		}
		writer.beginObject();
		Iterator<String> iterator = jsonObject.keys();
		while (iterator.hasNext()) {
			String key = iterator.next();
			Object obj = jsonObject.get(key);
			writer.name(key);
			if (obj instanceof Long) {
				writer.value((Long) obj);
			} else {
				writer.value(obj.toString());
			}
		}
		writer.endObject();

	}
	
	/**
	 * Returns true if no heartbeat was ever recorded (-1) or at least a day has passed; for
	 * example, last at T and now T+86,400,000 gives true.
	 */
	static boolean isHeartbeatExpired(Context context){
		ensureInit(context);
		long lastheartbeatTime = sPref.getLong(KEY_LAST_HEARTBEAT_TIMESTAMP, -1);
		long currentTime = System.currentTimeMillis();
		return lastheartbeatTime == -1 || (currentTime - lastheartbeatTime >= HEARTBEAT_EXPIRED_DURATION);
	}
	
	/**
	 * Adds the event to the pending list and rewrites the cache; nothing is sent until uploadEvent
	 * or sendHeartbeat.
	 */
	public synchronized static void onEvent(Context context, final String event_id) {
		ensureInit(context);
		MineKVEvent event = new MineKVEvent(event_id, null);
		event.timestamp = System.currentTimeMillis();
		event.packageName = context.getPackageName();
		sKVEventList.add(event);
		writeEventToStream(context);
	}

	public synchronized static void onEvent(Context context, final String event_id,
			final HashMap<String, String> map) {
		ensureInit(context);
		MineKVEvent event = new MineKVEvent(event_id, map);
		event.timestamp = System.currentTimeMillis();
		event.packageName = context.getPackageName();
		sKVEventList.add(event);
		writeEventToStream(context);
	}

	public synchronized static void onEvent(Context context, final String event_id,
			final String label) {
		ensureInit(context);
		MineKVEvent event = new MineKVEvent(event_id, null);
		event.timestamp = System.currentTimeMillis();
		event.label = label;
		event.packageName = context.getPackageName();
		sKVEventList.add(event);
		writeEventToStream(context);
	}

	/**
	 * The event only goes into the waiting list; it is not cached or sent until a matching End
	 * call moves it.
	 */
	public synchronized static void onEventBegin(Context context, final String event_id) {
		ensureInit(context);
		MineKVEvent event = new MineKVEvent(event_id, null);
		event.timestamp = System.currentTimeMillis();
		tKVEventList.add(event);
	}

	/**
	 * Every waiting event with this id is closed, so two Begin calls with one id both end here;
	 * for example, begun at 5,000 and ended at 8,000 gives a duration of 3,000 ms.
	 */
	public synchronized static void onEventEnd(Context context, final String event_id) {
		ensureInit(context);
		for(MineKVEvent event : tKVEventList){
			if(event.id.equals(event_id)){
				event.duration = System.currentTimeMillis() - event.timestamp;
				sKVEventList.add(event);
			}
		}
		tKVEventList.removeAll(sKVEventList); // 已结束的事件不再等待结束
		writeEventToStream(context);
	}
	
	public synchronized static void onEventBegin(Context context, final String event_id, final String label) {
		ensureInit(context);
		MineKVEvent event = new MineKVEvent(event_id, null);
		event.label = label;
		event.timestamp = System.currentTimeMillis();
		tKVEventList.add(event);
	}

	public synchronized static void onEventEnd(Context context, final String event_id, final String label) {
		ensureInit(context);
		for(MineKVEvent event : tKVEventList){
			// TextUtils.equals treats two nulls as equal, so a null label matches events begun
			// without a label.
			if(event.id.equals(event_id) && TextUtils.equals(event.label, label)){
				event.duration = System.currentTimeMillis() - event.timestamp;
				sKVEventList.add(event);
			}
		}
		tKVEventList.removeAll(sKVEventList); // 已结束的事件不再等待结束
		writeEventToStream(context);
	}
	
	public synchronized static void onKVEventBegin(Context context, String event_id, HashMap<String, String> map, String ekvFlag){
		ensureInit(context);
		MineKVEvent event = new MineKVEvent(event_id, map);
		event.ekvFlag = ekvFlag;
		event.timestamp = System.currentTimeMillis();
		tKVEventList.add(event);
	}
	/**
	 * Overwrites the "result" entry with ekvFlag only when the map already holds a non-null
	 * "result"; otherwise ekvFlag does not reach the map.
	 */
	public synchronized static void onKVEventEnd(Context context, String event_id, String ekvFlag){
		ensureInit(context);
		for(MineKVEvent event : tKVEventList){
			if(event.id.equals(event_id)){
				event.duration = System.currentTimeMillis() - event.timestamp;
				if(event.mMap.get("result") != null){
					event.mMap.put("result", ekvFlag);
				}
				sKVEventList.add(event);
			}
		}
		tKVEventList.removeAll(sKVEventList); // 已结束的事件不再等待结束
		writeEventToStream(context);
	}

	/**
	 * The caller's duration is stored as given, in milliseconds.
	 */
	public synchronized static void onEventDuration(Context context, final String event_id,
			final long duration) {
		ensureInit(context);
		MineKVEvent event = new MineKVEvent(event_id, null);
		event.timestamp = System.currentTimeMillis();
		event.duration = duration;
		sKVEventList.add(event);
		writeEventToStream(context);
	}

	public synchronized static void onEventDuration(Context context, 
			final String event_id, final String label, final long duration) {
		ensureInit(context);
		MineKVEvent event = new MineKVEvent(event_id, null);
		event.label = label;
		event.timestamp = System.currentTimeMillis();
		event.duration = duration;
		sKVEventList.add(event);
		writeEventToStream(context);
	}

	public synchronized static void onEventDuration(Context context,
			final String event_id, final HashMap<String, String> map,
			final long duration) {
		ensureInit(context);
		MineKVEvent event = new MineKVEvent(event_id, map);
		event.duration = duration;
		event.timestamp = System.currentTimeMillis();
		sKVEventList.add(event);
		writeEventToStream(context);
	}

	/**
	 * Merges the map into the record whose "id" equals status_id, or appends a new record, then
	 * saves the whole array to preferences. For a key already in the record, the new value
	 * replaces the old one.
	 */
	public synchronized static void reportStatus(Context context,
			String status_id, HashMap<String, String> map) {
		if (map == null) {
			Log.e(TAG, "Invalid argument map should not be null.");
		}
		ensureInit(context);
		synchronized (MineAgent.class) {
			int length = sStatusArray.length();
			boolean hasObj = false;
			try {
				for (int i = 0; i < length; i++) {
					JSONObject object = sStatusArray.getJSONObject(i);
					String id = object.getString("id");
					if (id.equals(status_id)) {
						hasObj = true;
						Set<String> s = map.keySet();
						for (String key : s) {
							object.put(key, map.get(key));
						}
						sStatusArray.put(i, object);
						break;
					}
				}
				if (!hasObj) {
					JSONObject object = new JSONObject();
					object.put("id", status_id);
					Set<String> s = map.keySet();
					for (String key : s) {
						object.put(key, map.get(key));
					}
					sStatusArray.put(object);
				}
				updateStatus();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private static void updateStatus() {
		synchronized (MineAgent.class) {
			sPref.edit().putString(KEY_STATUS, sStatusArray.toString())
					.commit();
		}
	}
	
	/**
	 * Saved for later runs; the new interval is used from the next onPause.
	 */
	public static void setSessionContinueMillis(Context context, long interval){
		ensureInit(context);
		sSessionContinueMillis = interval;
		sPref.edit().putLong(KEY_SESSION_CONTINUE_MILLIS, sSessionContinueMillis).commit();
	}
	
	/**
	 * Empty channels are ignored. The value updates the in-memory device info, if loaded, and the
	 * preference that getDeviceInfo and updateDeviceInfo read.
	 */
	public static void setChannel(Context context, String channel){
		ensureInit(context);
		if (!TextUtils.isEmpty(channel)) {
			try {
				if (sDeviceInfo != null) {
					sDeviceInfo.put("channel", channel);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			sPref.edit().putString(KEY_CHANNEL, channel).commit();
		}
	}

	/**
	 * Reports "application" as last pause time minus launch time; for example, launch 100,000 and
	 * last pause 400,000 give 300,000 ms. After a process restart the launch time comes from
	 * preferences; a missing value defaults to now. It then clears the session, uploads, and
	 * schedules a heartbeat.
	 */
	static void onSessionExpired(Context context) {
		ensureInit(context);
		Log.d(TAG, "exit app");
		long appExitTime = System.currentTimeMillis();
		if (sApplicationLauncherTime == -1) {
			sApplicationLauncherTime = sPref.getLong(
					MineAgent.KEY_APPLICATION_LAUNCHER_TIME, appExitTime);
		}
		long lastActivityPauseTime = sPref.getLong(KEY_LAST_ACTIVITY_PAUSE_TIME, appExitTime);
		onEventDuration(context, "application", lastActivityPauseTime - sApplicationLauncherTime);
		sApplicationLauncherTime = -1;
		sPref.edit().remove(KEY_APPLICATION_LAUNCHER_TIME).commit();
		uploadEvent(context);
		// heartbeat two hours later
		AlarmService.scheduleAlarm(context, 7200000L, "com.pelrorel.statistics.ACTION_HEARTBEAT");
	}

	/**
	 * Reports the previous run's interval if both times are stored, then saves the new start time;
	 * onAppExitEvent supplies the matching exit time.
	 */
	public static void onAppStartEvent(Context context) {
		ensureInit(context);
		long appStart = sPref.getLong(KEY_APP_START_TIME, -1);
		long appExit = sPref.getLong(KEY_APP_EXIT_TIME, -1);
		Log.d(TAG, "appStartTime:");
		if (appStart != -1 && appExit != -1) {
			Log.d(TAG, "onAppDtart............." + "app_interval." + appExit);
			onEventDuration(context, "app_interval", appExit - appStart);
			sPref.edit().putLong(KEY_APP_START_TIME, -1).commit();
			sPref.edit().putLong(KEY_APP_EXIT_TIME, -1).commit();
		}
		appStart = System.currentTimeMillis();
		sPref.edit().putLong(KEY_APP_START_TIME, appStart).commit();
	}

	/**
	 * Does not call ensureInit, so an earlier call must already have set sPref.
	 */
	public static void onAppExitEvent() {
		long appExit = System.currentTimeMillis();
		sPref.edit().putLong(KEY_APP_EXIT_TIME, appExit).commit();
	}

	static boolean isSessionExpired(Context context) {
		System.out.println("sCurrentActivity:" + sCurrentActivity);
		Log.d("AlarmService", "sCurrentActivity:" + sCurrentActivity);
		return sCurrentActivity == null;
	}

	/**
	 * Base event: id, absolute timestamp in milliseconds, optional label and duration.
	 */
	private static class MineEvent {

		String id;
		long timestamp;
		long duration;
		String label;
		String packageName;

		public MineEvent(String id) {
			super();
			this.id = id;
		}

		/**
		 * With totalTime true, "ts" becomes the event's age in seconds and the duration is also in
		 * seconds; for example, timestamp 100,000 written at 190,500 gives ts 90. A zero duration
		 * is left out.
		 */
		public void writeTo(JsonWriter writer, boolean totalTime)
				throws IOException {
			writer.beginObject();
			writer.name("id").value(id);
			if (!TextUtils.isEmpty(label)) {
				writer.name("label").value(label);
			}
			writer.name("ts").value(totalTime ? (System.currentTimeMillis() - timestamp) /  1000l : timestamp);
			writer.name("packageName").value(packageName);
			if (duration != 0l) {
				writer.name("duration").value(totalTime ? duration / 1000l : duration);
			}
			writer.endObject();
		}

		/**
		 * Reads back the fields writeTo produces, in whatever order they appear.
		 */
		public void readFrom(JsonReader reader) throws IOException {
			reader.beginObject();
			while (reader.hasNext()) {
				String key = reader.nextName();
				if (key.equals("id")) {
					id = reader.nextString();
				} else if (key.equals("label")) {
					label = reader.nextString();
				} else if (key.equals("ts")) {
					timestamp = reader.nextLong();
				} else if (key.equals("duration")) {
					duration = reader.nextLong();
				} else if (key.equals("packageName")) {
					packageName = reader.nextString();
				}
			}
			reader.endObject();
		}
	}

	/**
	 * Adds a string map whose entries are written as extra top-level fields of the event object.
	 */
	private static class MineKVEvent extends MineEvent {

		String ekvFlag;
		/**
		 * A non-null map from the caller replaces this one as the same object, so later changes to
		 * it, such as onKVEventEnd's "result", appear in the output.
		 */
		HashMap<String, String> mMap = new HashMap<String, String>();

		public MineKVEvent(String id, HashMap<String, String> map) {
			super(id);
			if (map != null) {
				mMap = map;
			}
		}

		@Override
		public void writeTo(JsonWriter writer, boolean totalTime)
				throws IOException {
			writer.beginObject();
			writer.name("id").value(id);
			if (!TextUtils.isEmpty(label)) {
				writer.name("label").value(label);
			}
			writer.name("ts").value(totalTime ? (System.currentTimeMillis() - timestamp) /  1000l : timestamp);
			try {
				// The package comes from device info rather than the packageName field, so events
				// whose creator never set packageName still carry one.
				writer.name("packageName").value(
						sDeviceInfo.getString("pkg"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (duration != 0l) {
				writer.name("duration").value(totalTime ? duration / 1000l : duration);
			}
			Set<String> s = mMap.keySet();
			for (String key : s) {
				String value = mMap.get(key);
				// Entries whose value is null or empty are skipped.
				if (!TextUtils.isEmpty(value)) {
					writer.name(key).value(value);
				}
			}
			writer.endObject();
		}

		@Override
		public void readFrom(JsonReader reader) throws IOException {
			reader.beginObject();
			while (reader.hasNext()) {
				String key = reader.nextName();
				if (key.equals("id")) {
					id = reader.nextString();
				} else if (key.equals("label")) {
					label = reader.nextString();
				} else if (key.equals("ts")) {
					timestamp = reader.nextLong();
				} else if (key.equals("duration")) {
					duration = reader.nextLong();
				} else if (key.equals("packageName")) {
					packageName = reader.nextString();
				} else {
					mMap.put(key, reader.nextString());
				}
			}
			reader.endObject();

		}

	}

}
