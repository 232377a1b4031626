/*
 * Holds one shared set of executors, so work goes to a pool chosen by its kind. Disk work runs on
 * a single thread; network and bitmap work each have a pool; delayed tasks use a scheduled pool;
 * and a main-thread executor posts to the UI looper. getInstance builds the default set once,
 * while the public constructor accepts injected executors. Each pool names its threads after its
 * role and logs a rejected task instead of throwing.
 */
package com.pelreno.app.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AppExecutors {

    private static final String TAG = "AppExecutors";

    private final ExecutorService diskIO;
    private final ExecutorService networkIO;
    private final Executor mainThread;
    private final ScheduledExecutorService scheduledExecutor;
    private  final ExecutorService bitmapExecutor;



    /**
     * volatile makes the double-checked locking in getInstance see a fully constructed instance.
     */
    private static  volatile  AppExecutors appExecutors;

    public static AppExecutors getInstance() {
        if (appExecutors==null){
            synchronized (AppExecutors.class) {
                if (appExecutors==null)
                    appExecutors = new AppExecutors();
            }
        }
        return appExecutors;
    }

    /**
     * Lets a caller supply its own executors, for example ones that run tasks inline.
     */
    public AppExecutors(ExecutorService diskIO, ExecutorService networkIO, ExecutorService bitmapExecutor,Executor mainThread, ScheduledExecutorService scheduledExecutor) {
        this.diskIO = diskIO;
        this.networkIO = networkIO;
        this.bitmapExecutor = bitmapExecutor;
        this.mainThread = mainThread;
        this.scheduledExecutor = scheduledExecutor;
    }

    public AppExecutors() {
        this(diskIoExecutor(), networkExecutor(),bitmapExecutor(),  new MainThreadExecutor(), scheduledThreadPoolExecutor());
    }

    public ScheduledExecutorService scheduledExecutor() {
        return scheduledExecutor;
    }

    public ExecutorService diskIO() {
        return diskIO;
    }

    public ExecutorService networkIO() {
        return networkIO;
    }

    public ExecutorService getBitmapExecutor() {
        return bitmapExecutor;
    }

    public Executor mainThread() {
        return mainThread;
    }

    /**
     * execute only posts to the main looper's queue, so a task runs later even if it was submitted
     * on the main thread.
     */
    private static class MainThreadExecutor implements Executor {
        private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            mainThreadHandler.post(command);
        }
    }

    /**
     * Keeps 16 core threads. The scheduled executor's delay queue is unbounded, so rejection
     * mostly happens after shutdown, when the task is dropped and only logged.
     */
    private static ScheduledExecutorService scheduledThreadPoolExecutor() {
        return new ScheduledThreadPoolExecutor(
                16,
                runnable -> new Thread(runnable, "scheduled_executor"),
                (runnable, executor) -> Log.e(TAG, "rejectedExecution: scheduled executor queue overflow"));
    }

    /**
     * One thread runs disk tasks in submission order. Up to 1024 tasks can wait; past that, a new
     * task is dropped and only logged.
     */
    private static ExecutorService diskIoExecutor() {
        return new ThreadPoolExecutor(
                1,
                1,
                0, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(1024),
                runnable -> new Thread(runnable, "disk_executor"),
                (runnable, executor) -> Log.e(TAG, "rejectedExecution: disk io executor queue overflow"));
    }

    /**
     * The queue is unbounded, so ThreadPoolExecutor never adds threads beyond the 3 core threads;
     * the maximum of 6 and the 1 s keep-alive have no effect.
     */
    private static ExecutorService networkExecutor() {
        return new ThreadPoolExecutor(
                3,
                6,
                1000, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(),
                runnable -> new Thread(runnable, "network_executor"),
                (runnable, executor) -> Log.e(TAG, "rejectedExecution: network executor queue overflow"));
    }

    /**
     * Sized like the network pool, and with the same unbounded queue it likewise stays at 3
     * threads.
     */
    private static ExecutorService bitmapExecutor() {
        return new ThreadPoolExecutor(
                3,
                6,
                1000, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(),
                runnable -> new Thread(runnable, "bitmap_executor"),
                (runnable, executor) -> Log.e(TAG, "rejectedExecution: bitmap executor queue overflow"));
    }
}
