package com.google.android.gms.b;

/**
 * Stand-in for Play services' task failure listener: told that the task did not succeed.
 */
public interface b {
    void a();
}
