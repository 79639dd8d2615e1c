// A stand-in for the Tencent Cloud OCR SDK's TextDetection (com.xinchen.tengxunocr): one line of
// text found in an image.
package com.xinchen.tengxunocr.ocr.v20181119.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.xinchen.tengxunocr.common.AbstractModel;

public class TextDetection extends AbstractModel {
    @JSONField(name = "DetectedText")
    private String detectedText;

    public String getDetectedText() {
        return detectedText;
    }

    public void setDetectedText(String detectedText) {
        this.detectedText = detectedText;
    }
}
