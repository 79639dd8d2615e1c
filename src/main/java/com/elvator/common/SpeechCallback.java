package com.elvator.common;

/**
 * Told when an utterance sent through SpeakServiceClient ends: the id its speak call returned, and
 * the result (0 when it was spoken in full).
 */
public interface SpeechCallback {
    void onSpeakResult(int speechId, int result);
}
