// A stand-in for the Tencent Cloud OCR client (com.xinchen.tengxunocr, ocr.tencentcloudapi.com), a
// cloud service. It sends nothing and reads no credentials: GeneralBasicOCR recognises the image with
// Debian's tesseract (package tesseract-ocr, English) and answers one TextDetection per line, or, as
// the service for an image without text, the error FailedOperation.ImageNoText; if tesseract can't
// run it throws, as the SDK does when the service can't be reached. The card actions answer
// ImageNoText.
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
import com.xinchen.tengxunocr.ocr.v20181119.models.TextDetection;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class OcrClient {
    private final Credential credential;
    private final String region;
    private final ClientProfile profile;

    public OcrClient(Credential credential, String region, ClientProfile profile) {
        this.credential = credential;
        this.region = region;
        this.profile = profile;
    }

    /** The image goes to tesseract as a temporary file; its plain text comes back line by line. */
    public GeneralBasicOCRResponse GeneralBasicOCR(GeneralBasicOCRRequest req) throws TencentCloudSDKException {
        List<TextDetection> lines = new ArrayList<>();
        try {
            File image = File.createTempFile("ocr", ".jpg");
            try {
                Files.write(image.toPath(), Base64.getDecoder().decode(req.getImageBase64()));
                ProcessBuilder tesseract = new ProcessBuilder("tesseract", image.getPath(), "stdout", "-l", "eng")
                        .redirectError(ProcessBuilder.Redirect.DISCARD);
                // one thread: with OpenMP on a busy machine a small page takes seconds in place of a fraction
                tesseract.environment().put("OMP_THREAD_LIMIT", "1");
                Process process = tesseract.start();
                String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (process.waitFor() != 0) {
                    throw new IOException("tesseract failed");
                }
                for (String line : text.split("\n")) {
                    if (!line.trim().isEmpty()) {
                        TextDetection detection = new TextDetection();
                        detection.setDetectedText(line.trim());
                        lines.add(detection);
                    }
                }
            } finally {
                image.delete();
            }
        } catch (IOException | InterruptedException e) {
            throw new TencentCloudSDKException(e.getClass().getName() + "-" + e.getMessage());
        }
        if (lines.isEmpty()) {
            throw noText();
        }
        GeneralBasicOCRResponse response = new GeneralBasicOCRResponse();
        response.setTextDetections(lines.toArray(new TextDetection[0]));
        return response;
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
