/*
 * Receives push broadcasts and reads the "sonew" extra, a Base64 JSON message that is shown only
 * if its "rcv_id" equals the "user_id" stored in the "Cocos2dxPrefsFile" preferences or is "0". A
 * shown message posts a status-bar notification only while the process is not in the foreground,
 * then goes to the toast manager with that foreground flag. The intent is then handed on to
 * GcmIntentService as a wakeful service.
 */
package util.c2dm;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

import org.json.JSONObject;

import util.toast.ToastManager;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver
{
	/**
	 * Set to the context of the most recent message and used for the preference lookup and the
	 * notification.
	 */
	protected Context mPContext;
	/**
	 * Id of the last notification posted; see the "type" mapping below.
	 */
	int notifyID;
	
    @Override
    public void onReceive(Context context, Intent intent) {
		Log.i("GcmBroadcastReceiver.java | onReceive", "|=================|");

		Bundle bundle = intent.getExtras();
		for (String k : bundle.keySet())
		{
			Object v = bundle.get(k);
			try
			{
				// Only the "sonew" key is handled; other extras are skipped.
				if(k.compareTo("sonew") == 0)
				{
					HandleMessage(context, v.toString());
				}
			}
			catch(Exception e)
			{
				// Decode or JSON errors are caught per key, so the service below still starts.
				e.printStackTrace();
			}
		}
	
		Log.i("GcmBroadcastReceiver.java | onReceive", "|=================|");
	     
		ComponentName comp = new ComponentName(context.getPackageName(),GcmIntentService.class.getName());
		// The same intent, with all its extras, is redirected to the service.
		startWakefulService(context,(intent.setComponent(comp)));
		setResultCode(Activity.RESULT_OK);
        
	}
    
    private void HandleMessage(Context context, String encodeMsg) throws Exception
    {
    	mPContext = context;
    	if(encodeMsg != null)
    	{
			// The payload is Base64 text of a JSON object that has at least "rcv_id".
			String msg = new String(Base64.decode(encodeMsg, Base64.DEFAULT));
			JSONObject jsonObject = new JSONObject(msg);
			String userid = getStringForKey(mPContext, "user_id", "");
			String rcvId = jsonObject.getString("rcv_id");
    		
    		// Example: with a stored id "42", a "rcv_id" of "42" or "0" is shown and "7" is
    		// dropped. With no stored id, the default "" matches only an empty "rcv_id".
    		if(userid.compareTo(rcvId) == 0 || rcvId.compareTo("0") == 0)
    		{
				gcmShowNotify(mPContext, jsonObject);
    		}
    	}
        
    }
    
	protected void setStringForKey(Context context, String key, String value)
	{
		SharedPreferences prefs = context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}

	protected String getStringForKey(Context context, String key, String defaultValue)
	{
		SharedPreferences prefs = context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
		return prefs.getString(key, defaultValue);
	}
		
    public void gcmShowNotify(Context context,  JSONObject jsonData) throws Exception
    {
        boolean isMyActivity = true;
        
        // The task list holds only this app's own tasks, so its own process tells whether it is in
        // front. The notification bar is used only when it is not, and the toast call below runs
        // either way.
        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(myProcess);
        
		// Any importance other than foreground, such as visible or cached, counts as background.
		if(myProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
		{
			isMyActivity = false;
		}
        
		if(isMyActivity == false)
		{
			String tickerText = jsonData.getString("title");
			String msg = jsonData.getString("alert");

			NotificationManager notificationmanager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
			Notification n = NBarHelper.Create(context, tickerText, msg);
			// Example: "type" 3 gives id 903, so a later message of the same type replaces the
			// earlier notification.
			notifyID = jsonData.getInt("type") + 900;
			notificationmanager.notify(notifyID, n);
		}
		ToastManager.gcmShowToast(context, jsonData, isMyActivity);
    }
}
