/*
 * Converts an ErxRoot into a serializable DTO, numbering its prescriptions in list order from the
 * shared counter.
 */
package de.talbetec.meineapotheke.cardlink

import de.prinotor.cardlink.api.models.ErxRoot

import kotlinx.serialization.Serializable

@Serializable
data class ErxRootDto(
    val erx: List<ErxDto>,
    val cardSessionId: String
)

fun ErxRoot.toDto() = ErxRootDto(
    erx = erx.map { it.toDto() },
    cardSessionId = cardSessionId
)
