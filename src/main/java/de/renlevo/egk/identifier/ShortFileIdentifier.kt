package de.renlevo.egk.identifier

/**
 * A short file identifier (1 to 30) of an elementary file in the selected application.
 */
class ShortFileIdentifier(val sfid: Int) {
    init {
        require(sfid in 1..30) { "Short file identifier out of range: $sfid" }
    }
}
