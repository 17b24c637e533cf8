package util.localpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Target of the alarms LocalPushManager schedules. It hands the "sonew" payload on to
 * AlarmMessagingService, which filters and shows it.
 */
public class AlarmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, AlarmMessagingService.class);
        service.putExtra("sonew", intent.getStringExtra("sonew"));
        context.startService(service);
    }
}
