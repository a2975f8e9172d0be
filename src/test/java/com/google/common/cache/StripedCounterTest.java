/*
 * Exercises the cache package's LongAdder in two ways. Eight threads adding at once must lose no
 * update. intValue narrows the long sum the way a Java long-to-int cast does.
 */
package com.google.common.cache;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.CountDownLatch;
import org.junit.Test;

public class StripedCounterTest {
    @Test
    public void countsEveryConcurrentAdd() throws InterruptedException {
        LongAdder counter = new LongAdder();
        CountDownLatch go = new CountDownLatch(1);
        Thread[] threads = new Thread[8];
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread(() -> {
                try {
                    go.await(); // start together so the adds contend
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                // Each pass adds 1 and then 2, so one thread contributes 200,000 × 3 = 600,000.
                for (int i = 0; i < 200_000; i++) {
                    counter.increment();
                    counter.add(2);
                }
            });
            threads[t].start();
        }
        go.countDown();
        for (Thread thread : threads) {
            thread.join();
        }
        // Eight threads × 600,000 gives 4,800,000, which sum must match exactly once every thread
        // has joined.
        assertEquals(8 * 200_000 * 3L, counter.sum());
    }

    @Test
    public void intValueWrapsAboveIntMax() {
        LongAdder counter = new LongAdder();
        counter.add(Integer.MAX_VALUE + 1L);
        // 2,147,483,648 is 2^31, which wraps to Integer.MIN_VALUE as an int while longValue keeps
        // it whole.
        assertEquals(Integer.MIN_VALUE, counter.intValue());
        assertEquals(Integer.MAX_VALUE + 1L, counter.longValue());
    }
}
