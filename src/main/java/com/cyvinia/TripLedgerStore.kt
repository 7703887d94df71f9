package com.cyvinia

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * On-device day-level ledger. Persists today's offer/decision/trip
 * counts so the user / dev can see how the day is going.
 *
 * Resets at midnight local time (by being date-keyed). No backend
 * sync.
 */
object TripLedgerStore {

    private const val PREFS = "trip_ledger"

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun todayKey(): String {
        // Locale.US keeps the date digits ASCII, so the key string is the same whatever the device
        // locale.
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        return fmt.format(Date())
    }

    /**
     * Every key carries today's date, so a new day starts from zero; entries from earlier days are
     * never removed here.
     */
    private fun key(suffix: String): String = "${todayKey()}_$suffix"

    /**
     * Record a single offer + decision into today's ledger.
     */
    fun recordDecision(ctx: Context, offer: Offer, decision: Decision) {
        val p = prefs(ctx).edit()

        // Increment offers count
        increment(ctx, p, key("offers_seen"))

        // Add to shown gross and the dollars-per-mile sum
        addFloat(ctx, p, key("shown_gross"), offer.fare.toFloat())
        // Offers with no dollars-per-mile add 0 here but still count in offers_seen.
        addFloat(ctx, p, key("shown_dpm_sum"), offer.dollarsPerMile()?.toFloat() ?: 0f)

        // Increment the right bucket
        when (decision.label) {
            DecisionLabel.TAKE -> increment(ctx, p, key("take_count"))
            DecisionLabel.SKIP -> increment(ctx, p, key("skip_count"))
            DecisionLabel.BORDERLINE -> increment(ctx, p, key("borderline_count"))
        }

        // One apply() commits all the bumps of this offer together.
        p.apply()
    }

    /**
     * Record that the user actually accepted a trip.
     */
    fun recordAcceptedTrip(ctx: Context, offer: Offer) {
        val p = prefs(ctx).edit()
        increment(ctx, p, key("accepted_count"))
        addFloat(ctx, p, key("accepted_gross"), offer.fare.toFloat())
        addFloat(ctx, p, key("accepted_miles"), offer.totalMiles?.toFloat() ?: 0f)
        p.apply()
    }

    /**
     * Pull a snapshot of today's stats.
     */
    fun getTodaySummary(ctx: Context): DaySummary {
        val p = prefs(ctx)
        val total = p.getInt(key("offers_seen"), 0)
        val take = p.getInt(key("take_count"), 0)
        val skip = p.getInt(key("skip_count"), 0)
        val bl = p.getInt(key("borderline_count"), 0)
        val accepted = p.getInt(key("accepted_count"), 0)
        val shownGross = p.getFloat(key("shown_gross"), 0f).toDouble()
        val acceptedGross = p.getFloat(key("accepted_gross"), 0f).toDouble()
        val acceptedMiles = p.getFloat(key("accepted_miles"), 0f).toDouble()
        // Averages over all offers seen, e.g. rates 2.0 and null give 2.0 / 2 = 1.0.
        val avgDpm = if (total > 0) {
            p.getFloat(key("shown_dpm_sum"), 0f).toDouble() / total
        } else 0.0

        return DaySummary(
            offersSeen = total,
            skipCount = skip,
            takeCount = take,
            borderlineCount = bl,
            acceptedCount = accepted,
            shownGross = shownGross,
            acceptedGross = acceptedGross,
            acceptedMiles = acceptedMiles,
            avgShownDpm = avgDpm,
        )
    }

    // ── Internals ────────────────────────────────────────────────

    private fun increment(
        ctx: Context,
        editor: SharedPreferences.Editor,
        key: String
    ) {
        // Reads the committed value, not the editor's pending one, so each key may be bumped only
        // once per editor; a second bump would overwrite the first.
        val current = prefs(ctx).getInt(key, 0)
        editor.putInt(key, current + 1)
    }

    private fun addFloat(
        ctx: Context,
        editor: SharedPreferences.Editor,
        key: String,
        value: Float
    ) {
        val current = prefs(ctx).getFloat(key, 0f)
        editor.putFloat(key, current + value)
    }
}
