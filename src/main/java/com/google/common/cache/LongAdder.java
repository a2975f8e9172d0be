/*
 * Counts a long total that many threads can add to at once. add first tries a CAS on base, then a
 * CAS on the cell this thread's hash picks, and hands anything that fails to
 * Striped64.retryUpdate. sum adds base and all cells, and every conversion and toString goes
 * through sum.
 */
package com.google.common.cache;

import java.io.Serializable;

/**
 * Running total kept in field base plus an optional array of cells; every value is a sum of these
 * parts.
 */
final class LongAdder extends Striped64 implements Serializable, LongAddable {
    public LongAdder() {}

    @Override
    public void increment() {
        add(1L);
    }

    @Override
    public long sum() {
        // The parts are read one at a time without a lock, so adds running during the loop may or
        // may not be included.
        long sum = this.base;
        Cell[] cells = this.cells;
        if (cells != null) {
            // Null slots contribute nothing, so cells can be filled in gradually.
            for (Cell cell : cells) {
                if (cell != null) {
                    sum += cell.value;
                }
            }
        }
        return sum;
    }

    @Override
    public void add(long x) {
        long v;
        Cell[] cells = this.cells;
        // base is only tried while there are no cells; once cells exist, updates go to a cell or to
        // retryUpdate.
        if (cells == null) {
            long b = this.base;
            if (casBase(b, b + x)) {
                return;
            }
        }
        int[] hc = threadHashCode.get();
        boolean uncontended = true;
        if (!(hc == null || cells == null)) {
            int length = cells.length;
            if (length >= 1) {
                // The mask keeps the index within 0..length-1, e.g. length 8 and hc[0] 13 give 13
                // & 7 = 5.
                Cell c = cells[(length - 1) & hc[0]];
                if (c != null) {
                    v = c.value;
                    // A failed CAS on the cell passes uncontended as false, which makes
                    // retryUpdate move this thread to another cell before trying again.
                    uncontended = c.cas(v, v + x);
                    if (uncontended) {
                        return;
                    }
                }
            }
        }
        retryUpdate(x, hc, uncontended);
    }

    /**
     * retryUpdate combines values through fn, so its slow path adds just as add does.
     */
    @Override
    final long fn(long x, long y) {
        return x + y;
    }

    @Override
    public int intValue() {
        // The cast keeps the low 32 bits, so totals above Integer.MAX_VALUE wrap.
        return (int) sum();
    }

    @Override
    public long longValue() {
        return sum();
    }

    @Override
    public float floatValue() {
        return (float) sum();
    }

    @Override
    public double doubleValue() {
        return (double) sum();
    }

    @Override
    public String toString() {
        return Long.toString(sum());
    }
}
