package com.elvator.common;

/**
 * Receives the int results from listeners registered through SpeakServiceClient.
 */
public interface IntCallback {
    void onResult(int result);
}
