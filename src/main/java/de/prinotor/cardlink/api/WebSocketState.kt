/*
 * Models the stages of a WebSocket exchange as a closed set of states, where the sending,
 * receiving and error states can carry an optional typed payload.
 */
package de.prinotor.cardlink.api

import de.prinotor.cardlink.api.models.MessageType

sealed class WebSocketState {

    data object Initial : WebSocketState()

    /**
     * The payload type T is independent of the message type, and data defaults to null.
     */
    data class Sending<T: Any>(val type: MessageType, val data: T? = null): WebSocketState()

    data class Receiving<T: Any>(val type: MessageType,val data: T? = null) : WebSocketState()

    data object WebSocketConnected: WebSocketState()

    data class WebSocketError<T:Any>(val data: T? = null): WebSocketState()

    data object WebSocketClose:WebSocketState()
}
