/*
 * Provides one process-wide fixed thread pool. Tasks split their input with getValue, and each
 * batch runs executor on the pool. Callers get the Futures back in batch order and decide how long
 * to wait on each one.
 */
package kd.taxc.tcvvt.common.util.threadpools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 线程池服务：把任务拆分出的每一批数据提交到共享线程池
 */
public class ThreadPoolsService {

    /**
     * The instance is created eagerly when the class loads, and the private constructor keeps it
     * the only one.
     */
    private static final ThreadPoolsService INSTANCE = new ThreadPoolsService();

    private final ExecutorService pool = Executors.newFixedThreadPool(
            Math.max(2, Runtime.getRuntime().availableProcessors()), r -> {
                Thread thread = new Thread(r, "tcvvt-task");
                // Daemon threads do not keep the JVM alive. All threads share the name
                // "tcvvt-task".
                thread.setDaemon(true);
                return thread;
            });

    private ThreadPoolsService() {
    }

    public static ThreadPoolsService getInstance() {
        return INSTANCE;
    }

    /**
     * 先在调用线程执行 getValue，再按批次顺序提交 executor，返回的 Future 列表与批次顺序一致（可修改）
     */
    public <T> List<Future<Object>> submitReturnFuture(Task<T> task) {
        // getValue runs on the calling thread, so its exceptions reach the caller directly.
        // Exceptions thrown by executor appear only when Future.get is called.
        List<T> values = task.getValue();
        List<Future<Object>> futures = new ArrayList<>();
        for (T value : values) {
            // The lambda captures the current batch value, so each submitted job handles exactly
            // one batch.
            futures.add(pool.submit(() -> task.executor(value)));
        }
        return futures;
    }
}
