/*
 * Describes a card-session error payload for kotlinx.serialization: only cardSessionId is
 * required, and any other key missing from the input decodes as null.
 */
package de.prinotor.cardlink.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key rootcause maps to rootCause, while every other key must match its property name
 * exactly.
 */
@Serializable
data class ReceiveTaskListErrorPayload(
    val cardSessionId: String,
    val errormessage: String? = null,
    val error: String? = null,
    val iccsn: String? = null,
    val status: String? = null,
    @SerialName("rootcause") val rootCause: String? = null,
    val tistatus: String? = null,
    val client: String? = null,
    val jwt: String? = null
) : IWebSocket
