// A stand-in for the Tencent Cloud OCR SDK's IDCardOCRRequest (com.xinchen.tengxunocr): the image,
// Base64-encoded, read from the request JSON by AbstractModel.fromJsonString.
package com.xinchen.tengxunocr.ocr.v20181119.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.xinchen.tengxunocr.common.AbstractModel;

public class IDCardOCRRequest extends AbstractModel {
    @JSONField(name = "ImageBase64")
    private String imageBase64;

    public String getImageBase64() {
        return imageBase64;
    }

    public void setImageBase64(String imageBase64) {
        this.imageBase64 = imageBase64;
    }
}
