// Stand-in for a class of the ads SDK that ib uses; it serves no ads.
package com.google.android.gms.b;

/** A renderer; e() starts it and counts the starts. */
public abstract class kl<T> {
    public int starts;

    public void e() {
        starts++;
    }
}
