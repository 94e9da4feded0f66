@file:JvmName("ErxRootDtoKt")

package de.talbetec.meineapotheke.cardlink

import de.prinotor.cardlink.api.models.ErxRoot

/**
 * Converts entries in list order, so their ids rise in that order.
 */
fun ErxRoot.toDto() = ErxRootDto(
    erx = erx.map { it.toDto() },
    cardSessionId = cardSessionId
)
