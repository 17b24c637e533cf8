/*
 * Stand-in for androidx.core's FileProvider (served only as an AAR), the manifest's provider.
 * getUriForFile maps a file under the app's files, cache or external files folder to
 * content://<authority>/<root>/<relative path>, and any other file is refused.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

public class FileProvider extends ContentProvider {

    private static File[] roots(Context context) {
        return new File[] { context.getFilesDir(), context.getCacheDir(), context.getExternalFilesDir(null) };
    }

    private static final String[] ROOT_NAMES = { "files", "cache", "external_files" };

    public static Uri getUriForFile(Context context, String authority, File file) {
        File[] roots = roots(context);
        try {
            String path = file.getCanonicalPath();
            for (int i = 0; i < roots.length; i++) {
                if (roots[i] == null) {
                    continue;
                }
                String root = roots[i].getCanonicalPath() + "/";
                if (path.startsWith(root)) {
                    return new Uri.Builder().scheme("content").authority(authority)
                            .appendPath(ROOT_NAMES[i]).appendEncodedPath(Uri.encode(path.substring(root.length()), "/"))
                            .build();
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve " + file, e);
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + file);
    }

    @Override
    public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }

    @Override
    public String getType(Uri uri) { return null; }

    @Override
    public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
