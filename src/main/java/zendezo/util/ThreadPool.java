/*
 * Shared background executor behind a single static execute method. Tasks go first to up to 5 core
 * threads, then wait in a 10-slot queue, and only when that queue is full are extra threads
 * started, up to 20.
 */
package zendezo.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPool {

    private static int corePoolSize = 5;// 核心线程池大小
    private static int maximumPoolSize = 20;// 最大线程池大小
    /**
     * The value 10,000 is passed in milliseconds below, so idle threads beyond the core size are
     * kept for 10 seconds.
     */
    private static int keepAliveTime = 10 * 1000;// 线程池中超过corePoolSize部分的线程空闲时间
    private static BlockingQueue workQueue = new ArrayBlockingQueue(10);// 等待队列

    private static ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "myThreadPool thread:" + mCount.getAndIncrement());
        }
    };

    /**
     * With 20 busy threads and 10 queued tasks, the 31st concurrent task is refused by the default
     * policy with RejectedExecutionException.
     */
    private static ThreadPoolExecutor executor = new ThreadPoolExecutor(corePoolSize,
            maximumPoolSize, keepAliveTime, TimeUnit.MILLISECONDS, workQueue, threadFactory);


    public static void execute(Runnable command) {
        executor.execute(command);
    }
}
