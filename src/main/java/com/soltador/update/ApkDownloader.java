/*
 * Downloads an APK over HTTP into a given file on a background thread and launches the system
 * installer for it. One shared instance holds a list of listeners. Progress and errors are posted
 * to the calling activity's UI thread and passed to every registered listener. Progress is
 * reported as a whole percent, only when it changes, and ends at 100 when no exception occurs. The
 * installer intent uses a different URI form depending on the Android version.
 */
package com.soltador.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ApkDownloader {

    private static final int BUFFER_SIZE = 10 * 1024;
    public static final String TAG = "ApkDownloader";

    /**
     * Created eagerly, so getInstance never returns null and all callers share one listener list.
     */
    private static ApkDownloader apkDownloader = new ApkDownloader();
    private List<ApkDownloadListener> listeners;

    private ApkDownloader(){
        listeners = new ArrayList<>();
    }

    public static ApkDownloader getInstance(){
        return apkDownloader;
    }

    /**
     * Null listeners and listeners already registered are ignored, so registering twice does not
     * double the callbacks.
     */
    public void registerDownloadListener(ApkDownloadListener apkDownloadListener) {
        if(apkDownloadListener != null && !listeners.contains(apkDownloadListener)){
            listeners.add(apkDownloadListener);
        }
    }

    public void unregisterDownloadListener(ApkDownloadListener apkDownloadListener) {
        listeners.remove(apkDownloadListener);
    }

    public void downloadApk(final Activity activity, final String urlStr, final File apkFile){
        downloadApk( activity,urlStr, apkFile, null);
    }
    /**
     * download apk from server on a background thread
     * @param urlStr
     * @param apkFile
     * @param apkDownloadListener
     */
    public void downloadApk(final Activity activity, final String urlStr, final File apkFile, ApkDownloadListener apkDownloadListener){
        // The listener stays registered after this download ends and also hears later downloads
        // until it is unregistered.
        registerDownloadListener(apkDownloadListener);
        // Each call starts its own thread, so downloads running at the same time report to the
        // same listeners.
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream inputStream = null;
                FileOutputStream fileOutputStream = null;
                try {
                    URL url = new URL(urlStr);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setDoOutput(false);
                    conn.setConnectTimeout(10 * 1000);
                    conn.setReadTimeout(10 * 1000);
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestProperty("Charset", "UTF-8");
                    // Asking for an uncompressed body keeps the content length equal to the bytes
                    // written, so the percentage can reach 100.
                    conn.setRequestProperty("Accept-Encoding", "identity");
                    conn.connect();
                    // This is -1 when the server sends no length; the percent then stays 0 and
                    // only the final 100 is reported.
                    final long total = conn.getContentLength();
                    long contentRead = 0L;
                    inputStream = conn.getInputStream();
                    fileOutputStream = new FileOutputStream(apkFile);
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int oldPercent = 0;
                    int newPercent = 0;

                    int len = 0;
                    while ((len = inputStream.read(buffer)) != -1) {
                        contentRead += len;
                        fileOutputStream.write(buffer, 0, len);
                        // Multiplies in long before the cast, so large files do not overflow:
                        // 1,500,000 of 3,000,000 bytes gives 50.
                        newPercent = total > 0 ? (int) (100 * contentRead /total) : 0;
                        // Only changes are posted, so the UI thread gets at most about a hundred
                        // progress calls, however small the chunks are.
                        if(newPercent != oldPercent){
                            final int progress = newPercent;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateProgress(progress);
                                }
                            });
                            oldPercent = newPercent;
                        }
                    }
                    // Covers an unknown length, where the loop never reached 100.
                    if (oldPercent != 100) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateProgress(100);
                            }
                        });
                    }
                } catch (final Exception e) {
                    Log.e(TAG, "download apk file error:" + e.getMessage());
                    // Deletes the partial file so that an incomplete APK is not left behind.
                    apkFile.delete();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            notifyError(e.toString());
                        }
                    });
                }finally {
                    // Close errors are swallowed so that the second stream still gets closed.
                    try {
                        if(fileOutputStream != null){
                            fileOutputStream.close();
                        }
                    } catch (IOException e) {
                    }
                    try {
                        if(inputStream != null){
                            inputStream.close();
                        }
                    } catch (IOException e) {
                    }
                }
            }
        }).start();
    }


    /**
     * notify all listeners of the download percentage
     * @param progress
     */
    private void updateProgress(int progress) {
        // Runs on the UI thread through runOnUiThread. The first argument is always 100, so
        // progress is a percent, not a byte count.
        for(int i = 0;i < listeners.size();i ++){
            listeners.get(i).onApkDownload(100, progress);
        }
    }


    /**
     * notify all listeners that the download failed
     * @param errorMsg
     */
    private void notifyError(String errorMsg) {
        for(int i = 0;i < listeners.size();i ++){
            listeners.get(i).onApkDownloadError(errorMsg);
        }
    }


    /**
     * Both callbacks arrive on the UI thread of the activity that was passed to downloadApk.
     */
    public interface ApkDownloadListener{
        public void onApkDownload(int total, int progress);

        public void onApkDownloadError(String errorMsg);
    }



    /**
     * install from apk file
     * @param apkFilePath
     */
    public void installAPk(Context context, File apkFilePath){
        // The intent carries FLAG_ACTIVITY_NEW_TASK, so the context does not need to be an
        // activity.
        context.startActivity(getApkInStallIntent(context, apkFilePath));
    }

    /**
     * get apk install intent
     * @param apkFilePath
     * @return
     */
    private Intent getApkInStallIntent(Context context, File apkFilePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From API 24 on, the file is shared as a content URI from FileProvider under the
        // authority package name plus ".update.provider", and the installer gets temporary read
        // access. Older versions get a plain file URI.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            Uri apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".update.provider", apkFilePath);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(getApkUri(apkFilePath), "application/vnd.android.package-archive");
        }
        return intent;
    }

    /**
     * get apk file uri
     * @param apkFilePath
     * @return
     */
    private Uri getApkUri(File apkFilePath) {
        Log.d(TAG, apkFilePath.toString());
        try {
            // Makes the file world-readable so the installer can open it through the file URI. The
            // process is started but not waited for, and failures are ignored.
            String[] command = {"chmod", "644", apkFilePath.toString()};
            ProcessBuilder builder = new ProcessBuilder(command);
            builder.start();
        } catch (IOException e) {
        }
        Uri apkUri = Uri.fromFile(apkFilePath);
        Log.d(TAG, apkUri.toString());
        return apkUri;
    }
}
