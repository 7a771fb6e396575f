/*
 * Calls the BaiduOcr native module the way JS does, through callNativeMethod with a Reply as the
 * last argument, on a MainActivity started as in the app. Capture tests run the camera screen from
 * the recorded intent and feed its result back to MainActivity. They then expect an OK reply whose
 * path holds a picture 1280 wide and at most 1280 tall. Further tests cover a missing activity,
 * base64 conversion and refused licences.
 */
package com.soltador.baidu.ocr;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.baidu.ocr.ui.camera.CameraActivity;
import com.bellalia.MainActivity;
import com.bellalia.TestHost;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaiduOcrModuleTest {

    private MainActivity activity;
    private ReactApplicationContext js;

    @Before
    public void setUp() {
        activity = TestHost.start();
        js = activity.getReactContext();
    }

    /**
     * Copies the JS arguments and appends the Reply as the final argument, where the module
     * expects its callback.
     */
    private TestHost.Reply call(String method, Object... args) throws Exception {
        TestHost.Reply reply = new TestHost.Reply();
        Object[] all = new Object[args.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = reply;
        js.callNativeMethod("BaiduOcr", method, all);
        return reply;
    }

    /**
     * JS asks for a capture; Android runs the camera screen and hands its result back.
     */
    private void assertCaptureFits(String method, int requestCode) throws Exception {
        TestHost.Reply reply = call(method);
        // The request code must equal the one given for the method under test, or the result would
        // be routed elsewhere.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        // The camera activity is only created, and its result code and intent at that point are
        // delivered, as if it finished at once.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, started.intent).create().get();
        shadowOf(activity).receiveResult(started.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());

        assertEquals("OK", reply.args[0]);
        BitmapFactory.Options size = new BitmapFactory.Options();
        // inJustDecodeBounds reads the size without loading pixels. An undecodable file leaves
        // outWidth at -1, and the message prints the size that was read.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile((String) reply.args[1], size);
        assertTrue(size.outWidth + "x" + size.outHeight, size.outWidth == 1280 && size.outHeight > 0 && size.outHeight <= 1280);
    }

    @Test
    public void idCardFrontAnswersThePictureScaledToFit() throws Exception {
        assertCaptureFits("idCardFront", 102);
    }

    @Test
    public void bankCardAnswersThePictureScaledToFit() throws Exception {
        assertCaptureFits("bankCard", 111);
    }

    @Test
    public void captureWithoutActivityAnswersError() throws Exception {
        // With no current activity, the module has nothing to start the camera from and must reply
        // ERROR.
        js.setCurrentActivity(null);
        assertEquals("ERROR", call("businessLicense").args[0]);
    }

    @Test
    public void imageToBase64() throws Exception {
        File file = new File(activity.getCacheDir(), "a.bin");
        Files.write(file.toPath(), new byte[]{1, 2, 3, 4});
        TestHost.Reply reply = call("imageToBase64", file.getPath());
        assertEquals("OK", reply.args[0]);
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Base64.decode((String) reply.args[1], Base64.DEFAULT));
        // An empty path gives a fixed message. A missing file gives ERROR with whatever text the
        // failure carries.
        assertArrayEquals(new Object[]{"ERROR", "路径错"}, call("imageToBase64", "").args);
        assertEquals("ERROR", call("imageToBase64", file.getPath() + ".missing").args[0]);
    }

    @Test
    public void licenceIsRefused() throws Exception {
        // Licence checks fail here, so token registration, init and recognition all report errors.
        // init replies with a single message rather than a status pair.
        assertArrayEquals(new Object[]{"ERROR", "授权SDK异常"}, call("registToken").args);
        assertArrayEquals(new Object[]{"本地质量控制初始化错误，错误原因： 授权本地质量控制token获取失败"}, call("init").args);
        assertEquals("ERROR", call("recIDCard", "front", "x.jpg").args[0]);
    }
}
