package com.cyvinia

// ---- Decisioning ----------------------------------------------------------

data class Decision(
    val label: DecisionLabel,
    val score: Double,
    val reasons: List<String>,
    val signal: VibeSignal,
)
