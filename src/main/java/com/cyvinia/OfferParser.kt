package com.cyvinia

import android.util.Log

object OfferParser {

    private const val TAG = "OfferParser"

    // -- Regex patterns --
    private val FARE       = Regex("""\$\s*(\d+(?:\.\d{1,2})?)""")
    private val TIME_DIST  = Regex("""(\d+)\s*mins?\s*\((\d+\.?\d*)\s*mi\)""", RegexOption.IGNORE_CASE)
    private val RATING     = Regex("""(?:[\u2605\u2b50]\s*)?(\d\.\d{1,2})""")
    private val RIDE_TYPE  = Regex(
        """\b(UberX|UberXL|Comfort|Premier|Green|Black|SUV|XL|Connect|Reserve|Flash|Go|Taxi|Pet|Assist)\b""",
        RegexOption.IGNORE_CASE
    )

    private const val MIN_FARE = 3.0

    // -- Hard suppressors: a single match rules out an offer --
    private val HARD_SUPPRESS = listOf(
        "you're offline", "you're online", "you are online",
        "see driving time",
        "waybill",
        "customer fare breakdown",
        "navigate to pickup",        // post-acceptance nav screen
        "picking up",                // en-route screen
        "start trip",
        "complete trip",
        "arrived at pickup",
        "cancel trip",
        "en route"
    )

    // -- Soft suppressors: need 2+ hits --
    private val SOFT_SUPPRESS = listOf(
        "wallet balance", "next payout", "cash out",
        "see full breakdown", "pie chart", "legend icon",
        "h online", "h active",
        "see details", "trip history", "trip details",
        "quest", "boost+", "consecutive trips",
        "promotion", "driver profile", "vehicle info",
        "documents", "heat map", "high demand area",
        "surge area", "finding trips", "looking for trips",
        "matching you", "searching for trips",
        "very busy in", "busy in",
        "staging lot", "airport queue", "waiting area",
        "recommended for you",
        "earnings trends", "uber pro",
        "safety toolkit", "search for places", "report a map issue",
        "agenda", "see driving time"
    )

    // -- Request-screen signals: at least one must be present --
    private val REQUEST_SIGNALS = listOf("match", "accept", "decline", "verified", "pickup")

    /**
     * Returns true if this text looks like a ride offer.
     *
     * A valid offer has:
     * - NO hard-suppress keywords
     * - Fewer than 2 soft-suppress keywords
     * - Contains "$[fare]"
     * - Contains at least one of: "match", "accept", "decline", "verified", "pickup"
     */
    fun looksLikeOffer(text: String): Boolean {
        val lower = text.lowercase()

        for (kw in HARD_SUPPRESS) {
            if (lower.contains(kw)) {
                Log.d(TAG, "Hard suppressed: '$kw'")
                return false
            }
        }

        val softCount = SOFT_SUPPRESS.count { lower.contains(it) }
        if (softCount >= 2) {
            Log.d(TAG, "Soft suppressed: $softCount UI keywords")
            return false
        }

        if (!FARE.containsMatchIn(text)) return false

        // At least one strong request-screen signal must be present
        val hasSignal = REQUEST_SIGNALS
            .any { lower.contains(it) }
        if (!hasSignal) {
            Log.d(TAG, "No request signal (match/accept/decline/verified/pickup)")
            return false
        }

        return true
    }

    /**
     * Returns true if the text looks like an accepted trip navigation screen.
     */
    fun looksLikeAcceptedTripScreen(text: String): Boolean {
        val lower = text.lowercase()
        return lower.contains("navigate to pickup")
                || lower.contains("picking up")
                || lower.contains("arrived at pickup")
                || lower.contains("start trip")
                || (lower.contains("en route") && lower.contains("$"))
    }

