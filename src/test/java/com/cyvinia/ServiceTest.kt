/*
 * Runs the accessibility service end to end through Host. connect starts the service and speech,
 * screen feeds one window-content event and waits for the work it posts, and the tests then read
 * the toast, overlay card, speech, vibration and TripLedgerStore. request() builds a ride screen
 * from a fare in cents, so the fare alone tells the offers apart. These tests pin down the rules
 * for deduplication, rejection, the free-tier cap, settings, accepted trips and shutdown.
 */
package com.cyvinia

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    // 2.13 $/mi, a 4-minute pickup and a 6.8-mile trip: a TAKE at any hour.
    private fun request(fare: Int = 1450) = """
        UberX
        Verified
        $${fare / 100}.${"%02d".format(fare % 100)}
        4 mins (1.2 mi)
        123 Main St
        18 mins (6.8 mi)
        456 Oak Ave
        Accept
    """.trimIndent()

    /**
     * offersSeen counts each distinct offer the service has processed today.
     */
    private fun seen() = TripLedgerStore.getTodaySummary(ctx).offersSeen

    @Test
    fun rideRequestAlertsTheDriverOnce() {
        val service = Host.connect()
        Thread.sleep(5_100) // the startup toast holds the toast slot for 5 s
        Host.screen(service.get(), request())
        assertEquals(1, TripLedgerStore.getTodaySummary(ctx).takeCount)
        // The toast prints the fare as a plain Double ("14.5"), while the card formats it to two
        // decimals.
        assertEquals("RC: TAKE $14.5", ShadowToast.getTextOfLatestToast())
        assertTrue(Host.card(ctx)!!.startsWith("TAKE\n$14.50 · $2.13/mi"))
        assertEquals(listOf("take"), Host.spoken())
        // The default TAKE vibration is this two-value pattern; Host.screen resets the vibrator
        // first, so this is the pattern from this event.
        assertEquals(listOf(0L, 90L), Host.vibration()!!.toList())

        Host.screen(service.get(), request()) // redrawn within 4 s
        // offersSeen stays 1 and nothing is spoken again, so the repeated screen is treated as the
        // same offer.
        assertEquals(1, seen())
        assertEquals(1, Host.spoken().size)
    }

    @Test
    fun screensThatAreNoOfferGiveNothing() {
        val service = Host.connect()
        // None of these count as offers: an idle screen, a request without its signal lines, a
        // $2.50 fare, and a valid request from another package.
        Host.screen(service.get(), "You're online\nFinding trips\n$0.00 today")
        Host.screen(service.get(), request().replace("Verified", "").replace("Accept", ""))
        Host.screen(service.get(), request(250))
        Host.screen(service.get(), request(), pkg = "com.whatsapp")
        assertEquals(0, seen())
        assertNull(Host.card(ctx))
        assertTrue(Host.spoken().isEmpty())
    }

    @Test
    fun freeTierStopsAlertsAfterTwentyDecisionsAndPaidTierDoesNot() {
        val service = Host.connect()
        // Fares run from $14.00 to $14.19, so the card's "$14.19" shows that the 21st offer, at
        // $15.00, was counted but got no card, speech or vibration.
        for (i in 0 until 20) Host.screen(service.get(), request(1400 + i))
        Host.screen(service.get(), request(1500))
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Daily limit reached"))
        assertTrue(Host.card(ctx)!!.contains("$14.19"))
        assertEquals(20, Host.spoken().size)
        assertNull(Host.vibration())
        assertEquals(21, seen())

        // A tier change takes effect on the next screen without reconnecting.
        SettingsStore.setSubscriptionTier(ctx, SettingsStore.TIER_PRO)
        Host.screen(service.get(), request(1600))
        assertTrue(Host.card(ctx)!!.contains("$16.00"))
    }

    @Test
    fun settingsDriveTheAlerts() {
        // These settings are written before connect, and the results below show the service
        // applying each one.
        SettingsStore.setVoiceEnabled(ctx, false)
        SettingsStore.setTakeVibration(ctx, SettingsStore.VIBE_DOUBLE)
        SettingsStore.setThemeMode(ctx, ThemeController.MODE_LIGHT)
        val service = Host.connect()
        Host.screen(service.get(), request())
        assertEquals(listOf(0L, 70L, 90L, 70L), Host.vibration()!!.toList())
        assertTrue(Host.spoken().isEmpty())
        val label = Host.views(Host.cardView(ctx)!!).filterIsInstance<TextView>().first()
        // Host.views lists views root first, so the first TextView is the verdict heading,
        // coloured from the light palette.
        assertEquals(ThemeController.palette(ctx).takeColor, label.currentTextColor)

        SettingsStore.setVibrationEnabled(ctx, false)
        // Turning vibration off leaves the card in place; only the buzz stops.
        Host.screen(service.get(), request(1600))
        assertNull(Host.vibration())
        assertTrue(Host.card(ctx)!!.contains("$16.00"))

        SettingsStore.setMinDpm(ctx, 2.5f) // 2.43 $/mi falls under it
        Host.screen(service.get(), request(1650))
        assertTrue(Host.card(ctx)!!.startsWith("SKIP"))
    }

    @Test
    fun acceptedTripAfterTakeIsRecordedOnce() {
        val service = Host.connect()
        val accepted = "Navigate to pickup\n123 Main St"
        // An accepted-trip screen with no earlier TAKE records nothing.
        Host.screen(service.get(), accepted)
        assertEquals(0, TripLedgerStore.getTodaySummary(ctx).acceptedCount)

        Host.screen(service.get(), request())
        // Two accepted screens after one TAKE record a single trip, whose gross and miles come
        // from the taken offer's fare and trip miles.
        Host.screen(service.get(), accepted)
        Host.screen(service.get(), accepted)
        val day = TripLedgerStore.getTodaySummary(ctx)
        assertEquals(1, day.acceptedCount)
        assertEquals(14.5, day.acceptedGross, 0.001)
        assertEquals(6.8, day.acceptedMiles, 0.001)
    }

    @Test
    fun daySummaryCountsGrossAndAverageDollarsPerMile() {
        val good = Offer(10.0, 3, 0.5, 12, 5.0, "UberX", null, null, null)
        val noMiles = Offer(6.0, 30, 8.0, null, null, "UberX", null, null, null)
        // The ledger is written directly with no service running; both decisions count toward the
        // day, and only the good offer is accepted.
        TripLedgerStore.recordDecision(ctx, good, ScoreEngine.score(good))
        TripLedgerStore.recordDecision(ctx, noMiles, ScoreEngine.score(noMiles))
        TripLedgerStore.recordAcceptedTrip(ctx, good)
        assertEquals(
            DaySummary(2, 1, 1, 0, 1, 16.0, 10.0, 5.0, 1.0),
            TripLedgerStore.getTodaySummary(ctx)
        )
    }

    @Test
    fun serviceStartsAndStopsSpeechAndOverlay() {
        val service = Host.connect()
        // Connecting posts this startup toast, which is why the alert tests wait for it to expire.
        assertEquals("CyviNia: Active ✓", ShadowToast.getTextOfLatestToast())
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertFalse(tts.isShutdown)
        Host.screen(service.get(), request())
        service.destroy()
        // settle runs the work that destroy posted, before the speech shutdown and card removal
        // are checked.
        Host.settle()
        assertTrue(tts.isShutdown)
        assertNull(Host.card(ctx))
    }
}
