/*
 * Lets JavaScript start an APK download through DownloadService and shows a modal horizontal
 * progress dialog while it runs. Each downloadApp call registers its own receiver for the progress
 * broadcast action. Each broadcast either carries an error extra, which ends the download, or max
 * and current progress values that update the dialog. On error, or once progress equals max, the
 * receiver dismisses the dialog, unregisters itself, clears isDownloading and emits an
 * "apkDownloadInfo" event. The receiver is registered before the service starts, so no early
 * broadcast is lost.
 */
package com.soltador.update;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.Nullable;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class UpdateAppModule extends ReactContextBaseJavaModule {

    private ReactApplicationContext context;
    /**
     * Set true by downloadApp and set back to false only by the error or completion branch of the
     * receiver; isApkDownloading reads it.
     */
    private boolean isDownloading = false;
    public static final String TAG = "UpdateAppModule";

    public UpdateAppModule(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
    }

    @Override
    public boolean canOverrideExistingModule() {
        // Returning true lets this module replace another native module registered under the same
        // name.
        return true;
    }

    @Override
    public String getName() {
        return "RCTUpdateAppModule";
    }

    @ReactMethod
    public void downloadApp(String url) {
        isDownloading = true;
        // The dialog is created and shown before the receiver exists, so every broadcast has a
        // dialog to update or dismiss.
        final ProgressDialog progressDialog = createProgressDialog();
        IntentFilter filter = new IntentFilter("android.intent.action.download.progress");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any error extra means failure, whatever progress values the intent also carries.
                String errorMsg = intent.getStringExtra("apk_download_error");
                if (errorMsg != null) {
                    isDownloading = false;
                    progressDialog.dismiss();
                    // The receiver unregisters itself, so each download's receiver stops receiving
                    // after its own error.
                    context.unregisterReceiver(this);
                    sendDownloadError(errorMsg);
                } else {
                    isDownloading = true;
                    // Missing extras read as -1, so an intent with neither value counts as
                    // complete below, since -1 equals -1.
                    int maxProgress = intent.getIntExtra("max_apk_download_progress", -1);
                    int progress = intent.getIntExtra("apk_download_progress", -1);
                    updateProgress(progressDialog, maxProgress, progress);
                    // Completion means an exact match: max 100 with progress 100 finishes, while
                    // progress 99 only moves the bar.
                    if (progress == maxProgress) {
                        isDownloading = false;
                        progressDialog.dismiss();
                        context.unregisterReceiver(this);
                        sendDownloadComplete();
                    }
                }
            }
        }, filter);
        Intent intent = new Intent(context.getApplicationContext(), DownloadService.class);
        // DownloadService reads the target address from the "url" extra.
        intent.putExtra("url", url);
        context.startService(intent);
        // The start event goes out right after startService returns, before any progress broadcast
        // is handled.
        sendDownloadStart();
    }

    private void updateProgress(ProgressDialog progressDialog, int maxProgress, int progress) {
        // The max is reset on every broadcast, so the service may report a total that changes
        // partway through.
        progressDialog.setMax(maxProgress);
        progressDialog.setProgress(progress);
    }

    private ProgressDialog createProgressDialog() {
        ProgressDialog progressDialog = new ProgressDialog(getCurrentActivity());
        progressDialog.setMessage("正在下载中...");
        // 设置水平进度条
        progressDialog.setIndeterminate(false);
        // Back presses and outside touches cannot close the dialog; only the receiver dismisses
        // it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        progressDialog.show();//显示进度条
        return progressDialog;
    }

    /**
     * APK是否正在下载
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    private boolean isApkDownloading() {
        // Blocking synchronous method, so JavaScript gets the flag as a direct return value.
        return isDownloading;
    }

    /**
     * 发送下载事件通知
     */
    private void sendDownloadStart() {
        Log.i(TAG, "sendDownloadStart: ");
        WritableMap writableMap = Arguments.createMap();
        writableMap.putString("status", "开始下载");
        sendEvent(writableMap);
    }

    /**
     * 完成消息通知
     */
    private void sendDownloadComplete() {
        Log.i(TAG, "sendDownloadComplete: ");
        WritableMap writableMap = Arguments.createMap();
        writableMap.putString("status", "下载完成");
        sendEvent(writableMap);
    }

    /**
     * 出错消息通知
     *
     * @param errorMsg 错误原因
     */
    private void sendDownloadError(String errorMsg) {
        Log.i(TAG, "sendDownloadError: -> " + errorMsg);
        WritableMap writableMap = Arguments.createMap();
        writableMap.putString("status", "下载失败");
        writableMap.putString("errorMsg", errorMsg);
        sendEvent(writableMap);
    }

    /**
     * 发送事件给JS
     *
     * @param params 参数
     */
    private void sendEvent(@Nullable WritableMap params) {
        // Start, complete and error all use the one event name; JavaScript tells them apart by the
        // "status" field, and only errors add "errorMsg".
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("apkDownloadInfo", params);
    }
}
