// Stand-in for the MoPub SDK 5.8.0 (an ad service, not rebuilt): only what FAds calls.
package com.mopub.common.logging;

public class MoPubLog {
    public enum LogLevel { NONE, INFO }

    private static LogLevel logLevel = LogLevel.NONE;

    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }
}
