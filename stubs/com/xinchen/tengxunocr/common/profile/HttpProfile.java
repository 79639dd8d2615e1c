// A stand-in for the Tencent Cloud SDK's HttpProfile (com.xinchen.tengxunocr): the endpoint and
// timeouts of the HTTP connection. The stand-in OcrClient opens none.
package com.xinchen.tengxunocr.common.profile;

public class HttpProfile {
    private String endpoint;
    private int connTimeout;
    private int readTimeout;
    private int writeTimeout;

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public void setConnTimeout(int connTimeout) {
        this.connTimeout = connTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public void setWriteTimeout(int writeTimeout) {
        this.writeTimeout = writeTimeout;
    }
}
