/*
 * Serializable IWebSocket progress message tying an info string to a cardSessionId.
 */
package de.prinotor.cardlink.api.models

import kotlinx.serialization.Serializable

@Serializable
data class ProgressInfoPayload(val cardSessionId: String, val info: String) : IWebSocket
