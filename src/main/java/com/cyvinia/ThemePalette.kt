package com.cyvinia

/**
 * Complete color palette for the app.
 */
data class ThemePalette(
    val dark: Boolean,

    // Backgrounds
    val bg: Int,
    val surface: Int,
    val surfaceElevated: Int,

    // Text
    val primaryText: Int,
    val secondaryText: Int,
    val tertiaryText: Int,

    // Accent
    val accent: Int,
    val accentMuted: Int,

    // Status / semantic
    val divider: Int,

    // Decision colors
    val takeColor: Int,
    val skipColor: Int,
    val borderlineColor: Int,

    // Location chips
    val chipBg: Int,
    val chipBgSelected: Int,
    val chipText: Int,
    val chipTextSelected: Int,

    // Buttons
    val buttonBg: Int,
    val buttonText: Int,

    // Status bar
    val statusBar: Int,
)
