/*
 * Holds a list of URL strings, serializable through kotlinx.serialization.
 */
package de.renlevo.cardlinkAndroidFramework

import kotlinx.serialization.Serializable

@Serializable
data class TokenData(val urls: List<String>)
