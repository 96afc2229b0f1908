package com.almedex;

/**
 * The ad formats that FAds measures and reports.
 */
public enum AdFormat {
  BANNER,
  INTERSTITIAL,
  REWARDED_VIDEO
}
