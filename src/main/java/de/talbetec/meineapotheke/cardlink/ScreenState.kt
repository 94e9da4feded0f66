/*
 * Selects the shown screen: the main screen, or a prescription held as JSON text.
 */
package de.talbetec.meineapotheke.cardlink

sealed class ScreenState {
    data object MainScreen : ScreenState()
    data class ShowElectronicPrescription(val erxRootDtoJson: String) : ScreenState()
}
