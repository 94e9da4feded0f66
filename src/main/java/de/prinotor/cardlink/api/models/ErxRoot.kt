/*
 * Serializable IWebSocket message pairing a list of Erx entries with one cardSessionId.
 */
package de.prinotor.cardlink.api.models

import kotlinx.serialization.Serializable

@Serializable
data class ErxRoot(
    val erx: List<Erx>,
    val cardSessionId: String
) : IWebSocket
