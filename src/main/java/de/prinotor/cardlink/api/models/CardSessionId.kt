package de.prinotor.cardlink.api.models

import kotlinx.serialization.Serializable

/**
 * The id of a card session that the CardLink server opened.
 */
@Serializable
data class CardSessionId(val cardSessionId: String)
