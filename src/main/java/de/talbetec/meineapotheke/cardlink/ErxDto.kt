package de.talbetec.meineapotheke.cardlink

import kotlinx.serialization.Serializable

/**
 * id is assigned locally by toDto, not taken from Erx.
 */
@Serializable
data class ErxDto(

    val id: Int,
    val accessCode: String,
    val eprescription: String?,
    val taskId: String?,
    val taskBundle: String?,
    val token: String?

)
