package de.renlevo.egk.command

import de.renlevo.egk.card.ICardChannel
import de.renlevo.egk.identifier.ApplicationIdentifier
import de.renlevo.egk.identifier.ShortFileIdentifier

/**
 * One command APDU for the health card.
 */
class HealthCardCommand(val apdu: ByteArray) {
    companion object
}

/**
 * The card's answer: [data] and the status word [sw] (0x9000 on success).
 */
class ResponseApdu(bytes: ByteArray) {
    val data: ByteArray = bytes.copyOfRange(0, maxOf(bytes.size - 2, 0))
    val sw: Int = if (bytes.size >= 2) ((bytes[bytes.size - 2].toInt() and 0xFF) shl 8) or (bytes[bytes.size - 1].toInt() and 0xFF) else -1
}

class HealthCardResponse(val apdu: ResponseApdu)

/**
 * SELECT by application identifier, no answer data expected (00 A4 04 0C Lc AID).
 */
fun HealthCardCommand.Companion.select(aid: ApplicationIdentifier): HealthCardCommand =
    HealthCardCommand(byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x0C, aid.aid.size.toByte()) + aid.aid)

/**
 * READ BINARY of the whole file addressed by its short file identifier, with an extended Le
 * (00 B0 80|sfid 00 00 00 00).
 */
fun HealthCardCommand.Companion.read(sfid: ShortFileIdentifier): HealthCardCommand =
    HealthCardCommand(byteArrayOf(0x00, 0xB0.toByte(), (0x80 or sfid.sfid).toByte(), 0x00, 0x00, 0x00, 0x00))

/**
 * Sends the command and returns the response; throws unless the card answers 90 00.
 */
fun HealthCardCommand.executeSuccessfulOn(channel: ICardChannel): HealthCardResponse {
    val response = ResponseApdu(channel.transmit(apdu))
    if (response.sw != 0x9000) {
        throw IllegalStateException("Card answered %04X".format(response.sw))
    }
    return HealthCardResponse(response)
}
