/*
 * Builds the decision card from a Decision and its Offer, then attaches it to the WindowManager as
 * an overlay window. The card field holds the one view that is attached, so show and destroy both
 * go through it. show calls destroy before building anything, which detaches the old card and
 * keeps at most one overlay window. Each text line is a plain TextView stacked in a vertical
 * LinearLayout, and every colour comes from the current ThemeController palette.
 */
package com.cyvinia

import android.content.Context
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Shows one decision card over the driver app as an accessibility overlay. Runs on the main
 * thread; a new card replaces the one already there, and a tap on the card hides it.
 */
class OverlayManager(private val ctx: Context) {

    private val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private var card: View? = null

    fun show(decision: Decision, offer: Offer) {
        // The old card must be removed first; otherwise each offer would leave another overlay
        // window attached that the card field no longer tracks.
        destroy()
        val p = ThemeController.palette(ctx)
        // This when is used as a value with no else branch, so a new DecisionLabel value will not
        // compile until it gets a colour here.
        val labelColor = when (decision.label) {
            DecisionLabel.TAKE -> p.takeColor
            DecisionLabel.SKIP -> p.skipColor
            DecisionLabel.BORDERLINE -> p.borderlineColor
        }

        val view = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(14), dp(16), dp(14))
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE; cornerRadius = dp(14).toFloat()
                // The border and the heading both use labelColor, so the card's outline matches
                // its verdict.
                setColor(p.surfaceElevated); setStroke(dp(2), labelColor)
            }
            setOnClickListener { destroy() }
        }
        view.addView(TextView(ctx).apply {
            text = decision.label.name; textSize = 22f
            setTypeface(Typeface.DEFAULT, Typeface.BOLD); setTextColor(labelColor)
        })
        // dollarsPerMile can be null, and then a dash takes its place. For example, fare 14.5 with
        // 2.13 $/mi gives "$14.50 · $2.13/mi".
        val dpm = offer.dollarsPerMile()?.let { "$%.2f/mi".format(it) } ?: "–/mi"
        view.addView(line("$%.2f · %s".format(offer.fare, dpm), p.primaryText, 16f))
        view.addView(line("Pickup: " + leg(offer.pickupMinutes, offer.pickupMiles, offer.pickupLocationHint), p.secondaryText, 13f))
        view.addView(line("Trip: " + leg(offer.totalMinutes, offer.totalMiles, offer.destinationHint), p.secondaryText, 13f))
        // Each reason goes on its own bulleted line, and an empty reasons list leaves this
        // TextView blank.
        view.addView(line(decision.reasons.joinToString("\n") { "• $it" }, p.secondaryText, 12f))

        // The card spans the full width and is only as tall as its content. FLAG_NOT_FOCUSABLE
        // keeps key focus with the app underneath, and the card sits 48 dp below the top edge.
        val lp = WindowManager.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.TOP; y = dp(48) }
        wm.addView(view, lp)
        // card is set only after addView returns, so if addView throws, destroy has nothing to
        // remove.
        card = view
    }

    fun destroy() {
        // After the first call card is null, so calling destroy again, or from the click listener
        // after a replacement, removes nothing twice.
        card?.let { wm.removeView(it) }
        card = null
    }

    /**
     * Null parts show as "?". For example, (4, 1.2, "123 Main St") gives "4 min (1.2 mi) · 123
     * Main St", and (null, null, null) gives "? min (? mi)".
     */
    private fun leg(minutes: Int?, miles: Double?, place: String?) =
        "${minutes ?: "?"} min (${miles?.let { "%.1f".format(it) } ?: "?"} mi)" + (place?.let { " · $it" } ?: "")

    private fun line(s: String, color: Int, size: Float) = TextView(ctx).apply {
        text = s; textSize = size; setTextColor(color)
    }

    /**
     * The result is truncated toward zero. At density 2.0, dp(14) is 28 px, and at density 1.5,
     * dp(14) is 21 px.
     */
    private fun dp(v: Int) = (v * ctx.resources.displayMetrics.density).toInt()
}
