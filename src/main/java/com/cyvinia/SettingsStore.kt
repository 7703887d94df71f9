/*
 * Stores user settings and the free-tier daily decision quota in one private SharedPreferences
 * file. Each getter returns a default when its key is absent, and each setter writes with apply().
 * The quota uses three methods that share a date key and a count key: canMakeDecision checks the
 * quota, incrementDailyCount records a decision, and remainingDecisionsToday reports what is left.
 * Any tier other than "free" skips all three. The count resets lazily: a stored date that differs
 * from today is treated as a count of 0, not cleared.
 */
package com.cyvinia

import android.content.Context
import android.content.SharedPreferences
import java.util.Calendar

object SettingsStore {
    /**
     * Stored values are found by these file and key strings, so renaming one leaves earlier saved
     * values unread.
     */
    private const val PREFS = "cyvinia_prefs"
    private const val KEY_THEME_MODE = "theme_mode"
    private const val KEY_ONBOARDING_DONE = "onboarding_done"
    private const val KEY_PERMISSIONS_DONE = "permissions_done"
    private const val KEY_VOICE_ENABLED = "voice_enabled"
    private const val KEY_VIBRATION_ENABLED = "vibration_enabled"
    private const val KEY_TEST_MODE_ENABLED = "test_mode_enabled"
    private const val KEY_TAKE_VIBRATION = "take_vibration"
    private const val KEY_BORDERLINE_VIBRATION = "borderline_vibration"
    private const val KEY_SKIP_VIBRATION = "skip_vibration"
    private const val KEY_SUBSCRIPTION_TIER = "subscription_tier"
    private const val KEY_DAILY_DATE = "daily_decision_date"
    private const val KEY_DAILY_COUNT = "daily_decision_count"
    private const val KEY_MIN_DPM = "min_dollars_per_mile"

    /**
     * The tier string is stored as given. isPro compares it only against TIER_FREE, so any other
     * value counts as paid.
     */
    const val TIER_FREE = "free"
    const val TIER_PRO = "pro"
    const val TIER_ANNUAL = "annual"
    const val FREE_DAILY_LIMIT = 20

    /**
     * These pattern names are the stored values for the three vibration settings. Each decision
     * has its own default.
     */
    const val VIBE_SHORT = "short"
    const val VIBE_DOUBLE = "double"
    const val VIBE_LONG = "long"

    /**
     * The SharedPreferences object is looked up on every call, and nothing is cached in this
     * object.
     */
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun getThemeMode(ctx: Context): String =
        prefs(ctx).getString(KEY_THEME_MODE, ThemeController.MODE_SYSTEM) ?: ThemeController.MODE_SYSTEM

    fun setThemeMode(ctx: Context, value: String) {
        prefs(ctx).edit().putString(KEY_THEME_MODE, value).apply()
    }

    fun isOnboardingDone(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_ONBOARDING_DONE, false)

