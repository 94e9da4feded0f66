/*
 * Serializable copy of an SDK Erx, with SDK field taskbundle exposed as taskBundle and an id
 * assigned during conversion.
 */
package de.talbetec.meineapotheke.cardlink

import de.prinotor.cardlink.api.models.Erx

import kotlinx.serialization.Serializable

@Serializable
data class ErxDto(

    val id: Int,
    val accessCode: String,
    val eprescription: String?,
    val taskId: String?,
    val taskBundle: String?,
    val token: String?

)

/**
 * Shared counter for every toDto call, so ids keep rising across conversions: two lists of two
 * give 0, 1, then 2, 3.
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
