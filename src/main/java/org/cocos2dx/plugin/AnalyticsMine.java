/*
 * Bridges the plugin's analytics interface to MineAgent. The constructor stores the Context and
 * runs PInitializer, and each later forwarding call passes that stored Context to a static
 * MineAgent method. Simple calls pass their arguments straight through. The protected JSON-driven
 * methods read the positional keys Param1, Param2 and an optional Param3, and a nested JSON object
 * or a Hashtable is turned into a HashMap of strings before forwarding. Debug logging is gated by
 * one static flag shared by all instances, and parse failures in the JSON methods are caught and
 * printed, so no event is sent for them.
 */
package org.cocos2dx.plugin;

import android.content.Context;
import android.util.Log;

import com.pelrorel.p.openapi.PInitializer;
import com.pelrorel.statistics.MineAgent;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONObject;

public class AnalyticsMine implements InterfaceAnalytics{
    protected static String TAG = "AnalyticsMine";
    /**
     * Static, so setDebugMode on any instance turns LogD output on or off for every instance; it
     * starts as true.
     */
    private  static boolean mDebug = true;
    private Context mContext = null;

	/**
	 * Unlike LogD, this logs regardless of the debug flag and also prints the stack trace.
	 */
	protected static void LogE(String msg, Exception e) {
		Log.e(TAG, msg, e);
		e.printStackTrace();
	}

	protected static void LogD(String msg) {
		if (mDebug) {
			Log.d(TAG, msg);
		}
	}

    public AnalyticsMine(Context context){
    	mContext = context;
    	LogD("AnalyticsMine mContext = " + mContext);
    	// Initialization runs once per instance, inside the constructor, before any of this
    	// instance's forwarding methods can be called.
    	PInitializer pInitializer = new PInitializer(mContext);
		pInitializer.initialize();
	}

	public void setChannel(String channel) {
		LogD("mine channel:" + channel);
        MineAgent.setChannel(mContext, channel);
	}

	@Override
	public void setSessionContinueMillis(int millis) {

        MineAgent.setSessionContinueMillis(mContext, millis);
	}

    /**
     * The devkey argument is not used; starting a session maps to MineAgent.onResume, and
     * stopSession maps to onPause.
     */
    public void startSession(String devkey){
        LogD("onResume");
        MineAgent.onResume(mContext);
    }
    public void stopSession(){
        LogD("onPause");
        MineAgent.onPause(mContext);
    }
    public void setCaptureUncaughtException(boolean capture){}

	@Override
	public void setDebugMode(boolean debug) {
		mDebug=debug;
	}

    public void logError(String errorId, String message){}

    public void logEvent(String eventId)
    {
    	LogD("logEvent " + eventId);
    	
        MineAgent.onEvent(mContext, eventId);
    }
    public void logEvent(String eventId, Hashtable<String, String> paramMap)
    {
    	LogD("logEvent " + eventId);
    	
        // The Hashtable is copied into a HashMap before forwarding; see changeTableToMap.
        MineAgent.onEvent(mContext, eventId, changeTableToMap(paramMap));
    }

	@Override
	public void logTimedEventBegin(String eventId) {
		LogD("logTimedEventBegin " + eventId + " begin at " + System.currentTimeMillis());
        MineAgent.onEventBegin(mContext, eventId);
	}

	@Override
	public void logTimedEventEnd(String eventId) {
        LogD("logTimedEventEnd " + eventId + " end at " + System.currentTimeMillis());
        MineAgent.onEventEnd(mContext, eventId);
	}

	@Override
	public String getSDKVersion() {
		return null;
	}

	@Override
	public String getPluginVersion() {
		return "0.2";
	}
	
    public void onAppStartEvent(){
         LogD("onAppStartEvent");
         MineAgent.onAppStartEvent(mContext);
    }

    public void onAppExitEvent(){
    	LogD("onAppExitEvent");
    	
        MineAgent.onAppExitEvent();
    }

    /**
     * Expects Param1 as the event id and Param2 as the label; if either key is missing, getString
     * throws, the exception is printed and no event is sent.
     */
    protected void logEventWithLabel(JSONObject subParam)
    {
    	LogD("logEventWithLabel " + subParam.toString());
    	
        try{
            String eventId = subParam.getString("Param1");
            String eventLabel = subParam.getString("Param2");
            MineAgent.onEvent(mContext, eventId, eventLabel);
        }catch(Exception e) {
      		e.printStackTrace();
     	}
    }
    /**
     * Param2 is read as an int duration and Param3, when present, as a label. For example,
     * {"Param1":"boss","Param2":1500} has no Param3, so it calls onEventDuration(context, "boss",
     * 1500).
     */
    protected void logEventWithDurationLabel(JSONObject subParam)
    {
    	LogD("logEventWithDurationLabel " + subParam.toString());
    	
        try{
            String eventId = subParam.getString("Param1");
            int duration = subParam.getInt("Param2");
            if (subParam.has("Param3")) {
            	String curLabel = subParam.getString("Param3");
            	MineAgent.onEventDuration(mContext, eventId, curLabel, duration);
            }
            else {
            	MineAgent.onEventDuration(mContext, eventId, duration);
            }
        }catch(Exception e) {
      		e.printStackTrace();
     	}
    }
    
