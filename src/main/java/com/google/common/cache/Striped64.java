/*
 * Supplies the contention handling behind LongAdder. Callers try their own CAS first and call
 * retryUpdate only when that fails or no cell exists yet. retryUpdate then creates the thread
 * hash, the table or a cell, or grows the table, each under the busy flag taken by lock, and loops
 * until a CAS lands. Cells are only ever added and the table only doubled, so a total summed over
 * base and cells loses nothing.
 */
package com.google.common.cache;

import java.util.Arrays;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;

/**
 * Striped 64-bit accumulator: a base value plus a lazily created table of cells. Uncontended
 * updates go to the base; once threads collide, each thread updates the cell its hash picks, so the value
 * is the base combined with every cell.
 */
abstract class Striped64 extends Number {
    /** Per-thread hash (one element) choosing the thread's cell; absent until the thread first collides. */
    static final ThreadLocal<int[]> threadHashCode = new ThreadLocal<>();

    /**
     * Caps growth, since the table doubles only while its length is below this count. With 6
     * processors, for example, it grows 2, 4, 8 and stops at 8.
     */
    private static final int CPUS = Runtime.getRuntime().availableProcessors();
    /**
     * The field updaters look up base and busy by name and need them to be volatile. Renaming
     * either field or dropping volatile makes class initialisation fail.
     */
    private static final AtomicLongFieldUpdater<Striped64> BASE = AtomicLongFieldUpdater.newUpdater(Striped64.class, "base");
    private static final AtomicIntegerFieldUpdater<Striped64> BUSY = AtomicIntegerFieldUpdater.newUpdater(Striped64.class, "busy");

    /** Cells, null until the first contention; the length is a power of two. */
    volatile Cell[] cells;
    /** Base value, used while there are no cells and as the fallback while the table is being created. */
    volatile long base;
    /** 1 while one thread creates the table, adds a cell or grows the table. */
    private volatile int busy;

    /** One slot of the table. */
    static final class Cell {
        private static final AtomicLongFieldUpdater<Cell> VALUE = AtomicLongFieldUpdater.newUpdater(Cell.class, "value");

        volatile long value;

        Cell(long x) {
            value = x;
        }

        boolean cas(long expect, long update) {
            return VALUE.compareAndSet(this, expect, update);
        }
    }

    final boolean casBase(long expect, long update) {
        return BASE.compareAndSet(this, expect, update);
    }

    /** Combines a current value with an added x. */
    abstract long fn(long x, long y);

    /**
     * Adds x after the caller's fast path failed: creates the thread's hash, the table or a cell,
     * moves to another cell after a failed CAS, and grows the table (up to the CPU count) when
     * threads keep colliding. Loops until some CAS succeeds, so no add is lost.
     */
    final void retryUpdate(long x, int[] hc, boolean wasUncontended) {
        int probe;
        if (hc == null) {
            hc = new int[] {ThreadLocalRandom.current().nextInt() | 1}; // nonzero, so the xorshift below never sticks at 0
            threadHashCode.set(hc);
        }
        probe = hc[0];
        boolean collided = false;
        for (;;) {
            Cell[] cells = this.cells;
            long v;
            if (cells != null) {
                int n = cells.length;
                Cell cell = cells[(n - 1) & probe];
                if (cell == null) {
                    if (busy == 0 && lock()) {
                        try {
                            // The table and slot are read again under the lock, because another
                            // thread may have filled the slot or replaced the table after the
                            // unlocked check.
                            Cell[] now = this.cells;
                            int j = (now.length - 1) & probe;
                            if (now[j] == null) {
                                // The new cell starts at x, so storing it is the add itself.
                                now[j] = new Cell(x);
                                return;
                            }
                        } finally {
                            busy = 0;
                        }
                        continue; // someone else filled the slot meanwhile
                    }
                    // The lock was taken elsewhere. A missing cell never counts towards growth, so
                    // collided is cleared before rehashing.
                    collided = false;
                } else if (!wasUncontended) {
                    wasUncontended = true; // the caller's CAS on this cell failed: rehash first
                } else if (cell.cas(v = cell.value, fn(v, x))) {
                    return;
                } else if (n >= CPUS || this.cells != cells) {
                    collided = false; // table at its largest or just replaced: only rehash
                } else if (!collided) {
                    // The first failed CAS on a present cell only sets the flag. Growth needs a
                    // second failure in a row, with a rehash in between.
                    collided = true;
                } else if (busy == 0 && lock()) {
                    try {
                        if (this.cells == cells) {
                            // Copying keeps each cell at its index, so no count is lost. The new
                            // upper half stays null until threads land there.
                            this.cells = Arrays.copyOf(cells, n << 1);
                        }
                    } finally {
                        busy = 0;
                    }
                    collided = false;
                    continue; // retry with the same hash in the larger table
                }
                probe ^= probe << 13; // xorshift to another cell
                probe ^= probe >>> 17;
                probe ^= probe << 5;
                // Storing the new hash makes this thread's later adds start at the cell it moved
                // to.
                hc[0] = probe;
            } else if (busy == 0 && lock()) {
                try {
                    if (this.cells == null) {
                        Cell[] table = new Cell[2];
                        // The table starts with two slots and probe & 1 picks one; probe 7, for
                        // example, fills slot 1.
                        table[probe & 1] = new Cell(x);
                        this.cells = table;
                        return;
                    }
                } finally {
                    busy = 0;
                }
            } else if (casBase(v = base, fn(v, x))) {
                return; // table being created by another thread: add to the base
            }
        }
    }

    /**
     * Fails at once when busy is already 1. No thread waits on it; callers just take another path.
     */
    private boolean lock() {
        return BUSY.compareAndSet(this, 0, 1);
    }
}
