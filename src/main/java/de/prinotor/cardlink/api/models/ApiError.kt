/*
 * Wraps a throwable as a serializable ApiError that carries a numeric code, a message and the
 * converted throwable as its cause.
 */
package de.prinotor.cardlink.api.models

import de.prinotor.cardlink.api.dto.ThrowableDTO
import de.prinotor.cardlink.api.dto.toDTO
import kotlinx.serialization.Serializable

@Serializable data class ApiError(var code: Int = -1, val error: String, val cause: ThrowableDTO? = null): IWebSocket {
    companion object {
        fun fromThrowable(throwable: Throwable, code: Int = -1): ApiError {
            // A null message becomes "Unknown error", and a code the caller leaves out stays -1.
            return ApiError(code, throwable.message ?: "Unknown error", throwable.toDTO())
        }
    }
}
