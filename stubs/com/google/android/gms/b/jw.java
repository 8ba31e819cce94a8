// Stand-in for a class of the ads SDK that ib uses; it serves no ads.
package com.google.android.gms.b;

import com.google.android.gms.ads.internal.request.AdResponseParcel;

public class jw {
    public static class a {
        public AdResponseParcel b = new AdResponseParcel();
    }
}
