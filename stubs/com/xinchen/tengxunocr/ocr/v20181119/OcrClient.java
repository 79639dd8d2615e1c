// A stand-in for the Tencent Cloud OCR client (com.xinchen.tengxunocr, ocr.tencentcloudapi.com), a
// cloud service that no served package replaces. It sends nothing and answers every request as
// the service answers for an image without text: the error FailedOperation.ImageNoText.
package com.xinchen.tengxunocr.ocr.v20181119;

import com.xinchen.tengxunocr.common.AbstractModel;
import com.xinchen.tengxunocr.common.Credential;
import com.xinchen.tengxunocr.common.exception.TencentCloudSDKException;
import com.xinchen.tengxunocr.common.profile.ClientProfile;
import com.xinchen.tengxunocr.ocr.v20181119.models.BankCardOCRRequest;
import com.xinchen.tengxunocr.ocr.v20181119.models.BusinessCardOCRRequest;
import com.xinchen.tengxunocr.ocr.v20181119.models.GeneralBasicOCRRequest;
import com.xinchen.tengxunocr.ocr.v20181119.models.GeneralBasicOCRResponse;
import com.xinchen.tengxunocr.ocr.v20181119.models.IDCardOCRRequest;

public class OcrClient {
    private final Credential credential;
    private final String region;
    private final ClientProfile profile;

    public OcrClient(Credential credential, String region, ClientProfile profile) {
        this.credential = credential;
        this.region = region;
        this.profile = profile;
    }

    public GeneralBasicOCRResponse GeneralBasicOCR(GeneralBasicOCRRequest req) throws TencentCloudSDKException {
        throw noText();
    }

    /** The card actions' responses are only passed on as models, so they are typed as AbstractModel. */
    public AbstractModel BankCardOCR(BankCardOCRRequest req) throws TencentCloudSDKException {
        throw noText();
    }

    public AbstractModel BusinessCardOCR(BusinessCardOCRRequest req) throws TencentCloudSDKException {
        throw noText();
    }

    public AbstractModel IDCardOCR(IDCardOCRRequest req) throws TencentCloudSDKException {
        throw noText();
    }

    private static TencentCloudSDKException noText() {
        return new TencentCloudSDKException("FailedOperation.ImageNoText-No text was detected in the image.");
    }
}
