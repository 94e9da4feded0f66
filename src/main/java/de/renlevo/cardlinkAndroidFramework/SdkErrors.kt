/*
 * Maps each failure the SDK reports to a numeric code and an English text; RenleVoSdkImpl copies
 * both into SdkState.Error.
 */
package de.renlevo.cardlinkAndroidFramework

/**
 * The errors the SDK reports in [SdkState.Error], each with its code.
 */
enum class SdkErrors(val code: Int, val message: String) {
    PHONE_NUMBER_VERIFICATION_ERROR(1001, "The phone number was refused"),
    INVALID_SMS_CODE_ERROR(1002, "The SMS code is wrong"),
    BAD_GATEWAY(1003, "The CardLink server cannot be reached"),
    AUTHORIZATION_TOKEN_MISSING_ERROR(1004, "No JWT customer token is set"),
    AUTHENTICATION_FAILURE_ERROR(1005, "The CardLink server refused the JWT customer token"),
    NFC_TAG_LOST_ERROR(1006, "The card was lost during the exchange"),
}
