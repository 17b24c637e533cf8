/*
 * Logs push data under the "GCM" tag and hands it to native code as a JSON string.
 */
package util.c2dm;

import android.util.Log;

import org.json.JSONObject;

public class PushJNI {	
    public static void pushData(JSONObject jsonData)
    {
    	Log.d("GCM", "JsonData = " + jsonData);
    	nativePushJson(jsonData.toString());
    }
	
    public static native void nativePushJson(String jsonData);
}
