/*
 * Builds a new lenient Json on each call that skips unknown keys and null values, writes defaults,
 * pretty-prints, and stores polymorphic types under "class".
 */
package de.talbetec.meineapotheke.cardlink

import kotlinx.serialization.json.Json

fun jsonFormat(): Json {
    return Json {
        encodeDefaults = true
        isLenient = true
        ignoreUnknownKeys = true
        allowStructuredMapKeys = true
        prettyPrint = true
        useAlternativeNames = false
        classDiscriminator = "class"
        allowSpecialFloatingPointValues = true
        explicitNulls = false
    }
}
