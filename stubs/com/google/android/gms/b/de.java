// Stand-in for a class of the ads SDK that ib uses; it serves no ads.
package com.google.android.gms.b;

public class de {
}
