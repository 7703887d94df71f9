/*
 * Tests the plain rules with no service running. OfferParser decides whether screen text is a ride
 * request or an accepted trip and turns it into an Offer. ScoreEngine turns an Offer into a score,
 * label, signal and reasons, and LicenseValidator rejects malformed keys. The score cases give
 * their arithmetic in the comments, so a change to a weight shows up as a changed total.
 */
package com.cyvinia

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun offerNeedsFareAndRequestSignalAndNoSuppressors() {
        // An offer needs a dollar fare and a request signal such as Accept. "Navigate to pickup"
        // or wallet and payout wording veto it, and text with no dollar sign or no Accept is
        // refused.
        assertTrue(OfferParser.looksLikeOffer("$12.00\nAccept\nQuest"))
        assertFalse(OfferParser.looksLikeOffer("$12.00\nAccept\nNavigate to pickup"))
        assertFalse(OfferParser.looksLikeOffer("$12.00\nAccept\nWallet balance\nNext payout"))
        assertFalse(OfferParser.looksLikeOffer("Accept\n12.00"))
        assertFalse(OfferParser.looksLikeOffer("$12.00\n5 mins (2.0 mi)"))
        // An accepted-trip screen needs both its marker phrase and a fare; the phrase alone is not
        // enough.
        assertTrue(OfferParser.looksLikeAcceptedTripScreen("En route\n$12.00"))
        assertFalse(OfferParser.looksLikeAcceptedTripScreen("En route"))
    }

    @Test
    fun parseReadsBothLegsAddressesRatingAndRideType() {
        // The address after the first leg becomes the pickup hint and the one after the second leg
        // the destination. The Offer constructor takes the destination before the pickup.
        val o = OfferParser.parse("Comfort\n4.93\n$20.00\n3 mins (0.8 mi)\n1 Elm St\n25 mins (10.0 mi)\n2 Pine Rd\nAccept")!!
        assertEquals(Offer(20.0, 3, 0.8, 25, 10.0, "Comfort", 4.93, "2 Pine Rd", "1 Elm St"), o)
    }

    @Test
    fun parseWithOneLegEstimatesTheTripAndSkipsButtonsAsAddresses() {
        // With only a pickup leg, the trip is filled in as 15 min and 12.0 mi and the ride type
        // gets a default. "Rating 4.93 stars" does not set the rating, and "Accept" is not taken
        // as an address.
        val o = OfferParser.parse("Rating 4.93 stars\n$18.00\n6 mins (2.0 mi)\nAccept")!!
        assertEquals(Offer(18.0, 6, 2.0, 15, 12.0, "UberX", null, null, null), o)
        // A fare with no leg gives null, and so does a $2.99 fare with a leg but no Accept.
        assertNull(OfferParser.parse("$15.00\nAccept"))
        assertNull(OfferParser.parse("$2.99\n6 mins (2.0 mi)"))
    }

    /**
     * Every offer built here has a 20-minute trip, and pickup distance defaults to 0.5 mi so that
     * it does not affect the score.
     */
    private fun offer(fare: Double, pickup: Int?, miles: Double, pickupMiles: Double = 0.5) =
        Offer(fare, pickup, pickupMiles, 20, miles, "UberX", null, null, null)

    @Test
    fun labelEdgesAndLateNightBonus() {
        // 1.5 $/mi +1.5, 5-minute pickup +1.0, 4 mi +0: exactly 2.5.
        assertEquals(DecisionLabel.TAKE, ScoreEngine.score(offer(6.0, 5, 4.0)).label)
        // 1.2 $/mi +0.5, 13-minute pickup -2.0: exactly -1.5.
        assertEquals(DecisionLabel.SKIP, ScoreEngine.score(offer(4.8, 13, 4.0)).label)
        // 1.5 $/mi, 5-minute pickup, 8 mi -0.5: 2.0, and 2.5 late at night.
        val late = offer(12.0, 5, 8.0)
        // The bonus applies at 23 and 0 but not at 5 or 12, so the late-night window wraps past
        // midnight.
        assertEquals(DecisionLabel.BORDERLINE, ScoreEngine.score(late, currentHour24 = 12).label)
        assertEquals(DecisionLabel.BORDERLINE, ScoreEngine.score(late, currentHour24 = 5).label)
        assertEquals(DecisionLabel.TAKE, ScoreEngine.score(late, currentHour24 = 23).label)
        assertEquals(DecisionLabel.TAKE, ScoreEngine.score(late, currentHour24 = 0).label)
        // At 11.6 over 8 mi, or 1.45 $/mi, the same hour adds no bonus, so the bonus depends on
        // more than the clock.
        assertFalse("late-night bonus" in ScoreEngine.score(offer(11.6, 5, 8.0), currentHour24 = 23).reasons)
    }

    @Test
    fun penaltiesAndOverrides() {
        // The same offer that scores 2.5 with a 0.5 mi pickup scores 1.5 with a 2.5 mi pickup, a
        // 1.0 deduction for the empty miles.
        val deadMiles = ScoreEngine.score(offer(6.0, 5, 4.0, pickupMiles = 2.5))
        assertEquals(1.5, deadMiles.score, 0.001)
        assertEquals(-0.5, ScoreEngine.score(offer(3.5, 5, 2.5), minDpm = 1.0).score, 0.001) // very low fare
        // 30 over 10 mi is 3.0 $/mi, yet a 25-minute pickup pulls the total to -3.0; with no
        // pickup time the signal is SKIP.
        assertEquals(-3.0, ScoreEngine.score(offer(30.0, 25, 10.0)).score, 0.001)
        assertEquals(VibeSignal.SKIP, ScoreEngine.score(offer(30.0, null, 10.0)).signal)
        // Fares of 4.0 and 8.0 $/mi with long pickups still reach 3.5 and 4.5, so a high rate
        // outweighs the pickup penalty.
        assertEquals(3.5, ScoreEngine.score(offer(20.0, 15, 5.0)).score, 0.001)
        assertEquals(4.5, ScoreEngine.score(offer(40.0, 28, 5.0)).score, 0.001)
        // Missing miles count as 0.0, the reasons follow this order, and the minimum shown with no
        // minDpm argument is 1.45.
        assertEquals(listOf("terrible $/mi (0.00)", "very short pickup (1m)", "short trip (0.0 mi)",
            "below your minimum $/mi (1.45)"),
            ScoreEngine.score(Offer(9.0, 1, null, null, null, null, null, null, null)).reasons)
    }

    @Test
    fun licenseValidatorRefusesMalformedKeys() {
        // Each key differs from the valid shape in only the part named beside it, and the last key
        // has the right shape but a checksum that does not match.
        for (key in listOf(
            "XX-ABCD-EFGH-IJKL-P234",   // prefix
            "RC-ABCD-EFGH-IJKL",        // segments
            "RC-ABCDE-EFG-IJKL-P234",   // segment length
            "RC-ABCD-EFGH-IJKL-Z234",   // tier letter
            "RC-ABCD-EFGH-IJKL-P234",   // checksum
        )) assertEquals(key, LicenseValidator.ValidationResult(false), LicenseValidator.validate(key))
    }
}
