// Stand-in for the Baidu OCR SDK (served by no registry): the native quality control. It needs
// the quality-control licence, which the stand-in never has, so init reports the licence failure.
package com.baidu.ocr.ui.camera;

import android.content.Context;

public class CameraNativeHelper {

    /**
     * 授权本地质量控制token获取失败
     */
    private static final int ERROR_LICENSE = 11;

    public interface CameraNativeInitCallback {

        void onError(int errorCode, Throwable e);
    }

    public static void init(Context context, String license, CameraNativeInitCallback callback) {
        if (license == null) {
            callback.onError(ERROR_LICENSE, new IllegalStateException("no quality-control licence"));
        }
    }

    /**
     * Nothing native is loaded here, so there is nothing to free.
     */
    public static void release() {
    }
}
