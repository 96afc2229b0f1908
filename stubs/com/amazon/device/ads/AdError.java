// Stand-in for the Amazon Publisher Services SDK (an ad service, not rebuilt): only what FAds calls.
package com.amazon.device.ads;

public class AdError {
    private final String message;

    AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
