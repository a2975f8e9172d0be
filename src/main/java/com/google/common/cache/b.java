package com.google.common.cache;

/** Something a long can be added to and summed: the adding side of the striped counter d. */
interface b {
    /** Adds one. */
    void a();

    /** The current sum. */
    long b();

    /** Adds x. */
    void c(long x);
}
