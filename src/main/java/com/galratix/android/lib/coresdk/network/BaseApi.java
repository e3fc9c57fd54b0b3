/*
 * Base for API calls: a subclass builds the request, connect hands it to an HttpClient and keeps
 * the returned Future, and cancel or waiting then act on that Future.
 */
package com.galratix.android.lib.coresdk.network;

import android.content.Context;

import com.galratix.android.lib.coresdk.utility.L;

import java.util.concurrent.Future;

public abstract class BaseApi<T extends HttpCallback> {

    protected Context context;
    protected Future<HttpResponse> future;

    //------------------------------
    //  constractor
    //------------------------------
    public BaseApi(Context context) {
        this.context = context;
    }

    //------------------------------
    //  abstract method
    //------------------------------
    protected abstract HttpRequest createRequest();

    //------------------------------
    //  method
    //------------------------------
    public void connect(HttpClient client, T callback) {
        this.future = client.connect(createRequest(), callback);
    }

    public Future<HttpResponse> getFuture() {
        return future;
    }

    public void cancel() {
        if(future != null && !future.isDone()) {
            future.cancel(true);
        }
    }

    /**
     * Blocks until the exchange ends. Returns null before connect, or when get throws, for example
     * after cancel, on interruption or when the task itself failed.
     */
    public HttpResponse waiting() {
        try {
            if (future != null) {
                return future.get();
            }

        } catch (Exception e) {
            L.e(e);
        }

        return null;

    }
}
