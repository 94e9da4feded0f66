/*
 * Connects the card SDK to the native host. The host hands in customer id, JWT, CAN, phone number
 * and verification code through setters. These forward to the SDK and report each step as named
 * events through PtJavaNativeMethods.processEgkEvent. fetchSdkStates collects the SDK's UI state
 * flow in viewModelScope and turns each state into host events and writes to the private
 * MutableStateFlow fields behind the public read-only flows. The flow the code drives is: setCan
 * emits PHONENUMBER_INPUT, a phone number set while no verification code is stored starts the
 * session, a verification code verifies it and starts NFC listening, and CardSessionEstablished
 * opens the web socket.
 */
package de.talbetec.meineapotheke

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import de.renlevo.cardlinkAndroidFramework.RenleVoSdk
import de.renlevo.cardlinkAndroidFramework.RenleVoSdkProvider
import de.renlevo.cardlinkAndroidFramework.SdkErrors
import de.renlevo.cardlinkAndroidFramework.SdkState
import de.renlevo.cardlinkAndroidFramework.nfc.NfcStatus
import de.talbetec.meineapotheke.cardlink.DialogState
import de.talbetec.meineapotheke.cardlink.GlobalState
import de.talbetec.meineapotheke.cardlink.ScreenState
import de.talbetec.meineapotheke.cardlink.WebSocketStatus

import de.prinotor.cardlink.api.models.ErrorResponse
import de.prinotor.cardlink.api.models.Erx
import de.prinotor.cardlink.api.models.ErxRoot
import de.prinotor.cardlink.api.models.MessageType
import de.prinotor.cardlink.api.models.UnlinkMessage

import io.github.aakira.napier.Napier

