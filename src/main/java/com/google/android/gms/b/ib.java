/*
 * Picks and starts the renderer object for an ad response. The first overload branches on the h_2,
 * t and p flags of the parcel in adState.b, on whether adManager is a q, and on the Boolean from
 * cw.ab.c() with platform checks. The second builds a jp_2 from a loader. Both pass a string
 * naming the chosen class to kf.a and call e() before returning it.
 */
package com.google.android.gms.b;

import android.content.Context;

import com.google.android.gms.ads.internal.request.AdResponseParcel;

import java.util.concurrent.Future;

@io
public class ib {
  public kl a(Context context, com.google.android.gms.ads.internal.a adManager,
      jw.a adState, al adSettings, lm adView, ge mediationSource, ib.a listener, de adOptions) {
    AdResponseParcel adr = adState.b;
    
    kl renderer;
    // h_2 is tested first, so it wins over t. t together with a q manager gives ig, while t alone
    // or a q manager alone gives id.
    if(adr.h_2) {
      renderer = new if_(context, adState, mediationSource, listener, adOptions, adView);
    } else if(adr.t || (adManager instanceof com.google.android.gms.ads.internal.q)) {
      if(adr.t && (adManager instanceof com.google.android.gms.ads.internal.q)) {
        renderer = new ig(context, (com.google.android.gms.ads.internal.q)adManager, adState, adSettings, listener, adOptions);
      } else {
        renderer = new id(adState, listener);
      }
    } else {
      // ie needs all four conditions. adView is checked for null before adView.k() runs, so a null
      // view falls through to ic.
      if(adr.p) {
        renderer = new hz(context, adState, adView, listener);
      } else if(cw.ab.c().booleanValue() && 
          com.google.android.gms.common.util.k.h() && 
          !com.google.android.gms.common.util.k.j() && 
          adView != null && adView.k().e) {
        renderer = new ie(context, adState, adView, listener);
      } else {
        renderer = new ic(context, adState, adView, listener);
      }
    }
    
    kf.a("AdRenderer: " + renderer.getClass().getName());
    renderer.e();
    
    return renderer;
  }
  
  public kl a(Context context, jw.a adState, ji adLoader) {
    kl<Future> renderer = new jp_2(context, adState, adLoader);
    
    kf.a("AdRenderer: " + renderer.getClass().getName());
    renderer.e();
    
    return renderer;
  }
  
  public interface a {
    void b(jw response);
  }
}
