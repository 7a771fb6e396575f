// Stand-in for the Baidu OCR SDK (served by no registry).
package com.baidu.ocr.sdk.model;

/**
 * Unlike the SDK's class, nothing reads these stored values.
 */
public class IDCardParams extends OcrRequestParams {

    private String idCardSide;
    private boolean detectDirection;
    private int imageQuality;

    public void setIdCardSide(String idCardSide) {
        this.idCardSide = idCardSide;
    }

    public void setDetectDirection(boolean detectDirection) {
        this.detectDirection = detectDirection;
    }

    public void setImageQuality(int imageQuality) {
        this.imageQuality = imageQuality;
    }
}
