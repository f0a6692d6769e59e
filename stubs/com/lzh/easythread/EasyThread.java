// Stand-in for EasyThread: a named-task wrapper over a java.util.concurrent thread pool.
package com.lzh.easythread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Offers only setName and execute, without the library's setCallback, setPriority, setDelay or
 * submit.
 */
public class EasyThread {
    private final ExecutorService pool;
    private String name;

    private EasyThread(ExecutorService pool) { this.pool = pool; }

    /** Names the thread of the next task executed. */
    public synchronized EasyThread setName(String name) {
        this.name = name;
        return this;
    }

    public void execute(Runnable task) {
        String taskName;
        synchronized (this) {
            taskName = name;
            name = null;
        }
        pool.execute(() -> {
            Thread t = Thread.currentThread();
            String old = t.getName();
            if (taskName != null) t.setName(taskName);
            try {
                task.run();
            } finally {
                t.setName(old);
            }
        });
    }

    public static class Builder {
        private final int size;

        private Builder(int size) { this.size = size; }

        public static Builder createSingle() { return new Builder(1); }

        public static Builder createFixed(int size) { return new Builder(size); }

        public EasyThread build() {
            return new EasyThread(size == 1 ? Executors.newSingleThreadExecutor() : Executors.newFixedThreadPool(size));
        }
    }
}
