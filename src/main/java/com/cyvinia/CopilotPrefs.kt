/*
 * Holds a minimum dollars-per-mile threshold and two alert toggles; default() gives starting
 * values with both enabled.
 */
package com.cyvinia

data class CopilotPrefs(
    val minDollarsPerMile: Double,
    val voiceEnabled: Boolean,
    val vibrationEnabled: Boolean,
) {
    companion object {
        fun default(): CopilotPrefs = CopilotPrefs(
            minDollarsPerMile = 1.45,
            voiceEnabled = true,
            vibrationEnabled = true,
        )
    }
}
