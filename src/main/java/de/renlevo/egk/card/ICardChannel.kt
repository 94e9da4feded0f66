package de.renlevo.egk.card

/**
 * A channel to the health card: sends one command APDU and returns the card's response APDU
 * (data followed by the two status bytes).
 */
interface ICardChannel {
    fun transmit(command: ByteArray): ByteArray
}
