package com.ixtevik.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.function.Consumer;

/**
 * The one worker pool of the mod. It is a ForkJoinPool, so a task that runs on it may call
 * {@link #executeParallel} and wait: joining helps run the queued work instead of blocking a
 * worker, which keeps it free of deadlock even with a single worker.
 */
public final class IxteVikThreadHelper {

    private IxteVikThreadHelper() {}

    /** Created on first use; ForkJoinPool workers are daemon threads. */
    private static final class Holder {
        static final ForkJoinPool POOL = new ForkJoinPool(
            Runtime.getRuntime().availableProcessors(),
            pool -> {
                ForkJoinWorkerThread thread = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
                thread.setName("IxteVik-Worker-" + thread.getPoolIndex());
                return thread;
            },
            null,
            false
        );
    }

    public static ExecutorService getSharedWorkerPool() {
        return Holder.POOL;
    }

    /**
     * Runs the action on every item on the shared pool and returns when all are done. A failing
     * item does not stop the others.
     */
    public static <T> void executeParallel(List<T> items, Consumer<? super T> action) {
        List<ForkJoinTask<?>> tasks = new ArrayList<>(items.size());
        for (T item : items) {
            tasks.add(Holder.POOL.submit(() -> action.accept(item)));
        }
        for (ForkJoinTask<?> task : tasks) {
            task.quietlyJoin();
        }
    }
}
