package com.cyvinia

/**
 * Parsed representation of a ride offer.
 */
data class Offer(
    val fare: Double,
    val pickupMinutes: Int?,
    val pickupMiles: Double?,
    val totalMinutes: Int?,          // best estimate of trip time
    val totalMiles: Double?,         // best estimate of trip miles
    val rideType: String?,           // e.g. "UberX"
    val riderRating: Double?,
    val destinationHint: String?,    // dropoff address line
    val pickupLocationHint: String?
) {
    /** $ / mile */
    fun dollarsPerMile(): Double? = totalMiles?.let { if (it > 0) fare / it else null }

    /** $ / minute */
    fun dollarsPerMinute(): Double? = totalMinutes?.let { if (it > 0) fare / it else null }

    /** Pipe-joined key built from the offer's main fields */
    fun fingerprint() = listOf(
        fare, pickupMinutes, pickupMiles, totalMiles, totalMinutes, rideType, destinationHint
    ).joinToString("|")
}
