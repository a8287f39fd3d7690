/*
 * Submits twice as many outer tasks as there are processors, so every worker is busy. Each outer
 * task calls executeParallel on 16 items and waits for them. The test passes if each task ends
 * within 30 seconds and the counter equals outer × 16, e.g. 256 with 8 processors.
 */
package com.ixtevik.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class IxteVikThreadHelperTest {

    @Test
    void executeParallelFromTasksThatFillThePoolDoesNotDeadlock() throws Exception {
        ExecutorService pool = IxteVikThreadHelper.getSharedWorkerPool();
        int outer = Runtime.getRuntime().availableProcessors() * 2;
        List<Integer> items = IntStream.range(0, 16).boxed().toList();
        AtomicInteger done = new AtomicInteger();

        List<Future<?>> tasks = new ArrayList<>();
        for (int i = 0; i < outer; i++) {
            tasks.add(pool.submit(() -> IxteVikThreadHelper.executeParallel(items, item -> done.incrementAndGet())));
        }
        for (Future<?> task : tasks) {
            task.get(30, TimeUnit.SECONDS);
        }
        assertEquals(outer * items.size(), done.get());
    }
}
