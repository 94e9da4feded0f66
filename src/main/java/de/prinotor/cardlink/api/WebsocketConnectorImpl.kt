/*
 * Wraps a Ktor client WebSocket behind the connector interface. establishWebSocketConnection
 * launches a coroutine on an IO scope that asks the platform factory for a socket, stores the
 * session and copies each incoming frame into a state flow. Sending and closing go through that
 * stored session, so they can only succeed after the handler has started and while the session is
 * still active.
 */
package de.prinotor.cardlink.api

import de.prinotor.cardlink.api.models.MessageType
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class WebsocketConnectorImpl(private val httpClientFactory: PlatformHttpClient,
                             private val customerKey: String,
                             private val httpClient: HttpClient,
                             private val sdkEnvironment: SdkEnvironment): WebsocketConnector {

    internal var webSocketSession: DefaultClientWebSocketSession? = null

    private val apiScope = CoroutineScope(Dispatchers.IO)

    /**
     * Starts with an empty text frame, so collectors see a value before any frame arrives.
     */
    internal val _websocketState = MutableStateFlow<Frame>(Frame.Text(""))

    override val websocketState: StateFlow<Frame>
        get() = _websocketState.asStateFlow()

    override suspend fun establishWebSocketConnection() {
        // Runs in the background; returns without waiting for the connection.
        apiScope.launch {
            // The block runs with the session as receiver, and its loop ends when the incoming
            // channel closes.
            val job = httpClientFactory.createWebSocket(httpClient, sdkEnvironment,customerKey) {
                webSocketSession = this
                for (frame in incoming) {
                    // A StateFlow keeps only the latest value, so a slow collector can miss frames
                    // that arrive in quick succession.
                    _websocketState.value = frame
                }
            }
            job.join()
        }
    }

    override fun isWebSocketConnected(): Boolean {
        return webSocketSession?.isActive ?: false
    }

    override suspend fun sendWebSocketMessage(message: String, type: MessageType): Boolean {
        // Returns false instead of throwing when no session is stored or when the stored one is no
        // longer active.
        if (webSocketSession == null || !webSocketSession!!.isActive) {
            return false
        }
        webSocketSession?.send(Frame.Text(message))
        return true
    }

    override suspend fun closeWebSocketConnection(): Boolean {

        val session = webSocketSession ?: return false

        // An inactive session is dropped without a close frame being sent.
        if (!session.isActive) {
            webSocketSession = null
            return false
        }

        return try {
            session.close(CloseReason(CloseReason.Codes.NORMAL, "Session Closed"))
            Napier.i("WebSocket session closed", tag = TAG)
            true
        } catch (e: Exception) {
            Napier.e("Error closing WebSocket session: ${e.message}", tag = TAG)
            false
        } finally {
            // Cleared whether or not close threw, so isWebSocketConnected reports false
            // afterwards.
            webSocketSession = null
        }
    }

    companion object {
        private const val TAG = "Link4HealthInternalApiImpl"
    }
}
