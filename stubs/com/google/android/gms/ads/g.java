package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the banner ad view. No ad service is reached, so it shows nothing.
 */
public final class g extends View {
    public g(Context context) {
        super(context);
    }

    public void a(f size) {
    }

    public void a(String unitId) {
    }

    public void a(d request) {
    }

    public void e() {
    }
}
