package com.galratix.android.lib.coresdk.network;

/**
 * Receives the events of one HttpClient.connect call. Before onCancel, onError or onResponse
 * runs, HttpClient stores the request, the response and the error here.
 */
public abstract class HttpCallback {

    private HttpRequest request;
    private HttpResponse response;
    private Throwable error;

    public abstract void onStart();

    public abstract void onResponse(HttpResponse response);

    public abstract void onError(Throwable e);

    public abstract void onCancel();

    public HttpRequest getRequest() {
        return request;
    }

    public void setRequest(HttpRequest request) {
        this.request = request;
    }

    public HttpResponse getResponse() {
        return response;
    }

    public void setResponse(HttpResponse response) {
        this.response = response;
    }

    public Throwable getError() {
        return error;
    }

    public void setError(Throwable error) {
        this.error = error;
    }
}
