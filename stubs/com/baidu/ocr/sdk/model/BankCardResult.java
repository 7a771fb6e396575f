// Stand-in for the Baidu OCR SDK (served by no registry).
package com.baidu.ocr.sdk.model;

public class BankCardResult extends OcrResponseResult {
}
