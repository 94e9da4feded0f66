package de.renlevo.egk.identifier

/**
 * An application identifier (AID), given as hex text such as "D27600000102".
 */
class ApplicationIdentifier(hex: String) {
    val aid: ByteArray = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
