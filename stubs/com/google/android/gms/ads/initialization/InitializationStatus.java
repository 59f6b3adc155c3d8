// Stand-in for Google Mobile Ads, which is not served here: the status MobileAds hands its listener.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
