/*
 * Runs a one-shot photo flow for native code: a broadcast request chooses the album or the camera,
 * the image is copied or captured into a temp file, and a crop activity returns a square bitmap.
 * The bitmap's PNG bytes are then posted, inside the caller's JSON, to a URL. onActivityResult
 * drives each step by request code, and onScanCompleted resumes the camera path once the media
 * scanner has handled the file. The user data, URL, temp file name and encoded photo live in
 * static fields mirrored into the private "photo" preferences, and each getter refills its field
 * from there when it is null. The HTTP reply arrives through MyHandler, which calls successWithImg
 * or fail; both report to ImagePickerJNI, run cleanUp and finish the activity.
 */
package gamecenter.jni;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import com.garrifen.buger.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import util.http.HttpJob;
import util.http.KBase64;

public class ImagePickerActivity extends Activity implements MediaScannerConnection.OnScanCompletedListener {
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; they must
	 * stay distinct so each result reaches exactly one branch.
	 */
	public static final int PICK_FROM_ALBUM 	= 11;
	public static final int PICK_FROM_CAMERA 	= 12;
	public static final int CROP_IMAGE 			= 13;

	/**
	 * Set true in onCreate and false in onDestroy; being public and static, it can be read without
	 * an instance.
	 */
	public static boolean IsActive 				= false;
	public static int count;

	/**
	 * PNG bytes of the cropped image, set only when compression succeeds; successWithImg rebuilds
	 * it from the Base64 copy in preferences when it is null.
	 */
	private static byte[] img;
	/**
	 * The JSON text that becomes the POST body and the target URL both come from the request
	 * broadcast and are also saved under gc_photo_user_data and gc_photo_url.
	 */
	private static String userdata;
	private static String url;

	/**
	 * Cached content Uri for the temp file, reset to null whenever a new name is generated and
	 * built lazily by getTempFileUri.
	 */
	private static Uri tempFileUri;
	private static String tempFileName;

	/**
	 * Keeps the activity only through a WeakReference; if it has already been collected, the reply
	 * is dropped. Any what value other than HTTP_SUCCESS counts as failure.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<ImagePickerActivity> activity;

		public MyHandler(ImagePickerActivity activity) {
			this.activity = new WeakReference<ImagePickerActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ImagePickerActivity target = activity.get();

			if (target != null) {
				if (msg.what == HttpJob.HTTP_SUCCESS) {
					Log.d("DS", "Send SUCCESS");
					target.successWithImg();
				} else {
					Log.d("DS", "Send FAIL");
					target.fail();
				}
			}
		}
	}

	/**
	 * Given to HttpJob, which reports the request outcome back through it.
	 */
	private final Handler handler = new MyHandler(this);

	// mode 0 picks from the album, mode 1 takes a photo with the camera
	private BroadcastReceiver mMsgRcvr = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("DS", "receive");

			// Both extras are stored in the statics and in preferences; later steps read them
			// through getters that fall back to preferences.
			setUserData(intent.getStringExtra("data"));
			setUrl(intent.getStringExtra("url"));

			// Each request gets a fresh temp name and a cleared Uri, so the camera output and the
			// crop input for this request share one file.
			genTempFileName();

			// -1 is returned when the extra is missing; that falls into the last branch, which
			// starts nothing.
			int mode = intent.getIntExtra("mode", -1);

			Log.d("DS", "user data = " + userdata);
			Log.d("DS", "url = " + url);
			Log.d("DS", "mode = " + mode);

			if (mode == 0) {
				Intent i = new Intent();
				i.setType("image/*");
				i.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(Intent.createChooser(i, getResources().getString(R.string.photo)), PICK_FROM_ALBUM);
				Log.d("DS", "start pick from album");
			} else if (mode == 1) {
				Intent i = new Intent();
				i.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
				// With EXTRA_OUTPUT the camera writes the full image into the temp file, so the
				// PICK_FROM_CAMERA result may carry null data.
				i.putExtra(MediaStore.EXTRA_OUTPUT, getTempFileUri());
				startActivityForResult(Intent.createChooser(i, getResources().getString(R.string.photo)), PICK_FROM_CAMERA);
				Log.d("DS", "start pick from cam");
			} else {
				Log.d("DS", "not mode -1");
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("DS", "create");

		IsActive = true;
	}

