package com.cyvinia

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color

/**
 * Chooses the dark or light palette from the stored theme mode.
 */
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
                // Only the night bits of uiMode are compared, so UI_MODE_NIGHT_NO and
                // UI_MODE_NIGHT_UNDEFINED both give light.
                val nightMode = ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                nightMode == Configuration.UI_MODE_NIGHT_YES
            }
        }
        return if (isDark) darkPalette() else lightPalette()
    }

    private fun darkPalette() = ThemePalette(
        isDark = true,
        background = c("#000000"),
        surface = c("#111111"),
        card = c("#1A1A1A"),
        textPrimary = c("#FFFFFF"),
        textSecondary = c("#888888"),
        textTertiary = c("#555555"),
        accent = c("#4ADE80"),
        accentMuted = c("#22543D"),
        border = c("#1F1F1F"),
        take = c("#4ADE80"),
        skip = c("#F87171"),
        borderline = c("#FBBF24"),
        inputFill = c("#1A1A1A"),
        inputText = c("#4ADE80"),
        buttonText = c("#AAAAAA"),
        snackbarBg = c("#000000"),
        snackbarText = c("#FFFFFF"),
        navBar = c("#000000"),
        statusBar = c("#000000"),
    )

    private fun lightPalette() = ThemePalette(
        isDark = false,
        background = c("#FFFFFF"),
        surface = c("#F8F8F8"),
        card = c("#FFFFFF"),
        textPrimary = c("#111111"),
        textSecondary = c("#666666"),
        textTertiary = c("#AAAAAA"),
        accent = c("#0D9488"),
        accentMuted = c("#CCFBF1"),
        border = c("#EEEEEE"),
        take = c("#0D9488"),
        skip = c("#DC2626"),
        borderline = c("#D97706"),
        inputFill = c("#F3F4F6"),
        inputText = c("#0D9488"),
        buttonText = c("#666666"),
        snackbarBg = c("#FFFFFF"),
        snackbarText = c("#111111"),
        navBar = c("#FFFFFF"),
        statusBar = c("#FFFFFF"),
    )

    /**
     * Color.parseColor throws IllegalArgumentException on a malformed string, so every literal
     * passed here must be a valid hex color.
     */
    private fun c(hex: String) = Color.parseColor(hex)
}
