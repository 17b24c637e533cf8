package util.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.garrifen.buger.R;

import java.util.Map;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONObject;

import util.c2dm.PushJNI;
import util.toast.ToastManager;

/**
 * Handles FCM messages. Data payloads addressed to this user are forwarded to native code, and
 * notification payloads are shown as a toast.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    private static final String CHANNEL_ID = "channel_notice";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Log data to Log Cat
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            // This is enqueued for every data message, before the recipient check.
            scheduleJob();
            
            String rcvid = "";
         	Map<String,String> map = remoteMessage.getData();
         	
            // Only the "rcv_id" key triggers a forward. The JSON sent holds just "type", copied
            // from "msg_type". JSONObject.put with a null value removes the key, so a missing
            // msg_type sends "{}".
            for (String k : map.keySet())
         	{
         		try
         		{
         			if(k.compareTo("rcv_id") == 0)
         			{
         				rcvid = map.get(k);
         				// "user_id" is read from the same "Cocos2dxPrefsFile" preferences, with
         				// the same key, as in GcmBroadcastReceiver.
         				String myid = getStringForKey(this, "user_id", "");
         				
         				// Forward only messages addressed to this user or to everyone ("0")
         				if(myid.compareTo(rcvid) == 0 || rcvid.compareTo("0") == 0)
         				{
         		        	JSONObject jsonData = new JSONObject();
         				   	jsonData.put("type", map.get("msg_type"));
         				   	PushJNI.pushData(jsonData);
         				}
         			}
         		}
         		catch(Exception e)
         		{
         			e.printStackTrace();
         		}
         	}    
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // FCM calls this method for notification payloads only while the app is in the
            // foreground. In the background the system tray shows them directly.
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            
            final String msgTitle = remoteMessage.getNotification().getTitle();
            final String msgBody = remoteMessage.getNotification().getBody();

            // onMessageReceived runs off the main thread, so the toast is posted to the main
            // looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                	ToastManager.showToast(MyFirebaseMessagingService.this, msgTitle, msgBody);
                }
            });
        }
    }

    /**
     * Called if the FCM registration token is updated. This is also called when the token
     * is initially generated.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        sendRegistrationToServer(token);
        
        // The token is kept under "pushid" so other code can read it. commit writes synchronously
        // before returning.
        setStringForKey(this, "pushid", token);
    }

    /**
     * Schedule async work using WorkManager.
     */
    private void scheduleJob() {
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(MyWorker.class)
                .build();
        // getInstance() without a context relies on WorkManager's default initialization.
        WorkManager.getInstance().beginWith(work).enqueue();
    }

    /**
     * Handle time allotted to BroadcastReceivers.
     */
    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * Placeholder for sending the token to an app server; does nothing.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param title Notification title.
     * @param msgBody FCM message body received.
     */
    private void sendNotification(String title, String msgBody) {
        // CLEAR_TOP brings an existing AppActivity to the front instead of stacking a new one.
        // FLAG_ONE_SHOT lets the PendingIntent fire only once.
        Intent intent = new Intent(this, AppActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(msgBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setVibrate(new long[] {200, 100, 200, 100})
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // A fixed ID of 0 means each call replaces the previous notification.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
    
	private String getStringForKey(Context context, String key, String defaultValue)
	{
		SharedPreferences prefs = context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
		return prefs.getString(key, defaultValue);
	}
	
	private void setStringForKey(Context context, String key, String value)
	{
		SharedPreferences prefs = context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}
}
