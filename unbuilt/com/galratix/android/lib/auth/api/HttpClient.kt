/*
 * Runs HttpConnection.connect on an executor and reports results through HttpCallback. The
 * secondary constructor picks the pool from connectCount: above 1 gives a fixed pool of that size,
 * exactly 1 gives a single thread, and 0 or negative gives a cached pool. connect calls onStart on
 * the caller's thread. In async mode the outcome is posted to the main looper, while sync mode
 * waits on the calling thread before returning the Future.
 */
package com.galratix.android.lib.auth.api

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class HttpClient(private var executorService: ExecutorService) {

    constructor(connectCount: Int = 0) : this(
            when {
                connectCount > 1 -> Executors.newFixedThreadPool(connectCount)
                connectCount == 1 -> Executors.newSingleThreadExecutor()
                else -> Executors.newCachedThreadPool()
            }
    )

    var isSync = false

    private fun async(request: HttpRequest, callback: HttpCallback?): Future<HttpResponse?> {
        var error: Exception? = null
        var response: HttpResponse? = null
        var isCancel = false
        return executorService.submit(Callable call@{
            error = try {
                response = HttpConnection.connect(request)
                null
            } catch (e: Exception) {
                e
            }
            // The interrupt flag is read after connect returns. Because it is checked first, a
            // cancel(true) during the request reports onCancel instead of the response or error.
            isCancel = Thread.currentThread().isInterrupted
            // post returns a Boolean, and let replaces it with response so the Future yields the
            // HttpResponse.
            return@call Handler(Looper.getMainLooper()).post {
                when {
                    isCancel -> callback?.onCancel()
                    error != null -> callback?.onError(error!!)
                    response != null -> callback?.onResponse(response!!)
                }
            }.let { response }
        })
    }

    // 同期通信: レスポンスを待ってからコールバックを呼ぶ
    private fun sync(request: HttpRequest, callback: HttpCallback?): Future<HttpResponse?> {
        return executorService.submit(Callable {
            return@Callable HttpConnection.connect(request)
        }).apply {
            try {
                // get() blocks the calling thread until the request ends. A null response throws
                // at !!, and that lands in onError like a request failure.
                callback?.onResponse(get()!!)
            } catch (e: Exception) {
                callback?.onError(e)
            }
        }
    }

    fun connect(request: HttpRequest, callback: HttpCallback? = null): Future<HttpResponse?> {
        callback?.onStart(request)
        return if (isSync) sync(request, callback) else async(request, callback)
    }
}
