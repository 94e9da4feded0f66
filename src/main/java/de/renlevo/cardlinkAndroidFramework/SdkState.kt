/*
 * Models the SDK's reported states as one sealed hierarchy, so a when over it can be exhaustive.
 * Payload-free steps such as tag listening or WebSocket connect are singleton objects, and states
 * that carry data hold it in fields.
 */
package de.renlevo.cardlinkAndroidFramework

import de.prinotor.cardlink.api.dto.ThrowableDTO
import de.prinotor.cardlink.api.models.CardSessionId
import de.prinotor.cardlink.api.models.IWebSocket
import de.prinotor.cardlink.api.models.MessageType
import de.prinotor.cardlink.api.models.WebSocketError
import de.renlevo.cardlinkAndroidFramework.nfc.NfcStatus

sealed class SdkState {
    data object Initial : SdkState()
    data object StartListeningForTag : SdkState()
    data object StopListeningForTag : SdkState()
    data object TagFound : SdkState()
    data object WebSocketConnected : SdkState()
    data object WebSocketDisconnected : SdkState()
    data class WebSocketSending(val messageType: MessageType, val message: String) : SdkState()
    data class WebSocketErrorState(val webSocketError: WebSocketError) : SdkState()
    data class ResponseMessages(val messageType: MessageType, val message: IWebSocket) : SdkState()
    /**
     * Unlike its siblings this is not a data class, so Error values compare by reference; code and
     * message have defaults, but cause must be passed, even as null.
     */
    class Error(val code: Int = 0, val message: String = "", val cause: ThrowableDTO?) : SdkState()
    data class UnlinkMessage(
        val messageType: MessageType,
        val cardSessionID: String,
        val date: String
    ) : SdkState()

    data class CardSessionEstablished(val cardSessionID: CardSessionId) : SdkState()
    data class NfcStatusCommunication(val nfcCommunication: NfcStatus.Communication) : SdkState()
}
