package com.soltador.baidu.ocr;

import android.content.Context;

import java.io.File;

public class FileUtil {

    /**
     * 拍照保存的图片文件
     */
    public static File getSaveFile(Context context) {
        // Every call names the same pic.jpg in internal storage, so each save replaces the last.
        return new File(context.getFilesDir(), "pic.jpg");
    }
}
