package de.prinotor.cardlink.api

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

import java.net.URLEncoder

/**
 * Makes the ktor client (OkHttp engine, JSON, WebSockets) and opens the CardLink WebSocket.
 * [onFailure] hears of a WebSocket that could not be opened or broke.
 */
class PlatformHttpClient(private val onFailure: (Throwable) -> Unit = {}) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun createHttpClient(json: Json): HttpClient = HttpClient(OkHttp) {
        expectSuccess = false
        install(ContentNegotiation) { json(json) }
        install(WebSockets)
    }

    /**
     * Opens `<environment>/websocket?customerKey=…` (http becomes ws) and runs [block] in the
     * session; the returned job ends with the session.
     */
    fun createWebSocket(
        httpClient: HttpClient,
        sdkEnvironment: SdkEnvironment,
        customerKey: String,
        block: suspend DefaultClientWebSocketSession.() -> Unit,
    ): Job = scope.launch {
        try {
            val url = sdkEnvironment.baseUrl.replaceFirst("http", "ws") + "/websocket?customerKey=" + URLEncoder.encode(customerKey, "UTF-8")
            httpClient.webSocket(url) { block() }
        } catch (e: Exception) {
            onFailure(e)
        }
    }
}
