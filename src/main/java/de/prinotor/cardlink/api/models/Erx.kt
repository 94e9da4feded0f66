/*
 * Serializable IWebSocket message in which only accessCode is required; the other four string
 * fields may be null.
 */
package de.prinotor.cardlink.api.models

import kotlinx.serialization.Serializable

@Serializable
data class Erx(
    val accessCode: String,
    val eprescription: String?,
    val taskId: String?,
    val taskbundle: String?,
    val token: String?,
) : IWebSocket
