// Stand-in for the Baidu OCR SDK (served by no registry): scales an image down to fit its bounds.
package com.baidu.ocr.sdk.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {

    public static void resize(String inputPath, String outputPath, int dstWidth, int dstHeight) {
        Bitmap source = BitmapFactory.decodeFile(inputPath);
        if (source == null) {
            return;
        }
        float scale = Math.min(1f, Math.min((float) dstWidth / source.getWidth(), (float) dstHeight / source.getHeight()));
        Bitmap scaled = Bitmap.createScaledBitmap(source,
                Math.round(source.getWidth() * scale), Math.round(source.getHeight() * scale), true);
        try {
            FileOutputStream out = new FileOutputStream(outputPath);
            try {
                scaled.compress(Bitmap.CompressFormat.JPEG, 80, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
