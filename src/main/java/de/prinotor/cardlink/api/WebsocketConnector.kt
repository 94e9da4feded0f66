package de.prinotor.cardlink.api

import de.prinotor.cardlink.api.models.MessageType
import io.ktor.websocket.Frame
import kotlinx.coroutines.flow.StateFlow

/**
 * Manages a single WebSocket connection. Received frames go through a StateFlow, which keeps only
 * the latest value, so a slow observer can miss frames that arrive in quick succession.
 */
interface WebsocketConnector {
    /**
     * The most recently received WebSocket frame as a StateFlow.
     */
    val websocketState: StateFlow<Frame>

    /**
     * Establishes a WebSocket connection.
     * This function should be called to initiate a connection to a WebSocket server.
     */
    suspend fun establishWebSocketConnection()

    /**
     * Checks if a WebSocket connection is established.
     *
     * @return True if a WebSocket connection is established, false otherwise.
     */
    fun isWebSocketConnected(): Boolean

    /**
     * Sends a message over a WebSocket connection.
     *
     * @param message The message to send.
     * @param type The type of the message.
     * @return True if the message was sent successfully, false otherwise.
     */
    suspend fun sendWebSocketMessage(message: String, type: MessageType): Boolean

    /**
     * Closes a WebSocket connection.
     *
     * @return True if the connection was closed successfully, false otherwise.
     */
    suspend fun closeWebSocketConnection(): Boolean
}
