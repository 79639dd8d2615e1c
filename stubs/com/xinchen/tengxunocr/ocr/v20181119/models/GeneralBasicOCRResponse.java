// A stand-in for the Tencent Cloud OCR SDK's GeneralBasicOCRResponse (com.xinchen.tengxunocr): the
// text lines found, under the service's JSON names, which fastjson writes and reads back.
package com.xinchen.tengxunocr.ocr.v20181119.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.xinchen.tengxunocr.common.AbstractModel;

public class GeneralBasicOCRResponse extends AbstractModel {
    @JSONField(name = "TextDetections")
    private TextDetection[] textDetections;

    public TextDetection[] getTextDetections() {
        return textDetections;
    }

    public void setTextDetections(TextDetection[] textDetections) {
        this.textDetections = textDetections;
    }
}