    fun setOnboardingDone(ctx: Context, value: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_ONBOARDING_DONE, value).apply()
    }

    fun isPermissionsDone(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_PERMISSIONS_DONE, false)

    fun setPermissionsDone(ctx: Context, value: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_PERMISSIONS_DONE, value).apply()
    }

    fun isVoiceEnabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_VOICE_ENABLED, true)

    fun setVoiceEnabled(ctx: Context, value: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_VOICE_ENABLED, value).apply()
    }

    fun isVibrationEnabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_VIBRATION_ENABLED, true)

    fun setVibrationEnabled(ctx: Context, value: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_VIBRATION_ENABLED, value).apply()
    }

    fun isTestModeEnabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_TEST_MODE_ENABLED, false)

    fun setTestModeEnabled(ctx: Context, value: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_TEST_MODE_ENABLED, value).apply()
    }

    fun getTakeVibration(ctx: Context): String =
        prefs(ctx).getString(KEY_TAKE_VIBRATION, VIBE_SHORT) ?: VIBE_SHORT

    fun setTakeVibration(ctx: Context, value: String) {
        prefs(ctx).edit().putString(KEY_TAKE_VIBRATION, value).apply()
    }

    fun getBorderlineVibration(ctx: Context): String =
        prefs(ctx).getString(KEY_BORDERLINE_VIBRATION, VIBE_DOUBLE) ?: VIBE_DOUBLE

    fun setBorderlineVibration(ctx: Context, value: String) {
        prefs(ctx).edit().putString(KEY_BORDERLINE_VIBRATION, value).apply()
    }

    fun getSkipVibration(ctx: Context): String =
        prefs(ctx).getString(KEY_SKIP_VIBRATION, VIBE_LONG) ?: VIBE_LONG

    fun setSkipVibration(ctx: Context, value: String) {
        prefs(ctx).edit().putString(KEY_SKIP_VIBRATION, value).apply()
    }

    /**
     * The default of 1.45 matches the minDpm default in ScoreEngine.score. It is stored as a
     * Float, while score takes a Double.
     */
    fun getMinDpm(ctx: Context): Float =
        prefs(ctx).getFloat(KEY_MIN_DPM, 1.45f)

    fun setMinDpm(ctx: Context, value: Float) {
        prefs(ctx).edit().putFloat(KEY_MIN_DPM, value).apply()
    }

    fun getSubscriptionTier(ctx: Context): String =
        prefs(ctx).getString(KEY_SUBSCRIPTION_TIER, TIER_FREE) ?: TIER_FREE

    fun setSubscriptionTier(ctx: Context, tier: String) {
        prefs(ctx).edit().putString(KEY_SUBSCRIPTION_TIER, tier).apply()
    }

    /**
     * An unknown tier string also returns true here.
     */
    fun isPro(ctx: Context): Boolean = getSubscriptionTier(ctx) != TIER_FREE

    // Daily decision tracking for free tier
    private fun todayString(): String {
        // Uses the device's default time zone, so the quota rolls over at local midnight. The key
        // joins the year with the day of the year (1–366), without zero padding, so each day
        // within a year gets its own string.
        val cal = Calendar.getInstance()
        return "${cal.get(Calendar.YEAR)}-${cal.get(Calendar.DAY_OF_YEAR)}"
    }

    fun canMakeDecision(ctx: Context): Boolean {
        if (isPro(ctx)) return true
        val p = prefs(ctx)
        val today = todayString()
        val savedDate = p.getString(KEY_DAILY_DATE, "") ?: ""
        // A different or empty stored date means the saved count belongs to an earlier day, so a
        // decision is allowed without reading it.
        if (savedDate != today) return true
        return p.getInt(KEY_DAILY_COUNT, 0) < FREE_DAILY_LIMIT
    }

    fun incrementDailyCount(ctx: Context) {
        if (isPro(ctx)) return
        val p = prefs(ctx)
        val today = todayString()
        val savedDate = p.getString(KEY_DAILY_DATE, "") ?: ""
        // The first call on a new day starts from 0 and writes today's date with a count of 1,
        // replacing the old day's record.
        val count = if (savedDate == today) p.getInt(KEY_DAILY_COUNT, 0) else 0
        p.edit()
            .putString(KEY_DAILY_DATE, today)
            .putInt(KEY_DAILY_COUNT, count + 1)
            .apply()
    }

    fun remainingDecisionsToday(ctx: Context): Int {
        // Paid tiers report Int.MAX_VALUE as having no limit.
        if (isPro(ctx)) return Int.MAX_VALUE
        val p = prefs(ctx)
        val today = todayString()
        val savedDate = p.getString(KEY_DAILY_DATE, "") ?: ""
        val count = if (savedDate == today) p.getInt(KEY_DAILY_COUNT, 0) else 0
        // maxOf keeps the result at 0 even if the stored count is above the limit.
        return maxOf(0, FREE_DAILY_LIMIT - count)
    }
}
