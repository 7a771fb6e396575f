// Stand-in for the Baidu OCR SDK (served by no registry): a recognition's JSON answer.
package com.baidu.ocr.sdk.model;

public class OcrResponseResult {

    private String jsonRes;

    public String getJsonRes() {
        return jsonRes;
    }
}