import java.io.PrintWriter
import java.io.StringWriter
import java.util.Base64

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CardlinkManager : ViewModel() {

    /**
     * Last values passed to the setters, where the empty string means unset. sVeriCode also
     * decides whether setPhonenumber starts a new session.
     */
    private var sJWT: String = ""
    private var sPhone: String = ""
    private var sCan: String = ""
    private var sPin: String = ""
    private var sVeriCode: String = ""

    private fun constructRenleVoSdk(): RenleVoSdk =
        RenleVoSdkProvider.getInstance()

    /**
     * Every SDK call below goes through this property, so the first of them fetches the instance
     * from RenleVoSdkProvider.getInstance() and later calls reuse it.
     */
    internal val renleVoSdk: RenleVoSdk by lazy {
        constructRenleVoSdk()

    }

    fun setCustomerId(c: String) {
         renleVoSdk.setCustomerId(c)
    }

    /**
     * Three outcomes. With an empty number only the reset is logged. With a non-empty number and
     * no stored code, the SMS is requested and the session started. With a non-empty number and a
     * code already stored, only the number is logged and no session is started.
     */
    fun setPhonenumber(pn: String) {
        sPhone = pn
        if (sPhone!="") {
            if (sVeriCode=="") {
                PtJavaNativeMethods.processEgkEvent("CONNECT_LOGGING_INFO", "Handynummer wurde gesetzt '$sPhone' und SMS-Code wurde angefordert")
                // SMSPIN_INPUT reaches the host before startCardLinkSession runs, so the host is
                // told about the SMS step even if the start call throws.
                PtJavaNativeMethods.processEgkEvent("SMSPIN_INPUT", "")
                try {
                    renleVoSdk.startCardLinkSession(sPhone)
                } catch (e: Exception) {
                    val sw = StringWriter()
                    val pw = PrintWriter(sw)
                    e.printStackTrace(pw)
                    val sStack = sw.toString() // stack trace as a string
                    PtJavaNativeMethods.processEgkEvent("CONNECT_LOGGING_ERROR", "setPhonenumber Exception: $sStack")
                }
            } else {
                PtJavaNativeMethods.processEgkEvent("CONNECT_LOGGING_INFO", "Handynummer wurde gesetzt")
            }
        } else {
            PtJavaNativeMethods.processEgkEvent("CONNECT_LOGGING_INFO", "Handynummer wurde zurueckgesetzt")
        }
    }

    fun setCan(c: String) {
        sCan = c
        if (sCan!="") {
            PtJavaNativeMethods.processEgkEvent("CONNECT_LOGGING_INFO", "CAN wurde gesetzt")
            // A non-empty CAN moves the host on to the phone number step, whose setter then starts
            // the session.
            PtJavaNativeMethods.processEgkEvent("PHONENUMBER_INPUT", "")
        } else {
            PtJavaNativeMethods.processEgkEvent("CONNECT_LOGGING_INFO", "CAN wurde zurueckgesetzt")
        }
        // The CAN is passed to the SDK even when it is empty. A null m_instance throws, which also
        // applies to every other use of m_instance below.
        renleVoSdk.setCan(sCan, PtAndroidJniActivity.m_instance)
    }

    /**
     * A non-empty token is stored, passed to the SDK and confirmed with JWT_GESETZT. An empty
     * token is only stored and logged, and the SDK is not called.
     */
    fun setJWT(s: String) {
        sJWT = s
        Napier.d("Kotlin CARDLINK CardlinkManager setJWT")
        if (sJWT!="") {
            PtJavaNativeMethods.processEgkEvent("CONNECT_LOGGING_INFO", "JWT-Token in CardlinkManager.kt abgelegt")
            renleVoSdk.setJwtCustomerToken(sJWT)
            PtJavaNativeMethods.processEgkEvent("JWT_GESETZT", "")
        } else {
            PtJavaNativeMethods.processEgkEvent("CONNECT_LOGGING_INFO", "JWT-Token in CardlinkManager.kt ist jetzt leer")
        }
    }

     /**
      * An empty code is stored without any further action. A non-empty code first goes to the SDK
      * for verification, then NFC listening starts on the current activity. Once a code is stored,
      * later setPhonenumber calls no longer start a session.
      */
     fun setVeriCode(v: String) {
        sVeriCode = v
        if (v!="") {
            PtJavaNativeMethods.processEgkEvent("CONNECT_LOGGING_INFO", "Phone-Verifizierungscode wurde gesetzt")
            phoneNumberVerification(sVeriCode)
            startListeningForTag()
        }
    }

    /**
     * Encodes the UTF-8 bytes of input as standard padded Base64; for example "ab" becomes "YWI=".
     */
    fun encodeToBase64(input: String): String {
        return Base64.getEncoder().encodeToString(input.toByteArray())
    }

    /**
     * Each call launches a new collector that runs until viewModelScope is cancelled. Calling it
     * twice therefore handles every SDK state twice.
     */
    fun fetchSdkStates() {
        Napier.d("Kotlin CARDLINK fetchSdkStates")
        viewModelScope.launch {
            renleVoSdk.getUiStateFlow().collect { state ->
                when (state) {
                    is SdkState.Initial -> {
                        Napier.d("Change State to: " + GlobalState.Nothing)
                        _globalState.value = GlobalState.Nothing
                    }
                    is SdkState.CardSessionEstablished -> {
                        Napier.d("Kotlin CARDLINK fetchSdkStates CardSessionEstablished")
                        // The session id goes to the host as CARDLINK_READY and the web socket is
                        // opened at once. Loading, SMS and info dialogs close, and the NFC dialog
                        // opens in its initial status.
                        PtJavaNativeMethods.processEgkEvent("CARDLINK_READY", state.cardSessionID.cardSessionId)
                        renleVoSdk.establishWebSocketConnection()
                        _isInfoErrorDialogShowing.value = false
                        _isCardSessionLoading.value = false
                        _isSmsVerificationDialogShowing.value = false
                        _isNfcDialogShowing.value = true
                        Napier.d("Change State to: " + DialogState.NfcAndUnlink(nfcStatus = NfcStatus.Init, unlinkMessage = null))
                        _dialogState.value =
                            DialogState.NfcAndUnlink(nfcStatus = NfcStatus.Init, unlinkMessage = null)
                    }

                    is SdkState.Error -> {
                        Napier.d("Kotlin CARDLINK fetchSdkStates .Error")
                        // Global state is cleared before handelSdkErrorStates runs, which may set
                        // it again to an error dialog for the matching code.
                        _globalState.value = GlobalState.Nothing
                        _isCardSessionLoading.value = false
                        handelSdkErrorStates(sdkState = state)
                    }

                    SdkState.WebSocketConnected -> {
                        Napier.d("Kotlin CARDLINK fetchSdkStates WebSocketConnected")
                        // These three states only update the status flow returned by
                        // getWebSocketStatus and send no host event.
                        _webSocketStatus.value = WebSocketStatus.CONNECTED
                    }

                    is SdkState.WebSocketSending -> {
                        Napier.d("Kotlin CARDLINK fetchSdkStates WebSocketSending")
                        _webSocketStatus.value = WebSocketStatus.SENDING
                    }

                    SdkState.WebSocketDisconnected -> {
                        Napier.d("Kotlin CARDLINK fetchSdkStates WebSocketDisconnected")
                        _webSocketStatus.value = WebSocketStatus.DISCONNECTED

                    }

                    is SdkState.WebSocketErrorState -> {
                        Napier.d("Kotlin CARDLINK fetchSdkStates WebSocketErrorState")
                        // Unlike a plain disconnect, an error also sends the host a logged error
                        // and VERBINDUNG_UNTERBROCHEN.
                        _webSocketStatus.value = WebSocketStatus.ERROR
                        PtJavaNativeMethods.processEgkEvent("CONNECT_LOGGING_ERROR", "Websocketverbindung unterbrochen")
                        PtJavaNativeMethods.processEgkEvent("VERBINDUNG_UNTERBROCHEN", "")
                    }

                    // Both TagFound and NfcStatusCommunication put the dialog back to NfcAndUnlink
                    // with NfcStatus.Init, so the sheet shows the initial NFC status while
                    // reading.
                    SdkState.TagFound -> {
                        Napier.d("Kotlin CARDLINK fetchSdkStates TagFound")
                        PtJavaNativeMethods.processEgkEvent("NFC_KARTE_ENTDECKT", "")
                        Napier.d("Change State to: DialogState.NfcAndUnlink")
                        _dialogState.value =
                            DialogState.NfcAndUnlink(nfcStatus = NfcStatus.Init, unlinkMessage = null)
                    }

                    is SdkState.NfcStatusCommunication -> {
                        Napier.d("Kotlin CARDLINK fetchSdkStates NfcStatusCommunication")
                        PtJavaNativeMethods.processEgkEvent("NFC_STATUS_COMMUNICATION", "")
                        Napier.d("NfcCommunication " + state.nfcCommunication.nfcCommunication)
                            Napier.d("Change State to: DialogState.NfcAndUnlink")
                        _dialogState.value =
                            DialogState.NfcAndUnlink(nfcStatus = NfcStatus.Init, unlinkMessage = null)
                    }

                    is SdkState.UnlinkMessage -> {
                        Napier.d("Kotlin CARDLINK fetchSdkStates UnlinkMessage")
                        // The unlink date goes to the host twice, once as the payload of
                        // CARD_UNLINK_MESSAGE and once inside the info log text. A null nfcStatus
                        // in the dialog state marks this as an unlink notice, not an NFC status.
                        PtJavaNativeMethods.processEgkEvent("CARD_UNLINK_MESSAGE", state.date)
                        PtJavaNativeMethods.processEgkEvent("CONNECT_LOGGING_INFO", "Bisherige Zuordnung der Gesundheitskarte vom " + state.date + " wurde aufgehoben")
                        _isUnlinkedDialogShowing.value = true
                        Napier.d("Change State to: DialogState.NfcAndUnlink")
                        _dialogState.value = DialogState.NfcAndUnlink(nfcStatus = null, unlinkMessage = UnlinkMessage(cardSessionId = state.cardSessionID, date = state.date))
                    }

                    is SdkState.ResponseMessages -> {
                        Napier.d("Kotlin CARDLINK fetchSdkStates ResponseMessage")
                        when (state.messageType) {
                            // Builds a comma-separated list of quoted tokens. A token containing
                            // "accept" is kept as is. Any other token gets "/$accept?ac=" plus its
                            // access code. Entries with a null token or an empty access code are
                            // skipped. For example, tokens "x/accept", "t2" with code "c2" and
                            // "t3" with code "" give "x/accept","t2/$accept?ac=c2" with each token
                            // in double quotes.
                            MessageType.ERX -> {
                                _isNfcDialogShowing.value = false
                                val message: ErxRoot = state.message as ErxRoot
                                // k walks the erx list, while i counts only the tokens actually
                                // appended. This is why a skipped entry never leaves a stray
                                // comma.
                                var k: Int = 0
                                var i: Int = 0
                                var rv: String = ""
                                while(k < message.erx.size){
                                    var er: Erx = message.erx.get(k)
                                    if (er.token != null) {
                                        // The comma goes in front of a token only when the token is appended.
                                        val comma = if (i > 0) "," else ""
                                        if((""+er.token).contains("accept")){
                                            rv = rv + comma + "\"" + er.token + "\""
                                        } else {
                                            if(er.accessCode != "") {
                                                rv = rv + comma + "\"" + er.token + "/\$accept?ac=" + er.accessCode + "\""
                                            } else {
                                                // k is increased here because continue skips the
                                                // increment at the end of the loop; without it the
                                                // loop would never end.
                                                k++
                                                continue
                                            }
                                        }
                                        i++
                                    }
                                    k++
                                }

                                // With no token appended, the payload starts directly with the
                                // [orgmsg] marker.
                                if(i==0){
                                    rv = ""
                                }
                                // The host receives the token list, then the literal marker
                                // [orgmsg], then the Base64 of the whole message's toString, so it
                                // can split on the marker.
                                rv = rv + "[orgmsg]" + encodeToBase64(state.message.toString())
                                PtJavaNativeMethods.processEgkEvent("KARTENINHALT", rv)
                            }
                            MessageType.GENERIC_ERROR -> {
                                // The NFC dialog stays open and the generic error dialog is raised
                                // alongside it, with code, name and message copied into
                                // GeneralErrorDialog.
                                _isNfcDialogShowing.value = true
                                _isGenericErrorDialogShowing.value = true
                                var m: ErrorResponse = state.message as ErrorResponse
                                _globalState.value = GlobalState.GeneralErrorDialog(code = m.error.code, name = m.error.name, message = m.error.message)

                                var s = "${m}.error.code ${m}.error.name ${m}.error.message"
                                Napier.d("Kotlin CARDLINK fetchSdkStates genericError LESEFEHLER " + s)
                                PtJavaNativeMethods.processEgkEvent("CONNECT_LOGGING_ERROR", s)
                                // The test runs on the text of s, which embeds the response's
                                // toString. Text containing "code=E006," becomes
                                // SESSION_ABGELAUFEN; any other generic error becomes LESEFEHLER
                                // with the text as payload.
                                if(s.contains("code=E006,")){
                                    PtJavaNativeMethods.processEgkEvent("SESSION_ABGELAUFEN", "")
                                } else {
                                    PtJavaNativeMethods.processEgkEvent("LESEFEHLER", s)
                                }
                            }
                            else -> {
                                var s = "fetchSdkStates SdkState ResponseMessages: ${state.messageType} message: ${state.message}"
                                Napier.d("Kotlin CARDLINK fetchSdkStates else-Zweig error? = " + s)
                                // The check looks only at the lowercased message type name, not at
                                // the message content.
                                var sTest: String = "${state.messageType}".lowercase()
                                // Nachrichtentypen mit "error" im Namen als Lesefehler behandeln
                                if (sTest.contains("error=")||sTest.contains("error")) {
                                    PtJavaNativeMethods.processEgkEvent("CONNECT_LOGGING_ERROR", s)
                                    PtJavaNativeMethods.processEgkEvent("LESEFEHLER", s)
                                } else {
                                    PtJavaNativeMethods.processEgkEvent("CONNECT_LOGGING_INFO", s)
                                }
                            }
                        }
                    }

                    else -> {
                        // SDK states not matched above are only logged, both locally and to the
                        // host as info, and no UI flow changes.
                        Napier.d("Kotlin CARDLINK fetchSdkStates (Error?) mit state:  $state")
                        PtJavaNativeMethods.processEgkEvent("CONNECT_LOGGING_INFO", "fetchSdkStates (Error?) mit state:  " + state)
                    }
                }
            }
        }
    }


    /**
     * Each backing MutableStateFlow is written only inside this class; the public getters return
     * read-only views that the UI observes.
     */
    private val _globalState = MutableStateFlow<GlobalState>(GlobalState.Nothing)
    val globalState: StateFlow<GlobalState>
        get() = _globalState.asStateFlow()

    private val _dialogState = MutableStateFlow<DialogState>(DialogState.Nothing)
    val dialogState: StateFlow<DialogState>
        get() = _dialogState.asStateFlow()

    private val _screenState = MutableStateFlow<ScreenState>(ScreenState.MainScreen)
    val screenState: StateFlow<ScreenState>
        get() = _screenState.asStateFlow()

    private val _isLoading = MutableStateFlow(true)
    val isLoading = _isLoading.asStateFlow()

    private val _isCardSessionLoading = MutableStateFlow(false)
    val isCardSessionLoading = _isCardSessionLoading.asStateFlow()

    private val _isSmsVerificationDialogShowing = MutableStateFlow(false)
    val isSmsVerificationDialogShowing = _isSmsVerificationDialogShowing.asStateFlow()

    private val _isNfcDialogShowing = MutableStateFlow(false)
    val isNfcDialogShowing = _isNfcDialogShowing.asStateFlow()

    private val _isInfoErrorDialogShowing = MutableStateFlow(false)
    val isInfoErrorDialogShowing = _isInfoErrorDialogShowing.asStateFlow()

    private val _isGenericErrorDialogShowing = MutableStateFlow(false)
    val isGenericErrorDialogShowing = _isGenericErrorDialogShowing.asStateFlow()

    private val _isUnlinkedDialogShowing = MutableStateFlow(false)
    val isUnlinkedDialogShowing = _isUnlinkedDialogShowing.asStateFlow()
    private val _phoneNumberError = MutableStateFlow(false)
    val phoneNumberError = _phoneNumberError.asStateFlow()

    /**
     * Starts as DISCONNECTED and changes only through the web socket states handled in
     * fetchSdkStates.
     */
    private val _webSocketStatus = MutableStateFlow(WebSocketStatus.DISCONNECTED)

    fun getWebSocketStatus(): StateFlow<WebSocketStatus> {
        return _webSocketStatus
    }

    /**
     * Every error is first sent to the host as CONNECT_LOGGING_ERROR with code and message. The
     * code is then matched against the SdkErrors codes to pick which flags, state and extra host
     * event to set.
     */
    private fun handelSdkErrorStates(sdkState: SdkState.Error) {
        Napier.d("Kotlin CARDLINK handelSdkErrorStates")
        Napier.d("SdkState Error: " + sdkState.message)
        PtJavaNativeMethods.processEgkEvent("CONNECT_LOGGING_ERROR", "${sdkState.code} ${sdkState.message}")

        when (sdkState.code) {
            // The phone and SMS code errors both reopen the SMS verification sheet with the error
            // code. They differ only in the host event and in whether that event comes before or
            // after the state change.
            SdkErrors.PHONE_NUMBER_VERIFICATION_ERROR.code -> {
                Napier.d("Kotlin CARDLINK handelSdkErrorStates PHONE_NUMBER_VERIFICATION_ERROR")
                Napier.d("Change State to: " + DialogState.SmsVerificationSheet(sdkState.code))
                _isSmsVerificationDialogShowing.value = true
                _dialogState.value = DialogState.SmsVerificationSheet(sdkState.code)
                PtJavaNativeMethods.processEgkEvent("CARDLINK_PHONE_ERROR", "")
            }

            SdkErrors.INVALID_SMS_CODE_ERROR.code -> {
                Napier.d("Kotlin CARDLINK handelSdkErrorStates INVALID_SMS_CODE_ERROR")
                PtJavaNativeMethods.processEgkEvent("CARDLINK_PHONEPIN_ERROR", "")
                Napier.d("Change State to: " + DialogState.SmsVerificationSheet(sdkState.code))
                _isSmsVerificationDialogShowing.value = true
                _dialogState.value = DialogState.SmsVerificationSheet(sdkState.code)
            }

            // Besides the info dialog, a bad gateway is reported to the host as LESEFEHLER, so the
            // host treats it like a read error.
            SdkErrors.BAD_GATEWAY.code -> {
                Napier.d("Change State to: " + GlobalState.ErrorDialog(sdkState.code, sdkState.message))
                _isInfoErrorDialogShowing.value = true
                _globalState.value = GlobalState.ErrorDialog(sdkState.code, sdkState.message)

                var s = "handelSdkErrorStates BAD_GATEWAY: ${sdkState.code} ${sdkState.message} ${sdkState}"
                Napier.d("Kotlin CARDLINK handelSdkErrorStates BAD_GATEWAY --> LESEFEHLER " + s)
                PtJavaNativeMethods.processEgkEvent("CONNECT_LOGGING_ERROR", s)
                PtJavaNativeMethods.processEgkEvent("LESEFEHLER", s)
            }

            SdkErrors.AUTHORIZATION_TOKEN_MISSING_ERROR.code -> {
                Napier.d("Kotlin CARDLINK handelSdkErrorStates AUTHORIZATION_TOKEN_MISSING_ERROR")
                Napier.d("Change State to: GlobalState.ErrorDialog")
                PtJavaNativeMethods.processEgkEvent("CONNECT_LOGGING_ERROR", "AUTHORIZATION_TOKEN_MISSING_ERROR: ${sdkState.code} ${sdkState.message} ${sdkState} "   )
                // The host receives TOKEN_REFRESH_NEEDED; a new token reaches the SDK only through
                // setJWT.
                PtJavaNativeMethods.processEgkEvent("TOKEN_REFRESH_NEEDED", "")
                _isInfoErrorDialogShowing.value = true
                _globalState.value = GlobalState.ErrorDialog(sdkState.code, sdkState.message)
            }

            SdkErrors.AUTHENTICATION_FAILURE_ERROR.code -> {
                Napier.d("Kotlin CARDLINK handelSdkErrorStates AUTHENTICATION_FAILURE_ERROR")
                Napier.d("Change State to: GlobalState.ErrorDialog")
                PtJavaNativeMethods.processEgkEvent("CONNECT_LOGGING_ERROR", "AUTHENTICATION_FAILURE_ERROR: ${sdkState.code} ${sdkState.message} ${sdkState} "   )
                PtJavaNativeMethods.processEgkEvent("AUTHENTICATION_FAILURE_ERROR", "")
                _isInfoErrorDialogShowing.value = true
                _globalState.value = GlobalState.ErrorDialog(sdkState.code, sdkState.message)
            }

            // A lost tag keeps the NFC dialog open with NfcStatus.TagLost instead of raising an
            // error dialog, so reading can be retried.
            SdkErrors.NFC_TAG_LOST_ERROR.code -> {
                Napier.d("Kotlin CARDLINK handelSdkErrorStates NFC_TAG_LOST_ERROR")
                PtJavaNativeMethods.processEgkEvent("NFC_TAG_LOST", "")
                Napier.d("Change State to: DialogState.NfcAndUnlink")
                _isNfcDialogShowing.value = true
                _dialogState.value =
                    DialogState.NfcAndUnlink(nfcStatus = NfcStatus.TagLost, unlinkMessage = null)
            }

            else -> {
                // Any other code shows the info error dialog with the SDK's code and message, and
                // sends no host event beyond the log at the start of the method.
                Napier.d("Kotlin CARDLINK handelSdkErrorStates else-Zweig")
                Napier.d("Change State to: " + GlobalState.ErrorDialog(sdkState.code, sdkState.message))
                _isInfoErrorDialogShowing.value = true

                _globalState.value = GlobalState.ErrorDialog(sdkState.code, sdkState.message)
            }
        }

    }

    fun startListeningForTag() {
        Napier.d("Kotlin CARDLINK startListeningForTag")
        // Listening uses the current host activity, so it needs PtAndroidJniActivity.m_instance to
        // be set.
        renleVoSdk.startListeningForTag(PtAndroidJniActivity.m_instance)
    }

    fun stopListeningForTag() {
        Napier.d("Kotlin CARDLINK stopListeningForTag")
        renleVoSdk.stopListeningForTag(PtAndroidJniActivity.m_instance)
    }

    /**
     * Starts a session with the stored phone number whatever its value, and ignores sVeriCode. The
     * loading flag set here is cleared only by the CardSessionEstablished or Error states.
     */
    fun startProcess() {
        Napier.d("Kotlin CARDLINK startProcess")
         renleVoSdk.startCardLinkSession(sPhone)
        _isCardSessionLoading.value = true
    }


    fun phoneNumberVerification(verificationCode: String) {
        Napier.d("Kotlin CARDLINK phoneNumberVerification")
        renleVoSdk.phoneNumberVerification(verificationCode)
    }

    /**
     * Clears only the global state. resetStates below also clears dialog and screen state.
     */
    fun resetState() {
        Napier.d("Kotlin CARDLINK resetState")
        _globalState.value = GlobalState.Nothing
    }

    fun resetStates() {
        _globalState.value = GlobalState.Nothing
        _dialogState.value = DialogState.Nothing
        _screenState.value = ScreenState.MainScreen
    }

    fun closeWebSocket() {
        Napier.d("Kotlin CARDLINK closeWebSocket")
        renleVoSdk.closeWebSocketConnection()
    }

    /**
     * Hides the sheet, clears the dialog state and stops NFC listening. Unlike resetStates, global
     * and screen state are left as they are.
     */
    fun closeNfcSheet() {
        Napier.d("Kotlin CARDLINK closeNfcSheet")
        _isNfcDialogShowing.value = false
        Napier.d("Change State to: DialogState.Nothing")
        _dialogState.value = DialogState.Nothing
        renleVoSdk.stopListeningForTag(PtAndroidJniActivity.m_instance)
    }

    /**
     * Resets the three state flows and closes the web socket. The collector launched by
     * fetchSdkStates keeps running, and values stored by the setters are kept.
     */
    fun cancelSdkScope() {
        Napier.d("Kotlin CARDLINK cancelSdkScope")

        resetStates()
        closeWebSocket()
    }

}
