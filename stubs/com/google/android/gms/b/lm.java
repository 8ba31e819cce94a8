// Stand-in for a class of the ads SDK that ib uses; it serves no ads.
package com.google.android.gms.b;

/** The ad view; k() gives its size, whose e is the flag ib reads. */
public class lm {
    public final Size size = new Size();

    public Size k() {
        return size;
    }

    public static class Size {
        public boolean e;
    }
}
