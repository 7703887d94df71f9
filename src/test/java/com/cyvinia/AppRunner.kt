package com.cyvinia

import android.app.Application
import android.content.Context
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVibrator
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File

/**
 * Starts the app here as Android would, with Robolectric as the host. Not part of the plain test
 * run:
 *   mvn -q test -Dtest=AppRunner -Dscreens=examples/ride_request.txt,examples/accepted_trip.txt
 *   mvn -q test -Dtest=AppRunner -Dkey=RC-XXXX-XXXX-XXXX-XXXX
 */
@RunWith(RobolectricTestRunner::class)
class AppRunner {

    @Test
    fun run() {
        System.getProperty("screens")?.let { runService(it.split(",")) }
        System.getProperty("key")?.let { runScreen(it) }
    }

    private fun runService(files: List<String>) {
        val service = Host.connect()
        Host.report("connected", service.get())
        // The startup toast holds the toast slot for 5 s; a driver's first offer comes later.
        Thread.sleep(5_100)
        for (f in files) {
            Host.screen(service.get(), File(f).readText())
            Host.report(f, service.get())
        }
        println("Today: ${TripLedgerStore.getTodaySummary(service.get())}")
        service.destroy()
        Host.settle()
    }

    private fun runScreen(key: String) {
        val activity = Robolectric.buildActivity(ActivateActivity::class.java).setup().get()
        Host.views(activity.window.decorView).filterIsInstance<EditText>().first().setText(key)
        Host.tap(activity.window.decorView, "Activate Pro")
        val status = ActivateActivity::class.java.getDeclaredField("statusText").apply { isAccessible = true }
        println("Status: ${(status.get(activity) as TextView).text}")
        println("Tier: ${SettingsStore.getSubscriptionTier(activity)}")
    }
}

/** Android's part: binds the service, shows it screens, and reads what the driver gets. */
object Host {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    fun connect(): ServiceController<CyviNiaService> {
        val controller = Robolectric.buildService(CyviNiaService::class.java).create()
        CyviNiaService::class.java.getDeclaredMethod("onServiceConnected")
            .apply { isAccessible = true }.invoke(controller.get())
        settle()
        // The speech engine reports that it is ready.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        return controller
    }

    /** One window-content event from [pkg] whose window text is [text]. */
    fun screen(service: CyviNiaService, text: String, pkg: String = "com.ubercab.driver") {
        ShadowVibrator.reset()
        shadowOf(service).setRootInActiveWindow(AccessibilityNodeInfo().apply { this.text = text })
        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED).apply { packageName = pkg })
        settle()
    }

    /** Lets the service's own thread finish, then runs what it posted to the main thread. */
    fun settle() {
        ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() }.forEach { shadowOf(it).idle() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** Taps the first view under [root] with a click listener whose text starts with [label]. */
    fun tap(root: View, label: String) =
        views(root).filterIsInstance<TextView>().first { it.text.startsWith(label) && it.hasOnClickListeners() }.performClick()

    /** The overlay card's text, or null when none is shown. */
    fun card(ctx: Context): String? =
        cardView(ctx)?.let { views(it).filterIsInstance<TextView>().joinToString("\n") { t -> t.text } }

    fun cardView(ctx: Context): View? =
        Shadow.extract<ShadowWindowManagerImpl>(ctx.getSystemService(Context.WINDOW_SERVICE)).views.lastOrNull()

    fun spoken(): List<String> = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    fun vibration(): LongArray? = Shadow.extract<ShadowVibrator>(app.getSystemService(android.os.Vibrator::class.java)).pattern

    private var seenToasts = 0
    private var seenSpoken = 0
    private var seenCard: String? = null

    fun report(title: String, ctx: Context) {
        println("== $title")
        if (ShadowToast.shownToastCount() > seenToasts) println("Toast: ${ShadowToast.getTextOfLatestToast()}")
        spoken().drop(seenSpoken).forEach { println("Voice: $it") }
        vibration()?.let { println("Vibration: ${it.joinToString()}") }
        val card = card(ctx)
        if (card != null && card != seenCard) println("Card:\n$card")
        seenToasts = ShadowToast.shownToastCount(); seenSpoken = spoken().size; seenCard = card
    }
}
