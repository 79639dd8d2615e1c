// A stand-in for the Tencent Cloud SDK 3.0.x exception (com.xinchen.tengxunocr): as in that SDK,
// the message is the service's error code, a dash, then its error message.
package com.xinchen.tengxunocr.common.exception;

public class TencentCloudSDKException extends Exception {
    public TencentCloudSDKException(String message) {
        super(message);
    }
}
