package de.prinotor.cardlink.api.models

import de.prinotor.cardlink.api.serializers.WebSocketObjectSerializer

import kotlinx.serialization.Serializable

/**
 * [type]: Object type, used for deserialization
 * [payload]: json string containing the data, will be deserialized to the specific [type]
 * [cardSessionId]: Id of the card
 * [correlationId]: Id to match request and response
 */
@Serializable(with = WebSocketObjectSerializer::class)
data class WebSocketObject(
    val type: MessageType,
    val payload: String,
    var cardSessionId: String? = null,
    var correlationId: String? = null,
) : IWebSocket