	/**
	 * Works like the labelled variant, except that Param3 must be a JSON object, which
	 * getMapFromJson flattens into string pairs.
	 */
	protected void logEventWithDurationParams(JSONObject subParam) {
		LogD("logEventWithDurationParams " + subParam.toString());

		try {
			String eventId = subParam.getString("Param1");
			int duration = subParam.getInt("Param2");
			if (subParam.has("Param3")) {
				JSONObject json = subParam.getJSONObject("Param3");
				HashMap<String, String> curMap = getMapFromJson(json);
				MineAgent.onEventDuration(mContext, eventId, curMap, duration);
			} else {
				MineAgent.onEventDuration(mContext, eventId, duration);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    protected void logEventWithDuration(JSONObject subParam)
    {
    	LogD("logEventWithDuration " + subParam.toString());
    	
        try{
            String eventId = subParam.getString("Param1");
            int duration = subParam.getInt("Param2");
        	MineAgent.onEventDuration(mContext, eventId, duration);
        }catch(Exception e) {
      		e.printStackTrace();
     	}
    }
    
    protected void logTimedEventWithLabelBegin(JSONObject subParam)
    {
    	LogD("logTimedEventWithLabelBegin " + subParam.toString());
    	
        try{
            String eventId = subParam.getString("Param1");
            String eventLabel = subParam.getString("Param2");
            MineAgent.onEventBegin(mContext, eventId, eventLabel);
        }catch(Exception e) {
      		e.printStackTrace();
     	}
    }
    protected void logTimedEventWithLabelEnd(JSONObject subParam)
    {
    	LogD("logTimedEventWithLabelEnd " + subParam.toString());
    	
        try{
            String eventId = subParam.getString("Param1");
            String eventLabel = subParam.getString("Param2");
        	MineAgent.onEventEnd(mContext, eventId, eventLabel);
        }catch(Exception e) {
      		e.printStackTrace();
     	}
    }
    protected void logTimedKVEventBegin(JSONObject subParam)
    {
    	LogD("logTimedKVEventBegin " + subParam.toString());
    	
        try{
            String eventId = subParam.getString("Param1");
            String eventLabel = subParam.getString("Param2");
            // getJSONObject throws when Param3 is missing or is not an object; the catch then runs
            // and no begin event is sent.
            JSONObject jsonParam = subParam.getJSONObject("Param3");
            if (jsonParam != null){
            	HashMap<String, String> curMap = getMapFromJson(jsonParam);
            	MineAgent.onKVEventBegin(mContext, eventId, curMap, eventLabel);
            }
        }catch(Exception e) {
      		e.printStackTrace();
     	}
    }
    /**
     * The end call takes only the id and the label; Param3 is not read here.
     */
    protected void logTimedKVEventEnd(JSONObject subParam)
    {
    	LogD("logTimedKVEventEnd " + subParam.toString());
    	
        try{
            String eventId = subParam.getString("Param1");
            String eventLabel = subParam.getString("Param2");
        	MineAgent.onKVEventEnd(mContext, eventId, eventLabel);
        }catch(Exception e) {
      		e.printStackTrace();
     	}
    }
    
    
    public void uploadEvent(){
    }
    
    /**
     * Only logs the parameters; nothing is forwarded to MineAgent.
     */
    protected void logPaymentResult(Hashtable<String, String> param)
    {
    	LogD("logPaymentResult " + param.toString());
    }
    
    /**
     * Copies and logs each key/value pair. A Hashtable holds no null keys or values, so the
     * resulting map has none either.
     */
    private HashMap<String, String> changeTableToMap(Hashtable<String, String> param) {
    	HashMap<String, String> retParam = new HashMap<String, String>();
    	Iterator<String> keys = param.keySet().iterator();
    	while(keys.hasNext()) {
    		String key = keys.next();
    		String value = param.get(key);
    		LogD("changeTableToMap key = " + key + " value = " + value);
    		retParam.put(key, value);
    	}
		return retParam;
    }

    /**
     * getString turns non-string values into text, so {"level":3} becomes level -> "3". If a read
     * throws, the pairs collected so far are still returned.
     */
    private HashMap<String, String> getMapFromJson(JSONObject json){
		//get paramMap from json
		HashMap<String, String> curMap = new HashMap<String,String>();
		try{
			Iterator<?> keys = json.keys();
			while(keys.hasNext()) {
				String key = keys.next().toString();
				String value = json.getString(key);
				curMap.put(key, value);
				}
		} 
		catch(Exception e) {
			e.printStackTrace();
			}
		return curMap;
	}
}
