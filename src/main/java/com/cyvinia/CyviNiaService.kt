/*
 * Watches accessibility events from a fixed set of driver-app packages, flattens the on-screen
 * node text, and hands that string to a background thread to be parsed into an offer. Each offer
 * at or above a fare floor is deduplicated, scored against the user's minimum dollars-per-mile and
 * the current hour, and written to the trip ledger. It is then shown as an overlay, toast,
 * vibration and speech, subject to a daily decision limit. The dedup and take-candidate fields are
 * touched only from processText on the single background looper, while the speech engine and
 * overlay are created and torn down through posts to the main looper.
 */
package com.cyvinia

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Toast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Acts as its own speech-engine init listener, so onInit reports on the engine built in
 * onServiceConnected.
 */
class CyviNiaService : AccessibilityService(), TextToSpeech.OnInitListener {

    companion object {
        private const val TAG = "CyviNia"
        /**
         * Gates only the file log in debugLog; logcat output happens either way.
         */
        private const val DEBUG = true
        /**
         * Offers whose parsed fare is below this are dropped before dedup, scoring or any ledger
         * write.
         */
        private const val MIN_FARE = 3.0
        /**
         * A repeated fingerprint within 4 s of the last decision is skipped; after 4 s the same
         * offer is scored again.
         */
        private const val DEDUP_WINDOW_MS = 4_000L
        /**
         * Shared by every showToast call, so a toast within 5 s of the previous one is dropped,
         * not queued.
         */
        private const val TOAST_COOLDOWN_MS = 5_000L

        /**
         * Matched by equality or prefix in isLivePackage, so longer package names starting with
         * one of these also pass.
         */
        private val LIVE_PACKAGES = setOf(
            "com.ubercab.driver",
            "com.uber.driver",
            "com.lyft.android.driver"
        )
        private const val OUR_PACKAGE = "com.cyvinia"
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private lateinit var bgThread: HandlerThread
    private lateinit var bgHandler: Handler
    private var overlayManager: OverlayManager? = null
    private var tts: TextToSpeech? = null
    /**
     * Set only when onInit reports success; until then voice feedback is skipped silently.
     */
    private var ttsReady = false

    private var lastOfferFingerprint: String? = null
    private var lastDecisionTs: Long = 0
    /**
     * Most recent TAKE offer, consumed once by maybeRecordAcceptedTrip.
     */
    private var lastTakeCandidate: Offer? = null
    private var lastTakeCandidateTs: Long = 0

    /**
     * Counts only live-package events; processText logs every fifth one (counts 1, 6, 11, …).
     */
    private val eventCount = AtomicInteger(0)
    private val lastToastTs = AtomicLong(0)

    override fun onServiceConnected() {
        super.onServiceConnected()

        // Must be running before any event arrives, since onAccessibilityEvent posts to bgHandler
        // unconditionally.
        bgThread = HandlerThread("CyviNiaBg", Process.THREAD_PRIORITY_BACKGROUND)
        bgThread.start()
        bgHandler = Handler(bgThread.looper)

        // Until this post runs, tts and overlayManager are null and every use of them is a skipped
        // safe call.
        mainHandler.post {
            tts = TextToSpeech(this, this)
            overlayManager = OverlayManager(this)
        }

        // Replaces the service configuration at runtime with window, content, text and
        // announcement events, batched at 50 ms, with view ids and non-important views included.
        serviceInfo = AccessibilityServiceInfo().apply {
            eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED or
                    AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED or
                    AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED or
                    AccessibilityEvent.TYPE_ANNOUNCEMENT

            feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC
            notificationTimeout = 50

            flags = AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS or
                    AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS or
                    AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS
        }

        debugLog("Service connected and ready")
        showToast("CyviNia: Active ✓")
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        event ?: return
        // A null package becomes an empty string, which matches no live package and is dropped.
        val pkg = event.packageName?.toString() ?: ""

        if (pkg == OUR_PACKAGE) return  // ignore events from our own package

        if (!isLivePackage(pkg)) return

        val count = eventCount.incrementAndGet()

        // Extract at event time — capture source text first, then full window tree
        val eventSourceText = extractTextFromNode(event.source)
        val windowTreeText  = extractTextFromNode(rootInActiveWindow)
        // Prefers source text when it is over 30 chars and more than a third of the window text:
        // source 120 with window 300 gives 120 > 100, so source wins; with window 400, 120 < 133
        // and the window text is used.
        val visibleText = when {
            eventSourceText.length > 30 && eventSourceText.length > windowTreeText.length / 3 -> eventSourceText
            windowTreeText.isNotBlank() -> windowTreeText
            else -> eventSourceText
        }

        if (visibleText.isBlank()) return

        bgHandler.post { processText(visibleText, pkg, count) }
    }

    override fun onInterrupt() { debugLog("Service interrupted") }

    override fun onDestroy() {
        // Lets already-queued processText runs finish before the looper stops.
        bgThread.quitSafely()
        mainHandler.post {
            tts?.shutdown()
            overlayManager?.destroy()
        }
        debugLog("Service destroyed")
        super.onDestroy()
    }

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            tts?.language = Locale.US
            tts?.setSpeechRate(1.1f)
            ttsReady = true
            debugLog("TTS ready")
        }
    }

    /**
     * Runs on the background looper. Dedup state and the ledger are updated before the daily-limit
     * check, so an offer hidden by the limit still counts as decided.
     */
    private fun processText(visibleText: String, pkg: String, count: Int) {
        val now = System.currentTimeMillis()

        if (count % 5 == 1) debugLog("LIVE #$count [$pkg] text=${visibleText.take(300)}")

        // Accepted trip screen → record the last TAKE candidate in the ledger
        if (OfferParser.looksLikeAcceptedTripScreen(visibleText)) {
            maybeRecordAcceptedTrip(now)
            return
        }

        if (!OfferParser.looksLikeOffer(visibleText)) return

        val offer = OfferParser.parse(visibleText)
        if (offer == null) { debugLog("Parse failed for: ${visibleText.take(200)}"); return }

        if (offer.fare < MIN_FARE) {
            debugLog("Rejected: fare=${offer.fare} below minimum")
            return
        }

        val fp = offer.fingerprint()
        // Both conditions must hold; a different offer in between replaces the fingerprint and
        // lets the earlier one be scored again.
        if (fp == lastOfferFingerprint && now - lastDecisionTs < DEDUP_WINDOW_MS) return

        val decision = ScoreEngine.score(
            offer = offer,
            minDpm = SettingsStore.getMinDpm(this).toDouble(),
            currentHour24 = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        )

        lastOfferFingerprint = fp
        lastDecisionTs = now
        if (decision.label == DecisionLabel.TAKE) {
            lastTakeCandidate = offer
            lastTakeCandidateTs = now
        }

        TripLedgerStore.recordDecision(this, offer, decision)

        debugLog("DECISION: ${decision.label} score=${decision.score} fare=$${offer.fare} dpm=${offer.dollarsPerMile()}")

        // Enforce free tier daily limit
        if (!SettingsStore.canMakeDecision(this)) {
            debugLog("Free tier limit reached — skipping overlay")
            mainHandler.post {
                try {
                    Toast.makeText(
                        this,
                        "🔒 Daily limit reached. Upgrade to Pro for unlimited decisions.",
                        Toast.LENGTH_LONG
                    ).show()
                } catch (e: Exception) { /* ignore */ }
            }
            return
        }
        // Counted only when the overlay will be shown, so blocked decisions use no quota.
        SettingsStore.incrementDailyCount(this)

        // Under the shared cooldown, only the first of several decisions within 5 s gets a toast.
        showToast("RC: ${decision.label} $${offer.fare}")

        mainHandler.post {
            try { overlayManager?.show(decision, offer) } catch (e: Exception) { debugLog("Overlay error: ${e.message}") }
        }

        if (SettingsStore.isVibrationEnabled(this)) vibrate(decision.signal)
        if (SettingsStore.isVoiceEnabled(this) && ttsReady) {
            val msg = when (decision.label) {
                DecisionLabel.TAKE -> "take"
                DecisionLabel.SKIP -> "skip"
                DecisionLabel.BORDERLINE -> "borderline"
            }
            // QUEUE_FLUSH drops any word still queued, so only the latest decision is spoken.
            mainHandler.post { tts?.speak(msg, TextToSpeech.QUEUE_FLUSH, null, "ride_decision") }
        }
    }

    private fun vibrate(signal: VibeSignal) {
        // Uses VibratorManager on API 31 and above, the legacy service below it, and returns if
        // neither yields a vibrator.
        val vibrator = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            getSystemService(VibratorManager::class.java)?.defaultVibrator
        else (getSystemService(VIBRATOR_SERVICE) as? Vibrator))
            ?: return

        val vType = when (signal) {
            VibeSignal.TAKE -> SettingsStore.getTakeVibration(this)
            VibeSignal.SKIP -> SettingsStore.getSkipVibration(this)
            VibeSignal.BORDERLINE -> SettingsStore.getBorderlineVibration(this)
        }

        // Off/on millisecond pairs starting with no delay: "double" buzzes 70, pauses 90, buzzes
        // 70. Unknown names fall back to a single 90 ms pulse, and repeat index -1 plays the
        // pattern once.
        val pattern: LongArray = when (vType) {
            "double" -> longArrayOf(0, 70, 90, 70)
            "long"   -> longArrayOf(0, 180)
            else     -> longArrayOf(0, 90)
        }

        vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
    }

    private fun extractTextFromNode(node: AccessibilityNodeInfo?): String {
        node ?: return ""
        val texts = mutableListOf<String>()
        collectNodeText(node, texts, 0)
        // One line per collected string, capped at 4000 chars in total.
        return texts.joinToString("\n").take(4000)
    }

    /**
     * Depth-first, parent before children, stopping below depth 30. A description is added only
     * when it differs from the text, and a child that throws is skipped without aborting its
     * siblings.
     */
    private fun collectNodeText(node: AccessibilityNodeInfo?, texts: MutableList<String>, depth: Int) {
        if (node == null || depth > 30) return
        val t = node.text?.toString()?.trim() ?: ""
        val d = node.contentDescription?.toString()?.trim() ?: ""
        if (t.isNotBlank()) texts.add(t)
        if (d.isNotBlank() && d != t) texts.add(d)
        for (i in 0 until node.childCount) {
            try { collectNodeText(node.getChild(i), texts, depth + 1) } catch (_: Exception) {}
        }
    }

    private fun isLivePackage(pkg: String) =
        LIVE_PACKAGES.any { pkg == it || pkg.startsWith(it) }

    private fun maybeRecordAcceptedTrip(now: Long) {
        val c = lastTakeCandidate ?: return
        // Credited only within 120 s of the TAKE decision; clearing afterwards records one offer
        // at most once, while a stale candidate is left in place.
        if (now - lastTakeCandidateTs > 120_000L) return
        TripLedgerStore.recordAcceptedTrip(this, c)
        lastTakeCandidate = null
        lastTakeCandidateTs = 0
    }

    /**
     * Always writes to logcat. With DEBUG on, it appends a timestamped line to the app's external
     * files dir, rewrites the file with its last 500 lines once it exceeds 500,000 bytes, and
     * swallows any failure.
     */
    private fun debugLog(msg: String) {
        Log.d(TAG, msg)
        if (!DEBUG) return
        try {
            val f = File(getExternalFilesDir(null), "cyvinia_debug.log")
            val ts = SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date())
            f.appendText("[$ts] $msg\n")
            if (f.length() > 500_000) {
                val lines = f.readLines().takeLast(500)
                f.writeText(lines.joinToString("\n", postfix = "\n"))
            }
        } catch (_: Exception) {}
    }

    private fun showToast(msg: String) {
        val now = System.currentTimeMillis()
        if (now - lastToastTs.get() < TOAST_COOLDOWN_MS) return
        lastToastTs.set(now)
        mainHandler.post {
            try {
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            } catch (_: Exception) {}
        }
    }
}
