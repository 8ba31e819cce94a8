// Stand-in for a class of the ads SDK that ib uses; it serves no ads.
package com.google.android.gms.ads.internal.request;

public class AdResponseParcel {
    public boolean h_2;
    public boolean t;
    public boolean p;
}
