/*
 * Hands out two lazily created, process-wide single-thread executors whose threads carry fixed
 * names: a default one for sync work and one for uploads. Both getters are synchronized, so
 * concurrent callers get the same instance.
 */
package app.sync;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ExecutorProvider {
    private static ExecutorService defaultExecutor;
    private static ExecutorService uploadExecutor;

    public static synchronized ExecutorService getDefaultExecutor(boolean forceNew) {
        // forceNew calls shutdownNow on the current default executor, which interrupts its running
        // task and drops the queued ones. Anyone still holding the old reference gets a
        // RejectedExecutionException on a later submit.
        if (forceNew && defaultExecutor != null) {
            defaultExecutor.shutdownNow();
            defaultExecutor = null;
        }

        if (defaultExecutor == null) {
            defaultExecutor = Executors.newSingleThreadExecutor(threadFactory("TmbtrDefaultExecutor"));
        }

        return defaultExecutor;
    }

    public static synchronized ExecutorService getUploadExecutor() {
        // The upload executor is never replaced, so a forced reset of the default one leaves
        // uploads running.
        if (uploadExecutor == null) {
            uploadExecutor = Executors.newSingleThreadExecutor(threadFactory("TmbtrUploadExecutor"));
        }

        return uploadExecutor;
    }

    private static ThreadFactory threadFactory(final String name) {
        return (Runnable r) -> newNamedThread(name, r);
    }

    private static Thread newNamedThread(String name, Runnable runnable) {
        return new Thread(runnable, name);
    }
}
