// Stand-in for a class of the ads SDK that ib uses; it serves no ads.
package com.google.android.gms.b;

/** Holds the ads flag ab; c() reads it. */
public class cw {
    public static final cw ab = new cw();
    public Boolean value = Boolean.FALSE;

    public Boolean c() {
        return value;
    }
}
