// Stand-in for Google Mobile Ads, which is not served here. a() is called when an ad has loaded.
package com.google.android.gms.ads;

public class AdListener {

    public void a() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void c() {
    }

    public void d() {
    }

    public void e() {
    }
}
