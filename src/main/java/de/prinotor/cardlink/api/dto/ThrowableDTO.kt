package de.prinotor.cardlink.api.dto

import kotlinx.serialization.Serializable

@Serializable data class ThrowableDTO(val message:String?, val stackTrace: String?, val cause: ThrowableDTO? = null) {
    companion object {
        /**
         * Convert a [Throwable] (and its [Throwable.cause] chain) into a [ThrowableDTO].
         *
         * Note: the entire cause chain is materialised eagerly because [ThrowableDTO] is
         * recursive.
         */
        fun fromThrowable(throwable: Throwable?): ThrowableDTO? {
            // Null input returns null, which ends the recursion at the last cause; each level
            // stores its own full stack trace text.
            return if (throwable != null)
                ThrowableDTO(
                    throwable.message,
                    throwable.stackTraceToString(),
                    fromThrowable(throwable.cause)
                ) else null
        }
    }
}
