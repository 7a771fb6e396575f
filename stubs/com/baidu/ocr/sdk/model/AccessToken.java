// Stand-in for the Baidu OCR SDK (served by no registry). The stand-in never gets a token.
package com.baidu.ocr.sdk.model;

public class AccessToken {

    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }
}
