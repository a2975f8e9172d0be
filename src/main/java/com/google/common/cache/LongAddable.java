package com.google.common.cache;

/** Something a long can be added to and summed: the adding side of the striped counter LongAdder. */
interface LongAddable {
    /** Adds one. */
    void increment();

    /** The current sum. */
    long sum();

    /** Adds x. */
    void add(long x);
}
