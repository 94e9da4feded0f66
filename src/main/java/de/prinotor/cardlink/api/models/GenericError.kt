/*
 * Serializable IWebSocket error record whose message, code and name strings must all be present
 * when decoding, since none has a default.
 */
package de.prinotor.cardlink.api.models

import kotlinx.serialization.Serializable

@Serializable
data class GenericError(val message: String, val code: String, val name: String) : IWebSocket
