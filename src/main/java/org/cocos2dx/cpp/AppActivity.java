package org.cocos2dx.cpp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.cocos2dx.lib.Cocos2dxActivity;

import gamecenter.jni.FacebookJNI;
import gamecenter.jni.GoogleSignJNI;
import gamecenter.jni.IapJNI;
import gamecenter.jni.ImagePickerJNI;
import gamecenter.jni.ShareJNI;
import jni.MyDeviceJNI;
import util.c2dm.NBarHelper;
import util.dialog.DialogJNI;
import util.progress.ProgressJNI;
import util.toast.ToastJNI;

/**
 * The launcher activity. It starts the engine, then hands every bridge that native code calls the
 * activity and one handler on the main looper. FLAG is true while the game runs.
 */
public class AppActivity extends Cocos2dxActivity {
    public static boolean FLAG = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The engine makes the GL view here, which MyDeviceJNI.Init needs for its keyboard listener.
        super.onCreate(savedInstanceState);
        FLAG = true;

        Handler handler = new Handler(Looper.getMainLooper());
        MyDeviceJNI.Init(this, handler);
        DialogJNI.Init(this, handler);
        ProgressJNI.Init(this, handler);
        ToastJNI.Init(this, handler);
        ShareJNI.Init(this, handler);
        ImagePickerJNI.Init(this, handler, null);
        FacebookJNI.Init(this, handler);
        GoogleSignJNI.Init(this, handler);
        IapJNI.init(this, handler);
        NBarHelper.CreateChannel(this);
    }

    @Override
    protected void onDestroy() {
        FLAG = false;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FacebookJNI.onActivityResult(requestCode, resultCode, data);
        GoogleSignJNI.onActivityResult(requestCode, resultCode, data);
        ImagePickerJNI.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ImagePickerJNI.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
