/*
 * Record of offer counts, gross totals, accepted miles and average shown dollars per mile.
 */
package com.cyvinia

data class DaySummary(
    val offersSeen: Int,
    val skipCount: Int,
    val takeCount: Int,
    val borderlineCount: Int,
    val acceptedCount: Int,
    val shownGross: Double,
    val acceptedGross: Double,
    val acceptedMiles: Double,
    val avgShownDpm: Double,
)
