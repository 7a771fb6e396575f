/*
 * Robolectric tests for the APK update flow, run against a local HTTP server that serves one 50
 * KiB file of identical bytes in three ways: with a fixed length, with no length and optional
 * gzip, and cut off part way. setUp starts the server and the host activity before each test, and
 * tearDown stops the server after it. The first two tests act as the JS side, calling the native
 * module by name through the bridge context, then run the started DownloadService by hand and
 * check the events, the dialog and the install intent. The last two call ApkDownloader directly
 * with a recording listener.
 */
package com.soltador.update;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;

import com.bellalia.MainActivity;
import com.bellalia.TestHost;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateAppModuleTest {

    /**
     * Filled with the byte 7 in setUp; every endpoint sends these same 51200 bytes, so a saved
     * file can be compared byte for byte.
     */
    private final byte[] apk = new byte[50 * 1024];
    private HttpServer server;
    private String base;
    private MainActivity activity;
    private ReactApplicationContext js;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(apk, (byte) 7);
        // Port 0 makes the system pick a free port, and base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            // Declares the exact length, 51200, so the client knows the total in advance.
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(apk);
            }
        });
        // no length; compressed when the client asks for it
        server.createContext("/chunked.apk", exchange -> {
            // String.valueOf turns a missing header into the text "null", so contains never runs
            // on null and a request without the header gets the plain body.
            boolean gzip = String.valueOf(exchange.getRequestHeaders().getFirst("Accept-Encoding")).contains("gzip");
            if (gzip) {
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            // With HttpServer, length 0 means a chunked body with no declared size, so the client
            // cannot learn the total up front.
            exchange.sendResponseHeaders(200, 0);
            // Closing the GZIPOutputStream writes the gzip trailer and closes the exchange body;
            // without the close the compressed body would be cut short.
            try (OutputStream out = gzip ? new GZIPOutputStream(exchange.getResponseBody()) : exchange.getResponseBody()) {
                out.write(apk);
            }
        });
        // the connection breaks in the middle of the file
        server.createContext("/broken.apk", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            // Only 1024 of the 51200 bytes are written, and the flush pushes them out, so the
            // client receives a partial body before the exception ends the exchange.
            exchange.getResponseBody().write(apk, 0, 1024);
            exchange.getResponseBody().flush();
            throw new IOException("connection lost");
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        activity = TestHost.start();
        // The bridge context whose registered native modules the tests call as JS would.
        js = activity.getReactContext();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * JS calls downloadApp; Android runs the service it started.
     */
    private String download(String url) throws Exception {
        // The bridge invokes downloadApp synchronously, so the start event and the downloading
        // flag can be checked on the next lines.
        js.callNativeMethod("RCTUpdateAppModule", "downloadApp", url);
        assertEquals("开始下载", TestHost.lastEvent(activity, "apkDownloadInfo").getString("status"));
        assertTrue((Boolean) js.callNativeMethod("RCTUpdateAppModule", "isApkDownloading"));
        // The module only starts the service. Robolectric records the intent instead of running
        // it, so the test builds DownloadService from that intent and calls startCommand itself
        // with flags 0 and startId 1.
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(url, service.getStringExtra("url"));
        Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
        // Waits until the status moves on from the start status, meaning the service has reported
        // either success or failure.
        TestHost.waitFor(() -> !"开始下载".equals(TestHost.lastEvent(activity, "apkDownloadInfo").getString("status")));
        assertFalse((Boolean) js.callNativeMethod("RCTUpdateAppModule", "isApkDownloading"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // After the end, no receiver for the progress broadcast may still be registered.
        assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(new Intent("android.intent.action.download.progress")).isEmpty());
        return TestHost.lastEvent(activity, "apkDownloadInfo").getString("status");
    }

    @Test
    public void downloadAppDownloadsAndInstalls() throws Exception {
        assertEquals("下载完成", download(base + "/app.apk"));
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        // On success the progress dialog must have reached its maximum.
        assertEquals(dialog.getMax(), dialog.getProgress());

        Application app = activity.getApplication();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        Uri uri = install.getData();
        assertEquals("content://com.soltador.update.provider", uri.getScheme() + "://" + uri.getAuthority());
        // The file named by the URI's last path segment is expected to sit directly in the cache
        // directory and to hold the served bytes.
        assertArrayEquals(apk, Files.readAllBytes(new File(app.getCacheDir(), uri.getLastPathSegment()).toPath()));
    }

    @Test
    public void failedDownloadSendsTheError() throws Exception {
        // No context is registered for /missing.apk, so HttpServer answers 404 and the flow must
        // end in the failure status.
        assertEquals("下载失败", download(base + "/missing.apk"));
        WritableMap event = TestHost.lastEvent(activity, "apkDownloadInfo");
        assertNotNull(event.getString("errorMsg"));
        // A failed download must not start the installer.
        assertEquals(null, shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    /**
     * Records every progress value reported and keeps the last error message.
     */
    private static class Listener implements ApkDownloader.ApkDownloadListener {
        final List<Integer> progress = new ArrayList<>();
        String error;

        @Override
        public void onApkDownload(int total, int progress) {
            this.progress.add(progress);
        }

        @Override
        public void onApkDownloadError(String errorMsg) {
            error = errorMsg;
        }
    }

    @Test
    public void apkDownloaderSavesTheFileAsSentAndReachesTheEnd() throws Exception {
        Listener left = new Listener();
        ApkDownloader.getInstance().registerDownloadListener(left);
        // left is unregistered before the download starts; its empty progress list at the end
        // shows that an unregistered listener hears nothing.
        ApkDownloader.getInstance().unregisterDownloadListener(left);
        Listener listener = new Listener();
        File apkFile = new File(activity.getCacheDir(), "chunked.apk");
        ApkDownloader.getInstance().downloadApk(activity, base + "/chunked.apk", apkFile, listener);
        // Waits for either 100 or an error, so a failure also ends the wait.
        TestHost.waitFor(() -> listener.progress.contains(100) || listener.error != null);
        ApkDownloader.getInstance().unregisterDownloadListener(listener);
        assertEquals(null, listener.error);
        // The body has no length, and the test expects exactly one report, of 100.
        assertEquals(Arrays.asList(100), listener.progress);
        // The file must equal the uncompressed bytes, so a gzip body has to be decoded before it
        // is saved.
        assertArrayEquals(apk, Files.readAllBytes(apkFile.toPath()));
        assertTrue(left.progress.isEmpty());
    }

    @Test
    public void apkDownloaderReportsABrokenDownloadAndDropsThePart() throws Exception {
        Listener listener = new Listener();
        File apkFile = new File(activity.getCacheDir(), "broken.apk");
        ApkDownloader.getInstance().downloadApk(activity, base + "/broken.apk", apkFile, listener);
        TestHost.waitFor(() -> listener.error != null);
        ApkDownloader.getInstance().unregisterDownloadListener(listener);
        // After the transfer breaks at 1024 bytes, the error must be reported and the partial file
        // removed.
        assertFalse(apkFile.exists());
    }
}
