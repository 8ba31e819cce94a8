// Stand-in for the ads SDK's banner view: it shows no ad and uses no network. It keeps only the
// state the activity drives: loaded by a(c_2), resumed by a(), paused by b(), destroyed by c().
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public c_2 request;
    public boolean paused;
    public boolean destroyed;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void a(c_2 request) {
        this.request = request;
    }

    public void a() {
        paused = false;
    }

    public void b() {
        paused = true;
    }

    public void c() {
        destroyed = true;
    }
}
