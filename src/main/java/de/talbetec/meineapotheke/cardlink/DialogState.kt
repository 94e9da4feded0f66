/*
 * Sealed set of dialog states: none, NFC status with an unlink message (either may be null), or an
 * SMS verification sheet carrying an error code.
 */
package de.talbetec.meineapotheke.cardlink

import de.prinotor.cardlink.api.models.UnlinkMessage
import de.renlevo.cardlinkAndroidFramework.nfc.NfcStatus

sealed class DialogState {
    data object Nothing : DialogState()
    data class NfcAndUnlink(val nfcStatus: NfcStatus?, val unlinkMessage: UnlinkMessage?) : DialogState()
    data class SmsVerificationSheet(
        val errorCode: Int
    ) : DialogState()

}
