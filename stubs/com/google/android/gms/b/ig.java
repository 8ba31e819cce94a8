// Stand-in for a class of the ads SDK that ib uses; it serves no ads.
package com.google.android.gms.b;

import android.content.Context;

public class ig extends kl<Object> {
    public ig(Context context, com.google.android.gms.ads.internal.q manager, jw.a state, al settings, ib.a listener, de options) {
    }
}
