/*
 * Builds the license activation screen in code, with no layout resource, using colors from
 * ThemeController.palette. A typed or pasted key is reshaped on every edit by KeyFormatter into an
 * RC-prefixed, dash-grouped form. Enter, the keyboard Done action or the Activate button runs
 * attemptActivation, which asks LicenseValidator to check the key and, if it is accepted, stores
 * the tier through SettingsStore. After a short pause it returns RESULT_OK to the caller and
 * closes. The purchase buttons only open web links; they do not change any stored state.
 */
package com.cyvinia

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space
import android.widget.TextView
import androidx.activity.ComponentActivity

/**
 * Screen for entering and activating a Pro license key.
 */
class ActivateActivity : ComponentActivity() {

    /**
     * Assigned in buildUI during onCreate, so every handler that reads these fields runs only
     * after the UI is built.
     */
    private lateinit var keyInput: EditText
    private lateinit var statusText: TextView
    private lateinit var activateBtn: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        buildUI()
    }

    /**
     * Adds views top to bottom to one vertical LinearLayout inside a ScrollView, so the order of
     * addView calls is the order on screen; fillViewport lets a short page still fill the screen
     * background.
     */
    private fun buildUI() {
        val p = ThemeController.palette(this)
        window.statusBarColor = p.statusBar

        val root = ScrollView(this).apply {
            setBackgroundColor(p.bg)
            isFillViewport = true
        }

        val wrap = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(56), dp(24), dp(48))
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        // Back
        wrap.addView(TextView(this).apply {
            text = "← Back"; textSize = 14f; setTextColor(p.accent)
            setOnClickListener { finish() }
        })
        wrap.addView(vSpace(32))

        // Title
        wrap.addView(TextView(this).apply {
            text = "Activate Pro"; textSize = 28f
            setTypeface(Typeface.DEFAULT, Typeface.BOLD); setTextColor(p.primaryText)
            letterSpacing = -0.02f
        })
        wrap.addView(vSpace(8))
        wrap.addView(TextView(this).apply {
            text = "Enter the license key from your purchase confirmation email."
            textSize = 15f; setTextColor(p.secondaryText)
            setLineSpacing(dp(3).toFloat(), 1f)
        })
        wrap.addView(vSpace(32))

        // Key card
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(20), dp(20), dp(20))
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE; cornerRadius = dp(14).toFloat()
                setColor(p.surface)
            }
        }

        card.addView(TextView(this).apply {
            text = "LICENSE KEY"; textSize = 10f
            setTypeface(Typeface.DEFAULT, Typeface.BOLD); setTextColor(p.tertiaryText)
            letterSpacing = 0.12f
        })
        card.addView(vSpace(10))

        // The caps flag asks the keyboard for upper case, and the length filter allows up to 24
        // characters before KeyFormatter trims the text to at most 22, which is "RC" plus four
        // groups of a dash and four characters.
        keyInput = EditText(this).apply {
            hint = "RC-XXXX-XXXX-XXXX-XXXX"
            setHintTextColor(p.tertiaryText); setTextColor(p.primaryText)
            textSize = 18f; typeface = Typeface.MONOSPACE
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            imeOptions = EditorInfo.IME_ACTION_DONE; background = null
            filters = arrayOf(InputFilter.LengthFilter(24))
            // Any editor action from this field, whatever its id, starts activation and is
            // reported as handled.
            setOnEditorActionListener { _, _, _ -> attemptActivation(); true }
        }
        card.addView(keyInput)
        card.addView(vSpace(12))

        card.addView(Button(this).apply {
            text = "Paste from clipboard"; textSize = 13f
            setTextColor(p.accent); setTypeface(Typeface.DEFAULT, Typeface.BOLD); isAllCaps = false
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE; cornerRadius = dp(8).toFloat()
                setColor(Color.TRANSPARENT); setStroke(1, p.accent)
            }
            stateListAnimator = null; setPadding(dp(12), dp(8), dp(12), dp(8))
            setOnClickListener { pasteFromClipboard() }
        })
        wrap.addView(card)
        wrap.addView(vSpace(16))

        statusText = TextView(this).apply {
            text = ""; textSize = 14f; setTextColor(p.secondaryText); gravity = Gravity.CENTER
        }
        wrap.addView(statusText)
        wrap.addView(vSpace(20))

        activateBtn = Button(this).apply {
            text = "Activate Pro"; textSize = 16f
            setTypeface(Typeface.DEFAULT, Typeface.BOLD); setTextColor(Color.BLACK)
            isAllCaps = false; setPadding(dp(20), dp(16), dp(20), dp(16))
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE; cornerRadius = dp(12).toFloat()
                setColor(p.accent)
            }
            stateListAnimator = null
            setOnClickListener { attemptActivation() }
        }
        wrap.addView(activateBtn, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        wrap.addView(vSpace(40))

        // Divider
        wrap.addView(divider(p))
        wrap.addView(vSpace(24))

        // Shown only when SettingsStore already reports Pro; the tier name gets its first letter
        // upper-cased, so "annual" is shown as "Annual".
        if (SettingsStore.isPro(this)) {
            val tier = SettingsStore.getSubscriptionTier(this)
            wrap.addView(TextView(this).apply {
                text = "✓ You're already on ${tier.replaceFirstChar { it.uppercase() }} — no action needed."
                textSize = 14f; setTextColor(p.accent); gravity = Gravity.CENTER
            })
            wrap.addView(vSpace(16))
        }

        wrap.addView(TextView(this).apply {
            text = "Don't have a key yet?"; textSize = 13f
            setTextColor(p.secondaryText); gravity = Gravity.CENTER
        })
        wrap.addView(vSpace(8))
        wrap.addView(Button(this).apply {
            text = "Get Pro — \$7.99/mo"; textSize = 14f
            setTypeface(Typeface.DEFAULT, Typeface.BOLD); setTextColor(p.accent)
            isAllCaps = false
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE; cornerRadius = dp(10).toFloat()
                setColor(p.surface)
            }
            stateListAnimator = null; setPadding(dp(16), dp(12), dp(16), dp(12))
            // Starts an ACTION_VIEW intent for the checkout link, which is handled outside this
            // screen.
            setOnClickListener {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://buy.stripe.com/PAYMENT_LINK_MONTHLY")))
            }
        })
        wrap.addView(vSpace(8))
        wrap.addView(Button(this).apply {
            text = "Get Annual — \$59.99/yr (save 37%)"; textSize = 14f
            setTypeface(Typeface.DEFAULT, Typeface.BOLD); setTextColor(p.secondaryText)
            isAllCaps = false
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE; cornerRadius = dp(10).toFloat()
                setColor(p.surface)
            }
            stateListAnimator = null; setPadding(dp(16), dp(12), dp(16), dp(12))
            setOnClickListener {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://buy.stripe.com/PAYMENT_LINK_ANNUAL")))
            }
        })

        root.addView(wrap)
        setContentView(root)
        // The watcher is attached last, so the empty field keeps showing its hint until the first
        // edit.
        keyInput.addTextChangedListener(KeyFormatter())
    }

    /**
     * Does nothing if the clipboard has no clip or its first item has no text. Otherwise the text
     * is trimmed and upper-cased before setText, which also runs KeyFormatter, and the cursor is
     * then moved to the end of the reformatted text.
     */
    private fun pasteFromClipboard() {
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val text = cm.primaryClip?.getItemAt(0)?.text?.toString()?.trim()?.uppercase() ?: return
        keyInput.setText(text); keyInput.setSelection(keyInput.text.length)
    }

    /**
     * Whitespace is trimmed before validation. A rejected key shows an error and shakes the field.
     * An accepted key must carry a non-null tier, because of the !!, which is saved before the
     * success message is shown.
     */
    private fun attemptActivation() {
        val key = keyInput.text.toString().trim()
        if (key.isEmpty()) { showStatus("Please enter your license key.", error = true); return }
        val result = LicenseValidator.validate(key)
        if (!result.valid) { showStatus("Invalid key. Check for typos and try again.", error = true); shakeInput(); return }
        SettingsStore.setSubscriptionTier(this, result.tier!!)
        showStatus("✓ Pro activated! Unlimited decisions unlocked.", error = false)
        // Disabling the button stops repeat taps during the 1800 ms delay. The delayed task is
        // posted on the input view, and it sets RESULT_OK before finish so the caller can see that
        // activation succeeded.
        activateBtn.isEnabled = false
        keyInput.postDelayed({ setResult(Activity.RESULT_OK); finish() }, 1800)
    }

    private fun showStatus(msg: String, error: Boolean) {
        val p = ThemeController.palette(this)
        statusText.text = msg
        // Errors use a fixed red color whatever the theme, while success uses the palette accent.
        statusText.setTextColor(if (error) 0xFFFF6B6B.toInt() else p.accent)
    }

    private fun shakeInput() {
        // Eight keyframes spread over 400 ms move the field left and right with shrinking offsets
        // (16, then 12, then 8 px) and end at 0, so it comes back to its starting position.
        ObjectAnimator.ofFloat(keyInput, "translationX", 0f, -16f, 16f, -12f, 12f, -8f, 8f, 0f)
            .apply { duration = 400; start() }
    }

    /** Keeps the input in the RC-XXXX-XXXX-XXXX-XXXX form while typing. */
    inner class KeyFormatter : TextWatcher {
        /**
         * Set while this watcher rewrites the text, so that the afterTextChanged call caused by
         * its own replace returns early instead of recursing.
         */
        private var formatting = false
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            if (formatting || s == null) return; formatting = true
            // Anything other than upper-case letters and digits is dropped, so dashes, spaces and
            // lower-case letters disappear. One leading "RC" is treated as the prefix, and a dash
            // goes before every fourth body character. Example: typing "abcd1234" with caps gives
            // raw "ABCD1234" and the result "RC-ABCD-1234". An emptied field becomes "RC".
            val raw = s.toString().replace(Regex("[^A-Z0-9]"), "")
            val sb = StringBuilder("RC")
            val body = if (raw.startsWith("RC")) raw.substring(2) else raw
            for ((i, c) in body.take(16).withIndex()) { if (i % 4 == 0) sb.append('-'); sb.append(c) }
            val result = sb.toString()
            // The text is replaced only when it differs, which avoids an extra change event once
            // the text is already formatted.
            if (result != s.toString()) s.replace(0, s.length, result)
            formatting = false
        }
    }

    /**
     * Turns dp into pixels, truncating toward zero; at a density of 2.75, dp(24) is 66 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    private fun vSpace(h: Int) = Space(this).apply { minimumHeight = dp(h) }

    /**
     * A one-pixel-high line across the full width, using the palette divider color.
     */
    private fun divider(p: ThemePalette): View = View(this).apply {
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
        setBackgroundColor(p.divider)
    }
}
