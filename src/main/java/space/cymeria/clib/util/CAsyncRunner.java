package space.cymeria.clib.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One worker thread that runs jobs in order; each job's result is handed back on the main thread.
 */
public class CAsyncRunner {
    private ExecutorService mWorker = null;

    public interface StartedCallback {
        void onStarted();
    }

    public interface ResultCallback {
        Object getResult();

        void setResult(Object result);
    }

    public interface RunnerCallback {
        void onPrepared(CAsyncRunner runner);
    }

    /**
     * Starts the worker and returns this runner; onStarted runs on the main thread once the worker
     * is ready, which is always after this method has returned.
     */
    public CAsyncRunner start(final StartedCallback callback) {
        mWorker = Executors.newSingleThreadExecutor();
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.onStarted();
                    }
                });
            }
        });
        return this;
    }

    /**
     * getResult runs on the worker, then setResult gets its value on the main thread.
     */
    public void run(final ResultCallback callback) {
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                final Object result = callback.getResult();
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.setResult(result);
                    }
                });
            }
        });
    }

    /**
     * Hands over the given runner at once, or a new one once it has started.
     */
    public static void forPreparedRunner(CAsyncRunner runner, final RunnerCallback callback) {
        if (runner != null) {
            callback.onPrepared(runner);
        } else {
            final CAsyncRunner newRunner = new CAsyncRunner();
            newRunner.start(new StartedCallback() {
                @Override
                public void onStarted() {
                    callback.onPrepared(newRunner);
                }
            });
        }
    }

    private static void postToMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
