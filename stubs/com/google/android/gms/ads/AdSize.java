// Stand-in for Google Mobile Ads, which is not served here: a banner size in dp.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

    final int width;
    final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The banner size for a width in dp, at the standard banner height of 50 dp. */
    public static AdSize a(Context context, int width) {
        return new AdSize(width, 50);
    }
}
