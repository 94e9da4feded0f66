/*
 * Holds an error report as kotlinx-serializable data that is also typed as IWebSocket.
 */
package de.prinotor.cardlink.api.models

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so decoding tolerates any absent key.
 */
@Serializable
data class TaskListError(
    val errormessage: String? = null,
    val error: String? = null,
    val iccsn: String? = null,
    val status: String? = null,
    val tistatus: String? = null,      // TI-Status
    val cardSessionId: String? = null, // Kartensitzungs-ID
): IWebSocket
