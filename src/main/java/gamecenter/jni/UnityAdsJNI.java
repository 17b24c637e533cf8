/*
 * Static entry points with empty bodies; none stores the activity, handler, ids or test flag
 * passed in.
 */
package gamecenter.jni;

import android.app.Activity;
import android.os.Handler;

public class UnityAdsJNI {
	
	public static void Init(final Activity activity, final Handler handler) {
	}
	
	public static boolean UnityAdsIsReady(final String placementId) {
		// Returns false for every placement id, including null.
		return false;
	}
	
	public static void UnityAdsInitialize(final String id, final boolean test) {
	}
	
	public static void UnityAdsShow(final String placementId) {
	}
	
}
