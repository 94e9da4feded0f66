package de.renlevo.cardlinkAndroidFramework.nfc

/**
 * The state of the card reading: waiting for a card, card lost, or talking to the card.
 */
sealed class NfcStatus {
    data object Init : NfcStatus()
    data object TagLost : NfcStatus()
    data class Communication(val nfcCommunication: String) : NfcStatus()
}
