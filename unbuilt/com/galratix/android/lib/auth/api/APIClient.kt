/*
 * Base for API calls: subclasses build the request, connect stores HttpClient's Future, cancel
 * interrupts unfinished work, and waiting blocks, returning null on failure, cancellation or
 * before connect.
 */
package com.galratix.android.lib.auth.api

import java.util.concurrent.Future

abstract class APIClient<T: HttpCallback>(private val client: HttpClient) {

    protected abstract fun createRequest(): HttpRequest

    private var future: Future<HttpResponse?>? = null

    fun connect(callback: T? = null) {
        future = client.connect(createRequest(), callback)
    }

    fun cancel() {
        val task = future ?: return
        if (!task.isDone) {
            task.cancel(true)
        }
    }

    fun waiting(): HttpResponse? {
        return try {
            future?.get()
        } catch (e: Exception) {
            null
        }
    }
}
