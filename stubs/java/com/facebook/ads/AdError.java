/*
 * Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt here): only the
 * members the app calls. Every load succeeds with a blank placeholder ad and no network.
 */
package com.facebook.ads;

public class AdError {
    private final String errorMessage;

    /**
     * Takes only a message and has no error code, unlike the SDK's AdError.
     */
    public AdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
