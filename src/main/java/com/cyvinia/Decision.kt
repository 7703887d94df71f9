/*
 * Pairs a DecisionLabel with its score, reason strings and VibeSignal.
 */
package com.cyvinia

data class Decision(
    val label: DecisionLabel,
    val score: Double,
    val reasons: List<String>,
    val signal: VibeSignal,
)
