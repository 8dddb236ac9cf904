package com.google.android.gms.b;

/**
 * Stand-in for Play services' task success listener: handed the task's result.
 */
public interface c {
    void a(Object result);
}
