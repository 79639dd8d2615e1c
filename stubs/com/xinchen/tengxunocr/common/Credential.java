// A stand-in for the Tencent Cloud SDK's Credential (com.xinchen.tengxunocr): the SecretId and
// SecretKey a request would be signed with. The stand-in OcrClient sends no request.
package com.xinchen.tengxunocr.common;

public class Credential {
    private final String secretId;
    private final String secretKey;

    public Credential(String secretId, String secretKey) {
        this.secretId = secretId;
        this.secretKey = secretKey;
    }
}
