/*
 * Opens Android share sheets for text, mail and images. The targeted methods ask the private
 * get*Intent helpers to probe a fixed list of client packages. They collect the intents that
 * resolve and open a chooser: the first match is its main target and the rest are extra initial
 * entries. The *AllApp methods instead open a chooser over every activity that accepts the MIME
 * type. Init must run first, because every method reads the static activity and handler. Images
 * travel as FileProvider content URIs with read permission granted to the receiver.
 */
package gamecenter.jni;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareJNI {
    public static final String TAG = "ShareJNI";

    /**
     * Set only by Init and read by every share method, so calling one before Init throws a
     * NullPointerException.
     */
    private static Activity mainActivity = null;
    /**
     * Used only by the targeted methods, to post the fallback toast.
     */
    private static Handler mainHandler = null;
    
    static public void Init(Activity act, Handler han) {
        mainActivity = act;
        mainHandler = han;
    }

    /**
     * text becomes EXTRA_SUBJECT and msg becomes EXTRA_TEXT; the packages are probed in a fixed
     * order, and that order decides which match becomes the chooser's main target.
     */
    static public void shareText( final String text, final String msg ) {
        Log.d(TAG, "shareText: " + text + ", " + msg);

        // Holds only the intents that resolved, in probe order.
        List shareIntents = new ArrayList();

        // Twitter
        Intent twitter = getShareTextIntent("com.twitter.android", text, msg);
        if (twitter != null) {
            shareIntents.add(twitter);
        }

        // LINE
        Intent line = getShareTextIntent("jp.naver.line.android", text, msg);
        if (line != null) {
            shareIntents.add(line);
        }

        // Facebook
        Intent facebook = getShareTextIntent("com.facebook.katana", text, msg);
        if (facebook != null) {
            shareIntents.add(facebook);
        }

        // Instagram
        Intent instagram = getShareTextIntent("com.instagram.android", text, msg);
        if (instagram != null) {
            shareIntents.add(instagram);
        }

        // With no match, remove(0) on the empty list throws IndexOutOfBoundsException and the
        // catch shows the toast; with only the second and fourth packages installed, the second
        // becomes the target and the fourth the single initial intent.
        try {
            Intent shareIntent = Intent.createChooser(
                    (Intent)shareIntents.remove(0), "Share text");
            // EXTRA_INITIAL_INTENTS adds the remaining matches as extra entries ahead of the
            // chooser's own list.
            shareIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    (Parcelable[])shareIntents.toArray(new Parcelable[]{}));
            mainActivity.startActivity(shareIntent);
        } catch(Exception e) {
            // Posted with zero delay, so the toast is made on the handler's thread as soon as its
            // queue reaches it.
            mainHandler.postDelayed( new Runnable() {
                public void run() {
                    Toast.makeText(mainActivity, "There are no share clients installed.",
                            Toast.LENGTH_SHORT).show();
                }
            }, 0);
        }        
    }

    /**
     * address goes into EXTRA_EMAIL as a one-element array, text into EXTRA_SUBJECT and msg into
     * EXTRA_TEXT.
     */
    static public void shareMail( final String address, final String text, final String msg ) {
        Log.d(TAG, "shareMail: " + address + ", " + text + ", " + msg);

        List shareIntents = new ArrayList();

        // AndroidMail
        Intent email = new Intent(android.content.Intent.ACTION_SEND);
        email.setType("message/rfc822");
        // The built-in mail package is pinned and probed directly here, not through
        // getShareMailIntent; when it resolves it is added first and so becomes the chooser
        // target.
        email.setPackage("com.android.email");
        PackageManager pm = mainActivity.getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(email, 0);
        // Extras are attached only after the probe succeeds; an unresolved intent is dropped.
        if (resInfo != null && !resInfo.isEmpty()) {
            email.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
            email.putExtra(Intent.EXTRA_SUBJECT, text);
            email.putExtra(Intent.EXTRA_TEXT, msg);
            shareIntents.add(email);
        }

        // Gmail
        Intent gmail = getShareMailIntent("com.google.android.gm", address, text, msg);
        if (gmail != null) {
            shareIntents.add(gmail);
        }

        // Same chooser rules as shareText: first match is the target, the rest are initial
        // intents, and an empty list ends in the toast.
        try {
            Intent shareIntent = Intent.createChooser(
                    (Intent)shareIntents.remove(0), "Share mail");
            shareIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    (Parcelable[])shareIntents.toArray(new Parcelable[]{}));
            mainActivity.startActivity(shareIntent);
        } catch(Exception e) {
            mainHandler.postDelayed( new Runnable() {
                public void run() {
                    Toast.makeText(mainActivity, "There are no share clients installed.",
                            Toast.LENGTH_SHORT).show();
                }
            }, 0);
        }
    }

    /**
     * path must lie under a root the app's FileProvider serves, since each helper call turns it
     * into a content URI.
     */
    static public void shareImage( final String path, final String text, final String msg ) {
        Log.d(TAG, "sendImage: " + path + ", " + text + ", " + msg);

        List shareIntents = new ArrayList();

        // Twitter
        Intent twitter = getShareImageIntent("com.twitter.android", path, text, msg);
        if (twitter != null) {
            shareIntents.add(twitter);
        }

        // LINE
        Intent line = getShareImageIntent("jp.naver.line.android", path, text, msg);
        if (line != null) {
            shareIntents.add(line);
        }

        // Facebook
        Intent facebook = getShareImageIntent("com.facebook.katana", path, text, msg);
        if (facebook != null) {
            shareIntents.add(facebook);
        }

        // Instagram
        Intent instagram = getShareImageIntent("com.instagram.android", path, text, msg);
        if (instagram != null) {
            shareIntents.add(instagram);
        }

        // As in shareText, no match means remove(0) throws and the toast is posted.
        try {
            Intent shareIntent = Intent.createChooser(
                    (Intent)shareIntents.remove(0), "Share image");
            shareIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    (Parcelable[])shareIntents.toArray(new Parcelable[]{}));
            mainActivity.startActivity(shareIntent);
        } catch(Exception e) {
            mainHandler.postDelayed( new Runnable() {
                public void run() {
                    Toast.makeText(mainActivity, "There are no share clients installed.",
                            Toast.LENGTH_SHORT).show();
                }
            }, 0);
        }
    }

    /**
     * Offers every activity that accepts text/plain ACTION_SEND, with no package probing.
     */
    static public void shareTextAllApp( final String text, final String msg ) {
        Log.d(TAG, "shareTextAllApp: " + text + ", " + msg);

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, text);
        shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
        // ActivityNotFoundException is the only failure caught here, and the toast is made on the
        // calling thread rather than posted to the handler.
        try {
            mainActivity.startActivity(Intent.createChooser(shareIntent, "Share text"));
        }
        catch (ActivityNotFoundException e){
            Toast.makeText(mainActivity, "There are no share clients installed.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    static public void shareMailAllApp( final String address, final String text, final String msg ) {
        Log.d(TAG, "shareMailAllApp: " + address + ", " + text + ", " + msg);

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // message/rfc822 narrows the chooser to apps that register for that MIME type.
        shareIntent.setType("message/rfc822");
        shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, text);
        shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
        try {
            mainActivity.startActivity(Intent.createChooser(shareIntent, "Send mail"));
        }
        catch (ActivityNotFoundException e){
            Toast.makeText(mainActivity, "There are no email clients installed.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    static public void shareImageAllApp( final String path, final String text, final String msg ) {
        Log.d(TAG, "sendImageAllApp: " + path + ", " + text + ", " + msg);
        File file = new File(path);
        // For package "a.b" the authority is "a.b.fileprovider", which must match a provider the
        // app declares.
        String authority = mainActivity.getPackageName() + ".fileprovider";
        Uri uri = FileProvider.getUriForFile(mainActivity, authority, file);

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // Lets the receiving app read the content URI it is handed.
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, text);
        shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
        try {
            mainActivity.startActivity(Intent.createChooser(shareIntent, "Share image"));
        }
        catch (ActivityNotFoundException e){
            Toast.makeText(mainActivity, "There are no share clients installed.",
                    Toast.LENGTH_SHORT).show();
        }
    }


    // Intent
    private static Intent getShareTextIntent(String clientName, String text, String msg) {
        // Queries every activity that accepts text/plain ACTION_SEND and pins the intent to the
        // first one whose package matches clientName; returns null when none does.
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        PackageManager pm = mainActivity.getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);
        if (resInfo == null) {
            return null;
        }

        boolean set = false;
        for (ResolveInfo info : resInfo) {
            // Only the installed name is lowercased, so clientName must already be lowercase to
            // match.
            if (info.activityInfo.packageName.toLowerCase().equals(clientName)) {
                intent.putExtra(Intent.EXTRA_SUBJECT, text);
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                // setPackage restricts the intent to that app, so the chooser entry opens it
                // directly.
                intent.setPackage(info.activityInfo.packageName);
                set = true;
                break;
            }
        }
        if (!set) {
            return null;
        }

        return intent;
    }

    private static Intent getShareMailIntent(String clientName,
            String address, String text, String msg) {
        // Same search as getShareTextIntent, over activities that accept message/rfc822.
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        PackageManager pm = mainActivity.getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);
        if (resInfo == null) {
            return null;
        }

        boolean set = false;
        for (ResolveInfo info : resInfo) {
            if (info.activityInfo.packageName.toLowerCase().equals(clientName)) {
                // EXTRA_EMAIL expects an array, so the single address is wrapped in one.
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
                intent.putExtra(Intent.EXTRA_SUBJECT, text);
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                intent.setPackage(info.activityInfo.packageName);
                set = true;
                break;
            }
        }
        if (!set) {
            return null;
        }

        return intent;
    }

    private static Intent getShareImageIntent(String clientName,
            String path, String text, String msg) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("image/*");
        PackageManager pm = mainActivity.getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);
        if (resInfo == null) {
            return null;
        }

        File file = new File(path);
        String authority = mainActivity.getPackageName() + ".fileprovider";
        // Built before the search, so an unusable path fails here even when no client matches.
        Uri uri = FileProvider.getUriForFile(mainActivity, authority, file);

        boolean set = false;
        for (ResolveInfo info : resInfo) {
            if (info.activityInfo.packageName.toLowerCase().equals(clientName)) {
                // The read grant is needed because the receiver otherwise cannot open the content
                // URI.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.putExtra(Intent.EXTRA_SUBJECT, text);
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                intent.setPackage(info.activityInfo.packageName);
                set = true;
                break;
            }
        }
        if (!set) {
            return null;
        }

        return intent;
    }
}
