// Stand-in for the myTarget SDK (an ad service, not rebuilt): keeps what it is given.
package com.my.target.common;

public class MyTargetPrivacy {
    static Boolean userConsent;

    public static void setUserConsent(boolean consent) {
        userConsent = consent;
    }
}
