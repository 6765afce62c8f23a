/*
 * Runs DownloadFuture tasks on a shared thread pool whose waiting tasks are held in a
 * PriorityBlockingQueue ordered by the DataFormat of each task's request.
 */
package com.calnera.api.cache;

import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class TaskExecutor {
    private static final int CORE_POOL_SIZE = 5;
    private static final int MAX_POOL_SIZE = 128;
    private static final int KEEP_ALIVE_SECONDS = 10;
    /**
     * Lower numbers run first because the queue hands out the smallest element by
     * TaskPriorityComparator, so xml and null-typed requests (0) precede raw (1), image (2) and
     * unkown (3).
     */
    static final HashMap priorities = new HashMap();
    static {
        priorities.put(DataFormat.xml, 0);
        priorities.put(DataFormat.raw, 1);
        priorities.put(DataFormat.image, 2);
        priorities.put(DataFormat.unkown, 3);
        priorities.put(null, 0);
    }
    private static final Comparator PRIORITY_COMPARATOR = new TaskPriorityComparator();
    private static final BlockingQueue TASK_QUEUE = new PriorityBlockingQueue(10,
            TaskExecutor.PRIORITY_COMPARATOR);
    private static final ThreadFactory THREAD_FACTORY = new CacheThreadFactory();
    /**
     * While fewer than five threads exist, a new task starts its own thread at once; later tasks
     * wait in the queue and are taken in priority order, and threads above the core count end
     * after 10 idle seconds.
     */
    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(TaskExecutor.CORE_POOL_SIZE,
            TaskExecutor.MAX_POOL_SIZE, TaskExecutor.KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, TaskExecutor.TASK_QUEUE,
            TaskExecutor.THREAD_FACTORY);
    static void execute(DownloadFuture task) {
        TaskExecutor.EXECUTOR.execute(task);
    }
}
