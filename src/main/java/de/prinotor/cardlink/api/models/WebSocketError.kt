/*
 * Serializable error message with a code, text and optional cause, which the companion builds from
 * a Throwable.
 */
package de.prinotor.cardlink.api.models

import de.prinotor.cardlink.api.dto.ThrowableDTO
import de.prinotor.cardlink.api.dto.toDTO

import kotlinx.serialization.Serializable

@Serializable
data class WebSocketError(
    var code: Int = -1,
    val error: String,
    val cause: ThrowableDTO? = null
) : IWebSocket {
    companion object {
        /**
         * A null throwable message becomes "Unknown error"; code defaults to -1.
         */
        fun fromThrowable(throwable: Throwable, code: Int = -1): WebSocketError {
            return WebSocketError(
                code = code,
                error = throwable.message ?: "Unknown error",
                cause = throwable.toDTO(),
            )
        }
    }
}
