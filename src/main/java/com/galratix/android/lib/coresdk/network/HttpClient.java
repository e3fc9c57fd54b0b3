/*
 * Runs each HttpRequest through a new HttpConnection on an ExecutorService and reports the outcome
 * to an HttpCallback. Settings are fluent: sync chooses whether connect blocks the caller, and
 * mainThread chooses where async callbacks run. In both modes onStart runs on the calling thread
 * before the task is submitted. execCallback then fills the callback with request, response and
 * error before calling exactly one of onCancel, onError or onResponse.
 */
package com.galratix.android.lib.coresdk.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.galratix.android.lib.coresdk.utility.L;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class HttpClient {

    private Context context;
    private boolean isSync = false;
    private boolean isMainThread = true;
    private ExecutorService service;

    //------------------------------
    //  constractor
    //------------------------------
    public HttpClient(Context context) {
        this(context, 0);
    }

    /**
     * Thread count picks the executor: above 1, a fixed pool of that size; exactly 1, a single
     * thread; 0 or negative, a cached pool, which the one-argument constructor uses.
     */
    public HttpClient(Context context, int threadCount) {
        this.context = context;
        if(1 < threadCount) {
            this.service = Executors.newFixedThreadPool(threadCount);

        } else if(threadCount == 1) {
            this.service = Executors.newSingleThreadExecutor();

        } else {
            this.service = Executors.newCachedThreadPool();
        }
    }

    public HttpClient(Context context, ExecutorService service) {
        this.context = context;
        this.service = service;
    }

    //------------------------------
    //  config
    //------------------------------
    /**
     * 同期リクエストを実行
     * @param isSync trueは同期リクエスト
     */
    public HttpClient sync(boolean isSync) {
        this.isSync = isSync;
        return this;
    }

    /**
     * コールバックの呼び出しスレッドを設定
     * @param isMainThread trueはUIスレッドで実行
     */
    public HttpClient mainThread(boolean isMainThread) {
        this.isMainThread = isMainThread;
        return this;
    }

    //------------------------------
    //  method
    //------------------------------

    /**
     * 通信して、コールバックを返す
     */
    public Future<HttpResponse> connect(final HttpRequest request, final HttpCallback callback) {
        // isSync is read on each call, so one client can switch modes between requests.
        if(this.isSync) {
            return this.sync(request, callback);

        } else {
            return this.async(request, callback);
        }
    }

    /**
     * Blocks the caller on future.get and runs the callback on the calling thread, ignoring
     * isMainThread and never reporting a cancel. A NetworkException from the connection reaches
     * onError wrapped in the ExecutionException thrown by get, with a null response.
     */
    private Future<HttpResponse> sync(final HttpRequest request, final HttpCallback callback) {
        L.v("-- connect start. sync", Pair.create("request", request));

        startCallback(callback);

        Future<HttpResponse> future = this.service.submit(new Callable<HttpResponse>() {
            @Override
            public HttpResponse call() throws Exception {
                return new HttpConnection(context).connect(request);
            }
        });

        Exception futureError = null;
        HttpResponse responseFuture = null;
        try {
            responseFuture = future.get();
        } catch(Exception e) {
            L.e(e);
            futureError = e;
        }

        execCallback(callback , request, responseFuture, futureError, false);
        L.v("-- connect end.", Pair.create("response", responseFuture));
        return future;
    }

    private Future<HttpResponse> async(final HttpRequest request, final HttpCallback callback) {
        L.v("-- connect start. async", Pair.create("request", request));

        startCallback(callback);

        Future<HttpResponse> future = this.service.submit(new Callable<HttpResponse>() {
            @Override
            public HttpResponse call() throws Exception {
                L.v("  call start.", Pair.create("thread", Thread.currentThread().getId()));

                // Failures are caught inside the task, so the Future completes normally with an
                // HttpResponse that holds only the request, and the error goes to the callback
                // instead.
                Exception e = null;
                HttpResponse response = null;
                HttpConnection connection = new HttpConnection(context);
                try{
                    response = connection.connect(request);
                } catch(Exception ex) {
                    L.e(ex);
                    response = new HttpResponse();
                    response.setRequest(request);
                    e = ex;
                }

                //-----
                //callback(成功 or 失敗)
                //-----
                final Exception fE = e;
                // Read after the connection returns, so a cancel(true) that interrupted this
                // worker is reported as onCancel even if a response had already arrived.
                final boolean fIsCancel = Thread.currentThread().isInterrupted();
                // isMainThread is read when the task finishes, not when it was submitted. When
                // true, the callback is posted to the main looper and may run after the Future is
                // already done.
                if(HttpClient.this.isMainThread) {
                    final HttpResponse fResponse = response;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            L.v("  callback start. MainThread", Pair.create("thread", Thread.currentThread().getId()));

                            execCallback(callback, request, fResponse, fE, fIsCancel);
                        }
                    });

                } else {
                    L.v("  callback start. not MainThread", Pair.create("thread", Thread.currentThread().getId()));

                    execCallback(callback , request, response, e, fIsCancel);
                }
                L.v("-- connect end.", Pair.create("response", response));
                return response;
            }
        });
        return future;
    }

    private void startCallback(HttpCallback callback) {
        if(callback != null) {
            callback.onStart();
        }
    }

    private void execCallback(HttpCallback callback, HttpRequest request, HttpResponse response, Throwable e, boolean isCancel) {
        if(callback != null) {
            callback.setRequest(request);
            callback.setResponse(response);
            callback.setError(e);

            // Cancel takes precedence over error, and error over response.
            if(isCancel) {
                L.v("  exec onCancel");
                callback.onCancel();

            } else if(e != null) {
                L.v("  exec onError");
                callback.onError(e);

            } else {
                L.v("  exec onResponse");
                callback.onResponse(response);
            }
        }
    }
}
