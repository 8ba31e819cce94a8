// Stand-in for a class of the ads SDK that ib uses; it serves no ads.
package com.google.android.gms.b;

import android.content.Context;

public class ie extends kl<Object> {
    public ie(Context context, jw.a state, lm view, ib.a listener) {
    }
}
