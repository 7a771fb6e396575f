/*
 * IntentService that downloads the APK at the "url" extra on its worker thread. It writes the file
 * into the cache directory and broadcasts percentage progress while bytes arrive. On success it
 * broadcasts 100 and hands the file to ApkDownloader to install. On any exception it broadcasts
 * the error text under apk_download_error and skips installing.
 */
package com.soltador.update;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载APK：进度以广播 android.intent.action.download.progress 发给 UpdateAppModule，完成后安装
 */
public class DownloadService extends IntentService {

    public static final String TAG = "DownloadService";
    private static final int MAX_PROGRESS = 100;

    public DownloadService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("url");
        // Fixed name, so each download overwrites the previous file.
        File apkFile = new File(getCacheDir(), "update.apk");
        try {
            download(url, apkFile);
        } catch (Exception e) {
            Log.e(TAG, "download apk file error:" + e);
            Intent error = new Intent("android.intent.action.download.progress");
            error.putExtra("apk_download_error", e.toString());
            sendBroadcast(error);
            return;
        }
        // 100 is sent only here, after both streams are closed, so a receiver that sees it knows
        // the file is complete.
        sendProgress(MAX_PROGRESS);
        ApkDownloader.getInstance().installAPk(this, apkFile);
    }

    private void download(String urlStr, File apkFile) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setConnectTimeout(10 * 1000);
        conn.setReadTimeout(10 * 1000);
        // Any status other than 200 throws, which onHandleIntent turns into the error broadcast.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + conn.getResponseCode());
        }
        // getContentLength gives -1 when no length is sent. Then every percent computes as 0, so
        // only one 0 and the final 100 are broadcast.
        long total = conn.getContentLength();
        long contentRead = 0L;
        int oldPercent = -1;
        InputStream inputStream = conn.getInputStream();
        FileOutputStream fileOutputStream = new FileOutputStream(apkFile);
        try {
            byte[] buffer = new byte[10 * 1024];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                contentRead += len;
                fileOutputStream.write(buffer, 0, len);
                // Multiplying before dividing, in long, keeps precision. Example: with a total of
                // 2,000,000 bytes, 10,240 bytes read gives 0 and 30,720 gives 1. The loop sends
                // each new value once, up to 99.
                int newPercent = total > 0 ? (int) (MAX_PROGRESS * contentRead / total) : 0;
                // 最后的 100 在文件写完后才发
                if (newPercent != oldPercent && newPercent < MAX_PROGRESS) {
                    sendProgress(newPercent);
                    oldPercent = newPercent;
                }
            }
        } finally {
            fileOutputStream.close();
            inputStream.close();
        }
    }

    private void sendProgress(int progress) {
        Intent intent = new Intent("android.intent.action.download.progress");
        intent.putExtra("max_apk_download_progress", MAX_PROGRESS);
        intent.putExtra("apk_download_progress", progress);
        sendBroadcast(intent);
    }
}
