package com.google.common.cache;

import java.io.Serializable;

/**
 * Running total kept in field b plus an optional array of cells; every value is a sum of these
 * parts.
 */
final class d extends h implements Serializable, com.google.common.cache.b {
    public d() {}

    @Override
    public void a() {
        c(1L);
    }

    @Override
    public long b() {
        long sum = this.b;
        h.b[] cells = this.a;
        if (cells != null) {
            // Null slots contribute nothing, so cells can be filled in gradually.
            for (h.b cell : cells) {
                if (cell != null) {
                    sum += cell.a;
                }
            }
        }
        return sum;
    }

    @Override
    public void c(long x) {
        long v;
        h.b[] cells = this.a;
        // b is only tried while there are no cells; once cells exist, updates go to a cell or to
        // k.
        if (cells == null) {
            long b = this.b;
            if (g(b, b + x)) {
                return;
            }
        }
        int[] hc = (int[]) h.d.get();
        boolean uncontended = true;
        if (!(hc == null || cells == null)) {
            int length = cells.length;
            if (length >= 1) {
                // The mask keeps the index within 0..length-1, e.g. length 8 and hc[0] 13 give 13
                // & 7 = 5.
                h.b c = cells[(length - 1) & hc[0]];
                if (c != null) {
                    v = c.a;
                    uncontended = c.a(v, v + x);
                    if (uncontended) {
                        return;
                    }
                }
            }
        }
        k(x, hc, uncontended);
    }

    @Override
    final long i(long x, long y) {
        return x + y;
    }

    @Override
    public int intValue() {
        // The cast keeps the low 32 bits, so totals above Integer.MAX_VALUE wrap.
        return (int) b();
    }

    @Override
    public long longValue() {
        return b();
    }

    @Override
    public float floatValue() {
        return (float) b();
    }

    @Override
    public double doubleValue() {
        return (double) b();
    }

    @Override
    public String toString() {
        return Long.toString(b());
    }
}
