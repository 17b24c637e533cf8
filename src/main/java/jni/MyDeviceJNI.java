/*
 * A static bridge lets native game code reach device and app facts, network state, URL and call
 * intents, the screen-on flag, keyboard height and local push scheduling. Purchase-related calls
 * return fixed values or do nothing. Init stores the context and handler, opens PushDB, drops past
 * pushes, reschedules the stored ones, and registers a layout listener that keeps the keyboard
 * height current. Methods that start activities or touch views post to the handler; the rest run
 * on the caller's thread. Strings are returned as byte arrays in the platform default charset, and
 * local pushes go both to LocalPushManager and into PushDB so a later Init can restore them.
 */
package jni;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.garrifen.buger.R;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

import util.localpush.LocalPushManager;

public class MyDeviceJNI {
    private static final String TAG = MyDeviceJNI.class.getCanonicalName();

    /**
     * Shared by setLocalPush and unsetLocalPush; assigned in Init before SetPush, which calls back
     * into setLocalPush.
     */
    private static PushDB db;
    private static Context mainActivity = null;
    private static Handler mainHandler = null;
    /**
     * Last nonzero height measured by the layout listener, in pixels.
     */
    private static int keyboardHeight = 0;

    static public void Init(Context act, Handler han) {
        mainHandler = han;
        // Both fields must be set before PushDB is created, because SetPush reaches setLocalPush,
        // which reads mainActivity and db.
        mainActivity = act;
        // Stored pushes outlive a restart: past ones are dropped, the rest are scheduled again.
        db = new PushDB(act);
        db.RemoveOld();
        db.SetPush();
        if (Cocos2dxGLSurfaceView.getInstance() != null) {
            // Registered only when the GL view already exists; otherwise keyboardHeight stays 0.
            Cocos2dxGLSurfaceView.getInstance().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        Cocos2dxGLSurfaceView.getInstance().getWindowVisibleDisplayFrame(r);
                        int screenHeight = Cocos2dxGLSurfaceView.getInstance().getRootView().getHeight();

                        // The hidden part of the root view: a root height of 1920 with a visible
                        // frame from 0 to 1200 gives 720.
                        int heightDiff = screenHeight - (r.bottom - r.top);
                        Log.d("CC2DX", "Size: " + heightDiff);
                        setKeyboardHeight(heightDiff);
                    }
                });
        }
    }

    /**
     * Fixed values follow: this method reports true, and the purchase-list method returns an empty
     * array.
     */
    static public boolean isConsumeAsyncEnd() {
        return true;
    }

    static public void requestCompletePurchase(String json) {
    }

    static public byte[] getUncompletePurchaseList() {
        return "".getBytes();
    }

    /**
     * Returns 2 when mobile data is connected or connecting, otherwise 1 for Wi-Fi, otherwise 0;
     * with both up, mobile wins.
     */
    public static int getNetworkState() {
        ConnectivityManager cm = (ConnectivityManager)mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        final int TYPE_WIFI = 1;
        final int TYPE_MOBILE = 2;

        boolean isMobile = true;
        NetworkInfo mobNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // A missing NetworkInfo for a type counts as not connected.
        if(mobNetInfo != null) {
            isMobile = mobNetInfo.isConnectedOrConnecting();
        } else {
            isMobile = false;
        }

        boolean isWifi = true;
        NetworkInfo wifiNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if(wifiNetInfo != null ) {
            isWifi = wifiNetInfo.isConnectedOrConnecting();
        } else {
            isWifi = false;
        }

        if (isMobile == true) {
            return TYPE_MOBILE;
        }
        if (isWifi == true) {
            return TYPE_WIFI;
        }
        return 0;
    }

    public static void openUrl(final String url){
	    // Posted so the activity starts on the handler's thread.
	    mainHandler.post( new Runnable() {
	        public void run() {
	            Uri uri = Uri.parse( url );
	            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	            mainActivity.startActivity( intent );
	        }
	    } );
	}

    public static void call(final String number){
        // The number is appended as given, so "0123" becomes "tel:0123"; ACTION_CALL places the
        // call without a dialer step.
        final String telUri = "tel:" + number;
        mainHandler.post( new Runnable() {
                public void run() {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse(telUri));
                    mainActivity.startActivity(intent);
                }
            } );
    }

    public static boolean isKeepScreenOn(){
        // Read on the caller's thread; false when no GL view exists.
        if (Cocos2dxGLSurfaceView.getInstance() != null) {
            return  Cocos2dxGLSurfaceView.getInstance().getKeepScreenOn();
        }
        return false;
    }

    public static void setKeepScreenOn(final boolean flag) {
        mainHandler.post( new Runnable() {
                public void run() {
                    if (Cocos2dxGLSurfaceView.getInstance() != null) {
                        Cocos2dxGLSurfaceView.getInstance().setKeepScreenOn(flag);
                    }
                }
            } );
    }

    public static int keyboardHeight() {
        return keyboardHeight;
    }

    public static void setKeyboardHeight(int val) {
        // A zero difference is ignored, so after the keyboard closes keyboardHeight() still
        // returns the last nonzero height.
        if (val != 0) {
            keyboardHeight = val;
        }
    }

    public static long getAvailableMemory() {	
        StatFs fs = new StatFs(Environment.getDataDirectory().getPath());
        // Casting to long before multiplying keeps large volumes from overflowing int: 4096-byte
        // blocks times 262144 free blocks gives 1024 MiB.
        return (long)fs.getBlockSize() * fs.getAvailableBlocks() / 1024 / 1024;
    }

    public static void setLocalPush( int id, int type, long time, String msg, String msgTitle ) {
        // time is absolute epoch seconds and t is the delay from now: time 1000060 at now 1000000
        // gives 60.
        long t = (time - (System.currentTimeMillis() / 1000));
        LocalPushManager.setNormalClientPushEvent(mainActivity, id, type, t, msg, msgTitle);
        // The absolute time is stored, so RemoveOld can compare it with the current time after a
        // restart.
        db.SetLocalPush(id, type, time, msg, msgTitle);
    }

    public static void unsetLocalPush( int id ) {
        // Cancels the scheduled push and deletes its row; ids are the shared key in both places.
        LocalPushManager.cancelClientPushEvent(mainActivity, id);
        db.UnsetLocalPush(id);
    }

    public static int getDataVersion() {
        return 0;
    }

    public static String getUserID() {
        // Reads the same prefs file that setStringForKey writes; returns "" when no user id is
        // stored.
        SharedPreferences prefs = mainActivity.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
	    return prefs.getString("user_id", "");
    }

    // デバイス・アプリケーション情報
    public static byte[] getModel(){
        return Build.MODEL.getBytes();
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker: manufacturer "acme" with model "Acme X1" gives "Acme X1",
        // and with model "X1" gives "Acme X1".
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private static String capitalize(String s) {
        // null or empty gives "", and only the first character is changed.
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    private static final String PROPERTY_DEVICE_UUID = "device_uuid";
    /**
     * Returns a device UUID that is generated once and then read from prefs, so later calls return
     * the same value.
     */
    public static byte[] getUUID(){
        UUID a_uuid = null;
        String a_id = getStringForKey(mainActivity, PROPERTY_DEVICE_UUID, "");
        if( a_id != "" ){
            // セーブ済みのUUIDを復元
            a_uuid = UUID.fromString(a_id);
            Log.d(TAG, "Load - id:" + a_id + ", uuid:" + a_uuid);
        } else {
            // 新規にUUIDを生成
            String android_id = Settings.Secure.getString(mainActivity.getContentResolver(),
                                                  Settings.Secure.ANDROID_ID);
            try {
                // When ANDROID_ID equals this one fixed value, the telephony device id is hashed
                // instead.
                if (!"9774d56d682e549c".equals(android_id)) {
                    // 生成UUID
                    a_uuid = UUID.nameUUIDFromBytes(
                        android_id.getBytes("utf8"));
                    Log.d(TAG, "Random - uuid:" + a_uuid);
                } else {
                    // 端末固有コードに依存
                    final String device_id = ((TelephonyManager)mainActivity.getSystemService(
                                                  Context.TELEPHONY_SERVICE)).getDeviceId();
                    // A name-based UUID from the device id, or a random one when the device id is
                    // null.
                    a_uuid = device_id != null
                        ? UUID.nameUUIDFromBytes(device_id.getBytes("utf8")) : UUID.randomUUID();
                    Log.d(TAG, "Device - deviceId:" + device_id + ", uuid:" + a_uuid);
                }
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
            // 生成したUUIDを保存
            setStringForKey(mainActivity, PROPERTY_DEVICE_UUID, a_uuid.toString());
        }
        return a_uuid.toString().getBytes();
    }

    public static byte[] getDeviceId(){
        String android_id = Settings.Secure.getString(mainActivity.getContentResolver(),
                                             Settings.Secure.ANDROID_ID);
        // The raw ANDROID_ID, with no hashing or caching.
        return android_id.getBytes();
    }

    public static byte[] getAppName(){
        return mainActivity.getResources().getString(R.string.app_name).getBytes();
    }

    public static byte[] getAppVersionName() {
        try {
            PackageInfo packageInfo = mainActivity.getPackageManager().getPackageInfo(
                mainActivity.getPackageName(), 0);
            return packageInfo.versionName.getBytes();
        } catch (PackageManager.NameNotFoundException e) {
            // The caller receives null, not an empty array, when the package lookup fails.
            return null;
        }
    }

    public static int getAppVersionCode() {
        try {
            PackageInfo packageInfo = mainActivity.getPackageManager().getPackageInfo(
                mainActivity.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static void showToast(final String msg) {
        // Posted to the handler, because a toast is built only on a looper thread.
        mainHandler.post( new Runnable() {
                public void run() {
                    Toast toast = Toast.makeText( mainActivity,
                                                  msg,
                                                  Toast.LENGTH_SHORT );
                    toast.setGravity( Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0 );
                    toast.show();
                }
            } );
    }
    
    private static void setStringForKey(Context context, String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // commit writes synchronously, so the value is on disk before getUUID returns.
        editor.commit();
    }
    
    private static String getStringForKey(Context context, String key, String defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
        return prefs.getString(key, defaultValue);
    }

    public static void purchase(int market, int product_id){
    }

    public static int getMarketId(){
        return 0;
    }
}
