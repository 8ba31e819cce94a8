// Stand-in for the ads SDK's initialiser: it keeps the application id it was given and nothing
// else.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static String appId;

    public static void initialize(Context context, String applicationId) {
        // The real initialize also starts the SDK; this only stores the id.
        appId = applicationId;
    }
}
