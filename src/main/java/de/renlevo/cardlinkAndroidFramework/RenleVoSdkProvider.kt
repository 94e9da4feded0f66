package de.renlevo.cardlinkAndroidFramework

import de.prinotor.cardlink.api.MockWebsocketConnector
import de.prinotor.cardlink.api.SdkEnvironment

object RenleVoSdkProvider {
    private var instance: RenleVoSdk? = null

    /**
     * Makes a new SDK for [environment]. With a [mockApiAnswer] the WebSocket is the SDK's mock
     * connector, which answers with those frames instead of the server.
     */
    fun init(environment: SdkEnvironment, mockApiAnswer: MockWebsocketConnector.MockApiAnswer?) {
        instance = RenleVoSdkImpl(environment, mockApiAnswer)
    }

    fun getInstance(): RenleVoSdk =
        instance ?: throw IllegalStateException("RenleVoSdkProvider.init was not called")
}
