// Stand-in for the MoPub SDK 5.8.0 (an ad service, not rebuilt): only what FAds calls.
package com.mopub.common;

/** The reward of a completed rewarded video. */
public class MoPubReward {
}
