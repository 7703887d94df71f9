/*
 * Turns one ride offer into a take, borderline or skip decision by adding points for dollars per
 * mile, pickup minutes, trip miles, dead-mile share and fare. Each step adds a readable reason.
 * Later steps can cap or raise the running score with minOf and maxOf, so the order of the steps
 * decides which one wins. The final score sets a DecisionLabel and its matching VibeSignal, which
 * are returned in a Decision. Example: $2.10/mi (+3), a 4-minute pickup (+1) and a 5-mile trip (0)
 * give 4.0, which is TAKE.
 */
package com.cyvinia

object ScoreEngine {
    fun score(offer: Offer, minDpm: Double = 1.45, currentHour24: Int = 12): Decision {
        var score = 0.0
        val reasons = mutableListOf<String>()
        val miles = offer.totalMiles ?: 0.0
        // Missing pickup minutes become 99, which lands in the extreme band and also triggers the
        // hard skip unless $/mi is at least 8.
        val pickup = offer.pickupMinutes ?: 99
        val pickupMi = offer.pickupMiles ?: 0.0
        // A missing rate counts as 0, which scores -4 and falls below any positive minimum.
        val dpmVal = offer.dollarsPerMile() ?: 0.0

        // ── $/mi (biggest factor) ──
        when {
            dpmVal >= 3.0  -> { score += 4.0; reasons += "excellent $/mi (%.2f)".format(dpmVal) }
            dpmVal >= 2.0  -> { score += 3.0; reasons += "strong $/mi (%.2f)".format(dpmVal) }
            dpmVal >= 1.5  -> { score += 1.5; reasons += "good $/mi (%.2f)".format(dpmVal) }
            dpmVal >= 1.2  -> { score += 0.5; reasons += "ok $/mi (%.2f)".format(dpmVal) }
            dpmVal >= 1.0  -> { score -= 1.0; reasons += "weak $/mi (%.2f)".format(dpmVal) }
            dpmVal >= 0.7  -> { score -= 2.5; reasons += "poor $/mi (%.2f)".format(dpmVal) }
            else           -> { score -= 4.0; reasons += "terrible $/mi (%.2f)".format(dpmVal) }
        }

        // ── Pickup time ──
        when {
            pickup <= 3  -> { score += 1.5; reasons += "very short pickup (${pickup}m)" }
            pickup <= 5  -> { score += 1.0; reasons += "short pickup (${pickup}m)" }
            pickup <= 8  -> { score += 0.25; reasons += "normal pickup (${pickup}m)" }
            pickup <= 12 -> { score -= 1.0; reasons += "long pickup (${pickup}m)" }
            pickup <= 18 -> { score -= 2.0; reasons += "very long pickup (${pickup}m)" }
            else         -> { score -= 3.5; reasons += "extreme pickup (${pickup}m)" }
        }

        // ── Trip length ──
        when {
            miles <= 2  -> { score += 0.5; reasons += "short trip (%.1f mi)".format(miles) }
            // Trips of 2 to 6 miles are neutral and add no reason.
            miles <= 6  -> { }
            miles <= 12 -> { score -= 0.5; reasons += "longer trip (%.1f mi)".format(miles) }
            miles <= 20 -> { score -= 1.0; reasons += "long trip (%.1f mi)".format(miles) }
            else        -> { score -= 2.0; reasons += "very long trip (%.1f mi)".format(miles) }
        }

        // ── Wasted pickup distance vs total distance ──
        if (pickupMi > 0 && miles > 0) {
            // Example: a 3-mile pickup for a 4-mile trip gives 0.75, which is above 0.5, so it
            // costs 1 point.
            val deadRatio = pickupMi / miles
            if (deadRatio > 0.50) {
                score -= 1.0
                reasons += "high dead miles (%.1f mi pickup vs %.1f mi trip)".format(pickupMi, miles)
            }
        }

        // ── Very low fare ──
        if (offer.fare < 4.0) {
            score -= 2.0
            reasons += "very low fare ($%.2f)".format(offer.fare)
        }

        // ── Hard skip overrides ──
        if (pickup >= 25 && dpmVal < 8.0) {
            // This caps the score instead of subtracting, so an already lower score stays as it
            // is.
            score = minOf(score, -3.0)
            reasons += "hard skip: extreme pickup"
        }

        // ── High-value overrides ──
        if (dpmVal >= 4.0 && miles >= 3.0 && pickup <= 15) {
            score = maxOf(score, 3.5)
            reasons += "high-value override"
        }
        // The hard skip needs $/mi below 8, so this override never undoes it. It does allow
        // pickups up to 30 minutes.
        if (dpmVal >= 8.0 && pickup <= 30) {
            score = maxOf(score, 4.5)
            reasons += "elite-value override"
        }

        // ── Time-of-day bonus ──
        val isLateNight = currentHour24 in 22..23 || currentHour24 in 0..4
        // Late night covers hours 22–23 and 0–4. The bonus is added after the overrides, so it can
        // lift an overridden score.
        if (isLateNight && dpmVal >= 1.5) {
            score += 0.5
            reasons += "late-night bonus"
        }

        // ── Driver's minimum $/mi ──
        if (dpmVal < minDpm) {
            // This runs last, so it beats both overrides and the bonus. Example: $1.30/mi against
            // a 1.45 minimum caps the score at -1.5, which is exactly the SKIP threshold.
            score = minOf(score, -1.5)
            reasons += "below your minimum $/mi (%.2f)".format(minDpm)
        }

        val label = when {
            score >= 2.5  -> DecisionLabel.TAKE
            score <= -1.5 -> DecisionLabel.SKIP
            else          -> DecisionLabel.BORDERLINE
        }
        val signal = when (label) {
            DecisionLabel.TAKE       -> VibeSignal.TAKE
            DecisionLabel.SKIP       -> VibeSignal.SKIP
            DecisionLabel.BORDERLINE -> VibeSignal.BORDERLINE
        }

        // distinct() removes duplicate reasons and keeps the first-seen order.
        return Decision(label, score, reasons.distinct(), signal)
    }
}
