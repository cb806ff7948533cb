/*
 * Runs each request on one of three fixed-size pools chosen by method and path, so message
 * admissions, state-changing control calls and read queries do not wait behind each other. A map
 * of in-flight ids rejects duplicates and lets cancel() drop queued tasks. Each task removes its
 * own entry when done. Work that only starts after its 120-second deadline runs the timeout
 * callback instead.
 */
package app.alteria.android;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

// 按请求类别（准入、控制、查询）分派到各自独立的线程池。
final class RequestDispatcher {
    private final ThreadPoolExecutor admission = pool(2);
    private final ThreadPoolExecutor control = pool(2);
    private final ThreadPoolExecutor queries = pool(4);
    private final Map<String, FutureTask<Void>> pending = new ConcurrentHashMap<>();

    private static ThreadPoolExecutor pool(int threads) {
        // Core and maximum sizes are equal and the queue holds 64 tasks. Once every thread is busy
        // and the queue is full, execute() throws RejectedExecutionException.
        return new ThreadPoolExecutor(threads, threads, 0, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(64));
    }

    static boolean isAdmission(String method, String path) {
        if (!"POST".equals(method)) return false;
        // matches() must cover the whole path, so a query string or a trailing slash makes these
        // fail.
        return path.matches("/sessions/[^/]+/(queue|queue-receipts)") ||
                path.matches("/agent-groups/[^/]+/messages");
    }

    static boolean isControl(String method, String path) {
        if (!("POST".equals(method) || "PUT".equals(method) || "PATCH".equals(method) || "DELETE".equals(method))) return false;
        // POST /sessions/x/queue also matches here, but execute() tests admission first, so only
        // other methods on that path reach the control pool.
        return path.matches("/sessions/[^/]+/(queue(?:/[^/]+(?:/(?:edit|edit-cancel|steer|top|resolve))?)?|queue-receipts|respond|interrupt|steer)") ||
                path.matches("/agent-groups/[^/]+(?:/(messages|members/[^/]+/(?:respond|interrupt)))?") ||
                path.matches("/sessions/[^/]+/(config|pending-config|goal-set|takeover)");
    }

    void execute(String id, String method, String path, Runnable work, Runnable timeout) {
        // The deadline counts from submission, so time spent queued uses up the 120 seconds.
        long deadlineNs = System.nanoTime() + TimeUnit.SECONDS.toNanos(120);
        FutureTask<Void> task = new FutureTask<>(() -> {
            if (System.nanoTime() >= deadlineNs) timeout.run();
            else work.run();
            return null;
        }) {
            // The two-argument remove deletes only this task's entry, so a later request that
            // reuses the id keeps its own.
            @Override protected void done() { pending.remove(id, this); }
        };
        if (pending.putIfAbsent(id, task) != null) {
            throw new RejectedExecutionException("请求已在处理");
        }
        ThreadPoolExecutor executor = isAdmission(method, path) ? admission
                : isControl(method, path) ? control : queries;
        try {
            // On rejection the entry is removed, so the id can be submitted again.
            executor.execute(task);
        } catch (RejectedExecutionException error) {
            pending.remove(id, task);
            throw error;
        }
    }

    void cancel(String id) {
        FutureTask<Void> task = pending.remove(id);
        if (task == null) return;
        // cancel(false) leaves a running task uninterrupted; a queued one is removed from
        // whichever pool holds it.
        task.cancel(false);
        admission.remove(task);
        control.remove(task);
        queries.remove(task);
    }

    void shutdown() {
        admission.shutdown();
        control.shutdown();
        queries.shutdown();
        // Pools stop taking new work first; queued tasks are then cancelled, while running ones
        // finish.
        for (String id : pending.keySet()) cancel(id);
    }
}
