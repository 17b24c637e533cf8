/*
 * Builds and shows custom toasts from layouts: a plain title-and-message view, a variant with an
 * icon, and an achievement view with a star image chosen by level. Both push paths read "title",
 * "msg_title" and "alert" from the JSON payload and pick the plain layout with msg_title or the
 * icon layout with title. Every toast appears at the top center of the screen, 24 pixels down.
 */
package util.toast;

import android.content.Context;
import android.graphics.Color;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrifen.buger.R;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONObject;

import util.c2dm.PushJNI;

public class ToastManager {

    /**
     * Only showToast uses this shared toast: after the first call, its title and message views are
     * overwritten and the same toast is shown again instead of a new one being built.
     */
    public static Toast mToast;

    /**
     * Missing fields throw JSONException to the caller. When AppActivity.FLAG is set and the
     * screen is on, the payload is also passed to PushJNI.pushData before the toast is shown.
     */
    public static void gcmShowToast(final Context context, final JSONObject data, Boolean plain) throws Exception{

        String title = data.getString("title");
        String msg_title = data.getString("msg_title");
        String alert = data.getString("alert");
        int type = data.getInt("type");

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = pm.isScreenOn();

        if (AppActivity.FLAG && isScreenOn) {
            PushJNI.pushData(data);
        }

        Toast toast = null;
        if (plain == true) {//앱 실행 상태면
            toast = makeToast(context, msg_title, alert, true);
        }else{
            toast = makeToast(context, title, alert, false);
        }

        // For type 9, the toast below is shown immediately, and a background thread kills this
        // process 4000 ms later if AppActivity.FLAG is still true at that point.
        if (type == 9) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(4000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (AppActivity.FLAG) {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }
            }).start();
        }

        toast.show();
    }

    /**
     * Same layout choice as gcmShowToast, without PushJNI forwarding or type handling; "title" is
     * read even when the plain layout is used, so a missing field still throws.
     */
    public static void localShowToast(final Context context, final JSONObject data, Boolean plain) throws Exception{

        String title = data.getString("title");
        String msg_title = data.getString("msg_title");
        String alert = data.getString("alert");
        Toast toast = null;
        if (plain == true) {
            toast = makeToast(context, msg_title, alert, true);
        }else{
            toast = makeToast(context, title, alert, false);
        }

        toast.show();
    }

    public static void showToast(final Context context, String title, String message) {
        if ( mToast == null ) {
            mToast = makeToast(context, title, message, true);
        } else {
            View toastView = mToast.getView();

            TextView toastTitle = (TextView) toastView.findViewById(R.id.Toast_Title);
            TextView toastMsg = (TextView) toastView.findViewById(R.id.Toast_Message);

            toastTitle.setText(title);
            toastMsg.setText(message);
        }

        mToast.show();
    }

    /**
     * Each call builds a new toast, so achievement toasts queue instead of replacing one another.
     */
    public static void showAchievementToast(final Context context, String title, String message, int level) {
        Toast toast = makeAchievementToast(context, title, message, level);
        toast.show();
    }

    /**
     * The text passed to Toast.makeText is only a placeholder; setView replaces it with the
     * inflated layout.
     */
    private static Toast makeToast(Context context, String title, String message, Boolean plain) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View layout;
        if (plain) {
            layout = inflater.inflate( R.layout.toastview, null );
        } else {
            layout = inflater.inflate( R.layout.toastview_icon, null );
        }

        LinearLayout toastLayout = (LinearLayout) layout.findViewById( R.id.Toast_Layout );

        if (!plain) {
            ImageView toastIcon = (ImageView) layout.findViewById( R.id.Toast_Icon );
            // Only the icon layout has Toast_Icon, which is why this lookup is skipped for plain
            // toasts.
            toastIcon.setImageResource(R.drawable.icon);
        }

        TextView toastTitle = (TextView) layout.findViewById( R.id.Toast_Title );
        toastTitle.setTextColor(Color.GREEN);
        toastTitle.setText(title);

        TextView toastMsg = (TextView) layout.findViewById( R.id.Toast_Message );
        toastMsg.setTextColor(Color.WHITE);
        toastMsg.setText(message);

        Toast toast = Toast.makeText(context, "Toast", Toast.LENGTH_SHORT);
        toast.setView( toastLayout );
        toast.setGravity( Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 24);

        return toast;
    }

    private static Toast makeAchievementToast(Context context, String title, String message, int level) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View layout = inflater.inflate( R.layout.toastview_achievement, null );
        LinearLayout toastLayout = (LinearLayout) layout.findViewById( R.id.Toast_Layout );
        ImageView toastIcon = (ImageView) layout.findViewById(R.id.Toast_Achievement);
        // Levels 2 to 5 select the matching star image; any other value, such as 0, 1 or 6, keeps
        // star_1.
        int score_icon = R.drawable.star_1;
        switch(level) {
            case 2: score_icon = R.drawable.star_2; break;
            case 3: score_icon = R.drawable.star_3; break;
            case 4: score_icon = R.drawable.star_4; break;
            case 5: score_icon = R.drawable.star_5; break;
        }
        toastIcon.setImageResource(score_icon);


        TextView toastTitle = (TextView) layout.findViewById( R.id.Toast_Title );
        toastTitle.setText(title);
        toastTitle.setTextColor(Color.GREEN);

        TextView toastMsg = (TextView) layout.findViewById( R.id.Toast_Message );
        toastMsg.setText(message);
        toastMsg.setTextColor(Color.WHITE);


        Toast toast = Toast.makeText(context, "Toast", Toast.LENGTH_SHORT);
        toast.setView( toastLayout );
        toast.setGravity( Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 24);

        return toast;
    }

}
