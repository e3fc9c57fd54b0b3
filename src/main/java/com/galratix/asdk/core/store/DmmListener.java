package com.galratix.asdk.core.store;

/**
 * Result of a store / platform API call: the parsed response, or the API's own error. Network
 * errors go to Volley's Response.ErrorListener instead.
 */
public interface DmmListener<T> {

    void onResponse(T response);

    void onErrorResponse(DmmApiError error);
}
