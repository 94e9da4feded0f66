package de.talbetec.meineapotheke.cardlink

import kotlinx.serialization.Serializable

/**
 * Groups converted prescriptions with the cardSessionId from the same ErxRoot.
 */
@Serializable
data class ErxRootDto(
    val erx: List<ErxDto>,
    val cardSessionId: String
)
