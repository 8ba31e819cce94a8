// Stand-in for a class of the ads SDK that ib uses; it serves no ads.
package com.google.android.gms.b;

import android.content.Context;

import java.util.concurrent.Future;

public class jp_2 extends kl<Future> {
    public jp_2(Context context, jw.a state, ji loader) {
    }
}
