/*
 * Serializable IWebSocket message pairing a GenericError with its card session and type.
 */
package de.prinotor.cardlink.api.models

import kotlinx.serialization.Serializable

@Serializable
data class ErrorResponse(
    val error: GenericError,
    val cardSessionId: String,
    val type: MessageType,
) : IWebSocket
