/*
 * Sealed set of screen-wide states: idle, loading, a valid token with its lifetime in minutes, a
 * token error, or error dialogs.
 */
package de.talbetec.meineapotheke.cardlink

sealed class GlobalState {
    data object Nothing : GlobalState()
    data object ShowLoading : GlobalState()
    data class TokenValid(
        val validityDurationInMinutes: Long
    ) : GlobalState()

    data class TokenError(
        val message: String
    ) : GlobalState()

    /**
     * Defaults of -1 and empty text let this be built without any details.
     */
    data class ErrorDialog(
        val errorCode: Int = -1,
        val errorMessage: String = ""
    ) : GlobalState()

    data class GeneralErrorDialog(
        val code: String = "",
        val name: String = "",
        val message: String = ""
    ) : GlobalState()


}
