/*
 * Builds status-bar notifications for the app on one channel. CreateChannel registers that
 * channel, "channel_notice", and its group. Create builds notifications against the same channel
 * id, so on API 26 and above the channel must be registered before those notifications are posted.
 * The Firebase service uses the same channel id string.
 */
package util.c2dm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.garrifen.buger.R;

public class NBarHelper
{
	private static final String CHANNEL_ID = "channel_notice";
	private static final String GROUP_ID = "group_notice";
	
	public static void CreateChannel(Context context)
	{
		// Create the NotificationChannel
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			// Before API 26 there are no channels, and the builder ignores the channel id.
			return;
		}
		
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);

		// Create the group of channel
		NotificationChannelGroup noticeGroup = new NotificationChannelGroup(
			GROUP_ID,
			GROUP_ID);
		
		// The group is registered before the channel that refers to it through setGroup.
		notificationManager.createNotificationChannelGroup(noticeGroup);
		
		CharSequence name = context.getString(R.string.notification_channel_name);
		String description = context.getString(R.string.notification_channel_description);
		int importance = NotificationManager.IMPORTANCE_DEFAULT;
		NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, name, importance);
		notificationChannel.setDescription(description);
		notificationChannel.setGroup(GROUP_ID);
		notificationChannel.setLightColor(Color.RED);
		// The full content is shown on the lock screen.
		notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

		// Register the channel with the system; you can't change the importance
		// or other notification behaviors after this
		notificationManager.createNotificationChannel(notificationChannel);
	}
	
	public static Notification Create(Context context, String noticeTitle, String noticeContent)
	{
		String packageName = context.getPackageName();
		PackageManager pManager = context.getPackageManager();
		// Tapping the notification opens the app's launcher activity.
		Intent notificationIntent = pManager.getLaunchIntentForPackage(packageName);
		// All notifications share request code 0, so FLAG_UPDATE_CURRENT makes them reuse one
		// PendingIntent. FLAG_IMMUTABLE keeps its intent from being changed by whoever fires it.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);

		// The large icon is decoded again on each call.
		Bitmap b = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
		
		notificationBuilder.setLargeIcon(b);
		notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
		notificationBuilder.setContentTitle(noticeTitle);
		notificationBuilder.setContentText(noticeContent);
		notificationBuilder.setWhen(System.currentTimeMillis());
		// The sound is a raw resource addressed by package and resource id. On API 26 and above
		// the channel's settings govern sound instead.
		notificationBuilder.setSound(Uri.parse("android.resource://" + packageName + "/" + R.raw.pushalert));
		// The pattern alternates off and on in milliseconds: wait 200, vibrate 100, wait 200,
		// vibrate 100.
		notificationBuilder.setVibrate(new long[] {200, 100, 200, 100});
		notificationBuilder.setContentIntent(contentIntent);
		// The notification is dismissed when tapped.
		notificationBuilder.setAutoCancel(true);
		
		return notificationBuilder.build();
	}
}
