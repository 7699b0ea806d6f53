/*
 * Holds one shared thread pool for the app, sized from the processor count and handed out by
 * getExecutor.
 */
package se.lanteno.dynapp.executor;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPools {

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAX_POOL_SIZE = 2 * CPU_COUNT + 1;

    private static final ThreadFactory THREAD_FACTORY = new PoolThreadFactory();
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();

    /**
     * With 4 processors the pool has 5 core and 9 maximum threads. Because the queue is unbounded,
     * extra tasks wait in it instead of adding threads beyond the core size.
     */
    private static final Executor executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE,
            1, TimeUnit.SECONDS, workQueue, THREAD_FACTORY);

    public static Executor getExecutor() {
        return executor;
    }
}
