package com.belvetec.ringvpn;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.vpn.ringvpn";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "0.0.10";
  public static final String bannerAdId = "BANNER_AD_UNIT_ID_PLACEHOLDER";
  public static final String interstitialAdId = "INTERSTITIAL_AD_UNIT_ID_PLACEHOLDER";
}
