package de.prinotor.cardlink.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The message types of the CardLink WebSocket protocol; each serial name is the "type" on the
 * wire.
 */
@Serializable
enum class MessageType {
    @SerialName("registerEGK") REGISTER_EGK,
    @SerialName("sendAPDU") SEND_APDU,
    @SerialName("sendAPDUResponse") SEND_APDU_RESPONSE,
    @SerialName("progressInfo") PROGRESS_INFO,
    @SerialName("erx") ERX,
    @SerialName("unlinked") UNLINKED,
    @SerialName("receiveTasklistError") RECEIVE_TASKLIST_ERROR,
    @SerialName("genericError") GENERIC_ERROR,
}
