/*
 * Immutable description of one HTTP call: URL, method, headers and body text.
 */
package com.galratix.android.lib.auth.api

import com.galratix.android.lib.auth.api.constant.HttpMethod
import java.net.URL

data class HttpRequest(
        val url: URL,
        val method: HttpMethod,
        val header: Map<String, String>,
        val body: String
)
