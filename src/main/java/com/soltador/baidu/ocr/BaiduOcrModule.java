/*
 * Bridges an OCR SDK's camera and recognition calls to React Native JavaScript under the name
 * returned by getName. Capture methods store their callback in mCallback and start the SDK camera
 * activity; mActivityEventListener later copies the saved photo at reduced size into the cache
 * directory and hands that path to the stored callback. Recognition methods take an image path,
 * such as one a capture returned, and pass the SDK's JSON response to their own callback. Most
 * replies are a status "OK" or "ERROR" followed by a payload.
 */
package com.soltador.baidu.ocr;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Base64;

import com.baidu.ocr.sdk.OCR;
import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.baidu.ocr.sdk.model.BankCardParams;
import com.baidu.ocr.sdk.model.BankCardResult;
import com.baidu.ocr.sdk.model.IDCardParams;
import com.baidu.ocr.sdk.model.IDCardResult;
import com.baidu.ocr.sdk.model.OcrRequestParams;
import com.baidu.ocr.sdk.model.OcrResponseResult;
import com.baidu.ocr.sdk.utils.ImageUtil;
import com.baidu.ocr.ui.camera.CameraActivity;
import com.baidu.ocr.ui.camera.CameraNativeHelper;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BaiduOcrModule extends ReactContextBaseJavaModule {
    /**
     * Request codes tell onActivityResult which launch a result answers; bank cards have their own
     * code, while license and both ID-card sides share REQUEST_CODE_CAMERA and are told apart by
     * the contentType extra on the returned intent.
     */
    private static final int REQUEST_CODE_BANKCARD = 111;
    private static final int REQUEST_CODE_CAMERA = 102;
    private static final int REQUEST_CODE_PICK_IMAGE_FRONT = 201;
    private static final int REQUEST_CODE_PICK_IMAGE_BACK = 202;
    // 是否获取了token
    private boolean hasGotToken = false;
    private ReactApplicationContext mReactContext = null;
    /**
     * Callback of the pending capture, shared between the launching method and the result
     * listener; every capture method and licenseFilePath overwrite it, so only the latest caller
     * can be answered.
     */
    private Callback mCallback = null;

    /**
     * Field initializers run before this body, so mActivityEventListener already exists when it is
     * registered here.
     */
    public BaiduOcrModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        mReactContext.addActivityEventListener(mActivityEventListener);
    }

    @Override
    public String getName() {
        return "BaiduOcr";
    }

    /**
     * Only RESULT_OK with a known request code replies; a cancelled or failed capture matches no
     * branch, so the stored callback is not invoked for it.
     */
    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
            super.onActivityResult(activity, requestCode, resultCode, intent);
            if (requestCode == REQUEST_CODE_BANKCARD && resultCode == Activity.RESULT_OK) {
                // The path comes from the same FileUtil.getSaveFile call that supplied
                // outputFilePath at launch, so it is rebuilt instead of read from the intent.
                String filePath = FileUtil.getSaveFile(getReactApplicationContext()).getAbsolutePath();
                File file = new File(filePath);
                // Naming the copy by the current millisecond count gives each capture its own
                // cache file, so a later capture does not overwrite an earlier returned path.
                File small = new File(getReactApplicationContext().getCacheDir(), System.currentTimeMillis() + ".jpg");
                // The SDK resize gets 1280 and 1280 as size limits and writes into the cache file;
                // JavaScript receives this copy, not the camera's original.
                ImageUtil.resize(file.getAbsolutePath(), small.getAbsolutePath(), 1280, 1280);
                mCallback.invoke("OK", small.getAbsolutePath());
            }
            if (requestCode == REQUEST_CODE_PICK_IMAGE_FRONT && resultCode == Activity.RESULT_OK) {
                Uri uri = intent.getData();
                String filePath = getRealPathFromURI(uri);
                mCallback.invoke("OK", filePath);
            }
            if (requestCode == REQUEST_CODE_PICK_IMAGE_BACK && resultCode == Activity.RESULT_OK) {
                Uri uri = intent.getData();
                String filePath = getRealPathFromURI(uri);
                mCallback.invoke("OK", filePath);
            }
            if (requestCode == REQUEST_CODE_CAMERA && resultCode == Activity.RESULT_OK) {
                if (intent != null) {
                    String contentType = intent.getStringExtra("contentType");
                    String filePath = FileUtil.getSaveFile(getReactApplicationContext()).getAbsolutePath();
                    File file = new File(filePath);
                    File small = new File(getReactApplicationContext().getCacheDir(), System.currentTimeMillis() + ".jpg");
                    ImageUtil.resize(file.getAbsolutePath(), small.getAbsolutePath(), 1280, 1280);
                    // All three recognised types give the same reply; an empty or other
                    // contentType sends no reply, although the resized copy has already been
                    // written.
                    if (!TextUtils.isEmpty(contentType)) {
                        if ("IDCardFront".equals(contentType)) {
                            // 身份证正面图片
                            mCallback.invoke("OK", small.getAbsolutePath());
                        } else if ("IDCardBack".equals(contentType)) {
                            // 身份证反面图片
                            mCallback.invoke("OK", small.getAbsolutePath());
                        } else if ("license".equals(contentType)) {
                            // 营业执照
                            mCallback.invoke("OK", small.getAbsolutePath());
                        }
                    }
                }

            }
        }
    };

    /**
     * Returns true when external storage read permission is held; otherwise it asks the current
     * activity with request code 1000 and returns false at once, since the user's answer arrives
     * outside this call.
     */
    private boolean checkGalleryPermission() {
        int ret = ActivityCompat.checkSelfPermission(getCurrentActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
        if (ret != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getCurrentActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1000);
            return false;
        }
        return true;
    }

    /**
     * Fetches the SDK access token; success sets hasGotToken and replies ("OK", message), failure
     * prints the error and replies ("ERROR", message).
     */
    @ReactMethod
    private void registToken(final Callback callback) {
        OCR.getInstance(mReactContext).initAccessToken(new OnResultListener<AccessToken>() {
            @Override
            public void onResult(AccessToken accessToken) {
                accessToken.getAccessToken();
                hasGotToken = true;
                callback.invoke("OK", "授权成功");
            }

            @Override
            public void onError(OCRError error) {
                error.printStackTrace();
                callback.invoke("ERROR", "授权SDK异常");
            }
        }, getReactApplicationContext());
    }

    /**
     * Sets up the SDK camera's native quality control with the OCR singleton's license; only the
     * error path replies, with one string argument instead of a status-plus-payload pair.
     */
    @ReactMethod
    public void init(final Callback callback) {
        CameraNativeHelper.init(mReactContext, OCR.getInstance(mReactContext)
                .getLicense(), new CameraNativeHelper.CameraNativeInitCallback() {
            @Override
            public void onError(int errorCode, Throwable e) {
                String msg;
                // Codes 10, 11 and 12 map to fixed messages; any other code is sent as its decimal
                // text, so 7 becomes "7".
                switch (errorCode) {
                    case 10:
                        msg = "加载so失败，请确保apk中存在ui部分的so";
                        break;
                    case 11:
                        msg = "授权本地质量控制token获取失败";
                        break;
                    case 12:
                        msg = "本地质量控制";
                        break;
                    default:
                        msg = String.valueOf(errorCode);
                }
                callback.invoke("本地质量控制初始化错误，错误原因： " + msg);
            }
        });
    }

    /**
     * Opens the camera for a business license; the reply comes later from mActivityEventListener
     * under REQUEST_CODE_CAMERA with contentType "license".
     */
    @ReactMethod
    public void businessLicense(final Callback callback) {
        mCallback = callback;
        try {
            Intent intent = new Intent(mReactContext, CameraActivity.class);
            intent.putExtra("outputFilePath",
                    FileUtil.getSaveFile(mReactContext).getAbsolutePath());
            intent.putExtra("nativeEnable",
                    true);
            intent.putExtra("nativeEnableManual",
                    true);
            intent.putExtra("contentType", "license");
            getCurrentActivity().startActivityForResult(intent, REQUEST_CODE_CAMERA);
        } catch (Exception e) {
            mCallback.invoke("ERROR", "获取营业执照正面失败"+e.getMessage());
            mCallback = null;
        }
    }

    /**
     * Sends the image at filePath to business-license recognition and replies with the raw JSON;
     * it also overwrites mCallback, so an open capture would reply here.
     */
    @ReactMethod
    public void licenseFilePath(String filePath, final Callback callback) {
        mCallback = callback;
        OcrRequestParams params = new OcrRequestParams();
        params.setImageFile(new File(filePath));
        OCR.getInstance(mReactContext).recognizeBusinessLicense(params, new OnResultListener<OcrResponseResult>() {
            @Override
            public void onResult(OcrResponseResult result) {
                String resWord = result.getJsonRes();
                callback.invoke("OK", resWord);
            }

            @Override
            public void onError(OCRError error) {
                callback.invoke("ERROR", error.getMessage());
            }
        });
    }

    /**
     * Same launch as businessLicense but tagged "IDCardFront", answered by the same camera branch
     * of the listener.
     */
    @ReactMethod
    public void idCardFront(final Callback callback) {
        mCallback = callback;
        try {
            Intent intent = new Intent(mReactContext, CameraActivity.class);
            intent.putExtra("outputFilePath",
                    FileUtil.getSaveFile(mReactContext).getAbsolutePath());
            intent.putExtra("nativeEnable",
                    true);
            intent.putExtra("nativeEnableManual",
                    true);
            intent.putExtra("contentType", "IDCardFront");
            getCurrentActivity().startActivityForResult(intent, REQUEST_CODE_CAMERA);
        } catch (Exception e) {
            mCallback.invoke("ERROR", "获取身份证正面失败"+e.getMessage());
            mCallback = null;
        }
    }

    /**
     * Back-side counterpart of idCardFront tagged "IDCardBack"; its error reply leaves out the
     * exception message.
     */
    @ReactMethod
    public void idCardback(final Callback callback) {
        mCallback = callback;
        try {
            Intent intent = new Intent(getReactApplicationContext(), CameraActivity.class);
            intent.putExtra("outputFilePath",
                    FileUtil.getSaveFile(getReactApplicationContext()).getAbsolutePath());
            intent.putExtra("nativeEnable",
                    true);
            intent.putExtra("nativeEnableManual",
                    true);
            intent.putExtra("contentType", "IDCardBack");
            getCurrentActivity().startActivityForResult(intent, REQUEST_CODE_CAMERA);
        } catch (Exception e) {
            mCallback.invoke("ERROR", "获取身份证反面失败");
            mCallback = null;
        }
    }

    /**
     * Launches under REQUEST_CODE_BANKCARD without the nativeEnable flags; that result branch
     * resizes the saved photo without reading contentType.
     */
    @ReactMethod
    public void bankCard(Callback callback) {
        mCallback = callback;
        try {
            Intent intent = new Intent(getCurrentActivity(), CameraActivity.class);
            intent.putExtra("outputFilePath",
                    FileUtil.getSaveFile(getReactApplicationContext()).getAbsolutePath());
            intent.putExtra("contentType", "bankCard");
            getCurrentActivity().startActivityForResult(intent, REQUEST_CODE_BANKCARD);
        } catch (Exception e) {
            mCallback.invoke("ERROR", "获取银行卡图片失败");
            mCallback = null;
        }
    }

    @ReactMethod
    public void destroy() {
        CameraNativeHelper.release();
    }

    /**
     * Recognises one ID-card side from an image file; idCardSide goes to the SDK unchanged, with
     * direction detection on and image quality 20.
     */
    @ReactMethod
    public void recIDCard(String idCardSide, String filePath, final Callback callback) {
        IDCardParams param = new IDCardParams();
        param.setImageFile(new File(filePath));
        param.setIdCardSide(idCardSide);
        param.setDetectDirection(true);
        param.setImageQuality(20);
        OCR.getInstance(getReactApplicationContext()).recognizeIDCard(param, new OnResultListener<IDCardResult>() {
            @Override
            public void onResult(IDCardResult result) {
                if (result != null) {
                    callback.invoke("OK", result.getJsonRes());
                } else {
                    callback.invoke("ERROR", "获取信息失败");
                }
            }

            @Override
            public void onError(OCRError error) {
                callback.invoke("ERROR", error.getMessage());
            }
        });
    }

    /**
     * Recognises a bank card in the image at filePath and replies with the SDK's raw JSON.
     */
    @ReactMethod
    public void recBankCard(String filePath, final Callback callback) {
        BankCardParams param = new BankCardParams();
        param.setImageFile(new File(filePath));
        OCR.getInstance(getReactApplicationContext()).recognizeBankCard(param, new OnResultListener<BankCardResult>() {
            @Override
            public void onResult(BankCardResult result) {
                String resWord = result.getJsonRes();
                callback.invoke("OK", resWord);
            }

            @Override
            public void onError(OCRError error) {
                callback.invoke("ERROR", error.getMessage());
            }
        });
    }

    /**
     * Turns a content URI into a file path by reading the MediaStore DATA column of the first row;
     * when the resolver returns no cursor, the URI's own path part is used.
     */
    private String getRealPathFromURI(Uri contentUri) {
        String filePath;
        Cursor cursor = getReactApplicationContext().getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            filePath = contentUri.getPath();
        } else {
            cursor.moveToFirst();
            int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            filePath = cursor.getString(index);
            cursor.close();
        }
        return filePath;
    }

    /**
     * Reads the whole file at filePath and replies with its Base64 text; the DEFAULT flags insert
     * line breaks, so JavaScript receives multi-line text.
     */
    @ReactMethod
    public void imageToBase64(String filePath, Callback callback) {
        if (TextUtils.isEmpty(filePath)) {
            callback.invoke("ERROR", "路径错");
            return;
        }
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(filePath);
            // available() on a freshly opened FileInputStream gives the bytes left in the file, so
            // a 3000-byte file yields a 3000-byte array.
            byte[] bytes = new byte[inputStream.available()];
            inputStream.read(bytes);
            callback.invoke("OK", Base64.encodeToString(bytes, Base64.DEFAULT));
        } catch (IOException e) {
            e.printStackTrace();
            String message = e.getMessage();
            if (inputStream != null) {
                // a failed close replaces the reported message
                try {
                    inputStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                    message = e1.getMessage() + "ioexce";
                }
                // Nulling the stream after this close keeps the finally block from closing it a
                // second time.
                inputStream = null;
            }
            callback.invoke("ERROR", message);
        } finally {
            // On the success path the stream is still open here; close failures are only logged
            // and do not change the reply already sent.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }
}
