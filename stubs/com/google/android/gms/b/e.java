package com.google.android.gms.b;

import android.app.Activity;

/**
 * Stand-in for a Play services task. The stand-ins finish their work at once, so a task is born
 * finished: it holds its result and whether it succeeded, and tells each listener as it is added.
 */
public final class e {
    private final boolean successful;
    private final Object result;

    public e(boolean successful, Object result) {
        this.successful = successful;
        this.result = result;
    }

    public e a(c listener) {
        if (successful) {
            listener.a(result);
        }
        return this;
    }

    public e a(Activity activity, c listener) {
        return a(listener);
    }

    public e a(b listener) {
        if (!successful) {
            listener.a();
        }
        return this;
    }

    public e a(Activity activity, a listener) {
        listener.a(this);
        return this;
    }

    public boolean b() {
        return successful;
    }

    public Object c() {
        return result;
    }
}
