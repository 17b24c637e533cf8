/*
 * Bridges native code to Android image picking: native code starts an album pick, a camera capture
 * or a broadcast-driven picker activity, and each result comes back through onActivityResult,
 * which the host activity must forward together with onRequestPermissionsResult. Init must run
 * first, because every path uses the stored activity and handler. Each album or camera pick first
 * creates a temp file path and a shareable Uri in static fields, which the crop step writes to or
 * reads from. The final image is decoded, re-encoded as JPEG and passed to nativeOnComplete, or
 * nativeOnFail is called instead; both callbacks run on the handler and then delete the temp file.
 */
package gamecenter.jni;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.garrifen.buger.R;
import com.yalantis.ucrop.UCrop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import jni.MyDeviceJNI;

public class ImagePickerJNI {

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult;
	 * DIRECT_SEND_IMG is only matched there, since no call in this class starts an activity with
	 * it.
	 */
	public static final int PICK_FROM_ALBUM = 1;
	public static final int PICK_FROM_CAMERA = 2;
	public static final int CROP_IMAGE = 3;
	public static final int DIRECT_SEND_IMG = 4;

	final static String TAG = "ImagePickerJNI";

	/**
	 * Set by Init; native callbacks, the permission dialog and the broadcast are all posted
	 * through this handler.
	 */
	private static Handler mainHandler;
	private static Activity mainActivity;

	/**
	 * Path and Uri of the current pick's temp file, replaced by genTempFileName on each pick; as
	 * static fields they describe only one pick at a time.
	 */
	private static String tempFileName;
	private static Uri tempFileUri;

	public static native void nativeOnFail();

	/**
	 * size is always the length of data at the calls in this class.
	 */
	public static native void nativeOnComplete(byte[] data, int size);

	/**
	 * May be null; the camera branch then crops directly instead of running a media scan.
	 */
	private static MediaScannerConnection.OnScanCompletedListener scannerListener;

	public static void Init(Activity activity, Handler handler, final MediaScannerConnection.OnScanCompletedListener listener) {
		mainHandler = handler;
		mainActivity = activity;
		scannerListener = listener;
	}

