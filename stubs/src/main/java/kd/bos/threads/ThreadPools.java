// Stand-in for the host platform's thread pools (not rebuilt): real executors.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThreadPools {
    private ThreadPools() {
    }

    public static ExecutorService newCachedExecutorService(String name) {
        return Executors.newCachedThreadPool();
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        Thread t = new Thread(task, name);
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
