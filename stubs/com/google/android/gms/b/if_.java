// Stand-in for a class of the ads SDK that ib uses; it serves no ads.
package com.google.android.gms.b;

import android.content.Context;

public class if_ extends kl<Object> {
    public if_(Context context, jw.a state, ge source, ib.a listener, de options, lm view) {
    }
}
