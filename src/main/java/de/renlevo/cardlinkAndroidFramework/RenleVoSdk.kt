package de.renlevo.cardlinkAndroidFramework

import android.app.Activity

import kotlinx.coroutines.flow.SharedFlow

/**
 * The CardLink SDK: opens a card session for a phone number, confirms it with the SMS code, reads
 * the card over NFC and talks to the CardLink server over a WebSocket. Every step is reported as
 * an [SdkState] in [getUiStateFlow], which starts at [SdkState.Initial] and keeps each state for a
 * slow collector.
 */
interface RenleVoSdk {
    fun getUiStateFlow(): SharedFlow<SdkState>
    fun setJwtCustomerToken(token: String)
    fun setCustomerId(customerId: String)
    fun setCan(can: String, activity: Activity)
    fun startCardLinkSession(phoneNumber: String)
    fun phoneNumberVerification(verificationCode: String)
    fun establishWebSocketConnection()
    fun closeWebSocketConnection()
    fun startListeningForTag(activity: Activity)
    fun stopListeningForTag(activity: Activity)
}
