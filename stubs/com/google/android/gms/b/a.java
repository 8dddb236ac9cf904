package com.google.android.gms.b;

/**
 * Stand-in for Play services' task completion listener: told of a finished task.
 */
public interface a {
    void a(e task);
}
