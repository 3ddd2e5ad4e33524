/*
 * Holds six integer taste scores as one immutable value, with equality and copy supplied by the
 * data class.
 */
package com.velvonor.player.model

data class TasteDimensions(
    val popVibrancy: Int,
    val retroNostalgia: Int,
    val indieExploration: Int,
    val emotionalResonance: Int,
    val rhythmicEnergy: Int,
    val genreDiversity: Int,
) {
    companion object {
        /**
         * A single shared preset whose six scores range from 50 to 65.
         */
        val Balanced = TasteDimensions(
            popVibrancy = 60,
            retroNostalgia = 50,
            indieExploration = 55,
            emotionalResonance = 65,
            rhythmicEnergy = 58,
            genreDiversity = 60,
        )
    }
}
