/*
 * Robolectric tests drive ActivateActivity only through its views. They walk the decor view tree
 * with Host.views and click by text prefix with Host.tap, and each test builds a fresh activity.
 * The tests check the key entry messages, the live formatting of the key field, the line shown to
 * paid tiers, the two payment buttons, the back button, and how the theme mode picks the palette.
 */
package com.cyvinia

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActivateActivityTest {
    /**
     * This is a getter, so each use fetches the application of the current test rather than one
     * captured once.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()

    /**
     * setup() runs the activity through create, start and resume, so its views exist before any
     * lookup.
     */
    private fun open() = Robolectric.buildActivity(ActivateActivity::class.java).setup().get()
    private fun views(a: ActivateActivity) = Host.views(a.window.decorView)
    /**
     * Buttons and EditTexts are TextViews too, so their labels and contents also appear in this
     * list.
     */
    private fun texts(a: ActivateActivity) = views(a).filterIsInstance<TextView>().map { it.text.toString() }
    private fun tap(a: ActivateActivity, label: String) = Host.tap(a.window.decorView, label)

    @Test
    fun activateChecksTheKey() {
        val a = open()
        // An empty field produces the prompt line instead of any validation.
        tap(a, "Activate Pro")
        assertTrue("Please enter your license key." in texts(a))
        // This key has the right shape but fails validation (RulesTest marks it as a checksum
        // failure), so the tier stays free and the activity does not finish.
        views(a).filterIsInstance<EditText>().single().setText("RC-ABCD-EFGH-IJKL-P234")
        tap(a, "Activate Pro")
        assertTrue("Invalid key. Check for typos and try again." in texts(a))
        assertEquals(SettingsStore.TIER_FREE, SettingsStore.getSubscriptionTier(ctx))
        assertFalse(a.isFinishing)
    }

    @Test
    fun keyFieldKeepsTheKeyForm() {
        val a = open()
        val field = views(a).filterIsInstance<EditText>().single()
        // The field rewrites what is typed: "ABCD1234" gains the RC prefix and a dash after every
        // four characters.
        field.setText("ABCD1234")
        assertEquals("RC-ABCD-1234", field.text.toString())
        ctx.getSystemService(ClipboardManager::class.java)!!
            .setPrimaryClip(ClipData.newPlainText("key", " rc-abcd-efgh-ijkl-p234xyz "))
        tap(a, "Paste from clipboard")
        assertEquals("RC-ABCD-EFGH-IJKL-P234", field.text.toString())
    }

    @Test
    fun paidTierSeesAlreadyOnLine() {
        // The tier is stored before open(), because the activity reads it while building its
        // views.
        SettingsStore.setSubscriptionTier(ctx, SettingsStore.TIER_ANNUAL)
        assertTrue("✓ You're already on Annual — no action needed." in texts(open()))
    }

    @Test
    fun buyButtonsOpenTheirPaymentPagesAndBackCloses() {
        val a = open()
        // nextStartedActivity removes the intent it returns, so each pass checks only the intent
        // its own button fired.
        for ((button, link) in listOf("Get Pro" to "MONTHLY", "Get Annual" to "ANNUAL")) {
            tap(a, button)
            val intent = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertTrue(intent.dataString!!.endsWith("PAYMENT_LINK_$link"))
        }
        // Only the back button is expected to finish the activity; a failed activation leaves it
        // open, as the first test shows.
        tap(a, "← Back")
        assertTrue(a.isFinishing)
    }

    @Test
    fun paletteFollowsThemeModeAndDrawsTheScreen() {
        SettingsStore.setThemeMode(ctx, ThemeController.MODE_DARK)
        assertTrue(ThemeController.palette(ctx).dark)
        SettingsStore.setThemeMode(ctx, ThemeController.MODE_LIGHT)
        assertFalse(ThemeController.palette(ctx).dark)
        SettingsStore.setThemeMode(ctx, ThemeController.MODE_SYSTEM)
        // MODE_SYSTEM follows the configuration: it is light under the default qualifiers and dark
        // once "+night" is added.
        assertFalse(ThemeController.palette(ctx).dark)
        RuntimeEnvironment.setQualifiers("+night")
        assertTrue(ThemeController.palette(ctx).dark)
        val root = Host.views(open().window.decorView).first { it is ScrollView }
        // With the night configuration still in effect, the screen's root ScrollView is painted
        // opaque black.
        assertEquals(0xFF000000.toInt(), (root.background as ColorDrawable).color)
    }
}
