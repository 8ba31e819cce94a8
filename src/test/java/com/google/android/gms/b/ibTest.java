/*
 * Checks which class `new ib().a(...)` returns for each mix of flags on `state`, the manager
 * passed in and the view, and that each returned object has a `starts` count of 1 and logged
 * "AdRenderer: " plus its class name under the "Ads" tag. The helper `chosen` makes the call and
 * checks the count and the log line, then hands the class back for the test to compare. The test
 * flips flags one at a time between calls.
 */
package com.google.android.gms.b;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import com.google.android.gms.ads.internal.q;
import com.google.android.gms.common.util.k;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ibTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * `state` and `view` are shared by every call in the test and changed between calls, so each
     * assertion sees the flags left by the lines above it.
     */
    private final jw.a state = new jw.a();
    private final lm view = new lm();

    private Class<?> chosen(com.google.android.gms.ads.internal.a manager, lm adView) {
        // Clearing first makes entry 0 of the "Ads" log the line written by this call, not one
        // from an earlier call.
        ShadowLog.clear();
        kl renderer = new ib().a(context, manager, state, new al(), adView, new ge(), response -> { }, new de());
        assertEquals(1, renderer.starts);
        assertEquals("AdRenderer: " + renderer.getClass().getName(), ShadowLog.getLogsForTag("Ads").get(0).msg);
        return renderer.getClass();
    }

    @Test
    public void oneRendererIsChosenInTheOrderOfTheChecks() {
        com.google.android.gms.ads.internal.a plain = new com.google.android.gms.ads.internal.a();
        state.b.h_2 = true;
        state.b.t = true;
        assertEquals(if_.class, chosen(new q(), view));
        state.b.h_2 = false;
        state.b.p = true;
        assertEquals(ig.class, chosen(new q(), view));
        assertEquals(id.class, chosen(plain, view));
        state.b.t = false;
        assertEquals(id.class, chosen(new q(), view));
        assertEquals(hz.class, chosen(plain, view));
        // From here h_2, t and p are all false. With cw.ab, k.hFlag and view.size.e all set, ie is
        // expected; turning any one of them off, passing a null view, or setting k.jFlag gives ic
        // instead.
        state.b.p = false;
        cw.ab.value = true;
        k.hFlag = true;
        view.size.e = true;
        assertEquals(ie.class, chosen(plain, view));
        assertEquals(ic.class, chosen(plain, null));
        k.jFlag = true;
        assertEquals(ic.class, chosen(plain, view));
        k.jFlag = false;
        view.size.e = false;
        assertEquals(ic.class, chosen(plain, view));
        view.size.e = true;
        k.hFlag = false;
        assertEquals(ic.class, chosen(plain, view));
        k.hFlag = true;
        cw.ab.value = false;
        assertEquals(ic.class, chosen(plain, view));

        // The three-argument overload is checked the same way: it returns jp_2, its count is 1,
        // and it logs its own class name.
        ShadowLog.clear();
        kl loader = new ib().a(context, state, new ji());
        assertEquals(jp_2.class, loader.getClass());
        assertEquals(1, loader.starts);
        assertEquals("AdRenderer: " + jp_2.class.getName(), ShadowLog.getLogsForTag("Ads").get(0).msg);
    }
}
