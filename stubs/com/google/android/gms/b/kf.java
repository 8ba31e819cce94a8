// Stand-in for a class of the ads SDK that ib uses; it serves no ads.
package com.google.android.gms.b;

import android.util.Log;

/** The ads log. */
public class kf {
    public static void a(String message) {
        Log.d("Ads", message);
    }
}