	protected void onDestroy() {
		super.onDestroy();

		IsActive = false;
		Log.d("DS", "destory");
	}

    protected void onResume() {
        super.onResume();
        Log.d("DS", "resume");

        Log.d("DS", "register receiver");
        // Registered on every resume and unregistered in onStop, so requests are received only
        // while the activity is started.
        IntentFilter filter = new IntentFilter("kr.co.sonew.getphoto");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mMsgRcvr, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Below Android 13, only apps signed like this one may send the request.
            registerReceiver(mMsgRcvr, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    protected void onPause() {
        super.onPause();
        Log.d("DS", "pause");
    }

    protected void onStop() {
    	super.onStop();
    	Log.d("DS", "stop");

    	Log.d("DS", "unregister receiver");
        unregisterReceiver(mMsgRcvr);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("DS", "config changed");
    }

    /**
     * Dispatches on requestCode: album and camera results both lead to a crop request, and only a
     * crop result leads to the upload; every error path ends in fail().
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);

    	if(requestCode == PICK_FROM_ALBUM) {
    		Log.d("DS", "AR - PICK FROM ALBUM");

    		if(resultCode == RESULT_OK && data != null) {
				try {
					Uri currImageURI = data.getData();

					// An ACTION_GET_CONTENT result without a Uri gives nothing to copy.
					if (currImageURI == null) {
						Log.d("DS", "DS - PICK FROM ALBUM URL");
						fail();
						return;
					}

					Log.d("DS", "1");

					Log.d("DS", "11 " + getTempFileName());

					// Copies the picked content into the temp file with a 1 KB buffer;
					// try-with-resources closes both streams even when a read or write throws, and
					// the catches below route any exception to fail().
					try (InputStream in = getContentResolver().openInputStream(currImageURI);
						 FileOutputStream out = new FileOutputStream(new File(getTempFileName()))) {
						Log.d("DS", "2");

						byte[] buffer = new byte[1024];
						int read;
						while ((read = in.read(buffer)) != -1) {
							out.write(buffer, 0, read);
						}
					}

					Log.d("DS", "3");

					Intent i = new Intent();
					// The crop works on the app's own temp file, not the picked Uri, and grants
					// read access so the crop app can open it. The extras ask for a 1:1 crop
					// scaled to 130x130 and returned inline as a Bitmap under "data", which the
					// CROP_IMAGE branch reads.
					i.setDataAndType(getTempFileUri(), "image/*");
					i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

					i.putExtra("outputX", 130);
					i.putExtra("outputY", 130);
					i.putExtra("aspectX", 1);
					i.putExtra("aspectY", 1);
					i.putExtra("scale", true);
					i.putExtra("return-data", true);
					i.putExtra("crop", "true");
					i.setAction("com.android.camera.action.CROP");

					Log.d("DS", "4");

					startActivityForResult(Intent.createChooser(i, getResources().getString(R.string.photo)), CROP_IMAGE);
					Log.d("DS", "start crop");
				} catch (FileNotFoundException e) {
					Log.d("DS", "DS - PICK FROM ALBUM FF " + e.toString());
					fail();
				} catch (IOException e) {
					Log.d("DS", "DS - PICK FROM ALBUM IO " + e.toString());
					fail();
				} catch (Exception e) {
					Log.d("DS", "DS - PICK FROM ALBUM E " + e.toString());
					fail();
				}
    		} else {
    			Log.d("DS", "DS - PICK FROM ALBUM NULL + " + resultCode);
    			fail();
    		}
        } else if (requestCode == PICK_FROM_CAMERA) {
        	if (resultCode != RESULT_OK) {
        		Log.d("DS", "DS - PICK FROM CAMEAR FAIL");
    			fail();
        	} else {
        		if (data == null) {
        			// the camera saved into the temp file; scan it before cropping
        			String[] paths = { getTempFileName() };
        			String[] mimeTypes = { "image/jpeg" };

        			MediaScannerConnection.scanFile(getApplicationContext(), paths, mimeTypes, this);
        		} else {
        			// The camera returned an Intent, but the crop still reads the temp file rather
        			// than anything inside data.
        			Intent i = new Intent();
					i.setDataAndType(getTempFileUri(), "image/*");
					i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

					i.putExtra("outputX", 130);
					i.putExtra("outputY", 130);
					i.putExtra("aspectX", 1);
					i.putExtra("aspectY", 1);
					i.putExtra("scale", true);
					i.putExtra("return-data", true);
					i.putExtra("crop", "true");
					i.setAction("com.android.camera.action.CROP");

					startActivityForResult(Intent.createChooser(i, getResources().getString(R.string.photo)), CROP_IMAGE);
        		}
        	}
        } else if(requestCode == CROP_IMAGE) {
        	Log.d("DS", "AR - Crop Image");

        	if (resultCode == RESULT_OK && data != null) {
        		// Null when the crop app returns no inline bitmap; that case is handled next.
        		Bitmap cropped = (Bitmap) data.getParcelableExtra("data");

        		if (cropped == null) {
        			Log.d("DS", "DS - CROP IMAGE FAIL NO DATAS");
        			fail();
        			return;
        		}

        		ByteArrayOutputStream out = new ByteArrayOutputStream();
        		// PNG is lossless, so the quality value 100 has no effect; compress returns false
        		// when the bitmap cannot be written.
        		boolean r = cropped.compress(Bitmap.CompressFormat.PNG, 100, out);

        		if (r) {
        			img = out.toByteArray();

        			Log.d("DS", "DS SEND");

        			try {
        				// Base64.DEFAULT inserts line breaks every 76 characters; the same text is
        				// stored in preferences and placed in the JSON.
        				String data64 = Base64.encodeToString(img, Base64.DEFAULT);

        				SharedPreferences pref = getSharedPreferences("photo", MODE_PRIVATE);
        				SharedPreferences.Editor e = pref.edit();

        				e.putString("gc_photo_data", data64);
        				// commit writes synchronously, so the stored copy exists before the
        				// request starts; successWithImg reads it back when img is null.
        				e.commit();

        				// getUserData must hold a JSON object text; put adds or replaces the photo
        				// key, and a parse failure goes to fail().
        				JSONObject jso = new JSONObject(getUserData());
        				jso.put("photo", data64);

        				// The JSON text is encoded with KBase64 and sent as a POST body; the
        				// activity stays open until handler delivers the result.
        				new HttpJob(getUrl(), "", KBase64.encode(jso.toString()), "post", handler).start();
        			} catch (JSONException e) {
        				Log.d("DS", "JSON EX");
        				fail();
        			}
        		} else {
        			Log.d("DS", "DS COMPRESS");
        			fail();
        		}

        		try {
        			// Closing a ByteArrayOutputStream does not affect the bytes already copied
        			// into img; an error here is only logged.
        			out.close();
        		} catch (IOException e) {
        			Log.d("DS", "DS CLOSE " + e.toString());
        		}
        	} else {
        		Log.d("DS", "DS - CROP IMAGE FAIL + " + resultCode);
        		fail();
        	}
    	}
    }

    /**
     * Notifies native code before cleanUp clears the stored state, then finishes with
     * RESULT_CANCELED. Reached from every error branch and from MyHandler on a non-success reply.
     */
    public void fail() {
    	ImagePickerJNI.handleOnFail();
    	cleanUp();
        setResult(RESULT_CANCELED);
    	finish();
    }

    /**
     * Called from MyHandler after a successful POST; img is normally still set from the crop step,
     * and otherwise it is decoded from the stored Base64 text.
     */
    public void successWithImg() {
    	if (img == null) {
    		SharedPreferences pref = getSharedPreferences("photo", MODE_PRIVATE);
    		String data64 = pref.getString("gc_photo_data", "");
    		img = Base64.decode(data64, Base64.DEFAULT);

    		Log.d("DS", "success but img null so get from pref + " + data64);
    	}

    	success(img);
    }

    /**
     * The parameter shadows the static img, so the fallback here only changes the local copy that
     * is passed to native code.
     */
    private void success(byte[] img) {
    	if (img == null) {
    		Log.d("DS", "null again.....");

    		SharedPreferences pref = getSharedPreferences("photo", MODE_PRIVATE);
    		String data64 = pref.getString("gc_photo_data", "");
    		img = Base64.decode(data64, Base64.DEFAULT);
    	}

    	try {
    		// An exception from the native callback is only logged, so cleanUp and finish still
    		// run.
    		ImagePickerJNI.handleOnComplete(img, img.length);
    	} catch (Exception e) {
    		Log.d("DS", "comp error " + e.toString());
    	}

        cleanUp();
        finish();
    }

    /**
     * Deletes the temp file, blanks every key this class writes in the photo preferences and nulls
     * the name and Uri statics. img, userdata and url keep their values until the next request
     * overwrites them.
     */
    private void cleanUp() {
    	try {
    		File f = new File(getTempFileName());

    		if (f.exists()) {
    			if (f.delete()) {
    				Log.d("DS", "DS - CLEANUP");
    			}
    		}
    	} catch (Exception e) {
    		Log.d("DS", "cleanup - " + e.toString());
    	}

    	SharedPreferences pref = getSharedPreferences("photo", MODE_PRIVATE);
    	SharedPreferences.Editor e = pref.edit();
    	e.putString("gc_photo_tempname", "");
    	e.putString("gc_photo_user_data", "");
    	e.putString("gc_photo_url", "");
    	e.putString("gc_photo_data", "");
    	e.commit();

    	tempFileName = null;
    	tempFileUri = null;
    }

    private void genTempFileName() {
    	// With a clock of 123456 ms the name becomes the external files directory path followed by
    	// /tmp_123456; it is also stored under gc_photo_tempname.
    	tempFileName = getExternalFilesDir(null) + "/tmp_" + System.currentTimeMillis();

    	SharedPreferences pref = getSharedPreferences("photo", MODE_PRIVATE);
    	SharedPreferences.Editor e = pref.edit();
    	e.putString("gc_photo_tempname", tempFileName);
    	e.commit();

    	// getTempFileUri makes the Uri for the new name.
    	tempFileUri = null;
    	Log.d("DS", "dest " + tempFileName);
    }

    private String getTempFileName() {
    	// When the static is null, the stored name is used; after cleanUp that stored value is
    	// blank.
    	if (tempFileName == null) {
    		SharedPreferences pref = getSharedPreferences("photo", MODE_PRIVATE);
        	tempFileName = pref.getString("gc_photo_tempname", "");
    	}

    	return tempFileName;
    }

    private Uri getTempFileUri() {
    	if (tempFileUri == null) {
    		// Built once per temp name and then reused by the camera request and every crop
    		// request.
    		tempFileUri = ImagePickerJNI.getShareableUri(this, new File(getTempFileName()));
    	}

    	return tempFileUri;
    }

    /**
     * Writes both the static and its preference key with commit, matching the fallback in
     * getUserData.
     */
    private void setUserData(String data) {
    	userdata = data;

    	SharedPreferences pref = getSharedPreferences("photo", MODE_PRIVATE);
    	SharedPreferences.Editor e = pref.edit();
    	e.putString("gc_photo_user_data", userdata);
    	e.commit();
    }

    private String getUserData() {
    	if (userdata == null) {
    		SharedPreferences pref = getSharedPreferences("photo", MODE_PRIVATE);
        	userdata = pref.getString("gc_photo_user_data", "");
    	}

    	return userdata;
    }

    /**
     * Same dual write as setUserData, read back by getUrl.
     */
    private void setUrl(String data) {
    	url = data;

    	SharedPreferences pref = getSharedPreferences("photo", MODE_PRIVATE);
    	SharedPreferences.Editor e = pref.edit();
    	e.putString("gc_photo_url", data);
    	e.commit();
    }

    private String getUrl() {
    	if (url == null) {
    		SharedPreferences pref = getSharedPreferences("photo", MODE_PRIVATE);
        	url = pref.getString("gc_photo_url", "");
    	}

    	return url;
    }

	@Override
	public void onScanCompleted(String path, Uri uri) {
		if (uri != null) {
			Log.d("DS", "scan complete - " + getRealPathFromURI(this, uri));

			Intent i = new Intent();
			i.setDataAndType(getTempFileUri(), "image/*");
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			i.putExtra("outputX", 130);
			i.putExtra("outputY", 130);
			i.putExtra("aspectX", 1);
			i.putExtra("aspectY", 1);
			i.putExtra("scale", true);
			i.putExtra("return-data", true);
			i.putExtra("crop", "true");
			i.setAction("com.android.camera.action.CROP");

			startActivityForResult(Intent.createChooser(i, getResources().getString(R.string.photo)), CROP_IMAGE);
			Log.d("DS", "start crop");
		} else {
			Log.d("DS", "scan failed");

			Intent i = new Intent();
			i.setDataAndType(getTempFileUri(), "image/*");
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			i.putExtra("outputX", 130);
			i.putExtra("outputY", 130);
			i.putExtra("aspectX", 1);
			i.putExtra("aspectY", 1);
			i.putExtra("scale", true);
			i.putExtra("return-data", true);
			i.putExtra("crop", "true");
			i.setAction("com.android.camera.action.CROP");

			startActivityForResult(Intent.createChooser(i, getResources().getString(R.string.photo)), CROP_IMAGE);
			Log.d("DS", "start crop");
		}
	}

	private Uri getLastPicture() {
	    final String[] imageColumns = { MediaStore.Images.Thumbnails._ID, MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.KIND, MediaStore.Images.Thumbnails.DATA };
	    final String imageOrderBy = MediaStore.Images.Thumbnails._ID + " DESC";
	    final String imageWhere = MediaStore.Images.Thumbnails.KIND + "=" + MediaStore.Images.Thumbnails.MINI_KIND;

	    final Cursor imageCursor = managedQuery(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, imageColumns, imageWhere, null, imageOrderBy);

	    long imageId = 0L, imageThumbId = 0L;
	    String imagePath;

	    try {
	    	imageCursor.moveToFirst();

	        imageId = imageCursor.getLong(imageCursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.IMAGE_ID));
	        imageThumbId = imageCursor.getLong(imageCursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails._ID));
	        imagePath = imageCursor.getString(imageCursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA));
	    } finally {
	    	imageCursor.close();
	    }

	    final String[] imageColumns2 = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
	    final String imageOrderBy2 = MediaStore.Images.Media._ID + " DESC";

	    final Cursor imageCursor2 = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns2, null, null, imageOrderBy2);

	    try {
	    	imageCursor2.moveToFirst();

	        imagePath = imageCursor2.getString(imageCursor2.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
	    } finally {
	    	imageCursor2.close();
	    }

	    Uri imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
	    Uri.withAppendedPath(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, String.valueOf(imageThumbId));
	    return imageUri;
	}

	/**
	 * Queries the DATA column for the given Uri and returns the first row's value, closing the
	 * cursor in finally. In the shown code it is used only for the log line in onScanCompleted.
	 */
	public String getRealPathFromURI(Context context, Uri contentUri) {
	    Cursor cursor = null;
	    try { 
	        String[] proj = { MediaStore.Images.Media.DATA };
	        cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
	        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        cursor.moveToFirst();
	        return cursor.getString(column_index);
	    } finally {
	        if (cursor != null) {
	            cursor.close();
	        }
	    }
	}
}
