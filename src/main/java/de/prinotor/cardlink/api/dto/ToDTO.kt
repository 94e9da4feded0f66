package de.prinotor.cardlink.api.dto

/**
 * Converts this throwable and its cause chain into a [ThrowableDTO].
 */
fun Throwable.toDTO(): ThrowableDTO? = ThrowableDTO.fromThrowable(this)
