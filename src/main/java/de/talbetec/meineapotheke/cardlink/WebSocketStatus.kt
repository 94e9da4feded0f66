/*
 * Names the four states a WebSocket connection can be in, including sending and error.
 */
package de.talbetec.meineapotheke.cardlink

enum class WebSocketStatus {
    CONNECTED,
    SENDING,
    DISCONNECTED,
    ERROR
}
