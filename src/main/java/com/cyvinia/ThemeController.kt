/*
 * Picks one of two fixed color palettes based on the saved theme mode. "dark" and "light" force a
 * palette. Any other stored value, including the "system" default, follows the night-mode bit of
 * the context's current configuration. The hex colors are parsed on every call, so each call
 * builds a new ThemePalette.
 */
package com.cyvinia

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color

object ThemeController {
    const val MODE_SYSTEM = "system"
    const val MODE_DARK = "dark"
    const val MODE_LIGHT = "light"

    fun palette(ctx: Context): ThemePalette {
        val mode = SettingsStore.getThemeMode(ctx)
        val isDark = when (mode) {
            MODE_DARK -> true
            MODE_LIGHT -> false
            else -> {
                // The mask isolates the night bits. UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED
                // both lead to the light palette.
                val nightMode = ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                nightMode == Configuration.UI_MODE_NIGHT_YES
            }
        }
        return if (isDark) darkPalette() else lightPalette()
    }

    /**
     * Both palettes pass every ThemePalette field by name. takeColor, skipColor and
     * borderlineColor are the colors used for the three decision labels.
     */
    private fun darkPalette() = ThemePalette(
        dark = true,
        bg = c("#000000"),
        surface = c("#111111"),
        surfaceElevated = c("#1A1A1A"),
        primaryText = c("#FFFFFF"),
        secondaryText = c("#888888"),
        tertiaryText = c("#555555"),
        accent = c("#4ADE80"),
        accentMuted = c("#22543D"),
        divider = c("#1F1F1F"),
        takeColor = c("#4ADE80"),
        skipColor = c("#F87171"),
        borderlineColor = c("#FBBF24"),
        chipBg = c("#1A1A1A"),
        chipTextSelected = c("#4ADE80"),
        buttonText = c("#AAAAAA"),
        buttonBg = c("#000000"),
        chipText = c("#FFFFFF"),
        chipBgSelected = c("#000000"),
        statusBar = c("#000000"),
    )

    private fun lightPalette() = ThemePalette(
        dark = false,
        bg = c("#FFFFFF"),
        surface = c("#F8F8F8"),
        surfaceElevated = c("#FFFFFF"),
        primaryText = c("#111111"),
        secondaryText = c("#666666"),
        tertiaryText = c("#AAAAAA"),
        accent = c("#0D9488"),
        accentMuted = c("#CCFBF1"),
        divider = c("#EEEEEE"),
        takeColor = c("#0D9488"),
        skipColor = c("#DC2626"),
        borderlineColor = c("#D97706"),
        chipBg = c("#F3F4F6"),
        chipTextSelected = c("#0D9488"),
        buttonText = c("#666666"),
        buttonBg = c("#FFFFFF"),
        chipText = c("#111111"),
        chipBgSelected = c("#FFFFFF"),
        statusBar = c("#FFFFFF"),
    )

    /**
     * Color.parseColor turns "#RRGGBB" into a packed ARGB int with full alpha. It throws
     * IllegalArgumentException for a malformed string.
     */
    private fun c(hex: String) = Color.parseColor(hex)
}
