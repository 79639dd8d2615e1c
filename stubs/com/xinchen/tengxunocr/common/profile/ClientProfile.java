// A stand-in for the Tencent Cloud SDK's ClientProfile (com.xinchen.tengxunocr): holds the
// HttpProfile of a client.
package com.xinchen.tengxunocr.common.profile;

public class ClientProfile {
    private HttpProfile httpProfile;

    public void setHttpProfile(HttpProfile httpProfile) {
        this.httpProfile = httpProfile;
    }
}
