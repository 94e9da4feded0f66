@file:JvmName("ErxDtoKt")

package de.talbetec.meineapotheke.cardlink

import de.prinotor.cardlink.api.models.Erx

/**
 * Process-wide and never reset here, so ids keep rising across every conversion.
 */
var idCounter = 0

fun Erx.toDto() = ErxDto(
    id = idCounter++,
    accessCode = accessCode,
    eprescription = eprescription,
    taskId = taskId,
    taskBundle = taskbundle,
    token = token
)
