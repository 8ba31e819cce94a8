// Stand-in for a class of the ads SDK that ib uses; it serves no ads.
package com.google.android.gms.common.util;

/** Two platform checks, settable here: h() and j() answer hFlag and jFlag. */
public class k {
    public static boolean hFlag;
    public static boolean jFlag;

    public static boolean h() {
        return hFlag;
    }

    public static boolean j() {
        return jFlag;
    }
}
