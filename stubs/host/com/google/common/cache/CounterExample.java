// Example: adds to the striped counter from several threads and prints the sum.
package com.google.common.cache;

public final class CounterExample {
    public static void main(String[] args) throws InterruptedException {
        LongAdder counter = new LongAdder();
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            final long extra = t + 1;
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 250_000; i++) {
                    counter.increment();
                }
                counter.add(extra * 1_000_000_000L);
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        // 4 x 250000 increments plus (1+2+3+4) x 1e9 = 10001000000, above Integer.MAX_VALUE.
        System.out.println("sum: " + counter.sum());
        System.out.println("intValue: " + counter.intValue());
        System.out.println("longValue: " + counter.longValue());
        System.out.println("floatValue: " + counter.floatValue());
        System.out.println("doubleValue: " + counter.doubleValue());
        System.out.println("toString: " + counter);
    }
}
