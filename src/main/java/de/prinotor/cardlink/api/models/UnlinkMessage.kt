/*
 * Serializable message that names a card session id and a date string.
 */
package de.prinotor.cardlink.api.models

import kotlinx.serialization.Serializable

@Serializable
data class UnlinkMessage(
    val cardSessionId: String,
    val date: String
) : IWebSocket