    /**
     * Parses offer text into an [Offer].
     * Returns null if required fields cannot be found.
     *
     * Strategy:
     *   - Collect all lines matching "N mins (X.X mi)" in order
     *   - Block 0 = pickup leg   -> pickupMinutes / pickupMiles
     *   - Block 1 = trip leg     -> totalMinutes / totalMiles
     */
    fun parse(rawText: String): Offer? {
        val lines = rawText.lines()
            .map { it.trim() }
            .filter { it.isNotBlank() }
        val fullText = lines.joinToString(" ")

        // -- Fare --
        val fare = FARE.find(fullText)?.groupValues?.getOrNull(1)?.toDoubleOrNull()
        if (fare == null) {
            Log.d(TAG, "No fare found")
            return null
        }
        if (fare < MIN_FARE) {
            Log.d(TAG, "Fare below minimum: $fare")
            return null
        }

        // -- Time/distance blocks --
        data class TimeDistBlock(val lineIdx: Int, val minutes: Int, val miles: Double)
        val blocks = mutableListOf<TimeDistBlock>()
        for ((idx, line) in lines.withIndex()) {
            val m = TIME_DIST.find(line) ?: continue
            val mins = m.groupValues[1].toIntOrNull() ?: continue
            val mi   = m.groupValues[2].toDoubleOrNull() ?: continue
            blocks.add(TimeDistBlock(idx, mins, mi))
        }

        val pickupMinutes: Int
        val pickupMiles: Double
        val tripMinutes: Int
        val tripMiles: Double

        when {
            blocks.size >= 2 -> {
                pickupMinutes = blocks[0].minutes;  pickupMiles = blocks[0].miles
                tripMinutes   = blocks[1].minutes;  tripMiles   = blocks[1].miles
            }
            blocks.size == 1 -> {
                pickupMinutes = blocks[0].minutes;  pickupMiles = blocks[0].miles
                // Can't separate the legs, so estimate the trip leg
                tripMinutes   = 15
                tripMiles     = fare / 1.5   // rough estimate at $1.50/mi
            }
            else -> {
                Log.d(TAG, "No time/distance blocks found")
                return null
            }
        }

        // -- Address lines --
        // Address should be the line immediately after the pickup time block
        var pickupAddress: String? = null
        if (blocks.isNotEmpty()) {
            val nextIdx = blocks[0].lineIdx + 1
            val line = lines.getOrNull(nextIdx)
            if (line != null
                && !line.contains("$")
                && TIME_DIST.find(line) == null
                && line.length > 3
                && !line.equals("Match", ignoreCase = true)
                && !line.equals("Accept", ignoreCase = true)
                && !line.equals("Decline", ignoreCase = true)
                && !line.equals("Verified", ignoreCase = true)) {
                pickupAddress = line
            }
        }

        var destinationAddress: String? = null
        if (blocks.size >= 2) {
            val nextIdx = blocks[1].lineIdx + 1
            val line = lines.getOrNull(nextIdx)
            if (line != null
                && !line.contains("$")
                && TIME_DIST.find(line) == null
                && line.length > 3
                && !line.equals("Match", ignoreCase = true)
                && !line.equals("Accept", ignoreCase = true)
                && !line.equals("Decline", ignoreCase = true)) {
                destinationAddress = line
            }
        }

        // -- Rating --
        val riderRating = lines.firstNotNullOfOrNull { line ->
            RATING.find(line.trim())
                ?.groupValues?.get(1)?.toDoubleOrNull()
                ?.takeIf { it in 1.0..5.0 && line.trim().length <= 8 }
        }

        // -- Ride type --
        val rideType = RIDE_TYPE.find(fullText)?.groupValues?.getOrNull(1) ?: "UberX"

        return Offer(
            fare               = fare,
            pickupMinutes      = pickupMinutes,
            pickupMiles        = pickupMiles,
            totalMinutes       = tripMinutes,
            totalMiles         = tripMiles,
            rideType           = rideType,
            riderRating        = riderRating,
            destinationHint    = destinationAddress,
            pickupLocationHint = pickupAddress
        ).also {
            Log.d(TAG, "Parsed: fare=$fare pickup=${pickupMinutes}min/${pickupMiles}mi trip=${tripMinutes}min/${tripMiles}mi dest=$destinationAddress")
        }
    }
}