	public static void pickFromAlbum() {
		// From API 23 the runtime permission is checked first, so the pick goes on either in
		// internalCheckPermission or later in onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			internalCheckPermission();
			return;
		} else {
			internalPickFromAlbum();
		}


	}

	/**
	 * Matched in onRequestPermissionsResult, so the host activity must forward its permission
	 * results there.
	 */
	private static final int MY_PERMISSION_REQUEST_STORAGE = 100;

	private static void internalCheckPermission() {
		Log.i(TAG, "CheckPermission : " +
				ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.READ_EXTERNAL_STORAGE));
		if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.READ_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Permission is not granted; request it
			ActivityCompat.requestPermissions(mainActivity,
					new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
					MY_PERMISSION_REQUEST_STORAGE);
		} else {
			Log.e(TAG, "permission is already been granted.");
			internalPickFromAlbum();
			// Permission has already been granted
		}
	}

	private static void internalPickFromAlbum() {

		// The temp path must exist before the pick, because both album result branches write into
		// it.
		genTempFileName();

		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_PICK);
		// Wrapped in a chooser; the result returns to onActivityResult under PICK_FROM_ALBUM.
		mainActivity.startActivityForResult(Intent.createChooser(intent, mainActivity.getResources().getString(R.string.photo)), PICK_FROM_ALBUM);
	}

	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == MY_PERMISSION_REQUEST_STORAGE) {
			// If request is cancelled, the result arrays are empty.
			boolean ok =true;
			// A single denied entry counts as failure for the whole request.
			for (int i = 0; i < grantResults.length; i++) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
				{
					ok= false;
					break;
				}
			}

			if (ok)
			{
				internalPickFromAlbum();
			} else {
				Log.d(TAG, "Permission always deny");
				// Native code is told of the failure before the dialog appears, so the dialog only
				// guides the user to the settings.
				handleOnFail();
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
						alert.setTitle("Notice").setMessage("Storage permission denied. If you want to use it, you need to allow the permission directly in the settings.")
								.setNeutralButton("Settings", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
										// The package: Uri opens this app's details page, where
										// the permission can be switched on.
										intent.setData(Uri.parse("package:" + mainActivity.getPackageName()));
										mainActivity.startActivity(intent);
									}
								})
								.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {}
								}).setCancelable(false).create().show();
					}
				});
			}
		}
	}



	public static void onActivityResult(int requestCode, int resultCode,
										Intent data) {
		if (requestCode == PICK_FROM_ALBUM) {
			// A cancelled pick or a missing result intent ends the flow with a failure.
			if (resultCode != Activity.RESULT_OK || data == null) {
				Log.d(TAG, "PICK FROM ALBUM FAIL");
				handleOnFail();
				return;
			}

			// With no data Uri, the picker is expected to return a bitmap in the "data" extra
			// instead.
			if (data.getData() == null) {
				Log.d(TAG, "RESULT_DATA_BITMAP");
				Bitmap photo = (Bitmap) data.getParcelableExtra("data");
				if (photo != null) {
					try (FileOutputStream out = new FileOutputStream(new File(tempFileName))) {
						int dim = 1024;
						// Keeps the aspect ratio at width 1024, e.g. 2000x1500 gives
						// 1500*1024/2000 = 768, so 1024x768; a zero width throws, and the catch
						// below reports failure.
						int newDim = photo.getHeight() * dim / photo.getWidth();
						Bitmap bitmapResized = Bitmap.createScaledBitmap(photo, dim, newDim, true);
						bitmapResized.compress(Bitmap.CompressFormat.JPEG, 100, out);
						// The file must be fully written before cropImage hands it to a crop
						// activity.
						out.close();
						cropImage();

					} catch (Exception e) {
						Log.d(TAG, e.toString());
						handleOnFail();
					}
				} else {
					Log.d(TAG, "PICK FROM ALBUM FAIL + Bitmap is null");
					handleOnFail();
				}
			} else {
				Log.d(TAG, "RESULT_DATA_URI");
                // A Uri result is cropped by UCrop to a square of at most 1024x1024 into the temp
                // file, and comes back under CROP_IMAGE.
                UCrop.of(data.getData(), Uri.fromFile(new File(tempFileName)))
                        .withMaxResultSize(1024, 1024)
                        .withAspectRatio(1, 1)
                        .start(mainActivity, CROP_IMAGE);

			}

		} else if (requestCode == PICK_FROM_CAMERA) {
			if (resultCode != Activity.RESULT_OK) {
				Log.d(TAG, "PICK FROM CAMEAR FAIL");
				handleOnFail();
				return;
			}

			// Registers the captured JPEG with the media store; what happens next is decided by
			// the supplied listener.
			if (scannerListener != null) {
				String[] paths = new String[1];
				paths[0] = tempFileName;
				String[] mimeTypes = new String[1];
				mimeTypes[0] = "image/jpeg";

				MediaScannerConnection.scanFile(mainActivity.getApplicationContext(), paths,
						mimeTypes,
						scannerListener);
			} else {
				cropImage();
			}

		} else if (requestCode == CROP_IMAGE) {
			if (resultCode != Activity.RESULT_OK || data == null) {
				Log.d(TAG, "CROP IMAGE FAIL + " + resultCode);
				handleOnFail();
				return;
			}


			Bitmap bitmap = null;
			// The crop result arrives as an inline bitmap in "data" (a system crop with return-data
			// true), as UCrop's output URI read through UCrop.getOutput, or, from a system crop
			// asked for EXTRA_OUTPUT, as the image it wrote to tempFileUri.
			if (data.hasExtra("data")) {
				Log.d(TAG, "RESULT_DATA_EXTRA");
				bitmap = (Bitmap) data.getParcelableExtra("data");
			} else {

                // Prefers UCrop's output Uri, falling back to the temp Uri used by the system crop
                // branch.
                Uri output = UCrop.getOutput(data) != null ? UCrop.getOutput(data) : tempFileUri;
                if (output != null) {

					Log.d(TAG, "RESULT_DATA_URI");
					try {
						InputStream is = mainActivity.getContentResolver().openInputStream(output);
						bitmap = BitmapFactory.decodeStream(is);
						is.close();
					} catch (IOException e) {
						Log.d(TAG, e.toString());
					}
                    // Deletes the file behind the output Uri once decoded; cleanUp still removes
                    // the temp file after the native callback.
                    File f = new File(output.getPath());
                    if (f.exists()) {
                        f.delete();
                    }


				} else {
					Log.d(TAG, "RESULT_DATA_?");
				}
			}

			// Any branch that ended without a bitmap, including a failed decode, reports failure.
			if (bitmap == null) {
				Log.d(TAG, "CROP IMAGE FAIL + Bitmap is null");
				handleOnFail();
				return;
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// Re-encodes at quality 100, so native code always receives JPEG bytes, whatever the
			// crop produced.
			boolean bRet = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

			if (bRet != false) {
				byte[] byteArray = baos.toByteArray();
				handleOnComplete(byteArray, byteArray.length);
			} else {
				Log.d(TAG, "CROP IMAGE FAIL + Bitmap compress fail");
				handleOnFail();
			}
			try {
				baos.close();
			} catch (IOException e) {
				Log.d(TAG, "CLOSE " + e.toString());
			}
		} else if (requestCode == DIRECT_SEND_IMG) {
			if (resultCode != Activity.RESULT_OK || data == null) {
				Log.d(TAG, "DIRECT SEND IMAGE FAIL + " + resultCode);
				handleOnFail();
				return;
			}

			// The picker activity returns the finished image bytes in the "img" extra.
			byte[] bytes = data.getByteArrayExtra("img");
			handleOnComplete(bytes, bytes.length);

		}
	}

	public static void sendImg(final String url, final String data, final int mode) {
		Log.d("DS", "START DS");
		// Reset before each launch so ImagePickerActivity starts its count from zero.
		ImagePickerActivity.count = 0;

		Intent intent = new Intent(mainActivity, ImagePickerActivity.class);
		mainActivity.startActivity(intent);

		// Wait until the picker activity is up before broadcasting the request
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (!ImagePickerActivity.IsActive) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
				}
				CallGetPhoto callGetPhoto = new CallGetPhoto(url, data, mode);
				mainHandler.post(callGetPhoto);
				Log.d("DS", "Send Broadcast");
			}
		}).start();

	}

	public static String getTempFileName() {
		return tempFileName;
	}

	public static Uri getTempFileUri() {
		return tempFileUri;
	}

	/**
	 * EXTRA_OUTPUT makes the camera write the full image into the temp file that the crop step
	 * later reads.
	 */
	public static void pickFromCamera() {
		genTempFileName();

		Intent intent = new Intent();
		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, tempFileUri);
		mainActivity.startActivityForResult(Intent.createChooser(intent, mainActivity.getResources().getString(R.string.photo)), PICK_FROM_CAMERA);
	}

	/**
	 * Asks a system crop activity to square the temp image: from API 24 the first matching
	 * activity is targeted directly with Uri grants, below that a chooser is used.
	 */
	public static void cropImage() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Grants the fixed camera package access before the query, in addition to the grant
            // for the matched package below.
            mainActivity.grantUriPermission("com.android.camera",
                    tempFileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(tempFileUri, "image/*");

            List<ResolveInfo> list = mainActivity.getPackageManager().queryIntentActivities(intent, 0);

            int size = list.size();

            // When no crop activity exists, the flow stops here with a toast and a fail to native
            // code.
            if (size == 0) {
                Toast.makeText(mainActivity, "Canceled.", Toast.LENGTH_SHORT).show();
                handleOnFail();
                return;
            } else {

                mainActivity.grantUriPermission(list.get(0).activityInfo.packageName, tempFileUri	, Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                intent.putExtra("crop", "true");
                intent.putExtra("outputX", 160);
                intent.putExtra("outputY", 160);
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                intent.putExtra("scale", true);
                // Chooses whether the crop result comes back inline in the "data" extra or is
                // written to tempFileUri, the two sources the CROP_IMAGE branch reads.
                if ( isReturnData() )
				{
					intent.putExtra("return-data", true);
				}
                else {
                    intent.putExtra("return-data", false);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, tempFileUri);
                    intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                }

                {
                    // Copies the intent and sets an explicit component, so the first resolved crop
                    // activity receives it without a chooser.
                    Intent i = new Intent(intent);
                    ResolveInfo res = list.get(0);
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    mainActivity.grantUriPermission(res.activityInfo.packageName,tempFileUri  , Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    i.setComponent(new ComponentName(
                            res.activityInfo.packageName,
                            res.activityInfo.name));
                    mainActivity.startActivityForResult(i, CROP_IMAGE);
                    return;
                }

            }



		} else {

            {
                Intent intent = new Intent();

                intent.setDataAndType(tempFileUri, "image/*");
                // Older devices always return the 160x160 crop inline, so only the "data" extra
                // branch handles their result.
                intent.putExtra("outputX", 160);
                intent.putExtra("outputY", 160);
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                intent.putExtra("scale", true);
                intent.putExtra("return-data", true);
                intent.putExtra("crop", "true");
                intent.setAction("com.android.camera.action.CROP");

                mainActivity.startActivityForResult(Intent.createChooser(intent, mainActivity.getResources().getString(R.string.photo)), CROP_IMAGE);
            }
        }
	}

	/**
	 * Deletes the temp file if present and clears the Uri; tempFileName keeps its value until the
	 * next pick, and errors are only logged.
	 */
	public static void cleanUp() {
		try {
			if (tempFileName == null) {
				Log.d("DS", "cleanup1 = nofile");
			} else {
				File f = new File(tempFileName);
				if (f.exists()) {
					boolean deleted = f.delete();
					if (deleted) {
						Log.d("IMAGEPICKER", "IMAGEPICKER - CLEANUP");
					}
				}
			}
		} catch (Exception e) {
			Log.d("DS", "cleanup1 = " + e.toString());
		}
		tempFileUri = null;
	}

	private static void genTempFileName()
	{
		// Named after the current millisecond time in the app's external files directory; two
		// picks in the same millisecond would share one name.
		tempFileName = mainActivity.getExternalFilesDir(null).getAbsolutePath() + "/tmp_" + System.currentTimeMillis() + ".jpg";
		tempFileUri = getShareableUri(mainActivity, new File(tempFileName));

		Log.d(TAG, "TEMPFILENAME " + tempFileName);
	}

	/**
	 * The Uri that other apps are handed for a temp file, here and in ImagePickerActivity.
	 */
	static Uri getShareableUri(Context context, File file)
	{
		// From API 24 a content Uri from FileProvider is returned, whose authority must match the
		// provider declared for the app; older versions get a plain file Uri.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N )
		{
			return FileProvider.getUriForFile(context, "com.garrifen.buger.fileprovider", file);
		}
		else {
			return Uri.fromFile(file);
		}
	}

	/**
	 * Returns true when the upper-cased device name contains one of four listed markers; those
	 * devices get the crop result inline instead of through tempFileUri.
	 */
	private static boolean isReturnData() {
		String modelName = MyDeviceJNI.getDeviceName().toUpperCase();
		if (modelName.contains("HUAWEI")) {
			return true;
		} else if ( modelName.contains("OPPO")) {
			return true;
		} else if ( modelName.contains("SOV34")) {
			return true;
		} else if ( modelName.contains("F-04H") ) {
			return true;
		}
		return false;
	}

	/**
	 * Posted to the handler so native code gets the result on that thread, and the temp file is
	 * removed only after native code has run.
	 */
	public static void handleOnComplete(final byte[] data, final int len) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				nativeOnComplete(data, len);
				cleanUp();
			}
		});
	}

	public static void handleOnFail() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				nativeOnFail();
				cleanUp();
			}
		});
	}

	/**
	 * Carries url, data and mode as extras of a broadcast with a fixed action, for a receiver
	 * registered for that action.
	 */
	public static class CallGetPhoto implements Runnable {
		private String url;
		private String data;
		private int mode;

		public CallGetPhoto(String url, String data, int mode) {
			this.url = url;
			this.data = data;
			this.mode = mode;
		}

		@Override
		public void run() {
			Intent intent = new Intent("kr.co.sonew.getphoto");
			intent.putExtra("data", data);
			intent.putExtra("url", url);
			intent.putExtra("mode", mode);
			mainActivity.sendBroadcast(intent);
		}
	}
}
