// Stand-in for a class of the ads SDK that ib uses; it serves no ads.
package com.google.android.gms.ads.internal;

/** An ad manager. */
public class a {
}
