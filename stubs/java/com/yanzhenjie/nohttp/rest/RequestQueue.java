// Stand-in for the NoHttp library (not served by the registries): a queue served by a fixed number
// of worker threads, taking requests by priority and then in the order they were added, and
// delivering each request's callbacks on the main thread.
package com.yanzhenjie.nohttp.rest;

import android.os.Handler;
import android.os.Looper;

import com.yanzhenjie.nohttp.OkHttpNetworkExecutor;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

public class RequestQueue {
    private final PriorityBlockingQueue<Request<?>> waiting = new PriorityBlockingQueue<>();
    /** Added and not yet finished: queued or running. */
    private final Set<Request<?>> pending = ConcurrentHashMap.newKeySet();
    private final AtomicLong sequence = new AtomicLong();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final OkHttpNetworkExecutor executor;
    private final Thread[] workers;

    public RequestQueue(OkHttpNetworkExecutor executor, int threadPoolSize) {
        this.executor = executor;
        workers = new Thread[threadPoolSize];
        for (int i = 0; i < threadPoolSize; i++) {
            workers[i] = new Thread(this::work, "NoHttp-RequestQueue-" + i);
            workers[i].setDaemon(true);
            workers[i].start();
        }
    }

    public <T> void add(int what, Request<T> request, OnResponseListener<T> listener) {
        request.what = what;
        request.listener = listener;
        request.sequence = sequence.getAndIncrement();
        pending.add(request);
        waiting.add(request);
    }

    /** Queued requests with this very sign are dropped; running ones deliver no more callbacks. */
    public void cancelBySign(Object sign) {
        for (Request<?> request : pending) {
            if (request.cancelSign == sign) {
                request.cancel();
                waiting.remove(request);
                pending.remove(request);
            }
        }
    }

    public void cancelAll() {
        for (Request<?> request : pending) {
            request.cancel();
            waiting.remove(request);
            pending.remove(request);
        }
    }

    /** Ends the workers; requests still queued are never run. */
    public void stop() {
        for (Thread worker : workers)
            worker.interrupt();
    }

    private void work() {
        while (!Thread.currentThread().isInterrupted()) {
            Request<?> request;
            try {
                request = waiting.take();
            } catch (InterruptedException e) {
                return;
            }
            try {
                run(request);
            } finally {
                pending.remove(request);
            }
        }
    }

    private <T> void run(final Request<T> request) {
        if (request.isCanceled())
            return;
        final OnResponseListener<T> listener = request.listener;
        final int what = request.what;
        deliver(request, () -> listener.onStart(what));
        final Response<T> response = request.perform(executor);
        deliver(request, () -> {
            if (response.getException() == null)
                listener.onSucceed(what, response);
            else
                listener.onFailed(what, response);
        });
        deliver(request, () -> listener.onFinish(what));
    }

    private void deliver(final Request<?> request, final Runnable callback) {
        mainHandler.post(() -> {
            if (!request.isCanceled())
                callback.run();
        });
    }
}
